/*
 * Drives one installation's side of a field test session: pairing, ending the session, leaving it,
 * and following up after a run with a home-return check. Public actions run inside dispatch, and
 * transport replies run inside safe. Each reply first checks that the session, attempt or sequence
 * it was sent for is still current before it changes any state. Most fields are mirrored into
 * FieldStore keys and cleared together when the session is left. The home-return path runs in this
 * order: trackHomeReturn creates the entry, homeReturnTick sends requests, homeReturnAnswered
 * applies the verdict, and dropHomeReturn or completeHomeReturn clears it.
 */
package org.alririo.fieldtest

import java.math.BigInteger
import org.json.JSONObject

class FieldController(
    private val config: InstallationConfig,
    private val clock: FieldClock,
    private val store: FieldStore,
    private val http: FieldTransport,
    private val control: FieldTransport,
    private val test: FieldTransport,
    private val actions: FieldActions,
    private val flow: RunFlow,
    private val sampler: DeviceSampler
) {
    private var appliedRun: BigInteger? = null
    private var binding: JSONObject? = null
    private var confirmReceived: String? = null
    private var confirmedIntent: String? = null
    private var controlGeneration: String? = null
    private var controlSync: String? = null
    private var endAttempt: String? = null
    private var endUnconfirmed: Boolean = false
    private var ending: JSONObject? = null
    private var expiredNoted: String? = null
    private var generation: String? = null
    private var homeReturn: HomeReturn? = null
    private var homeReturnDone: Boolean = false
    private var homeReturnDoneTimer: Boolean = false
    private var homeReturnInFlight: Boolean = false
    /**
     * Bumped on every new entry, tick, drop and completion. An answer is applied only while the
     * sequence it captured still equals this value; anything older is logged as stale and
     * discarded.
     */
    private var homeReturnSequence: Long = 0L
    private var intent: IntentRecord? = null
    private var knownRunId: String? = null
    private var pairFailure: ErrorState? = null
    private var pairing: Pairing? = null
    private var pairingInFlight: Boolean = false
    private var previousSummary: JSONObject? = null
    private var rawRun: JSONObject? = null
    private var ready: Boolean = false
    private var rememberedPeer: String? = null
    private var role: String? = null
    private var run: RunRecord? = null
    private var serverFailure: ServerFailure? = null
    private var sessionClosed: Boolean = false
    private var snapshot: JSONObject? = null
    private var startInFlight: Boolean = false
    private var startRequest: JSONObject? = null
    private var terminalSyncAttempts: Int = 0
    private var terminalSyncInFlight: Boolean = false
    private var terminalSyncSequence: Long = 0L
    private var ledger: LocationLedger
    private var listState: ListState
    private var seats: JSONObject
    private var state: JSONObject
    private var connection: String
    private var status: String
    private var result: String
    private val controlSeats: ControlSeats
    /**
     * Maps a session id to the seat held there. Insertion order decides which entries survive the
     * cap of 16 applied in leaveSession.
     */
    private val seatHistory: LinkedHashMap<String, String>

    private companion object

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
        if (getSession() != sid || getRunId() != expectedRun ||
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
                if (getSession() != sid || endAttempt != attempt) return@safe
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
        val sid = getSession() ?: return
        // When neither the current run nor the intent names a run, there is nothing to sync, so
        // the session is left at once.
        if (getRunId() == null && intent?.runId == null) { leaveSession(); return }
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
        val leaving = getSummary() ?: return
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
        getSummary()?.let { left -> run?.runId?.let { trackHomeReturn(left, it) } }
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
                    checkedAt = receivedAt.wall.toEpochMilli()
                )
                homeReturn = updated
                // Persist only when something besides the check time changed.
                if (updated.copy(checkedAt = null) != entry.copy(checkedAt = null)) {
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
}
