/*
 * Runs a field-test session on the device. It keeps session, pairing, run, control and location
 * state in memory, restores that state from FieldStore, and passes itself to the helper objects
 * that restore and act on it. State changes run on the single worker handler through dispatch,
 * later or laterQuiet, so those fields are used from one thread, while presentation is also
 * written by attach and detach. Each action goes through safe, which turns failures into a status,
 * a gap mark or evidence and then publishes. Requests for a session go through gate, which ties
 * each attempt to a prepared location ledger.
 */
package org.alririo.fieldtest

import android.app.Application
import android.database.SQLException
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import java.math.BigInteger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONException
import org.json.JSONObject

internal class FieldController(
    internal val app: Application,
    internal val config: InstallationConfig,
    internal val endpoint: Endpoint
) {
    private companion object {
        const val CONTROL_STATE_RESYNC_MESSAGE = "运行记录自相矛盾 · 正在重新同步"
        /**
         * 1_500_000_000 nanoseconds is 1.5 seconds.
         */
        const val RESTORE_PAUSE_NS = 1_500_000_000L
        const val SELF_CHECK = "self-check"
    }

    internal val clock = FieldClock()
    private val main = Handler(Looper.getMainLooper())
    /**
     * The thread is started inside apply because its looper is only ready after start; every
     * action posted here runs in posting order on that one thread.
     */
    internal val worker = Handler(HandlerThread("field-observations").apply { start() }.looper)
    /**
     * One thread, so queued tasks run one at a time in the order they were submitted.
     */
    private val exportIo: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * The store is scoped by endpoint and installation id, and write-ahead logging is switched on
     * here, before the restore in init reads from it.
     */
    internal val store = FieldStore(app, endpoint.scope(config.installationId)).apply {
        setWriteAheadLoggingEnabled(true)
    }
    /**
     * With redirects off, a 3xx response goes back to the transport instead of being followed. The
     * 12-second call timeout covers the whole call, from connecting to reading the body.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(12, TimeUnit.SECONDS)
        .build()
    /**
     * The three transports share one client, and so its connection pool and timeouts, and they
     * share the worker handler.
     */
    internal val http = FieldTransport(client, endpoint, config, clock, worker)
    internal val control = FieldTransport(client, endpoint, config, clock, worker)
    internal val test = FieldTransport(client, endpoint, config, clock, worker)
    /**
     * These helpers get this while the constructor is still running, so properties declared below
     * them, such as sampler and role, are not yet set if read during their construction.
     */
    internal val fixtures = DeviceFixtures(this)
    internal val uploads = ObservationUpload(this)
    internal val actions = FieldActions(this)
    internal val flow = RunFlow(this)
    /**
     * Sampler output reaches the controller and fixtures through these method references, with
     * work scheduled on the same worker handler.
     */
    internal val sampler = DeviceSampler(
        app,
        config.installationId,
        clock,
        worker,
        ::onSample,
        ::onSampleFault,
        fixtures::onSample,
        ::onSamplerChange
    )

    internal var binding: JSONObject? = null
        private set
    internal val summary: JSONObject? get() = binding?.optJSONObject("session")
    /**
     * The elvis return makes the getter yield null when there is no binding or it has no session
     * object.
     */
    internal val session: String? get() = string(summary ?: return null, "sessionId")
    internal var pairing: Pairing? = null
        private set
    private var previousSummary: JSONObject? = null
    private var rememberedPeer: String? = null
    private var homeReturn: HomeReturn? = null
    private var homeReturnInFlight = false
    private var homeReturnDone = false
    private var homeReturnDoneTimer = false
    private var homeReturnSequence = 0L
    private var homeRefreshScheduled = false
    private var knownRunId: String? = null
    private var ending: JSONObject? = null
    private var endAttempt: String? = null
    private var endUnconfirmed = false
    private var sessionClosed = false
    internal var controlGeneration: String? = null
        private set
    private var controlSync: String? = null
    private var controlAttempt: String? = null
    private var controlBindRequest: String? = null
    private var controlRetries = 0
    private var controlReconnect = false
    private var boundAttempt: String? = null
    private var testAttempt: String? = null
    private var testBindRequest: String? = null
    private var testRetries = 0
    private var testReconnect = false
    private var testOpening = false
    private var testStartedAt: FieldStamp? = null
    private var domainSeq = 0L
    private var gapFrom: Long? = null
    private var gapThrough: Long? = null
    private var droppedAt: Long? = null
    internal var ready = false
        private set
    private var controlSent: FieldStamp? = null
    private var controlPong: FieldStamp? = null
    private var lastHeartbeat: FieldStamp? = null
    private var tone: ToneGenerator? = null
    internal var ledger = LocationLedger.home(config.installationId)
        private set
    private var initialized = false
    private var knownPermission: String? = null
    private var publishPending = false
    private var snapshot: JSONObject? = null
    private var cursor: String? = null
    private var open = emptyList<JSONObject>()
    private var listState = ListState.LOADING
    private var listInFlight = false
    private var listEpoch = 0L
    internal var seats = json()
        private set
    internal var state = json()
        private set
    internal var rawRun: JSONObject? = null
        private set
    internal var run: RunRecord? = null
        private set
    internal var rawIntent: JSONObject? = null
        private set
    internal var intent: IntentRecord? = null
        private set
    private var confirmInFlight: String? = null
    private var confirmReceived: String? = null
    private var confirmedIntent: String? = null
    private var confirmMessage: String? = null
    private var appliedRun: BigInteger? = null
    internal var generation: String? = null
        private set
    private var knownGenerations = emptyList<String>()
    private var expiredNoted: String? = null
    private var lastKey: String? = null
    private var pairingInFlight = false
    private var startInFlight = false
    private var foreground = false
    private var lastPublishAt = 0L
    /**
     * Volatile because attach and detach may be called off the worker, while the worker reads the
     * listener.
     */
    @Volatile
    private var presentation: ((FieldState) -> Unit)? = null
    private var selfChecks = 0
    internal var connection = "未配对"
        private set
    internal var status = ""
    internal var result = ""
    private var startRequest: JSONObject? = null
    private var eventView = emptyList<String>()

    // Restores persisted state on the worker thread, then starts sampling and reconnects.
    init {
        // The init block only posts this work, so the whole restore runs inside safe on the
        // worker. Until initialized becomes true, safe does not publish.
        dispatch {
            binding = store.get("binding")
            pairing = store.get("pair")?.let { Pairing.read(it) }
            previousSummary = store.get("previous_summary")
            rememberedPeer = store.get("peer")?.let { string(it, "id") }
            homeReturn = store.get("home_return")?.let { HomeReturn.read(it) }
            state = store.get("session_state") ?: json()
            startRequest = store.get("start_request")
            ending = store.get("ending")
            knownRunId = store.get("run_seen")?.let { string(it, "runId") }
            val current = session
            // True only if a session exists and its id matches the stored closed_session record.
            // For example, with no binding, current is null and the flag stays false.
            sessionClosed = current != null &&
                current == store.get("closed_session")?.let { string(it, "sessionId") }
            // A stored terminal run is reused only if it belongs to the current session and its
            // check is not Refused. Even then, it is adopted only when the record is no longer
            // running.
            store.get("terminal_run")
                ?.takeIf {
                    session != null && string(it, "sessionId") == session &&
                        V9Wire.runProblem(it, "run") !is V9Verdict.Refused
                }
                ?.let { raw ->
                    val record = V9Records.run(raw)
                    if (!record.running) {
                        run = record
                        rawRun = raw
                        knownRunId = record.runId
                        appliedRun = record.stateVersion
                    }
                }
            store.get("seat_history")?.let { history ->
                for (key in history.keys()) seatHistory[key] = history.getString(key)
            }
            // A stored role survives only while there is a binding or a pending pairing. Otherwise
            // it is set to null here and cleared in the store on the next line.
            role = store.get("role")?.let { string(it, "value") }
                ?.takeIf { binding != null || pairing != null }
            if (role == null) store.put("role", null)
            if (store.get("gap") != null) status = "上次采集异常，可检查本机记录"
            // The ledger is rebuilt from its stored JSON against the current session, seat binding
            // id, role and time. If nothing was stored, it is the home ledger set at construction.
            ledger = LocationLedger.read(
                store.get(LocationLedger.storageKey),
                session,
                binding?.getJSONObject("seat")?.let { string(it, "bindingId") },
                role,
                config.installationId,
                clock.now()
            )
            // The helpers restore after the controller's own fields, since they read those fields
            // through the controller.
            actions.restore()
            flow.restore()
            uploads.restore()
            initialized = true
            sampler.start()
            // A held location that the sampler's current authority cannot confirm is withdrawn and
            // persisted at once.
            if (ledger.held != null && !ledger.confirmable(sampler.authority())) {
                ledger = ledger.withdrawn()
                store.put(LocationLedger.storageKey, ledger.json())
            }
            // Location sampling is requested only while bound.
            sampler.location(binding != null)
            knownPermission = sampler.permission()
            // ToneGenerator can throw on creation. runCatching leaves tone null so the restore
            // goes on; 50 is the volume on the 0 to 100 scale.
            tone = runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 50) }.getOrNull()
            // Bound means load this session's events and connect control. Unbound with no pairing
            // means fetch the list. Otherwise the stored pairing is submitted again.
            if (binding != null) {
                eventView = store.events(session!!)
                connectControl()
            } else if (pairing == null) {
                list()
            } else {
                submitPair()
            }
            // These three start in every branch.
            uploads.schedule()
            fixtures.poll()
            homeTick()
        }
    }

    private var lastPage: FieldPage? = null
    private var lastRefusedControl: String? = null
    private val refusedResync = ResyncBound(5_000_000_000L)
    private var serverFailure: ServerFailure? = null
    private var pairFailure: ErrorState? = null
    private val controlSeats = ControlSeats()
    private var terminalSyncInFlight = false
    private var terminalSyncAttempts = 0
    private var terminalSyncSequence = 0L
    private var controlNotified = false
    /**
     * Insertion order is kept; it is filled from the stored seat_history during restore.
     */
    private val seatHistory = linkedMapOf<String, String>()
    internal var role: String? = null
        private set
    /**
     * Only role "A" yields "B"; any other role, null included, yields "A".
     */
    internal val peer: String get() = if (role == "A") "B" else "A"
    /**
     * The peer's installation id comes from the run record's seat first, then the seats JSON, then
     * the id remembered from storage.
     */
    internal val targetPeer: String?
        get() = run?.seat(peer)?.installationId
            ?: seats.optJSONObject(peer)?.let { string(it, "installationId") }
            ?: rememberedPeer
    internal val runId: String? get() = run?.runId ?: knownRunId
    internal val switches: JSONObject
        get() = state.optJSONObject("switches") ?: json("A" to false, "B" to false)

    fun attach(listener: (FieldState) -> Unit) {
        presentation = listener
        // The empty action exists only so that safe's finally pushes the current state to the new
        // listener, once initialized.
        dispatch {}
    }

    fun detach(listener: (FieldState) -> Unit) {
        // Identity check, so detaching an old listener never clears a newer one.
        if (presentation === listener) presentation = null
    }

    internal fun dispatch(action: () -> Unit) {
        worker.post { safe(action) }
    }

    internal fun later(ms: Long, action: () -> Unit) {
        // A negative delay is clamped to 0, so the action runs as soon as the queue allows.
        worker.postDelayed({ safe(action) }, ms.coerceAtLeast(0))
    }

    internal fun laterQuiet(ms: Long, action: () -> Unit) {
        // Failures skip safe: no evidence or self-check count is recorded. The status is set
        // through a second dispatch, whose safe wrapper then publishes.
        worker.postDelayed({
            runCatching(action).onFailure { failure ->
                dispatch { status = "本机调度异常 · ${failure.javaClass.simpleName}" }
            }
        }, ms.coerceAtLeast(0))
    }

    /**
     * Catch order matters. NumberFormatException, a subclass of IllegalArgumentException, lands in
     * the protocol branch and not the generic one. Throwables that are not Exceptions are not
     * caught, though finally still runs.
     */
    private fun safe(action: () -> Unit) {
        try {
            action()
        } catch (_: SQLException) {
            markGap()
        } catch (_: JSONException) {
            status = "服务消息格式异常"
        } catch (refused: IllegalArgumentException) {
            status = "服务数据与现场协议不符"
            Log.w("PvpField", "data refused ${refused.javaClass.simpleName} at ${refused.stackTrace.firstOrNull()}")
        } catch (error: Exception) {
            selfChecks += 1
            // The evidence write is wrapped so a failing store cannot replace the original fault;
            // the status and log below still happen.
            runCatching {
                store.evidence(
                    json(
                        "versions" to v9Versions(),
                        "kind" to "device_fault",
                        "at" to clock.now().wire(),
                        "class" to error.javaClass.name,
                        "at" to error.stackTrace.firstOrNull()?.toString()
                    )
                )
            }
            status = "本机处理异常 · ${error.javaClass.simpleName}"
            Log.w("PvpField", "device fault ${error.javaClass.simpleName} at ${error.stackTrace.firstOrNull()}")
        } finally {
            // Publishes after success and after every caught failure, but only once the restore
            // has reached initialized.
            if (initialized) publish()
        }
    }

    internal fun gate(
        planned: String,
        links: JSONObject = json(),
        kind: String? = null,
        attemptId: String = id(),
        forSession: String? = session
    ): Gate {
        // The location is prepared for this exact moment and the sampler's current authority. The
        // gate decision binds the installation, that evidence and the attempt id. A Blocked
        // decision is recorded as a defect, and the decision is returned either way.
        val at = clock.now()
        val prepared = prepareLocation(at, sampler.authority(), forSession)
        val decision = RequestGate.issue(config.installationId, prepared.evidence, attemptId)
        if (decision is Gate.Blocked) defect(planned, decision, links, kind, at)
        return decision
    }

    private fun prepareLocation(
        at: FieldStamp,
        authority: LocationAuthority,
        forSession: String?
    ): LocationLedger.Prepared =
        if (forSession != null && forSession != session) {
            ledger.otherSession(at, authority)
        } else {
            // When this device's fixture reports its location as missing, preparation starts from
            // a withdrawn ledger, and the result is never adopted or stored.
            val ownFixtureMissing = fixtures.locationCondition() == "missing"
            val retireStatus = if (ownFixtureMissing) ledger.withdrawn() else ledger
            retireStatus.prepare(at, authority).also { prepared ->
                if (!ownFixtureMissing && prepared.ledger !== ledger) {
                    ledger = prepared.ledger
                    store.put(LocationLedger.storageKey, ledger.json())
                }
            }
        }

}
