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
package org.alririo.fieldtest

import org.json.JSONObject

/**
 * http carries one-off requests and control carries the socket connection, both through the same
 * FieldTransport type.
 */
internal class FieldController private constructor(
    private val config: InstallationConfig,
    private val endpoint: Endpoint,
    private val clock: FieldClock,
    private val store: FieldStore,
    private val http: FieldTransport,
    private val control: FieldTransport,
) {
    private var role: String? = null
    private var binding: JSONObject? = null
    private var intent: IntentRecord? = null
    private var run: RunRecord? = null
    private var ready = false
    /**
     * Emptied on every connectControl call.
     */
    private var seats: JSONObject = json()
    private var connection = ""
    private var status: String? = null
    private var sessionClosed = false
    /**
     * Null while no control channel is bound. terminalSyncDue requires null, and the connect
     * timers read null as "this attempt has not bound yet".
     */
    private var controlGeneration: String? = null
    /**
     * connectControl sets this to false, and its retry and timeout timers act only while it stays
     * false.
     */
    private var controlReconnect = false
    /**
     * Together with controlPong, picks the connection label: no retries and no pong yet means a
     * first bind, anything else means a reconnect.
     */
    private var controlRetries = 0
    /**
     * Id of the newest connect attempt. Timers compare against it and do nothing once a newer
     * attempt has replaced theirs.
     */
    private var controlAttempt: String? = null
    private var controlPong: FieldStamp? = null
    private var controlNotified = false
    /**
     * Message id of the last bind.request frame, cleared at the start of each connect.
     */
    private var controlBindRequest: String? = null

    // Persisted under "home_return" in the store.
    private var homeReturn: HomeReturn? = null

    /**
     * Advanced on every forget, so it differs from any value captured before the home return was
     * dropped.
     */
    private var homeReturnSequence = 0L
    private var homeReturnInFlight = false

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
     * Counts local refusals from both selfCheckHttp and terminal sync.
     */
    private var selfChecks = 0

    // Terminal-result recovery: once the session has closed with a run still open,
    // the server is asked for the run's result.
    private var terminalSyncSequence = 0L
    /**
     * Counts requests actually sent, and both tick and terminalSyncLater stop at 200.
     */
    private var terminalSyncAttempts = 0
    /**
     * True from sending until a current answer arrives, which blocks a second concurrent round.
     */
    private var terminalSyncInFlight = false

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
        if (terminalSyncAttempts >= 200) return
        val bundleId = session ?: return
        // A fresh attempt id for each round goes into both the gate and the evidence.
        val attempt = id()
        // A gate that does not pass drops the round.
        val pass = gate("terminal_sync", json("runId" to target, "attemptId" to attempt), "https") as? Gate.Pass
            ?: return
        // The gate call may let state change, so every condition is checked again: another request
        // started, recovery no longer due, a different run id, or a different session.
        if (terminalSyncInFlight || !terminalSyncDue || (runId ?: intent?.runId) != target || session != bundleId) return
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
                    "sessionId" to bundleId,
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
                "sessionId" to bundleId,
                "runId" to target,
                "attemptId" to attempt,
                "attempt" to terminalSyncAttempts,
            ),
        )
        // Session and run ids are passed along so the answer can be matched to the state it was
        // sent for.
        http.request(listOf("v1", "sessions", bundleId, "runs", target, "terminal-sync"), body) {
            safe { terminalSyncAnswered(bundleId, target, seq, it) }
        }
    }

    private fun terminalSyncAnswered(bundleId: String, target: String, seq: Long, reply: FieldTransport.Reply) {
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
                    "sessionId" to bundleId,
                    "runId" to target,
                    *extra,
                ),
            )
        }
        // A stale answer is recorded and otherwise ignored, and the in-flight flag is left as it
        // was. Any of these makes it stale: a different session, a newer sequence number, a
        // different run id, or a run that is known and no longer running.
        if (session != bundleId || seq != terminalSyncSequence || runId ?: intent?.runId != target ||
            (run != null && run?.running != true)
        ) {
            ev("terminal_sync_stale_answer", "httpStatus" to reply.status, "error" to reply.error)
            return
        }
        terminalSyncInFlight = false
        when (val verdict = TerminalSyncRule.classify(reply.status, reply.error, reply.data, bundleId, target)) {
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
        if (terminalSyncAttempts >= 200) {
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
        val bundleId = session
        val target = runId ?: intent?.runId
        later(TerminalSyncRule.waitMs(terminalSyncAttempts)) {
            if (session == bundleId && (runId ?: intent?.runId) == target) terminalSyncTick()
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
        val reconnectAttempt = attempt
        val pass = gate("control.upgrade", json("bindingId" to bindingId, "reconnectAttemptId" to reconnectAttempt), "control", attempt) as? Gate.Pass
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
                "reconnectAttemptId" to reconnectAttempt,
                "connectionKind" to "control",
            ),
            stamp = clock.now(),
            reason = null,
        )
        // Request headers come from the gate pass. Open, message and close events are routed to
        // controlOpen, receiveControl and controlLost.
        control.connect(endpoint.request(config, "/v1/ws", RequestGate.headers(pass)), onOpen = {
            safe { controlOpen(attempt) }
        }, onMessage = { text, at, live ->
            safe { receiveControl(text, at, live) }
        }, onClosed = { loss ->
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
        val frame = WireFrame("bind.request", session, null, payload, binding = trace)
        // The frame's message id is kept, so the id of the bind request sent is stored.
        controlBindRequest = frame.message
        // The bind request is recorded before it is sent.
        record(
            "binding_submit",
            trace.with("messageId" to frame.message, "attemptId" to attempt),
            stamp = stamp,
            transport = "ws",
            direction = "outbound",
            reason = null,
        )
        // A frame that fails to send is treated as a lost connection with cause
        // bind_submit_failed.
        if (!submitControl(frame, attempt, true).sent) {
            controlLost("bind_submit_failed", FieldTransport.Loss(0, "failed"))
        }
    }
}
