/*
 * Drives the control connection for a field-test session. Incoming text frames are parsed,
 * filtered by session and connection generation, deduplicated through the store and recorded, then
 * routed to the state, run, intent and clock handlers. A binding is complete only when a matching
 * bind.confirm arrives. That sets the generation and sends bind.ack, and the first confirm also
 * starts the 5-second heartbeat loop and a sync request. Losing the connection clears the
 * generation, readiness and seats, and schedules a backed-off reconnect unless the loss carried
 * status 401 or 4000.
 */
package org.alririo.fieldtest

import org.json.JSONObject

// This file is one part of the FieldController class. It holds the control-channel
// handling: receiving and dispatching frames, binding and heartbeat, sync, loss
// and reconnect, and the start request. Members declared in other parts are
// listed below with the signatures this part relies on.
//
//   val session: String?
//   val peer: String?
//   fun dispatch(action: () -> Unit)
//   fun later(ms: Long, action: () -> Unit)
//   fun submitControl(frame: WireFrame, …): Submission
//   fun record(event: String, links: JSONObject?, payload: JSONObject?, at: FieldStamp?, source: String?, direction: String?, …, generation: String?, …): String
//   private fun observeSessionClosed()
//   fun connectControl()
//   private fun submitStart()
//   private fun applyIntentRaw(raw: JSONObject?, source: String)
//   private fun applyRunRaw(raw: JSONObject?, source: String)
//   fun applyControl(control: JSONObject?, source: String)
//   fun setState(incoming: JSONObject): Boolean
//   fun locationSampleRefused()
internal class FieldController(
    internal val config: InstallationConfig,
    internal val clock: FieldClock,
    internal val store: FieldStore,
    internal val control: FieldTransport,
    private val flow: RunFlow,
    private val refusedResync: ResyncBound,
) {
internal var role: String? = null
    private set
internal var intent: IntentRecord? = null
    private set
internal var startRequest: JSONObject? = null
    private set
internal var confirmInFlight: String? = null
    private set
internal var confirmMessage: String? = null
    private set
internal var run: RunRecord? = null
    private set
/**
 * Seat map from the last session.ready frame, keyed by role; reset to an empty object on
 * connection loss.
 */
internal var seats = JSONObject()
internal var state: JSONObject? = null
    private set
internal var ready = false
    private set
/**
 * Last peer installation id written to the store, so the store is rewritten only when the id
 * changes.
 */
private var rememberedPeer: String? = null
internal var connection: String? = null
internal var status: String? = null
    private set

/**
 * Generation of the confirmed control binding; null means no usable binding, and frames,
 * heartbeats and syncs are all tied to it.
 */
private var controlGeneration: String? = null
/**
 * Id of the outstanding sync request; while non-null, no new request is sent until a reply arrives
 * or 2 seconds pass.
 */
private var controlSync: String? = null
private var controlBindRequest: String? = null
/**
 * Arrival time of the latest pong, compared with controlSent to detect a heartbeat timeout.
 */
private var controlPong: FieldStamp? = null
private var controlSent: FieldStamp? = null
/**
 * Index into the reconnect delay table; grows with each scheduled reconnect and returns to 0 on
 * the first confirmed binding.
 */
private var controlRetries = 0
/**
 * Set once a reconnect is scheduled, so further losses do not schedule another.
 */
private var controlReconnect = false
/**
 * Whether this connection's binding was already confirmed; later confirms are still acknowledged
 * but do not restart heartbeat or sync.
 */
internal var controlNotified = false
private var controlAttempt: String? = null

internal var endAttempt: String? = null
    private set
private var binding: JSONObject? = null

internal var sessionClosed = false
private var rawIntent: JSONObject? = null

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
        record("binding_ack", ack.links.with("messageId" to ack.message), at = clock.now(), source = "ws", direction = "outbound", generation = controlGeneration)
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
        later(5000L) { controlPeriod(gen) } }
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
        record("sync_requested", frame.links.with("messageId" to frame.message), receipt(frame.type, "sync", accepted = accepted), clock.now(), "ws", "outbound", generation = gen)
        // If no reply comes within 2 seconds, the guard clears so a later trigger may send again.
        later(2000) { if (controlSync == id) controlSync = null } }
    /**
     * Clearing the guard first forces a new request even if one is pending.
     */
    internal fun resyncControlState() { controlSync = null; controlSync("rebind"); flow.schedule(500) }
    private fun resyncRefusedControlState() { if (refusedResync.due(clock.now().ns)) resyncControlState() }

    /**
     * Loss records are written only on the transition into the offline label, so repeated losses
     * are not recorded twice; a zero HTTP status is recorded as null.
     */
    internal fun controlLost(reason: String, loss: FieldTransport.Loss) { val captured = session ?: return; control.close(); val gen = controlGeneration; val at = clock.now(); if (connection != "离线 · 观测暂存本机") { record("network_lost_detected", json("reconnectAttemptId" to controlAttempt, "connectionKind" to "control"), receipt("connection", "original", reason = reason).with("httpStatus" to loss.httpStatus.takeIf { it > 0 }), at, generation = gen); record("reconnect_ended", json("reconnectAttemptId" to controlAttempt, "connectionKind" to "control"), receipt("bind.request", "original", accepted = false, reason = reason), at, generation = gen) }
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
}
