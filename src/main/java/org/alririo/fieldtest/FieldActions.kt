/*
 * Runs one device's side of a field test: it sends heartbeats and clock pings, segment enter and
 * exit requests, fire and rescue requests, and state sync requests through the owning
 * FieldController, and `receive` routes every inbound frame to the handler for its type. Each step
 * is written with `owner.record` along with a links object of correlation ids, so one event can be
 * traced from local trigger to send return to the server's result. Per-session state is shared
 * across the handlers: pending pings, open diagnostics, the in-flight sync, the saved rescue and
 * the fire counters. `newSession` resets it, bind and disconnect clear parts of it, and `restore`
 * reloads the persisted counters, rescue and sync version. Timed follow-ups scheduled with
 * `owner.later` re-check that their state is still current before acting.
 */
package org.alririo.fieldtest

import java.math.BigInteger
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.ceil

/**
 * Reads `store` and `clock` through `owner` on every access rather than keeping its own copies;
 * everything else held here is state for the current session and belongs to this instance.
 */
internal class FieldActions(private val owner: FieldController) {
    private val store get() = owner.store
    private val clock get() = owner.clock
    private val window = SamplingWindow(owner)
    /**
     * `JudgmentQueries` is handed this class's `judgment` function as well as the owner.
     */
    private val queries = JudgmentQueries(owner, ::judgment)
    /**
     * Keyed by the sample id sent in the ping. Insertion order is kept, so `period` finds the
     * oldest outstanding plain heartbeat with `firstOrNull`.
     */
    private val pings = linkedMapOf<String, Ping>()
    /**
     * Open diagnostics keyed by diagnostic id. An entry leaves the map when it finishes, so each
     * diagnostic is completed at most once.
     */
    private val diagnostics = linkedMapOf<String, Diagnostic>()
    /**
     * In-memory copy of the persisted "sticker" id. `sticker()` fills it, and `newSession` clears
     * it together with the stored value.
     */
    private var sticker: String? = null
    /**
     * Receive stamp of the newest matched heartbeat pong. `period` measures the heartbeat timeout
     * from it once at least one pong has arrived.
     */
    private var latestPong: FieldStamp? = null
    /**
     * At most one sync request is outstanding. `sync` refuses to send while this is set, and
     * `syncReply` only applies a reply that correlates with this frame.
     */
    private var syncInFlight: WireFrame? = null
    private var syncDiagnostic: String? = null
    /**
     * Fire submissions started and fires the connection accepted. Both are persisted as strings
     * through `saveCounts` and copied into every `sendDetail`.
     */
    private var calls = 0L
    private var accepted = 0L
    /**
     * Peer selected by the last locked fire; an unlocked fire clears it.
     */
    private var target: String? = null
    /**
     * Persisted rescue record with key, version, status ("started", "waiting" or "completed"),
     * deadlineNs and hadStart.
     */
    private var rescue: JSONObject? = null
    /**
     * Message id of a sent rescue request still waiting for its notice. A rescue notice, or an
     * error frame naming this id, clears it.
     */
    private var rescuePending: String? = null
    /**
     * Version of the last applied remote state. It is sent as knownVersion in sync requests and
     * persisted under "sync_version".
     */
    private var syncVersion: String? = null
    val progress get() = window.progress
    val windowSubmitted get() = window.submitted
    val windowMissed get() = window.missed
    val windowReceived get() = window.received
    val lastPong get() = latestPong
    fun syncPending() = syncInFlight != null

    /**
     * Returns the cached id, else the stored one, else a new one that is persisted first. The same
     * sticker therefore goes out in every identity registration until `newSession` clears it.
     */
    private fun sticker(): String {
        sticker?.let { return it }
        val saved = store.get("sticker")?.let { it.string("id") }
        val created = saved ?: id().also { store.put("sticker", json("id" to it)) }
        sticker = created
        return created
    }

    /**
     * Whole seconds left on a started rescue, rounded up and never below zero. For example, a
     * deadline 2_300_000_000 ns ahead gives ceil(2.3) = 3, and a passed deadline gives 0. The
     * value is null when there is no rescue, its status is not "started", or deadlineNs does not
     * parse; `rescueTick` waits for exactly 0.
     */
    val countdown get() = rescue?.string("deadlineNs")?.toLongOrNull()?.takeIf { rescue?.string("status") == "started" }?.let {
        ceil((it - clock.now().ns).coerceAtLeast(0L) / 1_000_000_000.0).toInt()
    }

    /**
     * Missing or unparsable counters fall back to 0. The sampling window is only restored when a
     * session exists.
     */
    fun restore() {
        val counts = store.get("fire_counts")
        calls = counts?.string("calls")?.toLongOrNull() ?: 0L
        accepted = counts?.string("accepted")?.toLongOrNull() ?: 0L
        rescue = store.get("rescue")
        syncVersion = store.get("sync_version")?.string("version")
        if (owner.session != null) window.restore()
    }

    fun newSession() {
        window.reset()
        queries.newSession()
        // Persisted keys are overwritten with null rather than left behind, so a later `restore`
        // cannot reload state from the previous session.
        listOf("window", "window_end_pending").forEach { store.put(it, null) }
        saveRescue(null)
        rescuePending = null
        target = null
        syncVersion = null
        store.put("sync_version", null)
        store.put("sticker", null)
        sticker = null
        pings.clear()
        latestPong = null
        syncInFlight = null
        syncDiagnostic = null
        diagnostics.clear()
        calls = 0
        accepted = 0
        // Writes zeroed counters instead of removing the key, so `restore` reads 0 either way.
        saveCounts()
    }

    /**
     * Does nothing without a generation. Pings from an earlier binding are dropped because
     * `receive` ignores replies that are not of the current generation, so they could never be
     * matched. The heartbeat loop is started for this generation, and role B also asks for state
     * right away.
     */
    fun bound() {
        val generation = owner.generation ?: return
        latestPong = null
        pings.clear()
        queries.bind()
        window.announceOnBind()
        period(generation)
        if (owner.role == "B") sync("rebind")
        owner.flow.tick()
    }

    /**
     * `old` is the generation that was lost and tags the skip record. Clearing `syncInFlight` here
     * also makes the pending sync timeout return without recording a second skip, since its
     * message check no longer matches.
     */
    fun disconnected(old: String?) {
        queries.disconnect()
        pings.values.forEach { ping -> ping.diagnostic?.let { finishDiagnostic(it, "execution_unobserved", ping.at, ping.at, "connection_lost") } }
        pings.clear()
        syncInFlight?.let {
            syncInFlight = null
            owner.record("apply_skipped", it.links, receipt("state.sync.reply", "sync", false, false, "connection_lost"), generation = old)
        }
        syncDiagnostic?.let { finishDiagnostic(it, "execution_unobserved", clock.now(), null, "connection_lost") }
        syncDiagnostic = null
        owner.flow.tick()
    }

    /**
     * Only role A owns the sampling window. Its end reason is taken from the window step, then the
     * run, then the literal "run_ended".
     */
    fun runEnded() {
        if (owner.role == "A" && window.active) {
            val reason = owner.run?.step("sample.window")?.reason ?: owner.run?.reason ?: "run_ended"
            window.finish(reason, false)
            store.put("window_end_pending", null)
        }
        queries.clearBinding("run_ended")
    }

    /**
     * Heartbeat loop bound to one generation: each pass reschedules itself after 5_000, and it
     * stops once the generation changes. A rebind starts a fresh loop. It also stops on timeout:
     * for example, with an unanswered plain ping and a last pong at 100 s, a pass at 110 s or
     * later declares the test lost.
     */
    private fun period(gen: String) {
        if (owner.generation != gen) return
        // Only plain heartbeats count toward the timeout. Diagnostic pings and clock pings are
        // excluded.
        val active = pings.values.firstOrNull { it.frame.type == "heartbeat.ping" && it.diagnostic == null }
        val now = clock.now()
        if (active != null && now.ns - (latestPong ?: active.at).ns >= 10_000_000_000L) {
            owner.testLost("heartbeat_timeout")
            return
        }
        heartbeat("heartbeat.ping")
        owner.later(FieldTiming.HEARTBEAT) { period(gen) }
    }

    /**
     * Sends a heartbeat or clock ping that carries its send stamp as t1, so the pong can echo it.
     * Only an enqueued ping is tracked. A ping that was not enqueued finishes its diagnostic as
     * not executed immediately.
     */
    private fun heartbeat(type: String, diagnostic: String? = null) {
        val started = clock.now()
        val sample = id()
        // Heartbeat and clock pings correlate on different payload keys, and `pong` reads the same
        // key back.
        val correlationKey = if (type == "heartbeat.ping") "heartbeatId" else "clockSampleId"
        val localLinks = json(correlationKey to sample, "diagnosticId" to diagnostic)
        val (frame, enqueued) = owner.send(type, json(correlationKey to sample, "t1" to started.wire()), localLinks)
        owner.record("send_returned", frame.links.with("messageId" to frame.message), sendDetail(if (enqueued) "accepted_unconfirmed" else "rejected_before_enqueue", enqueued, if (enqueued) null else "connection_rejected", type), started, "ws", "outbound")
        if (enqueued) pings[sample] = Ping(started, frame, diagnostic)
        else if (diagnostic != null) finishDiagnostic(diagnostic, "not_executed", started, null, "connection_rejected")
        // Clock pings expire after 2_000 and heartbeats after 15_000. A ping still pending at that
        // point is removed, and its diagnostic, if any, ends as "reply_timeout".
        owner.later(if (type == "clock.ping") 2_000L else 15_000L) {
            pings.remove(sample)?.diagnostic?.let { finishDiagnostic(it, "execution_unobserved", started, started, "reply_timeout") }
        }
    }

    /**
     * Sends a clock sample first and a plain heartbeat 150 later.
     */
    fun clockStep() {
        heartbeat("clock.ping")
        owner.later(150) { heartbeat("heartbeat.ping") }
    }

    /**
     * Accepts a pong only if its sample id is pending, its correlation is the sent message id, and
     * its echoed t1 equals the stored send stamp. The pending entry is removed before the last two
     * checks, so a reply that fails them still consumes it.
     */
    private fun pong(frame: WireFrame, received: FieldStamp) {
        val payload = frame.payload
        val heartbeat = frame.type == "heartbeat.pong"
        val sampleId = payload.getString(if (heartbeat) "heartbeatId" else "clockSampleId")
        val pending = pings.remove(sampleId) ?: return
        if (frame.correlation != pending.frame.message) return
        if (FieldStamp.parse(payload.getJSONObject("t1")) != pending.at) return
        // The `!!` holds because `receive` only routes pongs whose generation is non-null and
        // current.
        val sample = clockSample(owner.config.installationId, frame.generation!!, payload, received)
        owner.record(if (heartbeat) "heartbeat_ok" else "receive", pending.frame.links.with("messageId" to frame.message, "clockSampleId" to sampleId), json("kind" to "clock", "sample" to sample), received, "ws", "inbound")
        owner.flow.pong(frame.type, frame.generation)
        // Control payloads are applied from heartbeat pongs only; clock pongs never carry control
        // into the owner.
        if (heartbeat) owner.applyControl(frame.payload.optJSONObject("control"), "heartbeat")
        if (heartbeat) {
            latestPong = received
            // Older plain heartbeats are answered by this pong as well.
            pings.entries.removeAll { (_, value) -> value.diagnostic == null && value.frame.type == "heartbeat.ping" && value.at.ns < pending.at.ns }
            owner.markHeartbeat(received)
            // Role B keeps asking for state on each heartbeat while its teammate is not
            // "standing". The `syncInFlight` check prevents overlapping requests.
            if (owner.role == "B" && owner.state.string("teammate") != "standing" && syncInFlight == null) sync("heartbeat")
            pending.diagnostic?.let {
                finishDiagnostic(it, "executed", pending.at, pending.at, null)
                // Round trip is the receive stamp minus the send stamp, shown in ms. For example,
                // 12_345_678 ns shows as 12.3.
                owner.result = "心跳完成 · 本机往返 %.1f ms".format((received.ns - pending.at.ns) / 1_000_000.0)
            }
        }
    }

    /**
     * `sticker()` runs before the send, so a sticker id is persisted even when the frame is
     * rejected.
     */
    fun registerIdentity() {
        val (frame, accepted) = owner.send("identity.register", json("installationId" to owner.config.installationId, "role" to owner.role, "stickerId" to sticker(), "device" to clock.now().wire()))
        owner.record("send_returned", frame.links.with("messageId" to frame.message), sendDetail(if (accepted) "accepted_unconfirmed" else "rejected_before_enqueue", accepted, if (accepted) null else "connection_rejected", frame.type), clock.now(), "ws", "outbound")
        if (accepted) owner.connectionStatus("在线 · 正在登记身份")
    }

    /**
     * Returns whether the request was enqueued. The confirmation arrives separately as
     * segment.confirm and is handled by `confirmSegment`.
     */
    private fun segment(operation: String, stepId: String, diagnostic: String? = null): Boolean {
        val at = clock.now()
        val (frame, accepted) = owner.send(
            "segment.request",
            json("operation" to operation, "requestedRole" to owner.role, "windowId" to null),
            owner.flow.links("diagnosticId" to diagnostic)
        )
        owner.record("segment_requested", frame.links.with("messageId" to frame.message), json(
            "kind" to "segment", "operation" to operation, "enabled" to (operation == "enter"), "bothConfirmed" to false
        ), at, "ws", "outbound")
        return accepted
    }

    fun enterSegment() {
        if (!segment("enter", "enter.segment")) owner.flow.retry("enter.segment")
    }

    fun exitSegment() {
        // Sends an exit only while this role's switch is on; otherwise the step completes at once
        // because there is nothing to turn off. `role!!` throws if no role is set.
        if (owner.state.optJSONObject("switches")?.optBoolean(owner.role!!) == true) {
            if (!segment("exit", "exit.segment")) owner.flow.retry("exit.segment")
        } else {
            owner.flow.complete("exit.segment")
        }
    }

    /**
     * Handles the server's confirmation for this role only, then acks it. `changed` compares the
     * local switch with the confirmed value before any update. For example, a switch that is off
     * and a confirmed enable gives `changed` = true.
     */
    private fun confirmSegment(frame: WireFrame, received: FieldStamp) {
        if (frame.payload.string("role") != owner.role) return
        val operation = frame.payload.getString("operation").takeIf { it == "enter" || it == "exit" } ?: return
        val enabled = frame.payload.getBoolean("enabled")
        val appliedAt = clock.now()
        val sourceStep = V9.step(frame.links.string("stepId"))?.stepId
        // Uses the step id from the links when `V9.step` resolves it; otherwise it uses the
        // default step for the operation.
        val stepId = sourceStep ?: if (operation == "enter") "enter.segment" else "exit.segment"
        val changed = owner.switches.optBoolean(owner.role!!) != enabled
        val (frameAck, accepted) = owner.send(
            "segment.ack",
            json("sourceMessageId" to frame.message, "operation" to operation, "changed" to changed),
            frame.links
        )
        owner.record("segment_confirmed", frame.links.with("messageId" to frame.message, "stateVersion" to frame.payload.string("stateVersion")), json(
            "kind" to "segment", "operation" to operation, "enabled" to enabled, "bothConfirmed" to false
        ), received, "ws", "inbound")
        owner.record(
            "binding_ack",
            frameAck.links.with("messageId" to frameAck.message),
            receipt(frameAck.type, "original", false, accepted, null),
            appliedAt,
            "ws",
            "outbound"
        )
        frame.links.string("diagnosticId")?.let {
            finishDiagnostic(it, if (accepted) "executed" else "execution_unobserved", received, appliedAt, if (accepted) null else "segment_ack_not_submitted")
        }
        // The step completes only if the ack was enqueued; otherwise the same step is retried.
        if (accepted) owner.flow.complete(stepId) else owner.flow.retry(stepId)
    }

    /**
     * Builds one fire event with fresh ids, records the trigger and the target check, and submits
     * it unless no target is selected. A send attempt id exists only for locked fires.
     */
    fun fire(
        locked: Boolean,
        diagnostic: String?,
        slot: Int? = null,
        windowId: String? = null,
        rejected: Boolean = false,
        trigger: FieldStamp = clock.now(),
        stepId: String? = null,
        scenarioId: String = if (rejected) V9.SCENARIO_REJECTED else "default",
        boundStep: RunFlow.BoundStep? = null
    ): FireExecution {
        // Throws IllegalStateException when no session is bound.
        val session = checkNotNull(owner.session) { "Fire requires a bound session" }
        val eventId = id()
        val localAttemptId = id()
        val sendAttemptId = if (locked) id() else null
        val currentStepId = stepId ?: owner.flow.currentStepId
        val links = json(
            "eventId" to eventId,
            "originalEventId" to eventId,
            "localAttemptId" to localAttemptId,
            "diagnosticId" to diagnostic,
            "windowId" to windowId,
            "slotIndex" to slot,
            "sendAttemptId" to sendAttemptId,
            "runId" to owner.runId,
            "stepId" to currentStepId
        )
        // An unlocked fire clears the target, so it always takes the no-target path below. A
        // locked fire keeps the earlier target when no peer is currently offered.
        if (!locked) target = null else owner.targetPeer?.let { target = it }
        val selected = target
        val scenario = if (locked) json(
            "scenarioId" to scenarioId,
            "expected" to (if (scenarioId == "rejected") "rejected" else "effective"),
            "rejectionReason" to null
        ) else null
        // Fires from a window slot and unlocked fires report the real switches. Other locked fires
        // report both switches as on.
        val switches = if (slot != null || !locked) owner.switches else json("A" to true, "B" to true)
        val plan = json(
            "kind" to "action",
            "operation" to (if (locked) "fire_locked" else "fire_unlocked"),
            "targetId" to selected,
            "locked" to locked,
            "scenario" to scenario,
            "initiator" to "A",
            "executor" to owner.role,
            "switches" to switches,
            "expectedRecipients" to JSONArray(
                when {
                    // Expected recipients are none for unlocked fires, only A for the "rejected"
                    // scenario, and both roles otherwise.
                    !locked -> emptyList<String>()
                    scenarioId == "rejected" -> listOf("A")
                    else -> listOf("A", "B")
                }
            )
        )
        // Slot fires are marked through the window instead of being recorded as a plain local
        // trigger. Both records commit together.
        store.transaction {
            if (slot == null) owner.record("local_trigger", links, plan, trigger) else window.markTriggered(slot, links, trigger)
            owner.record("target_checked", links, plan)
        }
        // No target means nothing is sent. A prompt tone is tried, a "not_called" send result is
        // recorded, and the returned execution has no submit stamp and the reason "no_target".
        if (selected == null) {
            val missingSoundAt = clock.now()
            if (owner.sound()) owner.record("prompt_sound_called", links, plan, missingSoundAt)
            else owner.record("apply_skipped", links, receipt("local_prompt_sound", "original", false, false, "tone_unavailable"), missingSoundAt)
            owner.record("send_returned", links, sendDetail("not_called", false, "no_target"))
            owner.result = "未锁定 · 目标为空 · 开火提交 0"
            return FireExecution(eventId, trigger, null, "no_target")
        }
        val messageId = id()
        val outbound = links.with("messageId" to messageId)
        val frame = WireFrame(
            "fire.request",
            session,
            owner.generation,
            json(
                "eventId" to eventId,
                "targetId" to selected,
                "locked" to true,
                "windowId" to windowId,
                "slotIndex" to slot,
                "diagnosticId" to diagnostic,
                "scenarioId" to scenarioId,
                "localAttemptId" to localAttemptId,
                "sendAttemptId" to sendAttemptId,
                "switches" to switches
            ),
            messageId,
            links = outbound
        )
        // Step-bound fires also register the wait for fire.result, and plain fires go straight to
        // `submitFire`.
        return boundStep?.let { submitStepFire(frame, trigger, it) } ?: submitFire(frame, trigger)
    }

    /**
     * The result wait is registered only when the fire was actually sent; a failed submit leaves
     * the step to the caller.
     */
    private fun submitStepFire(frame: WireFrame, trigger: FieldStamp, step: RunFlow.BoundStep): FireExecution {
        val submitted = submitFire(frame, trigger, step)
        if (submitted.submit != null) owner.flow.awaitResult(step.step, submitted.eventId, "fire.result")
        return submitted
    }

    /**
     * Counts the call and records it before submitting, so the persisted count includes calls
     * whose outcome is never learned. Role A also registers the event in store as called. A
     * fixture refusal replaces the real submit with an unsent Submission. The outcome then updates
     * counters, store state and records in one transaction.
     */
    private fun submitFire(frame: WireFrame, trigger: FieldStamp, step: RunFlow.BoundStep? = null): FireExecution {
        val session = requireNotNull(frame.session)
        val generation = frame.generation
        val eventId = frame.payload.getString("eventId")
        val links = frame.links
        val calledAt = clock.now()
        store.transaction {
            calls += 1
            saveCounts()
            owner.record("send_called", links, sendDetail("return_unknown", null, null), calledAt, "ws", "outbound")
            if (owner.role == "A") store.called(session, eventId, calledAt, generation, links)
        }
        val refusal = owner.fixtures.refuseFire(links)
        // Only the submitted copy carries calledAt; `frame` keeps its payload without it.
        val attached = frame.copy(payload = frame.payload.with("calledAt" to calledAt.wire()))
        val submitted = refusal?.let { FieldController.Submission(attached, false, it) }
            ?: owner.submit(attached, frame.payload.getString("sendAttemptId"))
        val returnedAt = clock.now()
        owner.fixtures.interruptFire(links)
        // The fallback reason is used only when nothing was sent.
        val reason = submitted.reason ?: "connection_rejected"
        val outboundEvidence = submitted.evidence?.reference() ?: owner.locationReference(returnedAt)
        store.transaction {
            if (submitted.sent) {
                accepted += 1
                saveCounts()
                owner.noteEvent(eventId)
                owner.record("connection_accepted", links, sendDetail("accepted_unconfirmed", true, null), returnedAt, "ws", "outbound", location = outboundEvidence)
                if (owner.role == "A") {
                    // Role A stores a query deadline of returnedAt.plus(RESULT_WAIT) as ns. This
                    // matches the "timeout" trigger recorded next.
                    store.submitted(session, eventId, returnedAt.plus(FieldTiming.RESULT_WAIT).ns)
                    owner.record("query_pending", links, json("kind" to "query", "outcome" to "pending", "trigger" to "timeout", "inFlight" to 0, "reason" to null), returnedAt)
                }
            } else {
                // An unsent event is resolved at once, so no result query is pending for it.
                store.resolved(session, eventId)
            }
            owner.record("send_returned", links, if (submitted.sent) sendDetail("accepted_unconfirmed", true, null) else sendDetail("rejected_before_enqueue", false, reason), returnedAt, "ws", "outbound", location = outboundEvidence)
        }
        if (!submitted.sent) owner.result = "本地提交失败 · $reason"
        else if (frame.payload.isNull("slotIndex")) owner.result = "已提交 · 结果未确认"
        queries.pump()
        return FireExecution(eventId, trigger, returnedAt.takeIf { submitted.sent }, reason.takeIf { !submitted.sent }, frame.message)
    }

    /**
     * Acts only when the flow's bound step is the requested one. The preset becomes the scenario
     * id.
     */
    fun fireStep(stepId: String, preset: String) {
        val step = owner.flow.boundStep()
            ?.takeIf { it.step == stepId }
            ?: return
        fire(locked = true, diagnostic = null, stepId = stepId, scenarioId = preset, boundStep = step)
    }

    /**
     * Counters are written as strings, the same form `saveCounts` persists.
     */
    private fun sendDetail(outcome: String, enqueued: Boolean?, reason: String?, message: String = "fire.request") = json(
        "kind" to "send",
        "messageType" to message,
        "result" to outcome,
        "accepted" to enqueued,
        "reason" to reason,
        "businessCallCount" to calls.toString(),
        "businessAcceptedCount" to accepted.toString()
    )

    private fun saveCounts() = store.put("fire_counts", json("calls" to calls.toString(), "accepted" to accepted.toString()))

    fun startWindow() = window.start()

    /**
     * Records aim and reload locally, then an unlocked fire, which never reaches the network. The
     * reported send count `calls - before` therefore comes out as 0.
     */
    fun localActions() {
        val before = calls
        val links = owner.flow.links()
        listOf("aim", "reload").forEach { operation ->
            owner.record("local_trigger", links.with("localAttemptId" to id()), json("kind" to "action", "operation" to operation, "targetId" to null, "locked" to false, "scenario" to null, "initiator" to owner.role, "executor" to owner.role, "switches" to owner.switches, "expectedRecipients" to JSONArray()))
        }
        fire(locked = false, diagnostic = null, stepId = "anomaly.local_actions")
        owner.result = "本地动作完成 · 开火发送 ${calls - before}"
        owner.flow.complete("anomaly.local_actions")
    }

    /**
     * Queries the first stored event of the session. With no events the step completes
     * immediately.
     */
    fun queryStep() {
        val session = owner.session ?: return
        val eventId = store.events(session).firstOrNull() ?: run { owner.flow.complete("reconnect.query"); return }
        owner.record("query_pending", json("eventId" to eventId, "originalEventId" to eventId), json("kind" to "query", "outcome" to "pending", "trigger" to "reconnect", "inFlight" to 0, "reason" to null))
        owner.flow.awaitResult("reconnect.query", eventId, "judgment.reply")
        queries.request(eventId, "reconnect")
    }

    /**
     * Only role A running its own diagnostics is allowed. A query must name an event stored for
     * this session. The diagnostic is registered before `execute`, so `finishDiagnostic` can find
     * it.
     */
    fun diagnostic(executor: String, operation: String, event: String?, rejected: Boolean = false) {
        val session = owner.session ?: return
        if (owner.role != "A" || executor != "A") { owner.status = "当前流程版本的单点只在本机执行"; return }
        if (operation == "query" && (event == null || event !in store.events(session))) { owner.status = "请选择本场原事件"; return }
        val key = id()
        val started = clock.now()
        val links = json("diagnosticId" to key, "originalEventId" to event)
        diagnostics[key] = Diagnostic(operation, "A", started, event)
        owner.record("diagnostic_selected", links, diagnosticDetail("execution_unobserved", operation, "A", null), started)
        execute(key, diagnostics.getValue(key), rejected)
    }

    /**
     * Some operations finish their diagnostic here, and others finish it later when a reply
     * arrives or a timeout fires. Fires finish at once with their submit stamp or missing reason.
     * Segment requests finish here only when not enqueued; otherwise `confirmSegment` finishes
     * them.
     */
    private fun execute(id: String, diagnostic: Diagnostic, rejected: Boolean = false) {
        val started = clock.now()
        owner.record("diagnostic_triggered", json("diagnosticId" to id, "originalEventId" to diagnostic.event), diagnosticDetail("execution_unobserved", diagnostic.operation, diagnostic.executor, null), started)
        when (diagnostic.operation) {
            "fire_unlocked", "fire_locked" -> {
                val execution = fire(locked = diagnostic.operation == "fire_locked", diagnostic = id, rejected = rejected, trigger = started)
                finishDiagnostic(id, if (execution.submit != null) "executed" else "not_executed", started, execution.submit, execution.missing)
            }
            "enter" -> if (!segment("enter", owner.flow.currentStepId ?: "enter.segment", id)) finishDiagnostic(id, "not_executed", started, null, "no_connection")
            "exit" -> if (!segment("exit", owner.flow.currentStepId ?: "exit.segment", id)) finishDiagnostic(id, "not_executed", started, null, "no_connection")
            "heartbeat" -> heartbeat("heartbeat.ping", id)
            "query" -> diagnostic.event?.let { queries.request(it, "manual", id) }
            "sync" -> sync("manual", id)
            "reconnect" -> owner.testLost("diagnostic_reconnect")
        }
    }

    /**
     * Removing the entry first makes repeat calls no-ops. For example, a pong followed by the
     * ping's own timeout completes the diagnostic only once.
     */
    internal fun finishDiagnostic(key: String, state: String, before: FieldStamp, submitted: FieldStamp?, reason: String?) {
        val diagnostic = diagnostics.remove(key) ?: return
        val completed = clock.now()
        owner.record("diagnostic_completed", json("diagnosticId" to key, "originalEventId" to diagnostic.event), diagnosticDetail(state, diagnostic.operation, diagnostic.executor, reason), completed)
        val label = operationLabels[diagnostic.operation].orEmpty()
        owner.status = when (state) {
            "executed" -> "单点完成 · $label"
            "not_executed" -> "单点未执行 · ${reason.orEmpty()}"
            else -> "单点执行尚未观测 · ${reason.orEmpty()}"
        }
    }

    private fun diagnosticDetail(outcome: String, operation: String, executor: String, reason: String?) = json("kind" to "diagnostic", "state" to outcome, "operation" to operation, "executor" to executor, "reason" to reason)

    /**
     * Refuses without a generation or while another sync is in flight, and reports why through the
     * diagnostic. After a send it waits 2_000. If the same frame is still in flight then, it gives
     * up, records a timeout and retries the current step.
     */
    fun sync(trigger: String, diagnostic: String? = null) {
        val generation = owner.generation
        val triggeredAt = clock.now()
        if (generation == null || syncInFlight != null) {
            diagnostic?.let { finishDiagnostic(it, "not_executed", triggeredAt, null, if (generation == null) "no_connection" else "sync_in_flight") }
            return
        }
        val syncId = id()
        val rescueId = owner.state.string("rescueId")
        val links = owner.flow.links("syncRequestId" to syncId, "diagnosticId" to diagnostic, "rescueId" to rescueId)
        // knownVersion is the last applied version, or null before any.
        val (frame, enqueued) = owner.send("state.sync.request", json("syncRequestId" to syncId, "knownVersion" to syncVersion, "rescueId" to rescueId, "trigger" to trigger), links)
        owner.record("sync_requested", frame.links.with("messageId" to frame.message), receipt(frame.type, "sync", false, enqueued, null), triggeredAt, "ws", "outbound")
        // A request that was not enqueued is never marked in flight, so the next trigger can try
        // again.
        if (!enqueued) {
            diagnostic?.let { finishDiagnostic(it, "not_executed", triggeredAt, null, "connection_rejected") }
            owner.flow.retry(owner.flow.currentStepId); return
        }
        syncInFlight = frame
        syncDiagnostic = diagnostic
        if (trigger == "rebind" && owner.role == "B") owner.connectionStatus("正在同步")
        owner.later(FieldTiming.SYNC_TIMEOUT) {
            if (syncInFlight?.message != frame.message) return@later
            syncInFlight = null
            syncDiagnostic = null
            owner.record("apply_skipped", frame.links, receipt("state.sync.reply", "sync", false, null, "reply_timeout"))
            diagnostic?.let { finishDiagnostic(it, "execution_unobserved", triggeredAt, triggeredAt, "reply_timeout") }
            owner.connectionStatus("在线 · 同步待确认")
            owner.flow.retry(owner.flow.currentStepId)
        }
    }

    /**
     * A reply is current only if it correlates with the in-flight frame and carries the same
     * syncRequestId. Every reply is recorded, but only a current one clears the in-flight state
     * and can change local state.
     */
    private fun syncReply(frame: WireFrame, received: FieldStamp) {
        val requested = syncInFlight
        val syncId = frame.payload.getString("syncRequestId")
        val current = requested?.message == frame.correlation && requested?.payload?.string("syncRequestId") == syncId
        val remoteState = frame.payload.getJSONObject("state")
        val links = frame.links.with("syncRequestId" to syncId, "messageId" to frame.message, "stateVersion" to remoteState.string("version"), "rescueId" to remoteState.string("rescueId"))
        owner.record("sync_received", links, receipt(frame.type, "sync", false, null, if (current) null else "sync_attempt_not_current"), received, "ws", "inbound")
        if (!current) return
        syncInFlight = null
        val diagnosticId = syncDiagnostic
        syncDiagnostic = null
        val previousVersion = syncVersion
        val version = remoteState.getString("version")
        val applied = store.transaction {
            // A version that is not an integer is refused before `setState` runs. The version is
            // persisted inside the same transaction as the state.
            version.toBigIntegerOrNull() != null && owner.setState(remoteState).also {
                if (it) store.put("sync_version", json("version" to version))
            }
        }
        if (applied) syncVersion = version
        owner.record(if (applied) "sync_applied" else "apply_skipped", links, json("kind" to "state", "state" to remoteState, "previousVersion" to previousVersion, "applied" to applied, "reason" to (if (applied) null else "old_or_duplicate_state")))
        if (owner.role == "B") owner.connectionStatus("已同步最新状态")
        diagnosticId?.let { finishDiagnostic(it, "executed", received, received, null) }
        // The flow is told about the reply and control is applied even when the state was not
        // applied.
        owner.flow.syncApplied(remoteState, frame)
        owner.applyControl(frame.payload.optJSONObject("control"), "sync")
    }

    /**
     * Needs a target peer; otherwise it retries the step. A sent request waits for
     * rescue.completed, and a request that was not sent retries the step.
     */
    fun requestRescue(stepId: String) {
        val session = owner.session ?: return
        val targetId = owner.targetPeer ?: run { owner.flow.retry(stepId); return }
        val eventId = id()
        val sendAttemptId = id()
        val calledAt = clock.now()
        val messageId = id()
        val generation = owner.generation
        val links = owner.flow.links("eventId" to eventId, "originalEventId" to eventId, "sendAttemptId" to sendAttemptId, "messageId" to messageId)
        val frame = WireFrame("rescue.request", session, generation, json("eventId" to eventId, "targetId" to targetId, "sendAttemptId" to sendAttemptId), messageId, links = links)
        owner.record("local_trigger", links, at = calledAt)
        val calledDetail = sendDetail("return_unknown", null, null, frame.type)
        owner.record("send_called", links, calledDetail, clock.now(), "ws", "outbound", session, generation)
        val submitted = owner.submit(frame, sendAttemptId)
        val returnedAt = clock.now()
        val resultDetail = sendDetail(if (submitted.sent) "accepted_unconfirmed" else "rejected_before_enqueue", submitted.sent, submitted.reason, frame.type)
        store.transaction {
            if (submitted.sent) owner.record("connection_accepted", links, resultDetail, returnedAt, "ws", "outbound", session, generation)
            owner.record("send_returned", links, resultDetail, returnedAt, "ws", "outbound", session, generation)
        }
        if (submitted.sent) {
            rescuePending = frame.message
            owner.flow.awaitResult(stepId, eventId, "rescue.completed")
        } else {
            owner.status = "救起本地提交失败"
            owner.flow.retry(stepId)
        }
    }

    /**
     * Role A only. Versions compare as BigInteger, so a non-numeric stateVersion throws
     * NumberFormatException.
     */
    private fun rescueNotice(frame: WireFrame, received: FieldStamp) {
        if (owner.role != "A") return
        val payload = frame.payload
        val rescueId = payload.getString("rescueId")
        val version = BigInteger(payload.getString("stateVersion"))
        val currentVersion = rescue?.string("version")?.let { BigInteger(it) }
        val started = frame.type == "rescue.started"
        val links = intentLinks(frame).with("rescueId" to rescueId, "stateVersion" to version.toString())
        // A version not newer than the saved one is only taken as the completion of the rescue still running.
        val stale = currentVersion != null && version <= currentVersion &&
            (version != currentVersion || started || rescue?.string("key") != rescueId || rescue?.string("status") == "completed")
        // Catches a start notice for a rescue already completed, even one with a newer version.
        val repeatedStart = started && rescue?.string("status") == "completed" && rescue?.string("key") == rescueId
        if (stale || repeatedStart) {
            owner.record("apply_skipped", links, receipt(frame.type, "original", false, false, "old_or_duplicate_rescue"), received)
            return
        }
        // hadStart tells whether this completion followed an observed start.
        val hadStart = rescue?.string("key") == rescueId && rescue?.string("status") in setOf<String?>("started", "waiting")
        if (started) {
            val startedAt = FieldStamp.parse(payload.getJSONObject("started"))
            // The countdown length is dueUtc minus the server start time, clamped to 0..10_000 ms,
            // and is counted from local receipt. For example, a gap of 7_500 ms sets the deadline
            // 7.5 s after `received`, so the countdown first shows 8.
            val duration = (Instant.parse(payload.getString("dueUtc")).toEpochMilli() - startedAt.wall.toEpochMilli()).coerceIn(0L, FieldTiming.RESCUE)
            saveRescue(json("key" to rescueId, "version" to version.toString(), "status" to "started", "deadlineNs" to received.plus(duration).ns.toString(), "hadStart" to true))
            owner.record("rescue_started", links, receipt(frame.type, "original", false, true, null), received, "ws", "inbound")
            rescueTick(rescueId, frame.session!!, links)
        } else {
            saveRescue(json("key" to rescueId, "version" to version.toString(), "status" to "completed", "hadStart" to hadStart))
            owner.record("rescue_completed", links, receipt(frame.type, "original", false, true, if (hadStart) null else "start_message_not_observed"), received, "ws", "inbound")
        }
        rescuePending = null
        val text = when {
            started -> "正在救起 · 收到开始通知"
            hadStart -> "已救起 · 收到完成通知"
            else -> "已救起 · 开始通知缺测"
        }
        owner.present(text) { displayed -> owner.record("result_display_submitted", links, receipt(frame.type, "original", false, true, null), displayed, sessionId = frame.session, generation = frame.generation) }
        // Only completion advances the flow; a start just begins the local countdown.
        if (!started) owner.flow.received("rescue.completed", links.string("originalEventId"))
    }

    /**
     * Polls every 200 while the same session and rescue are still "started". When `countdown`
     * reaches 0 the status becomes "waiting" and the wait is shown once. Any other state ends the
     * loop.
     */
    private fun rescueTick(key: String, sid: String, links: JSONObject) {
        owner.later(200) {
            if (owner.session != sid || rescue?.string("key") != key || rescue?.string("status") != "started") return@later
            if (countdown != 0) { rescueTick(key, sid, links); return@later }
            saveRescue(rescue?.with("status" to "waiting"))
            owner.record("rescue_countdown_zero", links)
            owner.present("等待救起结果") { at -> owner.record("rescue_wait_displayed", links, at = at, sessionId = sid) }
        }
    }

    /**
     * Keeps the in-memory and stored rescue in step.
     */
    private fun saveRescue(value: JSONObject?) {
        rescue = value
        store.put("rescue", value)
    }

    /**
     * Applies a fire.result, or a query reply passed in by `queries`. A diagnostic-caused reply
     * neither closes the event's query nor counts toward its deduplication key, so it is
     * deduplicated by intent id instead. Only the first application is shown; repeats are recorded
     * as skipped.
     */
    private fun judgment(frame: WireFrame, received: FieldStamp) {
        val original = frame.type == "fire.result"
        val sid = frame.session ?: return
        val judgment = frame.payload.optJSONObject("judgment") ?: return
        val links = intentLinks(frame).with("judgmentId" to judgment.string("judgmentId"))
        val eventId = links.string("originalEventId") ?: return
        val source = if (original) "original" else "query"
        val cause = links.optJSONObject("cause")
        val diagnosticReply = cause?.string("kind") == "diagnostic"
        val inserted = store.transaction {
            if (!diagnosticReply && store.resolved(sid, eventId)) {
                owner.record("query_closed", links, json("kind" to "query", "outcome" to "confirmed", "trigger" to (if (original) "timeout" else "reconnect"), "inFlight" to 0, "reason" to (if (original) "original_result" else "query_result")), received, "ws", "inbound", generation = frame.generation)
            }
            store.remember(sid, if (diagnosticReply) "diagnostic-result:${links.string("intentId")}" else "judgment:$eventId")
        }
        // Any outcome other than "effective", including a missing one, is treated as rejected.
        val fact = judgment.string("outcome").let { if (it == "effective") "effective" else "rejected" }
        if (!diagnosticReply) queries.confirmed(sid, eventId)
        if (inserted) owner.present(if (judgment.string("outcome") == "effective") "命中 · ${if (original) "原通知" else "补查结果"}" else "未生效 · ${judgment.string("reason") ?: "服务拒绝"}") { at ->
            owner.record("result_display_submitted", links, receipt(frame.type, source, false, true, judgment.string("reason")), at, sessionId = sid, generation = frame.generation)
        } else owner.record("apply_skipped", links, receipt(frame.type, source, false, false, "judgment_already_applied"), received, generation = frame.generation)
        // Original results pass their outcome to the flow; query replies pass "found".
        owner.flow.received(frame.type, eventId, if (original) fact else "found")
        queries.pump()
    }

    /**
     * Deduplicates by intent id within the session. A repeat is not shown again, but the flow is
     * still told it arrived. The effect defaults to "hit".
     */
    private fun hit(frame: WireFrame, received: FieldStamp) {
        val sid = frame.session ?: return
        val links = intentLinks(frame)
        val intentId = links.string("intentId") ?: return
        val effect = frame.payload.optString("effect", "hit")
        if (!store.remember(sid, "hit:$intentId")) {
            owner.record("apply_skipped", links, receipt(frame.type, "original", false, false, "duplicate_intent"), received)
            owner.flow.received("hit.notify", links.string("originalEventId"))
            return
        }
        owner.present(if (effect == "down") "被击倒 · 收到原通知" else if (effect == "blinded") "被致盲 · 收到原通知" else "被命中 · 收到原通知", {
            val at = clock.now()
            val hapticAccepted = owner.vibrate()
            owner.record(if (hapticAccepted) "vibration_called" else "apply_skipped", links, receipt(frame.type, "original", false, hapticAccepted, if (hapticAccepted) null else "vibrator_unavailable"), at, sessionId = sid, generation = frame.generation)
        }) { at -> owner.record("hit_display_submitted", links, receipt(frame.type, "original", false, true, null), at, sessionId = sid, generation = frame.generation) }
        owner.flow.received("hit.notify", links.string("originalEventId"), effect)
    }

    // Links of an inbound frame, preferring the ids carried by its intent over the frame's own.
    private fun intentLinks(frame: WireFrame): JSONObject {
        val payload = frame.payload
        val intent = payload.optJSONObject("intent")
        val links = frame.links
        // originalEventId falls back from the intent to the payload and then to the frame links;
        // deliveryAttemptId comes from the payload before the links.
        return links.with(
            "messageId" to frame.message,
            "originalEventId" to (intent?.string("originalEventId") ?: payload.string("originalEventId") ?: links.string("originalEventId")),
            "intentId" to (intent?.string("intentId") ?: links.string("intentId")),
            "judgmentId" to (intent?.string("judgmentId") ?: links.string("judgmentId")),
            "deliveryAttemptId" to (payload.string("deliveryAttemptId") ?: links.string("deliveryAttemptId")),
            "cause" to (intent?.optJSONObject("cause") ?: links.optJSONObject("cause"))
        )
    }

    /**
     * Only live frames of the current generation are handled, except judgment replies with any
     * generation. Those are recorded and passed to `queries.reply` alone. The message-id check
     * only marks records as duplicate; the handlers below still run and rely on their own checks.
     */
    fun receive(frame: WireFrame, received: FieldStamp, live: Boolean) {
        val sid = frame.session ?: return
        val current = live && frame.generation != null && frame.generation == owner.generation
        val queryReply = frame.type == "judgment.reply" && frame.generation != null
        if (!current && !queryReply) return
        val duplicate = !store.remember(sid, "msg:${frame.message}")
        val source = when (frame.type) {
            "judgment.reply" -> "query"
            "state.sync.reply" -> "sync"
            else -> "original"
        }
        val visibleError = frame.payload.string("code").takeIf { frame.type == "error" }
        // Only current frames are offered to the sampling window. A matching slot adds its window,
        // slot, run and step ids to the links.
        val slot = if (current) window.receiveOriginal(frame) else null
        val links = intentLinks(frame).let { base ->
            slot?.let { base.with("windowId" to it.getString("windowId"), "slotIndex" to it.getInt("slotIndex"), "runId" to it.getString("runId"), "stepId" to it.getString("stepId")) } ?: base
        }
        owner.record("receive", links, receipt(frame.type, source, duplicate, null, visibleError), received, "ws", "inbound", sid, frame.generation)
        if (!duplicate) owner.record("receive_first", links, receipt(frame.type, source, false, null, null), received, "ws", "inbound", sid, frame.generation)
        if (!current) { queries.reply(frame, received); return }
        when (frame.type) {
            "judgment.reply" -> queries.reply(frame, received)
            "fire.result" -> judgment(frame, received)
            "hit.notify" -> hit(frame, received)
            "clock.pong" -> pong(frame, received)
            "heartbeat.pong" -> pong(frame, received)
            "state.sync.reply" -> syncReply(frame, received)
            "rescue.started", "rescue.completed" -> rescueNotice(frame, received)
            "window.state" -> frame.payload.getJSONObject("window").let { remote ->
                window.remote(remote, frame)
                window.endedConfirmed(remote)
            }
            "segment.confirm" -> confirmSegment(frame, received)
            "error" -> {
                // The refused message id comes from requestMessageId, else the frame's
                // correlation. A refused rescue request stops being pending, and the flow gets
                // "invalid_message" when no code is given.
                val refused = frame.payload.string("requestMessageId") ?: frame.correlation
                val errorCode = frame.payload.string("code")
                queries.error(refused)
                if (refused == rescuePending) rescuePending = null
                owner.status = refusalStatus(errorCode)
                owner.flow.refused(errorCode ?: "invalid_message")
            }
        }
    }

    companion object {
        /**
         * Display labels for diagnostic operations; `finishDiagnostic` shows an empty label for an
         * operation not listed here.
         */
        val operationLabels = linkedMapOf("enter" to "入段", "exit" to "退段", "fire_locked" to "已锁定出手", "fire_unlocked" to "未锁定出手", "send_a_result" to "云端单回 A", "send_b_hit" to "云端单推 B", "heartbeat" to "心跳", "query" to "结果补查", "reconnect" to "重连", "sync" to "状态同步")
    }

    /**
     * `at` is the ping's send stamp, which the pong must echo back as t1.
     */
    private data class Ping(val at: FieldStamp, val frame: WireFrame, val diagnostic: String?)
    private data class Diagnostic(val operation: String, val executor: String, val start: FieldStamp, val event: String?)
    /**
     * `submit` is set only when the frame was sent, and `missing` only when it was not. `message`
     * is the outbound frame id and stays null for a fire without a target.
     */
    data class FireExecution(
        val eventId: String,
        val trigger: FieldStamp,
        val submit: FieldStamp?,
        val missing: String?,
        val message: String? = null
    )
}
