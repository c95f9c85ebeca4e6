/*
 * Coordinates a field test on the device: it lists open sessions from the server, pairs this
 * installation into one by create or join, and then hands the bound session on to sampling,
 * uploads and the control channel. Public entry points route their work through dispatch, and
 * network replies come back inside safe blocks that re-check binding, role and pairFailure before
 * changing any state. Pairing state is written to the store through savePairing before each
 * request is sent. listEpoch lets a newer pairing discard list replies that started earlier.
 * Exports run on their own thread and report back on the main looper.
 */
package org.alririo.fieldtest

import android.app.Application
import android.media.ToneGenerator
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FieldController(private val app: Application, private val config: InstallationConfig, private val clock: FieldClock = FieldClock(), scheduler: Scheduler? = null) {
    private companion object

    /**
     * Presentation callbacks and export results are posted here, so they run on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread keeps exports serial and keeps file writing off the dispatch path.
     */
    private val exportIo: ExecutorService = Executors.newSingleThreadExecutor()
    private val store = FieldStore.open(app, config.installationId, clock, scheduler)
    private val http = FieldTransport(config)
    private val fixtures = DeviceFixtures()
    private val uploads = ObservationUpload(store, http, config)
    private val actions = FieldActions(store, http, uploads, clock)
    private val sampler = DeviceSampler(app, clock, fixtures)
    private val controlSeats = ControlSeats.open(store, config, clock)

    /**
     * Replaced as a whole value, never mutated: withdrawn in locationChanged, freshly opened when
     * a pair reply is accepted.
     */
    private var ledger = LocationLedger()

    /**
     * Read inside the main.post block in present; volatile makes the most recently assigned
     * callback visible there.
     */
    @Volatile private var presentation: ((FieldState) -> Unit)? = null

    private var role: String? = null
    private var rememberedPeer: String? = null
    private var generation: String? = null
    private var binding: JSONObject? = null
    private var controlRetries = 0
    private var controlGeneration: String? = null
    private var controlSync: String? = null
    private var intent: IntentRecord? = null
    private var cursor: String? = null

    /** Bumped when a pairing starts; a list reply that began under an older value is ignored. */
    private var listEpoch = 0L
    /**
     * Allows at most one list request at a time: list returns early while it is set, and the reply
     * clears it before any other check.
     */
    private var listInFlight = false
    private var listState = ListState.LOADING
    private var open: List<JSONObject> = emptyList()
    private var foreground = false
    private var state: JSONObject? = null
    private var status = ""
    private var result = ""
    private var eventView: List<String> = emptyList()
    private var serverFailure: ServerFailure? = null
    private var homeReturn: HomeReturn? = null
    private var homeRefreshScheduled = false
    private var tone: ToneGenerator? = null
    private var pairing: Pairing? = null
    private var pairingInFlight = false
    private var pairFailure: ErrorState? = null

    /** The last location permission seen, compared again when the app returns to the foreground. */
    private var knownPermission: String? = null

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
        val session = getSession() ?: return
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
        val session = getSession()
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
                "self-check",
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
                    val reply_body = reply.data as? JSONObject
                    // A reply with no JSON object body is handed to pairingFailed and changes no
                    // binding state.
                    if (reply_body == null) {
                        pairingFailed(reply)
                        return@safe
                    }
                    val sessionId = reply_body.getJSONObject("session").getString("sessionId")
                    val seat = reply_body.getJSONObject("seat")
                    // These requires throw IllegalArgumentException on any mismatch: the seat must
                    // belong to this installation and role, a join must land in the selected
                    // session, and the display code must lie in 10..99.
                    require(seat.getString("installationId") == config.installationId && seat.getString("role") == role)
                    require(pairing.selected == null || pairing.selected == sessionId)
                    require(reply_body.getJSONObject("session").getInt("displayCode") in 10..99)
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
                        commitPair(seatKey, trace, click, sessionId, pairing, reply, reply_body, ledger)
                    }
                    // In-memory fields change only after the transaction returns, so a failed
                    // commit leaves them as they were.
                    this.ledger = ledger
                    this.pairing = null
                    state = json(
                        "switches" to reply_body.optJSONObject("switches"),
                        "targetId" to reply_body.string("targetId"),
                        "teammate" to "standing"
                    )
                    rememberedPeer = null
                    controlSeats.clear()
                    binding = reply_body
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
}
