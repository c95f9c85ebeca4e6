/*
 * Turns service error codes, refusal codes and location block reasons into the Chinese status text
 * shown to the user, and reduces connection flags to a LinkState. refusalStatus answers two
 * terminal codes directly and otherwise picks its message from the result of V9.recovery(code).
 * Unknown values fall through to generic text, and errorLabel shows the raw code.
 */
package org.alririo.fieldtest

import android.app.Application
import android.database.SQLException
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import java.math.BigInteger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun errorLabel(code: String?): String = when (code) {
  "not_paired" -> "另一席位尚未加入"
  "seat_taken" -> "席位已满，请刷新场次列表"
  "session_not_found" -> "这个场次已变更，请刷新场次列表"
  "session_closed" -> "这个场次已关闭，请刷新场次列表"
  "invalid_api_reply" -> "尚未收到有效回执"
  "network_unconfirmed" -> "尚未收到服务回执 · 可以按原请求重试"
  "intent_in_progress" -> "已有开始意图在等待"
  "unsupported_message" -> "当前服务入口尚未提供此操作"
  "run_not_active" -> "本轮运行已结束"
  "flow_version_mismatch", "version_mismatch", "location_version_mismatch" -> "服务端与本次测试的版本不一致"
  "role_forbidden" -> "只有本场创建者可以这样做"
  "display_codes_exhausted" -> "测试号暂满，请稍后再试"
  "binding_not_owned" -> "本机席位无法恢复"
  // A missing code reads the same as invalid_api_reply.
  null -> "尚未收到有效回执"
  else -> "服务返回 · $code"
}

/**
 * Uses exact string comparison, so a connection label that differs by any character counts as not
 * pending.
 */
fun synchronizationPending(connection: String): Boolean = connection in setOf(
  "正在同步",
  "在线 · 正在同步",
  "在线 · 同步待确认"
)
/**
 * Online takes precedence over reconnecting, and with neither flag set the link is OFFLINE.
 */
fun controlLink(online: Boolean, reconnecting: Boolean): LinkState =
  if (online) LinkState.ONLINE else if (reconnecting) LinkState.RECONNECTING else LinkState.OFFLINE

fun refusalStatus(code: String?): String {
  // These two codes are answered before V9.recovery is consulted, so its result never overrides
  // them.
  if (code == "session_closed") return "场次已结束 · 等待服务端同步权威结果"
  if (code == "run_not_active") return "本轮运行已结束 · 等待服务端同步权威结果"
  return when (V9.recovery(code)) {
    "align_versions" ->
      "服务端与本次测试的合同版本不一致 · 已停止发送，请导出本机记录"

    "reconnect", "resync_control_state" ->
      "服务端未接受本机请求 · 正在重新同步场次状态"

    "wait_for_peer" ->
      "另一席位尚未加入 · 等待对端"

    "wait_for_location" ->
      "本机位置证据不具本场资格 · 取得本场新样本后自动继续"

    "resubmit_with_location" ->
      "本机位置证据未被服务端接受 · 下次发送重新取证"

    "return_to_ready" ->
      "本次开始确认已失效 · 回到就绪页"

    else ->
      "服务端未接受本机的一次请求 · 原因已记入本机记录"
  }
}

fun blockLabel(reason: String?): String = when (reason) {
  "location_permission_denied" -> "未授权定位"
  "location_services_disabled" -> "系统定位已关闭"
  "no_location_sample" -> "暂无定位样本"
  "location_sample_stale" -> "定位样本过旧"
  "location_clock_domain_changed" -> "定位时钟已更换"
  else -> reason ?: "定位不可用"
}

/*
 * Runs a field-test session on the device. It keeps session, pairing, run, control and location
 * state in memory, restores that state from FieldStore, and passes itself to the helper objects
 * that restore and act on it. State changes run on the single worker handler through dispatch,
 * later or laterQuiet, so those fields are used from one thread, while presentation is also
 * written by attach and detach. Each action goes through safe, which turns failures into a status,
 * a gap mark or evidence and then publishes. Requests for a session go through gate, which ties
 * each attempt to a prepared location ledger.
 */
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
        ::environmentChanged,
        ::locationSampled,
        fixtures::locationCallback,
        ::locationStateChanged
    )

    internal var binding: JSONObject? = null
        private set
    internal val summary: JSONObject? get() = binding?.optJSONObject("session")
    /**
     * Null when there is no binding or it has no session object.
     */
    internal val session: String? get() = summary?.let { string(it, "sessionId") }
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
                        "frame" to error.stackTrace.firstOrNull()?.toString()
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

    /*
     * Runs one device's side of a field test: it builds outgoing frames, gates and self-checks them,
     * and sends them on a test or a control transport, and it writes observation rows to the store.
     * Frames and rows are checked against the V9 rules before they leave or are written. A refusal
     * becomes a self_check evidence record and increments selfChecks instead. A failed observation
     * write is kept as a sequence gap, persisted, and reported as an acquisition_gap row ahead of the
     * next observation. Environment and location callbacks refresh the snapshot or the location
     * ledger, record an observation, then call publish.
     */
    /** Outcome of one submission attempt. */
    class Submission(
        val frame: WireFrame,
        val sent: Boolean,
        val reason: String?,
        val evidence: LocationEvidence? = null,
    )

    /**
     * Result of send; destructuring gives only frame and accepted, so evidence must be read by
     * name.
     */
    internal class Sent(
        /** The frame as submitted. */
        val frame: WireFrame,
        /** Whether the frame was sent. */
        val accepted: Boolean,
        /** Location evidence from the gate, if it passed. */
        val evidence: LocationEvidence?,
    ) {
        operator fun component1(): WireFrame = frame

        operator fun component2(): Boolean = accepted
    }

    /**
     * Reference is built from the ledger at the given stamp with the sampler's current authority.
     */
    internal fun locationReference(at: FieldStamp = clock.now()): JSONObject {
        // A fixture can withdraw the location.
        if (fixtures.locationCondition() == "missing") {
            return ledger.withdrawn().reference(at, sampler.authority())
        }
        return ledger.reference(at, sampler.authority())
    }

    /** Records a self-check defect for a blocked gate. */
    private fun defect(planned: String, gate: Gate.Blocked, links: JSONObject, kind: String?, at: FieldStamp) {
        // Writes evidence that carries the gate's reason and location, then replaces status; no
        // frame is sent here.
        selfChecks++
        store.evidence(
            json(
                "versions" to v9Versions(), "kind" to "self_check",
                "at" to at.wire(), "entrance" to kind, "planned" to planned,
                "links" to presentFields(links), "code" to gate.reason,
                "location" to gate.location,
            ),
        )
        status = "\u672c\u673a\u4f4d\u7f6e\u8bc1\u636e\u672a\u901a\u8fc7\u81ea\u68c0 \u00b7 \u672a\u63d0\u4ea4"
    }

    /** Gates, self-checks and sends a frame on the test link. */
    internal fun submit(
        frame: WireFrame, attemptId: String? = null,
        binding: Boolean = false,
    ): Submission {
        val link = test
        // A fresh id is used when the caller gives no attemptId, so each attempt is gated under
        // some id.
        val decision = gate(frame.type, frame.links, "test", attemptId ?: id())
        if (decision !is Gate.Pass) {
            // A blocked frame is returned unsent, with the gate's reason and no evidence.
            return Submission(frame, false, (decision as Gate.Blocked).reason)
        }
        // The gate result is stored on the frame before self-check and encoding, so both see it.
        frame.submission = RequestGate.wire(decision)
        selfCheck(frame, false)
        val generation = this.generation
        // With binding = true the frame goes out even before a connection generation exists;
        // otherwise a null generation skips the send.
        val ok = (generation != null || binding) && link.send(frame.encode())
        // Reason: null when sent, "no_connection" when the generation was null (also when a
        // binding send failed), otherwise "connection_rejected" because send returned false.
        return Submission(
            frame, ok,
            if (ok) null else if (generation == null) "no_connection" else "connection_rejected",
            decision.evidence,
        )
    }

    /** Gates, self-checks and sends a frame on the control link. */
    private fun submitControl(
        frame: WireFrame, attemptId: String? = null,
        binding: Boolean = false,
    ): Submission {
        val link = control
        // Same steps as submit, but gated as "control", sent on the control transport, and keyed
        // to controlGeneration.
        val decision = gate(frame.type, frame.links, "control", attemptId ?: id())
        if (decision !is Gate.Pass) {
            return Submission(frame, false, (decision as Gate.Blocked).reason)
        }
        frame.submission = RequestGate.wire(decision)
        selfCheck(frame, true)
        val controlGeneration = this.controlGeneration
        val ok = (controlGeneration != null || binding) && link.send(frame.encode())
        return Submission(
            frame, ok,
            if (ok) null else if (controlGeneration == null) "no_connection" else "connection_rejected",
            decision.evidence,
        )
    }

    /** Gates, self-checks and sends a frame on the chosen link; [current] gives its connection generation. */
    private fun submitOn(
        controlLink: Boolean,
        frame: WireFrame,
        attemptId: String?,
        binding: Boolean,
        current: () -> String?,
    ): Submission {
        // Combines submit and submitControl; current is read after self-check, at the same point
        // where they read their generation.
        val link = if (controlLink) control else test
        val decision = gate(
            frame.type, frame.links,
            if (controlLink) "control" else "test",
            attemptId ?: id(),
        )
        if (decision !is Gate.Pass) {
            return Submission(frame, false, (decision as Gate.Blocked).reason)
        }
        frame.submission = RequestGate.wire(decision)
        selfCheck(frame, controlLink)
        val generation = current()
        val ok = (generation != null || binding) && link.send(frame.encode())
        return Submission(
            frame, ok,
            if (ok) null else if (generation == null) "no_connection" else "connection_rejected",
            decision.evidence,
        )
    }

    internal fun send(type: String, payload: JSONObject, links: JSONObject = json()): Sent {
        // Frames carry the current session and generation; links pass through flow.linksOf, and
        // the frame goes to the test link with the failure reason dropped.
        val frame = WireFrame(type, session, generation, payload, links = flow.linksOf(links))
        val result = submit(frame)
        return Sent(frame, result.sent, result.evidence)
    }

    /** Validates an outgoing frame and records evidence when it fails. */
    private fun selfCheck(frame: WireFrame, controlLink: Boolean) {
        // Any exception while checking yields null, which counts as no refusal, so such a frame is
        // still sent and leaves no evidence.
        val refusal = runCatching {
            val wire = JSONObject(frame.encode())
            var result = V9Wire.checkEnvelope(wire)
            if (result.ok) {
                val problem = V1.payloadProblem(frame.type, frame.payload)
                if (problem != null) {
                    result = V9Verdict.Refused("invalid_" + frame.type.replace('.', '_'), problem)
                } else if (!controlLink && V9Rules.testFrameTypes.contains(frame.type) && session != null) {
                    val context = V9Rules.TestContext(config.installationId, string(frame.links, "runId") ?: "", role)
                    result = V9Rules.checkTestFrame(wire, context)
                } else {
                    result = V9Verdict.Ok
                }
            }
            result
        }.getOrNull()
        // Ok, or no verdict at all, returns without evidence; the send decision is never changed
        // here.
        if (!(refusal is V9Verdict.Refused)) {
            return
        }
        selfChecks++
        store.evidence(
            json(
                "versions" to v9Versions(), "kind" to "self_check",
                "at" to clock.now().wire(), "type" to frame.type,
                "code" to refusal.code, "field" to refusal.field,
                "frame" to frame.encode(),
            ),
        )
    }

    internal fun rawStep(stepId: String?): JSONObject? {
        if (stepId == null) {
            return null
        }
        // Null when stepId is null, no raw run is held, it has no steps array, or no step matches;
        // on duplicate stepIds the first wins.
        return rawRun?.optJSONArray("steps")?.let { objects(it) }?.firstOrNull { string(it, "stepId") == stepId }
    }

    /**
     * Writes one observation row, self-checked; a defect leaves evidence instead.
     * Returns the observation id, or null when nothing was written.
     */
    internal fun record(
        point: String,
        links: JSONObject = json(),
        detail: JSONObject = json("kind" to "empty"),
        at: FieldStamp = clock.now(),
        channel: String = "local",
        direction: String = "local",
        sessionId: String? = session,
        generation: String? = this.generation,
        location: JSONObject? = locationReference(at),
        snapshot: String? = this.snapshot?.let { string(it, "snapshotId") },
    ): String? {
        // Without a session or an A/B role nothing is written and no evidence is left.
        if (sessionId == null) {
            return null
        }
        val role = this.role
        if (role != "A" && role != "B") {
            return null
        }
        // Expected sequence of the next row, read before any pending gap row is written; markGap
        // uses it if the write fails.
        val gap = store.sequence() + 1
        // Pending gap state is cleared before the nested call, and the point check also stops an
        // acquisition_gap row from starting another one.
        if (gapFrom != null && point != "acquisition_gap") {
            val from = gapFrom
            val through = gapThrough
            gapFrom = null
            gapThrough = null
            record(
                "acquisition_gap",
                detail = json(
                    "kind" to "gap", "fromSequence" to from?.toString(),
                    "throughSequence" to through?.toString(), "reason" to "local_storage_error",
                ),
                sessionId = sessionId,
            )
            // Clears the persisted gap range once the gap row has been attempted.
            store.put("gap", null)
        }
        val observation = id()
        // Example: store at sequence 41 gives sourceSequence "42" as a string.
        val source = store.sequence() + 1
        val tied = tie(links, point, detail)
        val row = json(
            "recordVersion" to 2, "observationId" to observation, "sessionId" to sessionId,
            "observer" to role, "installationId" to config.installationId,
            "serviceInstanceId" to null, "connectionGeneration" to generation,
            "sourceSequence" to source.toString(), "domainSequence" to nextDomainSequence(),
            "at" to at.wire(), "point" to point, "channel" to channel,
            "direction" to direction, "links" to presentFields(tied),
            "deviceSnapshotId" to snapshot,
            "location" to location, "detail" to detail,
        )
        // Validation depends on the observer role; a refused row is written only as evidence, so
        // the store sequence does not advance.
        val refusal = V9Rules.checkObservationV2(row, role)
        if (refusal is V9Verdict.Refused) {
            selfChecks++
            store.evidence(
                json(
                    "versions" to v9Versions(), "kind" to "self_check",
                    "at" to at.wire(), "point" to point,
                    "code" to refusal.code, "field" to refusal.field, "row" to row,
                ),
            )
            return null
        }
        try {
            store.observation(source, row)
        } catch (error: SQLException) {
            // The gap is recorded before rethrowing, so the caller still sees the SQLException and
            // the next record call emits an acquisition_gap row.
            markGap(gap); throw error
        }
        return observation
    }

    private fun tie(links: JSONObject, point: String, detail: JSONObject): JSONObject {
        // Parsed from text so that removals and additions never touch the caller's links object.
        val tied = JSONObject(links.toString())
        // Keep only link keys the rules know.
        tied.keys().asSequence().toList().filter { !V9Rules.knownLinkKey(it) }.forEach { tied.remove(it) }
        // runId is filled only for points in V9.points and only when absent or null.
        if (point in V9.points && J.isNull(tied.opt("runId")) && runId != null) {
            tied.put("runId", runId)
        }
        val kind = string(detail, "kind")
        if (kind == "start") {
            if (J.isNull(tied.opt("intentId"))) {
                intent?.let { tied.put("intentId", it.intentId) }
            }
            // Start observations never carry runId, even one the caller supplied.
            tied.remove("runId")
        } else if (kind == "step" && J.isNull(tied.opt("stepId"))) {
            // Step observations default to the run's current step.
            run?.currentStep?.let { tied.put("stepId", it) }
        }
        return tied
    }

    /** Remembers a sequence the store could not write and persists the gap range. */
    private fun markGap(first: Long? = null) {
        // When the store sequence cannot be read, the gap bound is null.
        val from = first ?: runCatching { store.sequence() + 1 }.getOrNull()
        // The first failure fixes the start, and later failures only extend the end. Example:
        // failures at 42 and then 43 give from 42 through 43.
        if (gapFrom == null) {
            gapFrom = from
        }
        gapThrough = from
        status = "\u5b58\u50a8\u5f02\u5e38 \u00b7 \u91c7\u96c6\u53ef\u80fd\u7f3a\u5931"
        // Persisting is best effort, so a second storage failure here cannot hide the original
        // one.
        runCatching { store.put("gap", json("from" to gapFrom?.toString(), "through" to gapThrough?.toString())) }
    }

    fun environmentChanged(point: String, at: FieldStamp) {
        // Updated before recording, so the row's default snapshotId refers to this new snapshot.
        snapshot = sampler.snapshot(at)
        record(
            point,
            detail = json("kind" to "environment", "device" to snapshot),
            at = at,
        )
        // Restoring the network reconnects control and restarts the terminal sync.
        if (point == "network_available") {
            // Reconnect control only when bound and not already reconnecting.
            if (controlGeneration == null && !controlReconnect && binding != null && !sessionClosed) {
                connectControl()
            }
            if (sessionClosed) {
                // The attempt counter restarts so that terminal sync gets its full number of tries
                // again after the outage.
                terminalSyncAttempts = 0
                terminalSyncTick()
            }
            // Flow is scheduled after each network_available event, whatever the session state.
            flow.schedule(500L)
        }
        publish()
    }

    fun locationSampled(taken: TakenLocation, at: FieldStamp) {
        // Only a kept sample replaces the ledger; the updated ledger is persisted under its
        // storage key.
        val offered = ledger.offer(taken, at, sampler.authority())
        if (offered.kept) {
            ledger = offered.ledger
            store.put(LocationLedger.storageKey, ledger.json())
        } else if (offered.refusal in setOf(
                LocationLedger.Refusal.MOCK, LocationLedger.Refusal.MALFORMED,
                LocationLedger.Refusal.AFTER_ARRIVAL, LocationLedger.Refusal.OTHER_CLOCK
            )
        ) {
            // Only mock, malformed, after-arrival and other-clock refusals leave evidence; other
            // refusals are dropped silently.
            store.evidence(
                json(
                    "versions" to v9Versions(), "kind" to "location_refused", "at" to at.wire(),
                    "sessionId" to session, "role" to role, "reason" to offered.refusal?.name,
                    "sample" to taken.sample, "mock" to taken.mock,
                ),
            )
        }
        // Record the sample whether or not the ledger kept it.
        val reference = locationReference(at)
        // The reference is read after any ledger update, so a kept sample can already appear in
        // it.
        record(
            "location_sampled",
            detail = json("kind" to "location", "location" to reference, "sample" to taken.sample),
            at = at,
            location = reference,
        )
        // Runs after the observation is written, then publishes the new state.
        confirmIfWaiting()
        publish()
    }

    /*
     * Coordinates a field test on the device: it lists open sessions from the server, pairs this
     * installation into one by create or join, and then hands the bound session on to sampling,
     * uploads and the control channel. Public entry points route their work through dispatch, and
     * network replies come back inside safe blocks that re-check binding, role and pairFailure before
     * changing any state. Pairing state is written to the store through savePairing before each
     * request is sent. listEpoch lets a newer pairing discard list replies that started earlier.
     * Exports run on their own thread and report back on the main looper.
     */
    /**
     * Needs both a role and an intent; it confirms only a waiting intent that is not yet confirmed
     * for this role, so repeated location changes do not confirm twice.
     */
    private fun confirmIfWaiting() {
        val role = role ?: return
        val intent = intent ?: return
        if (intent.waiting && !intent.confirmed(role)) {
            confirm(intent)
        }
    }

    internal fun noteEvent(event: String) {
        // Without a current session the event is dropped; it is neither stored nor shown.
        val session = session ?: return
        store.event(session, event)
        // Newest first, without duplicates, capped at 300 entries.
        eventView = (listOf(event) + eventView.filter { it != event }).take(300)
    }

    /**
     * Returns false when no tone generator is held, so the caller learns whether audible feedback
     * was given; 120 is the duration in milliseconds.
     */
    internal fun sound(): Boolean {
        val tone = tone ?: return false
        tone.startTone(26, 120)
        return true
    }

    internal fun vibrate(): Boolean {
        // Returns false without vibrating on hardware that has no vibrator.
        val vibrator = app.getSystemService(Vibrator::class.java)!!
        if (!vibrator.hasVibrator()) {
            return false
        }
        // A one-shot 140 millisecond pulse at the default amplitude.
        vibrator.vibrate(VibrationEffect.createOneShot(140L, VibrationEffect.DEFAULT_AMPLITUDE))
        return true
    }

    internal fun present(text: String, after: (() -> Unit)? = null, measured: (FieldStamp) -> Unit) {
        // The result text and snapshot are captured before posting, so the main thread presents
        // the state as it was at call time.
        result = text
        val state = snapshot()
        val session = session
        main.post {
            val presentation = presentation
            // Only a presentation of the still current session is measured.
            val stamp = if (presentation != null && state.session?.string("sessionId") == session) {
                presentation(state)
                clock.now()
            } else {
                null
            }
            // The measurement and the after callback go back through dispatch once presenting is
            // done; after runs even when nothing was measured.
            dispatch {
                if (stamp != null) {
                    measured(stamp)
                }
                after?.invoke()
            }
        }
    }

    internal fun export(uri: Uri, snapshotsOnly: Boolean, roundOnly: Boolean, done: (Boolean) -> Unit) {
        dispatch {
            // The sequence and round are read inside dispatch, which bounds the export to the data
            // present when it was requested.
            val sequence = store.sequence()
            val round = fixtures.round
            val onlyRound = if (roundOnly) round else null
            exportIo.execute {
                val success = runCatching {
                    // The "wt" mode truncates the document; a null stream is turned into an error,
                    // so it counts as a failure.
                    val stream = app.contentResolver.openOutputStream(uri, "wt") ?: error("No document stream")
                    stream.use { store.export(it, sequence, snapshotsOnly, onlyRound) }
                }.isSuccess
                main.post { done(success) }
            }
        }
    }

    fun foreground(value: Boolean) {
        dispatch {
            foreground = value
            sampler.setForeground(value)
            if (value) {
                // A permission changed while the app was away is caught here; locationChanged then
                // updates knownPermission.
                if (sampler.permission() != knownPermission) {
                    locationChanged()
                }
                if (generation != null) {
                    actions.sync("foreground")
                }
                if (controlGeneration != null) {
                    controlSync("foreground")
                }
                // Restarts the home refresh loop; homeRefreshScheduled keeps it from starting a
                // second timer.
                homeTick()
            }
        }
    }

    fun locationPermissionChanged() {
        locationChanged()
    }

    internal fun locationStateChanged() {
        locationChanged()
    }

    private fun locationChanged() {
        dispatch {
            // The sampler is told whether a session is bound.
            sampler.location(binding != null)
            knownPermission = sampler.permission()
            val stamp = clock.now()
            val authority = sampler.authority()
            // A held location that the current authority can no longer confirm is withdrawn.
            if (ledger.held != null && !ledger.confirmable(authority)) {
                // The withdrawn ledger is persisted at once, so the stored copy matches the one in
                // memory.
                ledger = ledger.withdrawn()
                store.put(LocationLedger.storageKey, ledger.json())
            }
            // The network snapshot carries the stamp taken before the authority check.
            environmentChanged("network_snapshot", stamp)
            confirmIfWaiting()
            publish()
        }
    }

    fun refresh() {
        dispatch {
            list(manual = true)
        }
    }

    fun more() {
        dispatch {
            val cursor = cursor
            if (cursor != null) {
                list(cursor)
            }
        }
    }

    /** Refreshes the home list every three seconds while the home screen is in the foreground. */
    private fun homeTick() {
        // These are the same conditions list checks; once the app leaves the foreground, binds,
        // takes a role or fails pairing, the loop stops rescheduling itself until foreground(true)
        // calls it again.
        if (foreground && binding == null && role == null && pairFailure == null) {
            list()
            homeReturnTick()
            if (!homeRefreshScheduled) {
                homeRefreshScheduled = true
                later(3000L) {
                    homeRefreshScheduled = false
                    homeTick()
                }
            }
        }
    }

    private fun list(after: String? = null, manual: Boolean = false) {
        if (binding != null || role != null || pairFailure != null || listInFlight) {
            return
        }
        listInFlight = true
        // The epoch is captured before the request; pair increments listEpoch, so a reply from
        // before a pairing began no longer matches.
        val epoch = listEpoch
        if (manual) {
            // Only a manual refresh goes back to LOADING; the periodic and cursor reads keep the
            // current list visible while they run.
            listState = ListState.LOADING
        }
        http.request(listOf("v1", "sessions"), query = if (after != null) "cursor" to after else null) { reply ->
            safe {
                listInFlight = false
                // The reply is discarded if a pairing started or a session was bound while the
                // request ran.
                if (epoch != listEpoch || binding != null || role != null || pairFailure != null) {
                    return@safe
                }
                val body = reply.data as? JSONObject
                val problem = if (body != null) V9Wire.listProblem(body) else null
                if (body != null && problem == null) {
                    // Entries of another flow version are skipped; merged pages keep the first entry per session.
                    val items = body.getJSONArray("items").objects().filter {
                        J.same(it.opt("flowVersion"), "v9-flow-1") || !it.has("flowVersion")
                    }
                    // With a cursor, the page is appended: open [s1, s2] plus items [s2, s3] gives
                    // [s1, s2, s3], and the earlier s2 is kept; without a cursor the list is
                    // replaced.
                    open = (if (after != null) open + items else items).distinctBy { it.getString("sessionId") }
                    // A missing nextCursor leaves cursor null, which makes more() do nothing.
                    cursor = body.string("nextCursor")
                    listState = ListState.READY
                    serverFailure = null
                } else {
                    listState = ListState.FAILED
                    // A connection failure reported by the reply takes precedence; otherwise the
                    // failure is classed as REPLY.
                    serverFailure = reply.connectionFailure() ?: ServerFailure.REPLY
                    store.evidence(
                        json(
                            "versions" to v9Versions(),
                            "kind" to "list_failed",
                            "at" to clock.now().wire(),
                            "error" to reply.error,
                            "httpStatus" to reply.status,
                            "problem" to problem,
                            "serverFailure" to serverFailure?.name
                        )
                    )
                }
            }
        }
    }

    fun create(clickAt: FieldStamp = clock.now()) {
        dispatch {
            pair(null, "create", clickAt)
        }
    }

    fun join(id: String, clickAt: FieldStamp = clock.now()) {
        dispatch {
            pair(id, "join", clickAt)
        }
    }

    private fun pair(selected: String?, action: String, at: FieldStamp) {
        // Only one pairing at a time, and none once bound.
        if (binding != null || pairing != null) {
            return
        }
        // While a list read is running, only a session that is already listed can be joined.
        if (listInFlight && selected != null && open.none { it.string("sessionId") == selected }) {
            return
        }
        // A pending home return holds back a new test.
        if (action == "create" && HomeReturnRule.holdsNewTest(homeReturn, clock.now().wall.toEpochMilli())) {
            return
        }
        forgetHomeReturn(true)
        val click = json(
            "requestId" to id(),
            "installationId" to config.installationId,
            "role" to if (action == "create") "A" else "B",
            "captured" to at.wire(),
            "location" to locationReference(at),
            "sample" to null,
            "device" to sampler.snapshot(at)
        )
        val pairing = Pairing(action, selected, click, JSONArray(), null)
        // Invalidates any list reply still in flight, so it cannot overwrite state for the new
        // pairing.
        listEpoch += 1L
        // The pairing is stored before the role is set and before anything is submitted.
        savePairing(pairing)
        val role = click.getString("role")
        this.role = role
        store.put("role", json("value" to role))
        submitPair()
    }

    private fun savePairing(value: Pairing?) {
        pairing = value
        store.put("pair", value?.json())
    }

    private fun submitPair() {
        val pairing = pairing ?: return
        // Prevents a second submission while one request is outstanding.
        if (pairingInFlight) {
            return
        }
        val click = pairing.click
        val requestId = click.getString("requestId")
        val stamp = clock.now()
        val gate = gate(
            if (pairing.action == "create") "session.create" else "session.join",
            json("requestId" to requestId),
            "https"
        )
        // When the gate does not pass, the pairing is kept with a retry error and saved, and no
        // request is sent.
        if (gate !is Gate.Pass) {
            pairing.error = ErrorState(
                SELF_CHECK,
                "\u672c\u673a\u8bf7\u6c42\u672a\u901a\u8fc7\u81ea\u68c0",
                "\u4f4d\u7f6e\u8bc1\u636e\u672a\u901a\u8fc7\u672c\u673a\u81ea\u68c0\uff0c\u5c1a\u672a\u63d0\u4ea4\u3002\u53ef\u4ee5\u91cd\u8bd5\uff1b\u4ecd\u5931\u8d25\u65f6\u5bfc\u51fa\u672c\u673a\u8bb0\u5f55\u53cd\u9988\u3002",
                FieldAction.RETRY_ACTION
            )
            savePairing(pairing)
            return
        }
        pairingInFlight = true
        pairing.error = null
        // The position comes from the gate's evidence when present, otherwise from the current
        // location reference.
        val position = gate.evidence?.reference() ?: locationReference(stamp)
        // Every attempt is appended to submits and saved before its request goes out, so the
        // record includes attempts that never get a reply.
        pairing.submits.put(json("at" to stamp.wire(), "position" to position, "attempt" to gate.attemptId))
        savePairing(pairing)
        status = if (pairing.action == "create") "\u6b63\u5728\u521b\u5efa" else "\u6b63\u5728\u52a0\u5165"
        val body = v9Versions().with("click" to click).put("submission", RequestGate.wire(gate))
        if (pairing.action == "create") {
            // Only a create carries kind "normal" and an explicit null previousSessionId.
            body.put("kind", "normal").put("previousSessionId", JSONObject.NULL)
        }
        selfCheckHttp(body, pairing.action)
        val path = if (pairing.action == "create") {
            listOf("v1", "sessions")
        } else {
            listOf("v1", "sessions", pairing.selected ?: return, "join")
        }
        try {
            http.request(path, body) { reply ->
                safe {
                    pairingInFlight = false
                    val replyBody = reply.data as? JSONObject
                    // A reply with no JSON object body is handed to pairingFailed and changes no
                    // binding state.
                    if (replyBody == null) {
                        pairingFailed(reply)
                        return@safe
                    }
                    val sessionId = replyBody.getJSONObject("session").getString("sessionId")
                    val seat = replyBody.getJSONObject("seat")
                    // These requires throw IllegalArgumentException on any mismatch: the seat must
                    // belong to this installation and role, a join must land in the selected
                    // session, and the display code must lie in 10..99.
                    require(seat.getString("installationId") == config.installationId && seat.getString("role") == role)
                    require(pairing.selected == null || pairing.selected == sessionId)
                    require(replyBody.getJSONObject("session").getInt("displayCode") in 10..99)
                    val seatKey = json("requestId" to requestId, "bindingId" to seat.getString("bindingId"))
                    val trace = json("kind" to "pair", "click" to click, "seat" to seat)
                    val ledger = LocationLedger.open(
                        sessionId,
                        seat.getString("bindingId"),
                        seat.getString("role"),
                        config.installationId,
                        clock.now()
                    )
                    // The seat key, trace, pair record and ledger are committed together in one
                    // store transaction.
                    store.transaction {
                        recordPairSubmission(seatKey, trace, click, sessionId, pairing, reply, replyBody, ledger)
                    }
                    // In-memory fields change only after the transaction returns, so a failed
                    // commit leaves them as they were.
                    this.ledger = ledger
                    this.pairing = null
                    state = json(
                        "switches" to replyBody.optJSONObject("switches"),
                        "targetId" to replyBody.string("targetId"),
                        "teammate" to "standing"
                    )
                    rememberedPeer = null
                    controlSeats.clear()
                    binding = replyBody
                    open = emptyList()
                    eventView = emptyList()
                    result = ""
                    status = ""
                    controlRetries = 0
                    sampler.location(true)
                    environmentChanged("network_snapshot", clock.now())
                    uploads.schedule()
                    // The control channel is connected last, after binding and the ledger are in
                    // place.
                    connectControl()
                }
            }
        } catch (e: RuntimeException) {
            // If the request throws synchronously, the in-flight flag is cleared so a later
            // submitPair is not blocked; the exception is still rethrown.
            pairingInFlight = false
            throw e
        }
    }

    /*
     * Drives one installation's side of a field test session: pairing, ending the session, leaving it,
     * and following up after a run with a home-return check. Public actions run inside dispatch, and
     * transport replies run inside safe. Each reply first checks that the session, attempt or sequence
     * it was sent for is still current before it changes any state. Most fields are mirrored into
     * FieldStore keys and cleared together when the session is left. The home-return path runs in this
     * order: trackHomeReturn creates the entry, homeReturnTick sends requests, homeReturnAnswered
     * applies the verdict, and dropHomeReturn or completeHomeReturn clears it.
     */
    private fun recordPairSubmission(
        base: JSONObject, extra: JSONObject, captured: JSONObject, attempt: String, pairing: Pairing,
        received: FieldTransport.Reply, binding: JSONObject, ledger: LocationLedger
    ) {
        // Evidence is written in causal order: the local click, then one record per HTTP
        // submission, then the binding receipt. After that, the binding and ledger are persisted.
        record("pair_click", base, extra, FieldStamp.parse(captured.getJSONObject("captured")), "local", "local", attempt,
            location = captured.getJSONObject("location"),
            snapshot = captured.getJSONObject("device").getString("snapshotId"))
        for (submit in objects(pairing.submits)) {
            // Each submit overrides the shared attemptId with its own attempt, so retried
            // submissions stay distinguishable in evidence.
            record("http_submit", with(base, "attemptId" to string(submit, "attempt")), extra,
                FieldStamp.parse(submit.getJSONObject("at")), "https", "outbound", attempt,
                location = submit.getJSONObject("position"), snapshot = null)
        }
        record("binding_receive", base, extra, received.at, "https", "inbound", attempt, snapshot = null)
        store.put("binding", binding)
        store.put(LocationLedger.storageKey, ledger.json())
        // The pairing scratch keys are cleared only after the binding and ledger are written.
        store.put("pair", null); store.put("session_state", null); store.put("peer", null)
    }

    private fun pairingFailed(reply: FieldTransport.Reply) {
        val current = pairing ?: return
        val failure = reply.connectionFailure()
        // A connection-level failure marks the list as failed, whatever the error code is.
        if (failure != null) {
            serverFailure = failure
            listState = ListState.FAILED
        }
        // An unconfirmed network reply keeps the pairing and offers a retry, since the server may
        // already have accepted it.
        if (reply.error == "network_unconfirmed") {
            current.error = ErrorState("network", "暂未收到服务端回执", errorLabel(reply.error), FieldAction.RETRY_ACTION)
            savePairing(current); return
        }
        // Any other error discards the pairing and role in memory and in the store. The error kind
        // then chooses between the join-closed and server error states.
        savePairing(null); role = null; store.put("role", null)
        if (reply.error == "session_closed" || reply.error == "session_not_found" || reply.error == "seat_taken")
            pairFailure = ErrorState("join-closed", "当前场次无法加入", errorLabel(reply.error), FieldAction.CANCEL_ACQUIRE)
        else pairFailure = ErrorState("server", "当前操作未完成", errorLabel(reply.error), FieldAction.CANCEL_ACQUIRE)
        status = ""
    }

    fun retryPair() { dispatch { if (pairing != null) submitPair() } }
    fun cancelAcquire() { dispatch {
        // Cancelling is ignored while a pair request is still outstanding, so its reply cannot
        // land on a cleared pairing.
        if (pairingInFlight) return@dispatch
        pairFailure = null; savePairing(null); role = null; store.put("role", null); status = ""; homeTick()
    } }

    fun endSession(sid: String, expectedRun: String?) = dispatch {
        // Only seat A may end a session, and only for the session and run the caller saw. It also
        // needs no start in flight, no end attempt pending, and no close already observed.
        if (session != sid || runId != expectedRun ||
            role != "A" || startInFlight || endAttempt != null || sessionClosed
        ) return@dispatch
        if (run?.running == false) return@dispatch
        // An existing draft is reused, so repeated taps resend the same requestId. The draft is
        // persisted as well.
        val draft = ending ?: with(v9Versions(), "requestId" to id()).also {
            ending = it; store.put("ending", it)
        }
        // Any gate result other than Pass abandons the end request without changing state.
        val pass = gate(
            "session.end",
            json("requestId" to draft.getString("requestId")),
            "https"
        ) as? Gate.Pass ?: return@dispatch
        draft.put("submission", RequestGate.wire(pass))
        selfCheckHttp(draft, "end")
        val attempt = pass.attemptId
        endAttempt = attempt; endUnconfirmed = false; status = "正在结束场次"
        http.request(listOf("v1", "sessions", sid, "end"), draft) { reply ->
            safe {
                // A reply for another session, or for an attempt that has since been replaced, is
                // ignored.
                if (session != sid || endAttempt != attempt) return@safe
                endAttempt = null
                // The session counts as closed if the server reports session_closed or echoes this
                // session id in its data.
                if (reply.error == "session_closed" ||
                    (reply.data as? JSONObject)?.let { string(it, "sessionId") } == sid) {
                    observeSessionClosed()
                } else if (run?.running != false && !sessionClosed) {
                    // For example, a reply with no error whose data lacks the sessionId leaves the
                    // outcome unknown, so endUnconfirmed becomes true. A definite server error
                    // sets it to false and only shows the label.
                    endUnconfirmed = reply.error in setOf(null, "network_unconfirmed", "invalid_api_reply")
                    status = errorLabel(reply.error)
                }
            }
        }
    }

    private fun observeSessionClosed() {
        val sid = session ?: return
        // When neither the current run nor the intent names a run, there is nothing to sync, so
        // the session is left at once.
        if (runId == null && intent?.runId == null) { leaveSession(); return }
        if (!sessionClosed) {
            // The closed marker is persisted only the first time the close is seen.
            store.put("closed_session", json("sessionId" to sid))
            sessionClosed = true
        }
        endUnconfirmed = false
        if (run?.running == false) return
        status = "正在同步本场权威结果"
        // An existing control generation is resynced over the control channel; otherwise the
        // terminal sync loop is started.
        if (controlGeneration != null) controlSync("rebind") else terminalSyncTick()
    }

    private fun leaveSession() {
        val leaving = summary ?: return
        val sid = string(leaving, "sessionId")!!
        // When no role is known, the seat is recorded as A.
        seatHistory[sid] = role ?: "A"
        // Only the most recent 16 sessions are persisted.
        val stored = JSONObject()
        // With 20 remembered sessions, only the last 16 in insertion order are written. The
        // in-memory map keeps all of them.
        seatHistory.toList().takeLast(16).forEach { (id, seat) -> stored.put(id, seat) }
        // All session keys are cleared in one store transaction.
        store.transaction {
            store.put("seat_history", stored); store.put("previous_summary", leaving)
            store.put("binding", null); store.put("session_state", null); store.put("ending", null)
            store.put("closed_session", null); store.put("terminal_run", null)
            store.put("start_request", null); store.put("role", null); store.put("peer", null)
            store.put(LocationLedger.storageKey, null)
        }
        // Location tracking restarts from a fresh home ledger for this installation.
        ledger = LocationLedger.home(config.installationId)
        previousSummary = leaving; ending = null; endAttempt = null; endUnconfirmed = false
        sessionClosed = false; startInFlight = false; control.close(); test.close()
        controlGeneration = null; generation = null; binding = null; role = null; ready = false
        seats = json(); rememberedPeer = null; controlSeats.clear()
        run = null; rawRun = null; knownRunId = null; intent = null
        appliedRun = null; startRequest = null; confirmedIntent = null; confirmReceived = null; expiredNoted = null
        // Bumping the sequence changes its value for any terminal sync that began before the
        // leave.
        terminalSyncInFlight = false; terminalSyncSequence += 1; terminalSyncAttempts = 0
        state = json(); snapshot = null; flow.forget()
        actions.newSession(); connection = "场次已结束"; status = ""; result = ""
        sampler.location(false); homeTick()
    }

    fun returnHome() = dispatch {
        // Returning home is allowed only when a run exists and has stopped. A null run or a
        // running run both return here.
        if (run?.running != false) return@dispatch
        // A home return is tracked only when both a session summary and a run id exist.
        summary?.let { left -> run?.runId?.let { trackHomeReturn(left, it) } }
        control.close(); test.close(); leaveSession()
    }

    private fun trackHomeReturn(left: JSONObject, leftRun: String) {
        // optInt yields 0 when displayCode is missing, which fails the 10..99 check, so no entry
        // is created.
        val code = left.optInt("displayCode").takeIf { it in 10..99 } ?: return
        val sid = string(left, "sessionId") ?: return
        val entry = HomeReturn(sid, leftRun, code, clock.now().wall.toEpochMilli())
        homeReturn = entry
        homeReturnSequence += 1
        // The new entry starts with no request in flight, even if an older entry had one.
        homeReturnInFlight = false
        store.put("home_return", entry.json())
        store.evidence(json(
            "versions" to v9Versions(), "kind" to "home_return", "at" to clock.now().wire(),
            "installationId" to config.installationId, "role" to role,
            "sessionId" to sid, "runId" to leftRun, "displayCode" to code
        ))
    }

    private fun homeReturnTick() {
        val entry = homeReturn ?: return
        val now = clock.now().wall.toEpochMilli()
        // An expired entry is dropped with status 0 and no code, before any request is sent.
        if (HomeReturnRule.expired(entry, now)) { dropHomeReturn(entry, "expired", 0, null); return }
        // Only one home-return request is outstanding at a time. Later ticks return here until the
        // answer clears the flag.
        if (homeReturnInFlight) return
        homeReturnInFlight = true
        homeReturnSequence += 1
        val sequence = homeReturnSequence
        // The announced flag is read once here, so the evidence record and the choice of request
        // agree.
        val announced = entry.announced
        if (!announced) store.evidence(json(
            "versions" to v9Versions(), "kind" to "home_return_announce",
            "at" to clock.now().wire(), "sessionId" to entry.sessionId,
            "runId" to entry.runId
        ))
        val path = listOf("v1", "sessions", entry.sessionId, "runs", entry.runId, "home-return")
        // The first call announces this side's return with a body; later calls only poll.
        if (!announced) {
            http.request(path, JSONObject()) { reply -> safe { homeReturnAnswered(entry, sequence, reply) } }
        } else {
            http.request(path) { reply -> safe { homeReturnAnswered(entry, sequence, reply) } }
        }
    }

    private fun homeReturnAnswered(entry: HomeReturn, sequence: Long, reply: FieldTransport.Reply) {
        // A reply for a replaced or dropped entry, or from an older tick, is only logged. It
        // leaves the in-flight flag alone.
        if (homeReturn !== entry || sequence != homeReturnSequence) {
            store.evidence(json(
                "versions" to v9Versions(), "kind" to "home_return_stale_answer",
                "at" to clock.now().wire(), "sessionId" to entry.sessionId,
                "runId" to entry.runId, "httpStatus" to reply.status
            )); return
        }
        homeReturnInFlight = false
        val receivedAt = clock.now()
        fun evidence(kind: String, extra: List<Pair<String, Any?>>) = store.evidence(json(
            "versions" to v9Versions(), "kind" to kind, "at" to receivedAt.wire(),
            "sessionId" to entry.sessionId, "runId" to entry.runId, *extra.toTypedArray()
        ))
        when (val verdict = HomeReturnRule.classify(reply.status, reply.error, reply.data, entry)) {
            is HomeReturnVerdict.Answered -> {
                // Once the peer has returned, the home return is complete and the entry is
                // removed.
                if (verdict.peer == "returned") { completeHomeReturn(entry); return }
                // Peer evidence is written only when the peer state or the self-announced flag
                // differs from the stored entry.
                if (verdict.peer != entry.peer || verdict.selfReturned != entry.announced) {
                    evidence("home_return_peer", listOf(
                        "peerState" to verdict.peer, "selfReturned" to verdict.selfReturned
                    ))
                }
                val updated = entry.copy(
                    announced = verdict.selfReturned,
                    peer = verdict.peer,
                    answeredAt = receivedAt.wall.toEpochMilli()
                )
                homeReturn = updated
                // Persist only when something besides the check time changed.
                if (updated.copy(answeredAt = null) != entry.copy(answeredAt = null)) {
                    store.put("home_return", updated.json())
                }
            }
            is HomeReturnVerdict.NotAnswered -> evidence("home_return_unanswered", listOf(
                "cause" to verdict.cause, "httpStatus" to reply.status, "error" to reply.error
            ))
            is HomeReturnVerdict.NotAvailable -> dropHomeReturn(
                entry, verdict.cause, verdict.status, verdict.code
            )
        }
    }

    private fun dropHomeReturn(entry: HomeReturn, cause: String, status: Int, code: String?) {
        // Bumping the sequence invalidates any answer still in flight for this entry.
        homeReturn = null; homeReturnSequence += 1; homeReturnInFlight = false
        store.put("home_return", null)
        store.evidence(json(
            "versions" to v9Versions(), "kind" to "home_return_dropped",
            "at" to clock.now().wire(), "sessionId" to entry.sessionId,
            "runId" to entry.runId, "cause" to cause, "httpStatus" to status, "code" to code
        ))
    }

    private fun completeHomeReturn(entry: HomeReturn) {
        homeReturn = null; homeReturnSequence += 1; homeReturnInFlight = false
        store.put("home_return", null)
        store.evidence(json(
            "versions" to v9Versions(), "kind" to "home_return_complete",
            "at" to clock.now().wire(), "sessionId" to entry.sessionId, "runId" to entry.runId
        ))
        homeReturnDone = true
        // Only one timer runs at a time. A second completion within the 8000 ms window does not
        // extend it, and the flag clears 8000 ms after the first completion.
        if (!homeReturnDoneTimer) {
            homeReturnDoneTimer = true
            later(8_000L) { homeReturnDoneTimer = false; homeReturnDone = false }
        }
    }

    /*
     * Keeps one installation's view of a session and its run, and drives two recovery paths through
     * shared mutable fields. When the session has closed with a run still open and no control channel
     * bound, terminalSyncTick asks the server for the run's result over HTTP, terminalSyncAnswered
     * sorts the reply and applies it, and terminalSyncLater schedules the next round until 200
     * attempts. connectControl resets the control-channel state, passes a gate, records the attempt
     * and opens the socket, and controlOpen then sends the bind request. Attempt ids, sequence numbers
     * and captured session and run ids let late replies and timers see that state has moved on and
     * stop. Each outcome is written to the store as evidence.
     */
    /**
     * http carries one-off requests and control carries the socket connection, both through the same
     * FieldTransport type.
     */
    /**
     * Returns at once when nothing is held. Otherwise it clears both memory and the store entry
     * before deciding whether to report.
     */
    private fun forgetHomeReturn(pairingIsGone: Boolean) {
        val held = homeReturn ?: return
        homeReturn = null
        homeReturnSequence += 1
        homeReturnInFlight = false
        store.put("home_return", null)
        if (pairingIsGone && !held.announced) {
            // A home return that was never announced is still reported to the server.
            store.evidence(
                json(
                    "versions" to v9Versions(),
                    "kind" to "home_return_announce",
                    "at" to clock.now().wire(),
                    "sessionId" to held.sessionId,
                    "runId" to held.runId,
                    "onTheWay" to true,
                ),
            )
            // The reply callback is empty, so the outcome of this single request is never
            // examined.
            http.request(listOf("v1", "sessions", held.sessionId, "runs", held.runId, "home-return"), JSONObject()) { }
        }
    }

    // The client's own check of an outgoing session request. A refusal is only recorded;
    // the request itself is not held back here.
    private fun selfCheckHttp(body: JSONObject, operation: String) {
        // The V9Wire check runs first. If it does not refuse, the operation's V1 checker runs on
        // the body's first version, and a non-null result becomes an invalid_request refusal
        // carrying that result. If neither refuses, the function returns without recording
        // anything.
        val refusal = V9Wire.checkSessionRequest(body, config.installationId, operation, role) as? V9Verdict.Refused
            ?: V1.session(operation)(V1.firstVersionOf(body))?.let {
                V9Verdict.Refused("invalid_request", it)
            } ?: return
        selfChecks += 1
        store.evidence(
            json(
                "versions" to v9Versions(),
                "kind" to "self_check",
                "at" to clock.now().wire(),
                "operation" to operation,
                "code" to refusal.code,
                "field" to refusal.field,
            ),
        )
    }

    /**
     * A missing run counts as still open, because run?.running != false is true for null. For
     * example, with the session closed, no control generation, run null and intent.runId "r1",
     * recovery is due.
     */
    private val terminalSyncDue get() =
        sessionClosed && controlGeneration == null && (run?.running != false) &&
            (runId ?: intent?.runId) != null

    private fun terminalSyncTick() {
        if (!terminalSyncDue || terminalSyncInFlight) return
        val target = runId ?: intent?.runId ?: return
        if (terminalSyncAttempts >= TerminalSyncRule.MAX_ATTEMPTS) return
        val sessionId = session ?: return
        // A fresh attempt id for each round goes into both the gate and the evidence.
        val attempt = id()
        // A gate that does not pass drops the round.
        val pass = gate("terminal_sync", json("runId" to target, "attemptId" to attempt), "https") as? Gate.Pass
            ?: return
        // The gate call may let state change, so every condition is checked again: another request
        // started, recovery no longer due, a different run id, or a different session.
        if (terminalSyncInFlight || !terminalSyncDue || (runId ?: intent?.runId) != target || session != sessionId) return
        val issued = clock.now()
        val body = TerminalSyncRule.body(pass)
        // A body that fails the local check is not sent; the refusal is recorded and the round ends.
        val selfRejection = V9Wire.checkTerminalSyncRequest(body, config.installationId) as? V9Verdict.Refused
        if (selfRejection != null) {
            selfChecks += 1
            store.evidence(
                json(
                    "versions" to v9Versions(),
                    "kind" to "self_check",
                    "at" to issued.wire(),
                    "operation" to "terminal_sync",
                    "code" to selfRejection.code,
                    "field" to selfRejection.field,
                ),
            )
            // Both the attempt and the HTTP status are 0 because no request went out.
            store.evidence(
                json(
                    "versions" to v9Versions(),
                    "kind" to "terminal_sync_unavailable",
                    "at" to issued.wire(),
                    "installationId" to config.installationId,
                    "role" to role,
                    "sessionId" to sessionId,
                    "runId" to target,
                    "cause" to "self_check",
                    "httpStatus" to 0,
                    "code" to selfRejection.code,
                    "attempt" to 0,
                ),
            )
            // Sets the on-screen status and returns without scheduling another round, so recovery
            // stops here until a later tick.
            status = "\u672c\u573a\u6743\u5a01\u7ed3\u679c\u672a\u53d6\u5230 \u00b7 \u672c\u673a\u81ea\u68c0\u672a\u901a\u8fc7"
            return
        }
        terminalSyncInFlight = true
        // Answers that carry an older sequence number are treated as stale in
        // terminalSyncAnswered.
        val seq = ++terminalSyncSequence
        terminalSyncAttempts += 1
        store.evidence(
            json(
                "versions" to v9Versions(),
                "kind" to "terminal_sync_request",
                "at" to clock.now().wire(),
                "installationId" to config.installationId,
                "role" to role,
                "sessionId" to sessionId,
                "runId" to target,
                "attemptId" to attempt,
                "attempt" to terminalSyncAttempts,
            ),
        )
        // Session and run ids are passed along so the answer can be matched to the state it was
        // sent for.
        http.request(listOf("v1", "sessions", sessionId, "runs", target, "terminal-sync"), body) {
            safe { terminalSyncAnswered(sessionId, target, seq, it) }
        }
    }

    private fun terminalSyncAnswered(sessionId: String, target: String, seq: Long, reply: FieldTransport.Reply) {
        val at = clock.now()
        // Every evidence entry from one answer shares the same timestamp and ids.
        fun ev(kind: String, vararg extra: Pair<String, Any?>) {
            store.evidence(
                json(
                    "versions" to v9Versions(),
                    "kind" to kind,
                    "at" to at.wire(),
                    "installationId" to config.installationId,
                    "role" to role,
                    "sessionId" to sessionId,
                    "runId" to target,
                    *extra,
                ),
            )
        }
        // A stale answer is recorded and otherwise ignored, and the in-flight flag is left as it
        // was. Any of these makes it stale: a different session, a newer sequence number, a
        // different run id, or a run that is known and no longer running.
        if (session != sessionId || seq != terminalSyncSequence || runId ?: intent?.runId != target ||
            (run != null && run?.running != true)
        ) {
            ev("terminal_sync_stale_answer", "httpStatus" to reply.status, "error" to reply.error)
            return
        }
        terminalSyncInFlight = false
        when (val verdict = TerminalSyncRule.classify(reply.status, reply.error, reply.data, sessionId, target)) {
            is TerminalSyncVerdict.Decided -> {
                // The run is read back afterwards because the applied data may not have settled
                // the target run.
                applyRunRaw(verdict.raw, "terminal_sync")
                val decided = run
                if (decided == null || decided.running || decided.runId != target) {
                    // Nothing was settled for this run; ask again later.
                    ev("terminal_sync_not_applied", "httpStatus" to reply.status)
                    terminalSyncLater()
                    return
                }
                ev(
                    "terminal_sync_applied",
                    "stateVersion" to decided.stateVersion.toString(),
                    "runStatus" to decided.status,
                    "attempt" to terminalSyncAttempts,
                    "httpStatus" to reply.status,
                )
                // Cleared only while the status still holds that one message, so any other status
                // stays in place.
                if (status == "\u6b63\u5728\u540c\u6b65\u672c\u573a\u6743\u5a01\u7ed3\u679c") status = ""
                return
            }
            // The server has no result to give; recovery stops with the HTTP status on screen.
            is TerminalSyncVerdict.NotAvailable -> {
                // No further round is scheduled after this.
                ev(
                    "terminal_sync_unavailable",
                    "cause" to verdict.cause,
                    "httpStatus" to verdict.status,
                    "code" to verdict.code,
                    "attempt" to terminalSyncAttempts,
                )
                status = "\u672c\u573a\u6743\u5a01\u7ed3\u679c\u672a\u53d6\u5230 \u00b7 HTTP ${verdict.status}"
                return
            }
            is TerminalSyncVerdict.NotAnswered -> {
                ev(
                    "terminal_sync_unanswered",
                    "cause" to verdict.cause,
                    "httpStatus" to reply.status,
                    "error" to reply.error,
                    "attempt" to terminalSyncAttempts,
                )
            }
        }
        // Only unanswered replies reach this call. Decided replies reach terminalSyncLater only
        // through the not-applied branch.
        terminalSyncLater()
    }

    /**
     * When under the cap, the delay comes from TerminalSyncRule.waitMs for the current attempt
     * count.
     */
    private fun terminalSyncLater() {
        // Past the attempt cap the recovery pauses and says so on screen.
        if (terminalSyncAttempts >= TerminalSyncRule.MAX_ATTEMPTS) {
            status = "\u672c\u573a\u6743\u5a01\u7ed3\u679c\u672a\u53d6\u5230 \u00b7 \u7b49\u5f85\u7f51\u7edc\u53d8\u5316\u540e\u91cd\u8bd5"
            store.evidence(
                json(
                    "versions" to v9Versions(),
                    "kind" to "terminal_sync_paused",
                    "at" to clock.now().wire(),
                    "sessionId" to session,
                    "runId" to (runId ?: intent?.runId),
                    "attempts" to terminalSyncAttempts,
                ),
            )
            return
        }
        // Session and run id are captured so the timer skips the tick if either has changed. The
        // tick itself still checks due and in-flight.
        val sessionId = session
        val target = runId ?: intent?.runId
        later(TerminalSyncRule.waitMs(terminalSyncAttempts)) {
            if (session == sessionId && (runId ?: intent?.runId) == target) terminalSyncTick()
        }
    }

    /**
     * Does nothing without both a binding and a session. Otherwise it clears the bound generation,
     * readiness, seats and bind request before starting a new attempt.
     */
    internal fun connectControl() {
        val binding = binding ?: return
        val session = session ?: return
        controlReconnect = false
        controlGeneration = null
        ready = false
        seats = json()
        controlNotified = false
        controlBindRequest = null
        val attempt = id()
        controlAttempt = attempt
        connection = if (controlRetries == 0 && controlPong == null) "\u6b63\u5728\u7ed1\u5b9a" else "\u6b63\u5728\u91cd\u8fde"
        val bindingId = binding.getJSONObject("seat").string("bindingId")
        val pass = gate("control.upgrade", json("bindingId" to bindingId, "reconnectAttemptId" to attempt), "control", attempt) as? Gate.Pass
        // Without a pass, the connect is retried after 2 seconds, but only if the session is
        // unchanged, this is still the newest attempt, nothing has bound and no reconnect is
        // pending.
        if (pass == null) {
            later(2000L) {
                if (this.session == session && controlAttempt == attempt && controlGeneration == null && !controlReconnect) connectControl()
            }
            return
        }
        // The upgrade attempt is recorded before the channel opens.
        record(
            "reconnect_started",
            json(
                "bindingId" to bindingId,
                "reconnectAttemptId" to attempt,
                "connectionKind" to "control",
            ),
            at = clock.now(),
        )
        // Request headers come from the gate pass. Open, message and close events are routed to
        // controlOpen, receiveControl and controlLost.
        control.connect(endpoint.request(config, "/v1/ws", RequestGate.headers(pass)), open = {
            safe { controlOpen(attempt) }
        }, receive = { text, at, live ->
            safe { receiveControl(text, at, live) }
        }, lost = { loss ->
            safe { controlLost("transport_closed", loss) }
        })
        // If the same attempt is still unbound 10 seconds later and no reconnect is pending, the
        // connection is treated as lost with cause binding_timeout.
        later(10000L) {
            if (this.session == session && controlGeneration == null && controlAttempt == attempt) {
                if (!controlReconnect) controlLost("binding_timeout", FieldTransport.Loss(0, "failed"))
            }
        }
    }

    /**
     * Does nothing once the binding is gone. The trace built here tags both the frame and its
     * evidence.
     */
    private fun controlOpen(attempt: String) {
        val binding = binding ?: return
        val seat = binding.getJSONObject("seat")
        val trace = json(
            "bindingId" to seat.string("bindingId"),
            "reconnectAttemptId" to attempt,
            "connectionKind" to "control",
        )
        val stamp = clock.now()
        val payload = json(
            "installationId" to config.installationId,
            "bindingId" to seat.string("bindingId"),
            "reconnectAttemptId" to attempt,
            "device" to stamp.wire(),
        )
        val frame = WireFrame("bind.request", session, null, payload, links = trace)
        // The frame's message id is kept, so the id of the bind request sent is stored.
        controlBindRequest = frame.message
        // The bind request is recorded before it is sent.
        record(
            "binding_submit",
            trace.with("messageId" to frame.message, "attemptId" to attempt),
            at = stamp,
            channel = "ws",
            direction = "outbound",
        )
        // A frame that fails to send is treated as a lost connection with cause
        // bind_submit_failed.
        if (!submitControl(frame, attempt, true).sent) {
            controlLost("bind_submit_failed", FieldTransport.Loss(0, "failed"))
        }
    }

    /*
     * Drives the control connection for a field-test session. Incoming text frames are parsed,
     * filtered by session and connection generation, deduplicated through the store and recorded, then
     * routed to the state, run, intent and clock handlers. A binding is complete only when a matching
     * bind.confirm arrives. That sets the generation and sends bind.ack, and the first confirm also
     * starts the 5-second heartbeat loop and a sync request. Losing the connection clears the
     * generation, readiness and seats, and schedules a backed-off reconnect unless the loss carried
     * status 401 or 4000.
     */
    private fun receiveControl(text: String, at: FieldStamp, live: Boolean) {
        val frame = WireFrame.parse(text)
        if (session == null) return
        // Before any generation exists, an error answering the pending bind request is a bind
        // refusal; this check also accepts frames with no session id.
        if (live && controlGeneration == null && frame.type == "error" && controlBindRequest != null && frame.correlation == controlBindRequest && (frame.session == null || frame.session == session)) {
            val code = frame.payload.string("code")
            if (code == "session_closed") {
                // A closed session ends the attempt without a reconnect, because controlLost is
                // never reached.
                control.close(); controlAttempt = null; controlBindRequest = null; observeSessionClosed(); return
            }
            // Loss status 0 lets controlLost schedule a reconnect; a missing code falls back to
            // binding_rejected.
            controlLost(code ?: "binding_rejected", FieldTransport.Loss(0, "refused")); return
        }
        if (frame.session != session) return
        if (frame.type == "bind.confirm" && live) {
            confirmControlBinding(frame, at)
            return
        }
        // Frames from an older or absent generation, or replayed ones (live false), are dropped
        // here.
        if (live && frame.generation != null && frame.generation == controlGeneration) {
            if (frame.type !in setOf("heartbeat.pong", "clock.pong")) {
                val source = when (frame.type) { "state.sync.reply" -> "sync"; "start.confirmed", "start.waiting", "start.expired" -> "original"; else -> "original" }
                // remember is true only the first time this session and message id are seen. So
                // receive is recorded every time with a duplicate flag and receive_first only
                // once, while the handlers below still run for duplicates.
                val remember = store.remember(frame.session!!, "control:${frame.message}")
                val links = frame.links.with("messageId" to frame.message)
                record("receive", links, receipt(frame.type, source, duplicate = !remember), at, "ws", "inbound", generation = frame.generation)
                if (remember) record("receive_first", links, receipt(frame.type, source), at, "ws", "inbound", generation = frame.generation)
            }
            when (frame.type) {
                "session.ready" -> {
                    // getBoolean and getJSONObject throw if the field is missing, so a malformed
                    // session.ready stops before any state changes.
                    ready = frame.payload.getBoolean("bothReady")
                    seats = frame.payload.getJSONObject("seats")
                    val peerSeat = seats.optJSONObject(peer)
                    peerSeat?.string("installationId")?.let { id ->
                        if (id != rememberedPeer) { rememberedPeer = id; store.put("peer", json("id" to id)) }
                    }
                    setState(frame.payload.getJSONObject("state"))
                }
                "state.sync.reply" -> {
                    // Clearing the guard here lets the next trigger request a fresh sync.
                    controlSync = null
                    setState(frame.payload.getJSONObject("state"))
                    applyControl(frame.payload.optJSONObject("control"), "sync")
                }
                "run.started", "run.progress", "run.finished" ->
                    applyRunRaw(frame.payload.optJSONObject("run"), frame.type)
                "start.confirmed", "start.waiting", "start.expired" -> {
                    applyIntentRaw(frame.payload.optJSONObject("intent"), frame.type)
                }
                "error" -> {
                    val error = frame.payload.string("code")
                    if (error == "session_closed") { observeSessionClosed(); return }
                    // A superseded connection is handled as a loss with status 4000, so no
                    // reconnect follows.
                    if (error == "connection_superseded") { controlLost("connection_superseded", FieldTransport.Loss(4000, "refused")); return }
                    // The status label comes from the error code. The in-flight confirmation is
                    // cleared only when the error names confirmMessage, by requestMessageId or
                    // otherwise by correlation.
                    status = errorLabel(frame.payload.string("code"))
                    (frame.payload.string("requestMessageId") ?: frame.correlation)
                        ?.takeIf { it == confirmMessage }
                        ?.let {
                            confirmInFlight = null
                            val code = frame.payload.string("code")
                            if (code in V9.ineligibleSampleCodes) locationSampleRefused()
                        }
                }
                "clock.pong", "heartbeat.pong" -> controlPong(frame, at)
            }
        }
    }

    /**
     * Accepts a bind.confirm only when it answers the current bind request and names this session,
     * the stored binding id, this installation and this role. Any mismatch makes require throw and
     * leaves the generation unchanged, and without a stored binding the frame is ignored.
     */
    private fun confirmControlBinding(frame: WireFrame, at: FieldStamp) {
        val binding = binding ?: return
        val seat = frame.payload.getJSONObject("binding").getJSONObject("seat")
        require(frame.generation != null && frame.correlation == controlBindRequest)
        val listedSession = frame.payload.getJSONObject("binding").getJSONObject("session")
        require(listedSession.string("sessionId") == session)
        require(
            seat.string("bindingId") == binding.getJSONObject("seat").string("bindingId") &&
                seat.string("installationId") == config.installationId &&
                seat.string("role") == role
        )
        val notified = controlNotified
        // The generation is set before the ack, so the ack and every later frame carry it.
        controlGeneration = frame.generation
        val link = json(
            "messageId" to frame.message, "bindingId" to seat.string("bindingId"),
            "reconnectAttemptId" to controlAttempt, "connectionKind" to "control",
        )
        record("binding_receive", link, receipt(frame.type, "original", notified), at, "ws", "inbound", generation = frame.generation)
        val ack = WireFrame(
            "bind.ack", session = session, generation = controlGeneration,
            payload = json("bindingId" to seat.string("bindingId"), "sourceMessageId" to frame.message),
            links = link,
        )
        // A refused ack counts as a lost connection, which clears the generation just set.
        if (!submitControl(ack).sent) { controlLost("bind_ack_rejected", FieldTransport.Loss(0, "failed")); return }
        record("binding_ack", ack.links.with("messageId" to ack.message), at = clock.now(), channel = "ws", direction = "outbound", generation = controlGeneration)
        // Only the first confirmed binding of a connection restarts heartbeat and sync.
        if (notified) return
        controlNotified = true
        controlRetries = 0
        // If a pong was ever received, the label shows syncing until the next pong switches it
        // back.
        connection = if (controlPong == null) "在线" else "在线 · 正在同步"
        status = ""
        record("reconnect_ended", link, generation = controlGeneration)
        // The loop holds the generation it was started with, so it stops by itself after a loss or
        // rebind.
        controlPeriod(controlGeneration!!)
        controlSync("rebind")
    }

    private fun controlSend(type: String, payload: JSONObject, links: JSONObject): Pair<WireFrame, Boolean> {
        val frame = WireFrame(type = type, session = session, generation = controlGeneration, payload = payload, links = flow.linksOf(links))
        return frame to submitControl(frame).sent
    }
    private fun controlPeriod(gen: String) { if (controlGeneration != gen) return
        val at = clock.now(); val previous = controlSent
        // A timeout needs the last accepted ping to be at least 10 s old with no pong since it.
        // For example: a ping is accepted at 0 s and the 5 s ping is rejected, so controlSent
        // stays 0; at 10 s, with no pong after 0 s, the connection is declared lost.
        if (previous != null && at.ns - previous.ns >= 10_000_000_000L && (controlPong == null || controlPong!!.ns < previous.ns)) { controlLost("heartbeat_timeout", FieldTransport.Loss(0, "failed")); return }
        val id = id(); val (ping, accepted) = controlSend("heartbeat.ping", json("heartbeatId" to id, "t1" to at.wire()), json("heartbeatId" to id, "connectionKind" to "control"))
        record("send_returned", ping.links.with("messageId" to ping.message), json("kind" to "send", "messageType" to "heartbeat.ping", "result" to if (accepted) "accepted_unconfirmed" else "rejected_before_enqueue", "accepted" to accepted, "reason" to if (accepted) null else "connection_rejected", "businessCallCount" to "0", "businessAcceptedCount" to "0"), clock.now(), "ws", "outbound", generation = gen)
        // Only accepted pings move controlSent, so rejected sends do not restart the timeout
        // window.
        if (accepted) controlSent = at
        later(FieldTiming.HEARTBEAT) { controlPeriod(gen) } }
    private fun controlPong(frame: WireFrame, at: FieldStamp) { val payload = frame.payload; controlPong = at
        // The pong payload and the local arrival time form a clock sample for this installation
        // and generation.
        val sample = clockSample(config.installationId, frame.generation!!, payload, at)
        record("heartbeat_ok", json("heartbeatId" to payload.string("heartbeatId"), "messageId" to frame.message, "clockSampleId" to payload.string("heartbeatId"), "connectionKind" to "control"), json("kind" to "clock", "sample" to sample), at, "ws", "inbound", generation = frame.generation)
        if (connection == "在线 · 正在同步") connection = "在线"
        applyControl(payload.optJSONObject("control"), "heartbeat") }
    /**
     * At most one sync request is outstanding at a time, and none is sent without a generation.
     */
    private fun controlSync(trigger: String) { val gen = controlGeneration ?: return; if (controlSync != null) return
        val id = id(); controlSync = id; val (frame, accepted) = controlSend("state.sync.request", json("syncRequestId" to id, "knownVersion" to state.string("version"), "rescueId" to state.string("rescueId"), "trigger" to trigger), json("syncRequestId" to id, "connectionKind" to "control"))
        record("sync_requested", frame.links.with("messageId" to frame.message), receipt(frame.type, "sync", applied = accepted), clock.now(), "ws", "outbound", generation = gen)
        // If no reply comes within 2 seconds, the guard clears so a later trigger may send again.
        later(FieldTiming.SYNC_TIMEOUT) { if (controlSync == id) controlSync = null } }
    /**
     * Clearing the guard first forces a new request even if one is pending.
     */
    internal fun resyncControlState() { controlSync = null; controlSync("rebind"); flow.schedule(500) }
    private fun resyncRefusedControlState() { if (refusedResync.due(clock.now().ns)) resyncControlState() }

    /**
     * Loss records are written only on the transition into the offline label, so repeated losses
     * are not recorded twice; a zero HTTP status is recorded as null.
     */
    internal fun controlLost(reason: String, loss: FieldTransport.Loss) { val captured = session ?: return; control.close(); val gen = controlGeneration; val at = clock.now(); if (connection != "离线 · 观测暂存本机") { record("network_lost_detected", json("reconnectAttemptId" to controlAttempt, "connectionKind" to "control"), receipt("connection", "original", reason = reason).with("httpStatus" to loss.httpStatus.takeIf { it > 0 }), at, generation = gen); record("reconnect_ended", json("reconnectAttemptId" to controlAttempt, "connectionKind" to "control"), receipt("bind.request", "original", applied = false, reason = reason), at, generation = gen) }
        controlGeneration = null; controlSent = null; controlSync = null; confirmInFlight = null
        ready = false; seats = json(); connection = "离线 · 观测暂存本机"
        // Status 401 and the superseded code 4000 end here with no reconnect.
        if (loss.httpStatus == 401 || loss.httpStatus == 4000) { status = if (loss.httpStatus == 4000) "控制连接已被同一席位的新连接接替" else "控制连接被拒绝 · HTTP ${loss.httpStatus}"; return }
        // The delay is taken from FieldTiming.reconnect by retry count, capped at the last entry;
        // with three entries, retries 0, 1, 2 and 3 use indexes 0, 1, 2 and 2. The reconnect runs
        // only if the session is unchanged and no binding was confirmed in the meantime.
        if (!controlReconnect) { controlReconnect = true; val delayMs = FieldTiming.reconnect[controlRetries.coerceAtMost(FieldTiming.reconnect.lastIndex)]; controlRetries++; later(delayMs) { if (controlReconnect && session == captured && controlGeneration == null) connectControl() } } }
    /**
     * Only role A with a stored binding, no run, no end attempt and an open session may start; the
     * work runs through dispatch.
     */
    fun start(clickAt: FieldStamp = clock.now()) = dispatch { if (role != "A" || binding == null || run != null || endAttempt != null || sessionClosed) return@dispatch
        if (session == null || intent?.waiting == true) return@dispatch
        // Both seats must be ready and the binding confirmed; otherwise only the status changes.
        if (!ready || controlGeneration == null) { status = "等待对端加入并绑定后开始"; return@dispatch }
        val wasStarting = startRequest == null
        // The first click creates and persists the intent id with the click time, and later clicks
        // reuse it, so every retry refers to the same intent.
        if (startRequest == null) { startRequest = json("intentId" to id(), "clickedAt" to clickAt.wire()); store.put("start_request", startRequest!!); record("start_clicked", json("intentId" to startRequest!!.getString("intentId")), json("kind" to "start", "intent" to JSONObject(), "confirmation" to null), clickAt) }
        // Retries are recorded with the last raw intent, or an empty object if none has arrived.
        if (!wasStarting) record("start_retry", json("intentId" to startRequest!!.getString("intentId")), json("kind" to "start", "intent" to (rawIntent ?: JSONObject()), "confirmation" to null))
        submitStart() }

    /**
     * Drives one field-test session from this device. It submits start requests over http, sends start
     * confirmations over control, and folds incoming intent, run and control-state records into its
     * intent, run and control-state fields. Those fields are then compared on later calls to drop
     * duplicates, stale snapshots and replies from an earlier session.
     */
    /**
     * Checks the outgoing body with this installation id and role "A". A refusal only counts and
     * records evidence; submitStart still sends the body.
     */
    private fun selfCheckStart(body: JSONObject) {
        val verdict = V9Wire.checkStartRequest(body, V9Wire.StartContext(config.installationId, "A"))
        if (verdict is V9Verdict.Refused) {
            selfChecks++
            store.evidence(
                json(
                    "versions" to v9Versions(),
                    "kind" to "self_check",
                    "at" to clock.now().wire(),
                    "operation" to "start",
                    "code" to verdict.code,
                    "field" to verdict.field,
                ),
            )
        }
    }

    /**
     * Returns silently when there is no pending request or session, a start is in flight, or an
     * end is underway or done, or when the gate does not pass. The stored request stays for a
     * later call in all these cases.
     */
    private fun submitStart() {
        val req = startRequest ?: return
        val session = session ?: return
        if (startInFlight) return
        if (endAttempt != null || sessionClosed) return
        val intentId = req.getString("intentId")
        val gate = gate("start.request", json("intentId" to intentId), "https")
        if (gate !is Gate.Pass) return
        // Versions, the intentId and clickedAt come from the stored request, and the gate's
        // submission wire is attached.
        val body = with(
            v9Versions(),
            "intentId" to intentId,
            "clickedAt" to req.getJSONObject("clickedAt"),
        ).put("submission", RequestGate.wire(gate))
        selfCheckStart(body)
        startInFlight = true
        status = "已发起开始 · 等待双端确认"
        http.request(listOf("v1", "sessions", session, "start"), body) { reply ->
            safe {
                // Cleared before the session comparison, so a stale reply still frees the flag for
                // the new session.
                startInFlight = false
                if (this.session != session) return@safe
                val intent = reply.data as? JSONObject
                if (intent != null) {
                    // A returned intent that fails the shape check is not applied; the control
                    // state is resynced instead.
                    if (V9Wire.intentProblem(intent, "intent") is V9Verdict.Refused) {
                        status = "开始意图回执格式不符 · 正在重新同步"
                        resyncControlState()
                        return@safe
                    }
                    record("start_accepted", json("intentId" to intentId),
                        json("kind" to "start", "intent" to intent, "confirmation" to null),
                        at = reply.at, channel = "https", direction = "inbound")
                    applyIntent(V9Records.intent(intent), intent, "http")
                } else {
                    record("start_refused", json("intentId" to intentId),
                        with(json("kind" to "start", "intent" to (rawIntent ?: JSONObject()),
                            "confirmation" to null), "code" to reply.error),
                        at = reply.at, channel = "https", direction = "inbound")
                    // run_exists and any unlisted error drop the pending request for good, and
                    // run_exists also resyncs. intent_in_progress and network_unconfirmed keep it,
                    // so a later submitStart can send it again.
                    when (reply.error) {
                        "run_exists" -> {
                            startRequest = null; store.put("start_request", null)
                            resyncControlState()
                        }
                        "intent_in_progress" -> resyncControlState()
                        // 结果未知：保留待发的开始请求。
                        "network_unconfirmed" -> status = errorLabel(reply.error)
                        else -> {
                            status = errorLabel(reply.error)
                            startRequest = null; store.put("start_request", null)
                        }
                    }
                }
            }
        }
    }

    /**
     * Null is ignored. A malformed raw intent is never partly applied; it triggers a resync.
     */
    private fun applyIntentRaw(raw: JSONObject?, source: String) {
        if (raw == null) return
        if (V9Wire.intentProblem(raw, "intent") is V9Verdict.Refused) {
            status = "开始意图记录格式不符 · 正在重新同步"
            resyncControlState()
            return
        }
        applyIntent(V9Records.intent(raw), raw, source)
    }

    /**
     * When the status is waiting and this role has not confirmed, a confirmation is sent. A
     * confirmed waiting, started or expired intent records confirm_received once this role's
     * confirmation is present. Other status values only replace the stored intent.
     */
    private fun applyIntent(incoming: IntentRecord, raw: JSONObject?, source: String) {
        val s = role ?: return
        intent = incoming
        rawIntent = raw
        when (incoming.status) {
            "waiting" -> {
                if (!incoming.confirmed(s)) {
                    confirm(incoming)
                } else {
                    receivedConfirmation(incoming)
                }
            }
            "started" -> {
                receivedConfirmation(incoming)
                confirmInFlight = null
                startRequest = null
                // The stored copy is cleared as well, so the started intent's request is not
                // resubmitted from the store.
                store.put("start_request", null)
            }
            "expired" -> {
                receivedConfirmation(incoming)
                if (expiredNoted != incoming.intentId) {
                    expiredNoted = incoming.intentId
                    record("intent_expired", json("intentId" to incoming.intentId),
                        json("kind" to "start", "intent" to raw, "confirmation" to null),
                        channel = "ws", direction = "inbound",
                        generation = controlGeneration)
                    status = "开始确认到期 · 缺少 ${incoming.missing.joinToString("、")} 端的确认 · 可以重新开始"
                    startRequest = null
                    store.put("start_request", null)
                    // Cleared so that a new start can be made after expiry.
                    confirmedIntent = null
                }
            }
        }
    }

    /** 发送本端的开始确认；三秒后意图仍在等待本端确认则重发。 */
    private fun confirm(held: IntentRecord) {
        // A missing generation, seat bindingId or role returns without scheduling any retry; only
        // a full pass through the checks below schedules one.
        val generation = controlGeneration ?: return
        val seat = binding?.getJSONObject("seat") ?: return
        val binding = string(seat, "bindingId") ?: return
        val role = role ?: return
        if (confirmInFlight == held.intentId) return
        // The ledger must accept the sampler's current authority before anything is sent.
        if (!ledger.confirmable(sampler.authority())) return
        val stamp = clock.now()
        val gate = gate("start.confirm", json("intentId" to held.intentId), "control")
        if (gate !is Gate.Pass) return
        val evidence = gate.evidence
        // A passing gate without present evidence is treated like a refusal, since the record
        // below needs evidence.reference().
        if (evidence == null || !evidence.present) return
        val frame = WireFrame(
            "start.confirm",
            session,
            generation,
            json(
                "intentId" to held.intentId,
                "flowVersion" to "v9-flow-1",
                "bindingId" to binding,
                "controlGeneration" to generation,
                "device" to stamp.wire(),
            ),
            links = json(
                "intentId" to held.intentId,
                "bindingId" to binding,
                "connectionKind" to "control",
            ),
        )
        frame.submission = RequestGate.wire(gate)
        val sent = control.send(frame.encode())
        // Kept even when the send failed, so it always holds the last frame's message id.
        confirmMessage = frame.message
        record(
            "confirm_submitted",
            with(frame.links, "messageId" to frame.message, "attemptId" to gate.attemptId),
            json(
                "kind" to "start",
                "intent" to (rawIntent ?: JSONObject()),
                "confirmation" to json(
                    "intentId" to held.intentId,
                    "bindingId" to binding,
                    "role" to role,
                    "controlGeneration" to generation,
                    "messageId" to frame.message,
                ),
            ),
            at = stamp,
            channel = "ws",
            direction = if (sent) "outbound" else "local",
            generation = generation,
            location = evidence.reference(),
        )
        confirmInFlight = held.intentId
        // After a failed send the flag is cleared at once, so the next applyIntent can confirm
        // again without waiting for the timer.
        if (!sent) confirmInFlight = null
        // Each retry calls confirm, which schedules another check, so resends repeat every 3000 ms
        // while the same intent stays waiting and unconfirmed by this role.
        later(3000) {
            val current = intent
            if (current != null && current.waiting && current.intentId == held.intentId && !current.confirmed(role)) {
                confirmInFlight = null
                confirm(current)
            }
        }
    }

    private fun receivedConfirmation(held: IntentRecord) {
        val role = role ?: return
        if (confirmReceived == held.intentId || !held.confirmed(role)) return
        confirmReceived = held.intentId
        confirmInFlight = null
        // This role's own confirmation is read from the raw intent; when absent, the record gets
        // an empty object and a null controlGeneration.
        val own = rawIntent?.optJSONObject("confirmations")?.optJSONObject(role)
        record("confirm_received", json(
            "intentId" to held.intentId,
            "controlGeneration" to own?.let { string(it, "controlGeneration") },
        ), json("kind" to "start", "intent" to (rawIntent ?: JSONObject()),
            "confirmation" to (own ?: JSONObject())),
            channel = "ws", direction = "inbound",
            generation = controlGeneration)
    }

    /**
     * confirmReceived and expiredNoted are kept, so those per-intent records are not repeated for
     * an intent that is seen again.
     */
    internal fun leaveIntent() {
        intent = null; rawIntent = null
        confirmInFlight = null; confirmedIntent = null
    }

    /**
     * A missing run and a malformed run both lead to a resync. A malformed run also records
     * apply_skipped with the refusal code.
     */
    private fun applyRunRaw(raw: JSONObject?, source: String) {
        if (raw == null) {
            status = "运行记录缺失 · 正在重新同步"
            resyncControlState()
            return
        }
        val problem = V9Wire.runProblem(raw, "payload.run")
        if (problem is V9Verdict.Refused) {
            record("apply_skipped", json("stateVersion" to raw.optString("stateVersion")),
                receipt("run", "original", applied = false, reason = problem.code),
                generation = controlGeneration)
            resyncControlState()
            return
        }
        applyRun(V9Records.run(raw), raw, source)
    }

    /**
     * Guards run in order: session match, terminal lock, end-phase filter, then version order.
     * Example: run r1 is applied at stateVersion 5; a later r1 at 5 or 4 is dropped, and r1 at 6
     * is applied.
     */
    private fun applyRun(incoming: RunRecord, raw: JSONObject, source: String) {
        if (incoming.sessionId != session) return
        // 运行到终态后不再接受后续记录。
        if (run?.running == false) return
        val expectedRun = runId ?: intent?.runId
        // 会话结束中只接受预期运行的记录。
        if ((sessionClosed || endAttempt != null || endUnconfirmed)
            && expectedRun != null && incoming.runId != expectedRun
        ) return
        // 同一运行的版本必须单调推进，旧快照不得回退。
        if (incoming.runId == runId && appliedRun != null && incoming.stateVersion <= appliedRun!!) return
        // 终态记录先落盘。
        if (!incoming.running) {
            // Persisted before any field changes, together with clearing endUnconfirmed.
            store.put("terminal_run", raw)
            endUnconfirmed = false
        }
        val previous = run
        run = incoming
        rawRun = raw
        knownRunId = incoming.runId
        appliedRun = incoming.stateVersion
        // Also resets when the first run arrives, since previous is null.
        if (previous?.runId != incoming.runId) eventView = emptyList()
        // Called last, so flow sees the run fields already updated.
        flow.onRun(incoming, raw, source)
    }

    internal fun applyControl(control: JSONObject?, source: String) {
        control ?: return
        val session = session ?: return
        val frameCheck = V9Rules.checkControlState(control)
        if (frameCheck is V9Verdict.Refused) {
            // Example: two refused states with the same code, field and stateVersion add one
            // evidence entry but cause two resyncs.
            val signature = frameCheck.code + "|" + frameCheck.field + "|" + control.optString("stateVersion")
            if (signature != lastRefusedControl) {
                lastRefusedControl = signature
                store.evidence(json(
                    "versions" to v9Versions(),
                    "kind" to "control_state_refused",
                    "at" to clock.now().wire(),
                    "source" to source,
                    "code" to frameCheck.code,
                    "field" to frameCheck.field,
                    "control" to control,
                ))
            }
            status = CONTROL_STATE_RESYNC_MESSAGE
            resyncRefusedControlState()
            return
        }
        // An accepted state resets the signature, so a later repeat of an old refusal is recorded
        // again.
        lastRefusedControl = null
        val parsed = V9Records.control(control)
        // The intent is applied before the run, so applyRun can fall back to the new intent's
        // runId when filtering during an end.
        parsed.intent?.let { incomingIntent ->
            control.optJSONObject("intent")?.let { applyIntent(incomingIntent, it, "control") }
        }
        parsed.run?.let { incomingRun ->
            control.optJSONObject("run")?.let { applyRun(incomingRun, it, source) }
        }
        val active = run
        val changed = controlSeats.update(session, active, parsed)
        val intentSession = parsed.intent?.sessionId
        // An intent with no sessionId counts as belonging to this session.
        val participated = intentSession == null || intentSession == session
        if (changed && participated) {
            // Only this one contradiction label is cleared; any other status stays.
            if (status == CONTROL_STATE_RESYNC_MESSAGE) status = ""
        }
    }

    /** 活动运行中测速连接断开时重新连接。 */
    internal fun ensureTestConnection() {
        val active = run
        if (active != null && active.running && !sessionClosed &&
            generation == null && !test.connected && !testReconnect
        ) {
            // Role B does not reconnect during the controlled-drop step.
            if (role == "B" && active.currentStep == "reconnect.controlled_drop") return
            // 断开后至少间隔 1.5 秒才重连，未到时间则排期稍后再试。
            val elapsed = droppedAt?.let { clock.now().ns - it }
            // Example: 1,000,000,000 since the drop leaves 500,000,000, so flow.schedule gets
            // 500,000,000 / 1,000,000 + 50 = 550.
            if (elapsed != null && elapsed < 1500000000L) {
                flow.schedule((1500000000L - elapsed) / 1000000 + 50)
                return
            }
            // Reached when no drop time is recorded or enough time has passed.
            connectTest()
        }
    }

    /*
     * Opens, binds and tears down the run's test connection, and keeps the shared state that the event
     * and view helpers read. connectTest passes a gate and then opens the transport; testOpen sends a
     * bind request; receiveTest routes incoming frames, and a matching bind.confirm in
     * confirmTestBinding sets the generation. Any loss goes through testLost, which records the loss,
     * clears the generation and schedules one reconnect. controlledDrop and restoreTest force a drop
     * and a delayed reconnect. setState, publish and events use the same fields, and publish
     * rate-limits view updates.
     */
    private fun connectTest() {
        val runId = run?.runId ?: return
        val attempt = id()
        val at = clock.now()
        val gate = gate("test.upgrade", json("runId" to runId, "attemptId" to attempt), "test", attempt)
        if (gate !is Gate.Pass) {
            // A blocked gate leaves all attempt fields unchanged and asks the run flow to try
            // again in 2 s.
            flow.schedule(2_000)
            return
        }
        testAttempt = attempt
        testStartedAt = at
        testOpening = true
        // The label distinguishes a first open (testRetries 0) from a retry.
        connection = if (testRetries == 0) "正在重开测试连接" else "正在重连测试连接"
        val base = json("runId" to runId, "attemptId" to attempt, "connectionKind" to "test")
        record("handshake_attempted", base, json("kind" to "handshake", "attempt" to json(
            "attemptId" to attempt, "kind" to "test", "runId" to runId, "startedAt" to at.wire(), "endedAt" to null
        )), at, generation = null)
        test.connect(
            endpoint.request(config, "/v1/runs/ws", RequestGate.headers(gate, runId)),
            { safe { testOpening = false; testOpen(attempt) } },
            { text, received, live -> safe { receiveTest(text, received, live) } },
            { loss -> safe { testLost("transport_closed", loss, attempt) } },
        )
    }

    // The detail body of a per-attempt handshake event, shared by every phase of one attempt.
    private fun handshakeDetail(attempt: String?, result: String, httpStatus: Int?, code: String?, ended: FieldStamp) =
        json(
            "attemptId" to attempt, "kind" to "test", "runId" to runId, "result" to result,
            "httpStatus" to httpStatus, "code" to code, "startedAt" to testStartedAt?.wire(), "endedAt" to ended.wire(),
        )

    private fun testOpen(attempt: String) {
        val current = run ?: return
        val acceptedAt = clock.now()
        record(
            "handshake_accepted",
            json("runId" to current.runId, "attemptId" to attempt, "connectionKind" to "test"),
            json("kind" to "handshake", "attempt" to handshakeDetail(attempt, "accepted", 101, null, acceptedAt)),
            acceptedAt, channel = "ws", direction = "outbound", generation = null,
        )
        // The handshake is reported to the flow before the binding check, so it is counted even
        // without a bind.
        flow.handshakeAccepted()
        val seat = binding?.getJSONObject("seat") ?: return
        val links = json(
            "bindingId" to string(seat, "bindingId"), "reconnectAttemptId" to attempt,
            "runId" to current.runId, "connectionKind" to "test",
        )
        val frame = WireFrame("bind.request", session, null, json(
            "installationId" to config.installationId, "bindingId" to string(seat, "bindingId"),
            "reconnectAttemptId" to attempt, "device" to acceptedAt.wire(),
        ), links = links)
        // Kept before submitting so a fast confirm or error can already be correlated.
        testBindRequest = frame.message
        record("binding_submit", links.with("messageId" to frame.message, "attemptId" to attempt), at = acceptedAt, channel = "ws", direction = "outbound", generation = null)
        if (!submit(frame, attempt, binding = true).sent) {
            // A send that fails is handled as a loss of this attempt, which closes the transport
            // and schedules a retry.
            testLost("bind_submit_failed", FieldTransport.Loss(0, "failed"), attempt)
        }
    }

    private fun receiveTest(text: String, at: FieldStamp, live: Boolean) {
        val frame = WireFrame.parse(text)
        // Frames with no session, or from another session, are dropped.
        if (frame.session != session || frame.session == null) return
        if (frame.type == "bind.confirm" && live) {
            fixtures.bindingConfirm(frame) { confirmTestBinding(frame, at) }
            return
        }
        // An error only counts as a bind refusal while unbound and when it answers the pending
        // bind request; other errors fall through to the generation check.
        if (frame.type == "error" && live && generation == null && frame.correlation == testBindRequest) {
            val code = string(frame.payload, "code") ?: "bind_rejected"
            val attempt = testAttempt
            record(
                "bind_refused", json("runId" to runId, "attemptId" to attempt, "connectionKind" to "test"),
                json("kind" to "handshake", "attempt" to handshakeDetail(attempt, "refused", null, code, at).put("stage", "bind")),
                at, channel = "ws", direction = "inbound", generation = null,
            )
            testLost(code, FieldTransport.Loss(0, "refused"), attempt)
            return
        }
        // Authenticated means live and tagged with the current generation; frames from a known
        // older generation are still passed on, as unauthenticated.
        val authenticated = live && frame.generation != null && frame.generation == generation
        val appended = authenticated || frame.generation in knownGenerations
        if (!appended) return
        fixtures.frame(frame, at) {
            actions.receive(frame, at, authenticated && frame.generation == generation && frame.session == session)
        }
    }

    private fun confirmTestBinding(frame: WireFrame, at: FieldStamp) {
        val currentBinding = binding ?: return
        val inner = frame.payload.getJSONObject("binding")
        val seat = inner.getJSONObject("seat")
        val confirmed = frame.generation != null && frame.correlation == testBindRequest &&
            string(inner.getJSONObject("session"), "sessionId") == session &&
            string(seat, "bindingId") == string(currentBinding.getJSONObject("seat"), "bindingId") &&
            string(seat, "installationId") == config.installationId && string(seat, "role") == role
        // Every field must match the pending request, current session, current bindingId, this
        // installation and the current role, or require throws.
        require(confirmed)
        val replay = generation
        // Once bound, a confirm for a different generation is ignored; one for the same generation
        // is a replay.
        if (replay != null && frame.generation != replay) return
        val replayed = generation == frame.generation
        generation = frame.generation
        boundAttempt = testAttempt
        knownGenerations = (knownGenerations + frame.generation!!).distinct().takeLast(32)
        val links = json(
            "messageId" to frame.message, "bindingId" to string(seat, "bindingId"),
            "reconnectAttemptId" to testAttempt, "connectionKind" to "test",
        )
        // Recorded before the ack so the receipt precedes the acknowledgement in the event log.
        record("binding_receive", links, receipt(frame.type, "original", replayed), at, "ws", "inbound")
        val ack = WireFrame("bind.ack", session, generation, json(
            "bindingId" to string(seat, "bindingId"), "sourceMessageId" to frame.message,
        ), links = links)
        if (!submit(ack).sent) {
            // An ack that cannot be sent ends the connection through the normal loss path.
            testLost("bind_ack_rejected", FieldTransport.Loss(0, "failed"), testAttempt)
            return
        }
        record("binding_ack", ack.links.with("messageId" to ack.message), receipt(ack.type, "original", applied = true), clock.now(), "ws", "outbound")
        // A replayed confirm is recorded and acknowledged again but does not reset retries, labels
        // or flow state.
        if (replayed) return
        testRetries = 0
        connection = "在线"
        status = ""
        record("reconnect_ended", links)
        actions.bound()
        flow.testBound()
    }

    /**
     * The defaults mean a caller with no details reports a generic failure for the current
     * attempt.
     */
    internal fun testLost(reason: String, loss: FieldTransport.Loss = FieldTransport.Loss(0, "failed"), attempt: String? = testAttempt) {
        val boundSession = session ?: return
        // Returns early without a session; otherwise the transport is closed first so no further
        // frames arrive while state is cleared.
        test.close()
        testOpening = false
        val endedGeneration = generation
        val now = clock.now()
        val links = flow.linksOf(json("reconnectAttemptId" to attempt, "connectionKind" to "test"))
        // An unbound attempt that never bound is recorded as a handshake refusal or failure; a
        // "transport_closed" reason is left out of the code field.
        if (endedGeneration == null && attempt != null && attempt != boundAttempt) {
            val eventType = if (loss.refused) "handshake_refused" else "handshake_failed"
            val base = json("runId" to runId, "attemptId" to attempt, "connectionKind" to "test")
            val result = if (loss.refused) "refused" else "failed"
            record(
                eventType, base,
                json("kind" to "handshake", "attempt" to handshakeDetail(
                    attempt, result, loss.httpStatus.takeIf { it > 0 },
                    reason.takeUnless { it == "transport_closed" }, now,
                )),
                now, channel = "ws", direction = "outbound", generation = null,
            )
        } else if (connection != "离线 · 观测暂存本机") {
            record("network_lost_detected", links, receipt("connection", "original", reason = reason)
                .with("httpStatus" to loss.httpStatus.takeIf { it > 0 }), now, generation = endedGeneration)
            record("reconnect_ended", links, receipt("bind.request", "original", applied = false, reason = reason), now, generation = endedGeneration)
        }
        generation = null
        testBindRequest = null
        actions.disconnected(endedGeneration)
        connection = "离线 · 观测暂存本机"
        // Statuses 401 and 4000 set a status message and return before scheduling a reconnect.
        if (loss.httpStatus == 401 || loss.httpStatus == 4000) {
            status = if (loss.httpStatus == 4000) "测试连接已被同一席位的新连接接替" else "测试连接被拒绝 · HTTP ${loss.httpStatus}"
            return
        }
        if (testReconnect) return
        testReconnect = true
        // The delay table is indexed by retry count and clamped to its last entry; with a
        // three-entry table, the fourth and later retries all use the third delay.
        val delay = FieldTiming.reconnect[testRetries.coerceAtMost(FieldTiming.reconnect.lastIndex)]
        testRetries += 1
        later(delay) {
            testReconnect = false
            // The retry is skipped if the session changed while waiting.
            if (session == boundSession) ensureTestConnection()
        }
    }

    internal fun controlledDrop() {
        val current = run ?: return
        val at = clock.now()
        test.close()
        val endedGeneration = generation
        generation = null
        testBindRequest = null
        // Kept in nanoseconds so restoreTest can compare it with clock.now().ns.
        droppedAt = at.ns
        actions.disconnected(endedGeneration)
        connection = "受控断开 · 等待重连"
        val stepLinks = json("runId" to current.runId, "stepId" to "reconnect.controlled_drop", "connectionKind" to "test")
        record("reconnect_started", stepLinks, json("kind" to "step", "step" to (rawStep("reconnect.controlled_drop") ?: JSONObject()), "controlled" to true),
            at, generation = endedGeneration)
        // The drop step is completed right away; reconnecting is left to restoreTest.
        flow.complete("reconnect.controlled_drop")
    }

    internal fun restoreTest() {
        val drop = droppedAt
        // Reconnects no sooner than 1.5 s after the drop: a drop 400 ms ago gives 1,100,000,000
        // ns, so 1100 ms; no recorded drop means no wait.
        val remaining = if (drop == null) 0L else {
            (RESTORE_PAUSE_NS - (clock.now().ns - drop)).coerceAtLeast(0L)
        }
        later(remaining / 1_000_000L) { ensureTestConnection() }
    }

    internal fun runDecided() {
        actions.runEnded()
        // When neither bound nor connected, only the actions are ended and the connection label is
        // left as it is.
        if (generation == null && !test.connected) return
        test.close()
        generation = null
        testOpening = false
        connection = "在线"
    }

    internal fun setState(incoming: JSONObject): Boolean {
        // Versions compare as big integers; a missing or non-numeric previous version accepts any
        // numeric incoming one.
        val previous = string(state, "version")?.toBigIntegerOrNull()
        val candidate = string(incoming, "version")?.toBigIntegerOrNull() ?: return false
        // Equal versions are accepted and stored again; only older ones are rejected.
        if (previous != null && candidate < previous) return false
        store.put("session_state", incoming)
        state = incoming
        return true
    }

    internal fun markHeartbeat(at: FieldStamp) { lastHeartbeat = at }
    internal fun connectionStatus(value: String) { connection = value }

    /**
     * Pre-increment, so the first sequence is "1".
     */
    internal fun nextDomainSequence(): String = (++domainSeq).toString()

    internal fun locationSampleRefused() {
        // Only a held sample is withdrawn; without one nothing is stored or published.
        if (ledger.held == null) return
        ledger = ledger.withdrawn()
        store.put(LocationLedger.storageKey, ledger.json())
        confirmInFlight = null
        publish()
    }

    /**
     * A null or current session gives the live role; others are looked up in the seat history and
     * may be null.
     */
    internal fun roleIn(sid: String?) = if (sid == null || sid == session) role else seatHistory[sid]

    fun events(done: (List<String>) -> Unit) {
        // The copy is taken inside dispatch, so the callback on the main handler sees a stable
        // list.
        dispatch { val snapshot = eventView.toList(); main.post { done(snapshot) } }
    }

    // Rate-limited publication: nothing is posted while the view key is unchanged for less than 2 s;
    // a page change or 300 ms since the last post publishes at once, otherwise one trailing retry is scheduled.
    internal fun publish() {
        if (presentation == null) return
        val current = snapshot()
        val at = clock.now().ns
        val key = current.key()
        // Example: the same key 1.5 s after the last post is dropped; at 2.1 s it is posted again.
        if (key == lastKey && at - lastPublishAt < 2_000_000_000L) return
        // A changed key on the same page within 300 ms schedules one trailing publish; a changed
        // page posts at once.
        if (current.page == lastPage && at - lastPublishAt < 300_000_000L) {
            if (publishPending) return
            publishPending = true
            // 320 ms is past the 300 ms window, so the retry usually passes this check unless
            // another post came in between.
            later(320L) {
                publishPending = false
                publish()
            }
            return
        }
        lastKey = key
        lastPage = current.page
        lastPublishAt = at
        // Reads presentation again on the main thread, so clearing it after posting skips the
        // callback.
        main.post { presentation?.invoke(current) }
    }

    /*
     * Builds one read-only FieldState from the controller's mutable fields plus fresh reads of the
     * clock, sampler, fixtures, location ledger, store and control seats. Local location and link come
     * first. The peer's facts follow, preferring live control-seat data, then the server run record,
     * then binding data. The page is chosen from these, and it in turn decides the offered actions,
     * the confirmation failures, and the run and terminal lines. Other members write every field this
     * reads, so each call reflects whatever state they last left.
     */
    internal fun snapshot(): FieldState {
        val now = clock.now()
        val load = sampler.authority()
        val fixture = fixtures.locationCondition()
        val held = ledger.held
        // Order matters: a system reason wins, then a missing fixture or no held sample. A sample
        // held as precise while the sampler now reports approximate also counts as missing. For
        // example, held precise plus load approximate gives MISSING with NO_SAMPLE, not REUSED.
        val locationFact: Pair<LocationState, LocationMissing?> = when {
            load.systemReason != null -> Pair(LocationState.MISSING, load.systemReason)
            fixture == "missing" || held == null -> Pair(LocationState.MISSING, LocationMissing.NO_SAMPLE)
            held.permission == "precise" && load.permission == "approximate" ->
                Pair(LocationState.MISSING, LocationMissing.NO_SAMPLE)
            held.consumed -> Pair(LocationState.REUSED, null)
            else -> Pair(LocationState.NEW, null)
        }
        val location = locationFact.first
        val cause = locationFact.second
        // Separates an unusable held sample from having none at all; recoveryActions receives this
        // to choose its set.
        val blocked = location == LocationState.MISSING && cause == LocationMissing.NO_SAMPLE && held != null
        val permission = if (load.denied) PermissionState.DENIED else PermissionState.GRANTED
        val run = this.run
        // Any role other than "A" maps to "A", so "B" gives "A"; a null role gives a null peer
        // role and so no peer seat.
        val otherRole = role?.let { if (it == "A") "B" else "A" }
        val subject = run?.seat(otherRole)
        val generationKnown = controlGeneration != null
        val finishedRun = run?.takeIf { !it.running }
        // Non-null only when a run exists and some end signal is present: finished, session
        // closed, an end attempt, an unconfirmed end, or a finalize record.
        val endingInFlight = run?.takeIf {
            finishedRun != null || sessionClosed || endAttempt != null || endUnconfirmed || it.finalize != null
        }
        val syncing = actions.syncPending() || synchronizationPending(connection)
        // A var because CLOSING and TERMINAL pages later replace it. A running run with no test
        // generation reads OFFLINE unless a test reconnect or opening is under way.
        var link = when {
            binding == null -> LinkState.ONLINE
            !generationKnown -> controlLink(generationKnown, controlReconnect)
            run != null && run.running && generation == null ->
                if (!testReconnect && !testOpening) LinkState.OFFLINE else LinkState.RECONNECTING
            syncing -> LinkState.SYNCING
            else -> LinkState.ONLINE
        }
        val installationId = subject?.installationId
            ?: seats.optJSONObject(otherRole)?.string("installationId")
        val known = controlSeats.forSeat(session, run, otherRole, installationId)
        val peerMissing = run?.step(run.currentStep)?.missingSeats?.contains(otherRole) == true
        // Live control-seat state wins over the server run record, which wins over binding data.
        // While ending with no local generation, the peer is always awaiting confirmation.
        val peer: Fact<LinkState> = when {
            binding == null -> Fact.Unobserved
            endingInFlight != null && !generationKnown -> Fact.WaitingConfirmation
            known != null -> Fact.Seen(
                when {
                    // While the run is ending, only the peer's control connection decides, and its
                    // test connection is ignored.
                    endingInFlight != null -> if (known.controlOnline) LinkState.ONLINE else LinkState.OFFLINE
                    !known.controlOnline && !known.testOnline -> LinkState.OFFLINE
                    run != null && run.running && !known.testOnline -> LinkState.RECONNECTING
                    else -> LinkState.ONLINE
                },
                Source.CONTROL_STATE
            )
            subject != null && subject.controlGeneration == null -> Fact.Seen(LinkState.OFFLINE, Source.SERVER_RUN)
            // Reconnecting is reported only when the current step lists the peer seat as missing
            // and no end is in progress; otherwise a known control generation reads ONLINE.
            subject?.controlGeneration != null && subject.testGeneration == null &&
                run != null && run.running && peerMissing && endingInFlight == null ->
                Fact.Seen(LinkState.RECONNECTING, Source.SERVER_RUN)
            subject?.controlGeneration != null -> Fact.Seen(LinkState.ONLINE, Source.SERVER_RUN)
            seats.optJSONObject(otherRole)
                ?.optBoolean("acknowledged") == true -> Fact.Seen(LinkState.ONLINE, Source.SERVER_BINDING)
            rememberedPeer != null -> Fact.Seen(LinkState.OFFLINE, Source.SERVER_BINDING)
            else -> Fact.WaitingConfirmation
        }
        // Control-seat usage maps "new" and "reused" directly; any other string maps to MISSING.
        val peerLocation: Fact<LocationState> = when {
            binding == null -> Fact.Unobserved
            known != null && known.last.known -> Fact.Seen(
                when (known.last.usage) {
                    "new" -> LocationState.NEW
                    "reused" -> LocationState.REUSED
                    else -> LocationState.MISSING
                },
                Source.CONTROL_STATE
            )
            known == null && run == null -> Fact.Unobserved
            else -> Fact.WaitingConfirmation
        }
        val eligible: Fact<Boolean> = when {
            binding == null -> Fact.Unobserved
            known != null -> Fact.Seen(known.eligible, Source.CONTROL_STATE)
            else -> Fact.WaitingConfirmation
        }
        // A revoke reason that LocationMissing.of does not recognise is shown as UNAVAILABLE.
        val revoked: Fact<LocationMissing> = known?.revoked?.let {
            Fact.Seen(LocationMissing.of(it.reason) ?: LocationMissing.UNAVAILABLE, Source.CONTROL_STATE)
        } ?: Fact.Unobserved
        val registered = if (subject != null) Fact.Seen(subject.registered, Source.SERVER_RUN) else Fact.Unobserved
        val entered = subject?.entered?.let { Fact.Seen(it, Source.SERVER_RUN) } ?: Fact.Unobserved
        val peerLine = PeerLine(
            otherRole, peer, peerLocation, registered, entered,
            known?.ingested?.toIntOrNull(), known?.uploadBatches?.toIntOrNull(), null,
            known?.let { SeatEvidenceLine(it) }, eligible, revoked
        )
        val pairing = this.pairing
        val error = pairing?.error ?: pairFailure
        // Pairing takes precedence over binding, and a run takes precedence over intent and ready.
        // An error only turns HOME or LOCATING into ERROR.
        val page = when {
            role == null && binding == null -> if (error != null) FieldPage.ERROR else FieldPage.HOME
            pairing != null -> if (error != null) FieldPage.ERROR else FieldPage.LOCATING
            binding == null -> FieldPage.HOME
            run != null -> when {
                !run.running -> FieldPage.TERMINAL
                // RUNNING needs no end signal, plus either a link that is not OFFLINE or an index
                // two or more below exit.finalize's order. With order 10, an offline run at index
                // 8 stays RUNNING and one at index 9 goes to CLOSING.
                !sessionClosed && endAttempt == null && !endUnconfirmed && run.finalize == null &&
                    (link != LinkState.OFFLINE || run.index < V9.orderOf("exit.finalize") - 1) -> FieldPage.RUNNING
                else -> FieldPage.CLOSING
            }
            // A closed session still shows CLOSING when a run id is known from either source, even
            // if no run record is held.
            sessionClosed && (runId != null || intent?.runId != null) -> FieldPage.CLOSING
            intent?.waiting == true -> FieldPage.CONFIRMING
            ready -> FieldPage.READY
            else -> FieldPage.WAITING
        }
        if (page == FieldPage.CLOSING || page == FieldPage.TERMINAL) {
            // Closing and terminal pages ignore test-link and sync state and show only the
            // control-link view.
            link = controlLink(generationKnown, controlReconnect)
        }
        // Insertion order is kept for display, and the set drops duplicates when recovery actions
        // overlap page actions.
        val available = LinkedHashSet<FieldAction>()
        val homeReturnLine = if (page == FieldPage.HOME) {
            HomeReturnRule.shown(homeReturn, now.wall.toEpochMilli())
        } else null
        // A peer still waiting after a home return suppresses NEW_TEST below.
        val peerWaiting = homeReturnLine?.peer == HomePeer.WAITING
        // Recovery actions are offered only while local location is missing, and only on the pages
        // that add them below.
        val recovery = if (location == LocationState.MISSING) recoveryActions(load, blocked) else emptySet()
        when (page) {
            FieldPage.HOME -> {
                if (role == null && binding == null) {
                    if (open.isEmpty() && !peerWaiting) available += FieldAction.NEW_TEST
                    if (open.isNotEmpty()) available += FieldAction.JOIN
                    available += FieldAction.REFRESH
                    if (listState == ListState.FAILED) available += FieldAction.RETRY_LIST
                    if (cursor != null) available += FieldAction.MORE_SESSIONS
                }
            }
            FieldPage.LOCATING -> if (!pairingInFlight) available += FieldAction.CANCEL_ACQUIRE
            FieldPage.ERROR -> {
                if (error != null) available += error.primary
                if (pairing != null) available += FieldAction.RETRY_ACTION
                available += FieldAction.CANCEL_ACQUIRE
            }
            FieldPage.WAITING -> {
                if (role == "A" && endAttempt == null) available += FieldAction.CANCEL_WAITING
                available += recovery
            }
            FieldPage.READY -> {
                if (role == "A" && generationKnown && endAttempt == null) available += FieldAction.START
                available += recovery
            }
            FieldPage.CONFIRMING -> available += recovery
            FieldPage.RUNNING -> {
                available += FieldAction.OPEN_STAGES
                available += recovery
                if (role == "A") {
                    available += FieldAction.TERMINATE
                    available += FieldAction.SINGLE_POINT
                }
            }
            FieldPage.CLOSING -> if (role == "A" && !sessionClosed && endAttempt == null) {
                available += FieldAction.TERMINATE
            }
            FieldPage.TERMINAL -> {
                available += FieldAction.OPEN_STAGES
                available += FieldAction.RETURN_HOME
            }
        }
        // EXPORT is added last on every page except LOCATING.
        if (page != FieldPage.LOCATING) available += FieldAction.EXPORT
        val stillConfirming = intent?.takeIf { it.waiting }
        // Each label is included when its check fails: no local location, no local control
        // generation, the peer seen ineligible, the peer seen offline, or the peer seat not yet
        // confirmed. The list is passed on only for the CONFIRMING page.
        val failedReasons = stillConfirming?.let { record ->
            listOfNotNull(
                "本机定位".takeIf { !location.present },
                "本机连接".takeIf { !generationKnown },
                "对端定位".takeIf { eligible is Fact.Seen && !eligible.value },
                "对端连接".takeIf { peer is Fact.Seen && peer.value == LinkState.OFFLINE },
                "对端确认".takeIf { otherRole != null && !record.confirmed(otherRole) }
            )
        } ?: emptyList()
        // Controlled-drop steps win regardless of link. NONE otherwise needs a local link that is
        // neither offline nor reconnecting and a peer that is either unseen or seen online.
        val disconnect = when {
            run == null -> DisconnectKind.NONE
            run.currentStep == "reconnect.controlled_drop" || run.currentStep == "reconnect.restore" ->
                DisconnectKind.CONTROLLED
            link != LinkState.OFFLINE && link != LinkState.RECONNECTING &&
                (peer !is Fact.Seen || peer.value == LinkState.ONLINE) -> DisconnectKind.NONE
            else -> DisconnectKind.NATURAL
        }
        // A null session counts as 0, and a store failure also yields 0 instead of throwing.
        val sessionPending = runCatching { session?.let { store.pendingCount(it) } ?: 0 }.getOrDefault(0)
        // A run without a stage, step or step record is shown with stage 7, an empty step and
        // status "ended". Every V9 stage gets a line.
        val runLine = run?.let { current ->
            RunLine(
                current.runId, current.stage?.number ?: 7, current.currentStep ?: "",
                current.step(current.currentStep)?.status ?: "ended",
                V9.stages.map { stage ->
                    val steps = current.steps.filter { V9.step(it.stepId)?.stage == stage }
                    // Shows the stage's current step, else its first unfinished one, else an open one, else its last.
                    val shown = steps.firstOrNull { it.stepId == current.currentStep }
                        ?: steps.firstOrNull { !it.open && it.status != "passed" }
                        ?: steps.firstOrNull { it.open }
                        ?: steps.last()
                    StageLine(
                        stage, shown.status, shown.reason, shown.missing, shown.missingSeats,
                        shown.firstWaitAt, shown.waitDeadlineUtc
                    )
                },
                actions.progress ?: 0,
                actions.windowSubmitted, actions.windowMissed, actions.windowReceived,
                disconnect
            )
        }
        // Only a finished run gets a terminal line; this side's evidence is looked up by its own
        // role and this installation's id.
        val terminalLine = finishedRun?.let { finished ->
            val own = controlSeats.forSeat(session, finished, role, config.installationId)
            TerminalLine.from(finished, sessionPending, peerLine, own?.let { SeatEvidenceLine(it) })
        }
        // The previous summary stands in only on the HOME page.
        val shownSummary = summary ?: previousSummary.takeIf { page == FieldPage.HOME }
        // optInt yields 0 for a missing key, which fails the 10..99 check and falls through. A
        // current code of 7 therefore falls back to the previous summary's code.
        val displayCode = summary?.optInt("displayCode")?.takeIf { it in 10..99 }
            ?: previousSummary?.optInt("displayCode")?.takeIf { it in 10..99 }
        // The sample age in nanoseconds is given only when now and the capture time share a clock,
        // and is null otherwise.
        val device = DeviceLine(
            role, link, location, permission, load.permission,
            cause, load.servicesEnabled,
            held?.let { LocationSampleLine(it.sampleId, it.captured, it.sample.optDouble("accuracyM"), if (now.sameClock(it.captured)) now.ns - it.captured.ns else null) }
        )
        // Page-gated values: the open list and pending count appear only on HOME, failure reasons
        // only on CONFIRMING, and home-return success only on HOME.
        return FieldState(
            page,
            role,
            shownSummary,
            displayCode,
            if (page == FieldPage.HOME) open else emptyList(),
            listState,
            device,
            peerLine,
            open.isNotEmpty() && binding == null,
            intent,
            if (page == FieldPage.CONFIRMING) failedReasons else emptyList(),
            runLine,
            terminalLine,
            error,
            status,
            result,
            available,
            fixtures.label(),
            homePending = if (page == FieldPage.HOME) runCatching { store.pendingCount() }.getOrNull() else null,
            homeReturn = homeReturnLine,
            homeReturnDone = page == FieldPage.HOME && homeReturnDone,
            serverFailure = serverFailure
        )
    }

    /*
     * Maps location authority to the recovery actions a user is offered, and carries a pairing record
     * that converts to and from JSON with matching keys. Sent and Submission each pair a wire frame
     * with its outcome and optional location evidence.
     */
    /**
     * Branch order decides the result: a denied authority yields permission and app-settings
     * actions even when services are off, and masked is only checked once authority is granted and
     * services are enabled.
     */
    private fun recoveryActions(authority: LocationAuthority, masked: Boolean): Set<FieldAction> =
        when {
            authority.denied -> setOf(
                FieldAction.REQUEST_LOCATION_PERMISSION,
                FieldAction.OPEN_APP_SETTINGS
            )
            !authority.servicesEnabled -> setOf(FieldAction.OPEN_LOCATION_SETTINGS)
            masked -> setOf(FieldAction.OPEN_APP_SETTINGS)
            else -> emptySet()
        }

    class Pairing(
        val action: String,
        val selected: String?,
        val click: JSONObject,
        val submits: JSONArray,
        var error: ErrorState?,
    ) {
        /**
         * The error's primary action is stored by enum name so that read can restore it with
         * valueOf.
         */
        fun json(): JSONObject =
            json(
                "action" to action,
                "selected" to selected,
                "click" to click,
                "submits" to submits,
                "error" to error?.let {
                    json(
                        "kind" to it.kind,
                        "title" to it.title,
                        "copy" to it.copy,
                        "primary" to it.primary.name,
                    )
                },
            )

        companion object {
            // Missing action or click throws JSONException, a missing submits array becomes empty,
            // a missing error becomes null, and an unknown primary name makes valueOf throw
            // IllegalArgumentException.
            fun read(value: JSONObject): Pairing {
                val rawError = value.optJSONObject("error")
                return Pairing(
                    action = value.getString("action"),
                    selected = value.string("selected"),
                    click = value.getJSONObject("click"),
                    submits = value.optJSONArray("submits") ?: JSONArray(),
                    error = rawError?.let {
                        ErrorState(
                            it.getString("kind"),
                            it.getString("title"),
                            it.getString("copy"),
                            FieldAction.valueOf(it.getString("primary")),
                        )
                    },
                )
            }
        }
    }
}
