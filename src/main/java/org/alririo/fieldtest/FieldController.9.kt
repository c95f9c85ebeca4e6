/*
 * Opens, binds and tears down the run's test connection, and keeps the shared state that the event
 * and view helpers read. connectTest passes a gate and then opens the transport; testOpen sends a
 * bind request; receiveTest routes incoming frames, and a matching bind.confirm in
 * confirmTestBinding sets the generation. Any loss goes through testLost, which records the loss,
 * clears the generation and schedules one reconnect. controlledDrop and restoreTest force a drop
 * and a delayed reconnect. setState, publish and events use the same fields, and publish
 * rate-limits view updates.
 */
package org.alririo.fieldtest

import android.os.Handler
import org.json.JSONObject

// This excerpt is part 8 of a longer class. It covers the test transport: opening and
// binding it, receiving and confirming frames, handling loss and reconnects, and the
// state, event and publishing helpers. Members used here but declared in other parts:
//   val session: String?
//   val runId: String?
//   fun dispatch(action: () -> Unit)
//   fun later(ms: Long, action: () -> Unit)
//   private fun safe(action: () -> Unit)
//   fun gate(type: String, body: JSONObject, kind: String, attemptId: String, extra: String? = ...): Gate
//   fun submit(frame: WireFrame, attemptId: String? = ..., binding: Boolean = ...): Submission
//   fun rawStep(stepId: String): JSONObject?
//   fun record(type: String, links: JSONObject?, detail: JSONObject? = ..., at: FieldStamp? = ..., source: String? = ..., direction: String? = ..., scope: String? = ..., generation: String? = ..., extra: JSONObject? = ..., note: String? = ...)
//   fun ensureTestConnection()
//   fun snapshot(): FieldState
class FieldController(
    // Immutable process dependencies.
    private val config: InstallationConfig,
    private val endpoint: Endpoint,
    private val clock: FieldClock,
    private val main: Handler,
    private val store: FieldStore,
    private val test: FieldTransport,
    private val fixtures: DeviceFixtures,
    private val actions: FieldActions,
    private val flow: RunFlow,
    private val seatHistory: LinkedHashMap<String, String>,
) {
    /**
     * Binding document whose "seat" object supplies the bindingId; with no binding, testOpen sends
     * no bind request.
     */
    private var binding: JSONObject? = null
    private var confirmInFlight: String? = null
    private var connection = ""
    private var domainSeq = 0L
    /**
     * Clock nanoseconds of the last controlled drop, used by restoreTest to space out the
     * reconnect.
     */
    private var droppedAt: Long? = null
    private var eventView = listOf<String>()
    /**
     * Non-null only between an accepted bind.confirm and the next loss, drop or run end; frames
     * tagged with it count as authenticated.
     */
    private var generation: String? = null
    @Volatile private var presentation: ((FieldState) -> Unit)? = null
    private var state: JSONObject? = null
    private var status = ""
    private var testAttempt: String? = null
    /**
     * Message id of the pending bind.request, matched against the correlation of confirm and error
     * frames.
     */
    private var testBindRequest: String? = null
    private var testOpening = false
    /**
     * True while a reconnect is scheduled, so repeated losses schedule only one retry.
     */
    private var testReconnect = false
    /**
     * Index into the reconnect delay table; reset to 0 only by a fresh binding confirmation.
     */
    private var testRetries = 0
    private var testStartedAt: FieldStamp? = null
    /**
     * Up to 32 distinct recent generations, oldest dropped first; frames in these generations are
     * still passed on.
     */
    private lateinit var knownGenerations: List<String>
    private lateinit var ledger: LocationLedger
    /**
     * Attempt that last produced a binding, so a later loss on it is recorded as a network loss,
     * not a failed handshake.
     */
    private var boundAttempt: String? = null

    private var run: RunRecord? = null
    private var role: String? = null

    private var lastHeartbeat: FieldStamp? = null
    private var lastKey: String? = null
    private var lastPage: FieldPage? = null
    private var lastPublishAt = 0L
    private var publishPending = false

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
            acceptedAt, source = "ws", direction = "outbound", generation = null,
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
        record("binding_submit", links.with("messageId" to frame.message, "attemptId" to attempt), at = acceptedAt, source = "ws", direction = "outbound", generation = null)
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
            confirmTestBinding(frame, at)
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
                at, source = "ws", direction = "inbound", generation = null,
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
        record("binding_ack", ack.links.with("messageId" to ack.message), receipt(ack.type, "original", accepted = true), clock.now(), "ws", "outbound")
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
                now, source = "ws", direction = "outbound", generation = null,
            )
        } else if (connection != "离线 · 观测暂存本机") {
            record("network_lost_detected", links, receipt("connection", "original", detail = reason)
                .with("httpStatus" to loss.httpStatus.takeIf { it > 0 }), now, generation = endedGeneration)
            record("reconnect_ended", links, receipt("bind.request", "original", accepted = false, detail = reason), now, generation = endedGeneration)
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
            (1_500_000_000L - (clock.now().ns - drop)).coerceAtLeast(0L)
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
}
