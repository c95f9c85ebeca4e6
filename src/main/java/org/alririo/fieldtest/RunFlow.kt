/*
 * Tracks the progress of one run's steps for this device's role, drives the action for the current
 * step, and records each transition through the owning controller. onRun takes each incoming run
 * record and resets progress when the run id changes. It then closes steps the plan reports as
 * settled and logs waiting, finalize and finish transitions once each, after which tick picks the
 * due step, starts or re-fires it and dispatches to act. Outside events such as received,
 * syncApplied, pong and windowEnded finish steps through complete, which persists, publishes and
 * ticks again. The done and started ids and the seen flags are saved by persist and read back by
 * restore.
 */
package org.alririo.fieldtest

import org.json.JSONArray
import org.json.JSONObject

internal class RunFlow(private val owner: FieldController) {
    /**
     * Identifiers that tie an action to the session, run, open step and generation current when
     * boundStep was called.
     */
    data class BoundStep(val session: String, val run: String, val step: String, val generation: String)

    /**
     * Ids of steps that are finished, skipped or interrupted, kept in insertion order. complete
     * and retry both ignore ids already in this set.
     */
    private val done = linkedSetOf<String>()
    /**
     * Start time of each started step in clock nanoseconds.
     */
    private val started = hashMapOf<String, Long>()
    /**
     * Event ids sent for each step. A reply to any of them, passed to received, can complete that
     * step.
     */
    private val awaiting = hashMapOf<String, MutableSet<String>>()
    /**
     * Earliest clock time, in nanoseconds, at which tick may begin a step that has not started
     * yet, or act again on a started one.
     */
    private val retryAt = hashMapOf<String, Long>()
    /**
     * Run id last handled by onRun. A change to a different id wipes per-run progress.
     */
    private var noticedRun: String? = null
    /**
     * Each of these flags lets its matching record happen once per run. They are persisted so that
     * a restart does not log the record again.
     */
    private var startedReceived = false
    private var finishedReceived = false
    private var finalizeEntered = false
    private var finalizeDecided = false
    /**
     * Last status seen for each current step, so that waiting and condition-met are logged only on
     * a status change.
     */
    private val lastStatuses = hashMapOf<String, String>()
    /**
     * Generation from the latest pong for each message type, passed to RunPlan.clockDone.
     */
    private val ponged = hashMapOf<String, String>()
    /**
     * True while a delayed tick is pending. schedule drops further requests until it fires, so the
     * first requested delay wins.
     */
    private var ticking = false
    /**
     * Steps that tick may act on again while they are still started, once 4 s have passed since
     * the last action.
     */
    private val repeatable = setOf(
        "connect.clock_heartbeat", "enter.identity", "enter.segment", "exit.segment",
        "revive.down_first", "revive.down_second", "revive.natural", "reconnect.restore",
        "reconnect.query", "exit.upload",
    )
    /**
     * tick does not act on these steps until a generation is known.
     */
    private val fireSteps = setOf(
        "anomaly.knockdown", "anomaly.rejected", "anomaly.uplink_late", "anomaly.receipt_delayed",
        "anomaly.concurrent", "anomaly.flashbang", "anomaly.grenade", "reconnect.controlled_drop",
    )
    private val creatorSteps = setOf(
        "sample.window", "anomaly.local_actions", "reconnect.query", "revive.rescue",
    ) + fireSteps

    init {
        // The creator's step list must match the plan's steps for actor "A" or "both".
        check(creatorSteps == V9.steps.filter { it.actor == "A" || it.actor == "both" }.map { it.stepId }.toSet())
    }

    /**
     * Read through owner on each access, so they follow whatever the controller holds at that
     * moment.
     */
    private val store: FieldStore get() = owner.store
    private val clock: FieldClock get() = owner.clock

    val currentStepId: String? get() = owner.run?.currentStep
    /**
     * Returns the live collections, so callers see later changes.
     */
    val doneSteps: Set<String> get() = done
    val startedSteps: Set<String> get() = started.keys

    /**
     * Returns null unless the run is running, its current step is open, and both session and
     * generation are set. A return inside the argument list exits the whole function.
     */
    fun boundStep(): BoundStep? {
        val run = owner.run?.takeIf { it.running } ?: return null
        val step = run.step(run.currentStep)?.takeIf { it.open } ?: return null
        return BoundStep(
            owner.session ?: return null,
            run.runId,
            step.stepId,
            owner.generation ?: return null,
        )
    }

    fun links(vararg base: Pair<String, Any?>): JSONObject = linksOf(json(*base))

    /**
     * Round-trips through a string so the caller's object is not changed. runId and stepId are
     * filled from owner only when absent or null, so a stepId passed in, as close does, wins over
     * the current step.
     */
    fun linksOf(links: JSONObject?): JSONObject =
        JSONObject(links?.toString() ?: "{}").also {
            if (J.isNull(it.opt("runId"))) owner.runId?.let { id -> it.put("runId", id) }
            if (J.isNull(it.opt("stepId"))) owner.run?.currentStep?.let { id -> it.put("stepId", id) }
        }

    /**
     * Reloads what persist saved. Only ids are stored for started steps, so each one comes back
     * with start time 0, and awaiting, retryAt, lastStatuses and ponged start empty.
     */
    fun restore() {
        store.get("run_done")?.optJSONArray("ids")?.let { ids -> for (i in 0 until ids.length()) done.add(ids.getString(i)) }
        store.get("run_started")?.optJSONArray("ids")?.let { ids -> for (i in 0 until ids.length()) started[ids.getString(i)] = 0L }
        store.get("run_seen")?.let {
            noticedRun = it.string("runId")
            startedReceived = it.optBoolean("startedReceived")
            finishedReceived = it.optBoolean("finishedReceived")
            finalizeEntered = it.optBoolean("finalizeEntered")
            finalizeDecided = it.optBoolean("finalizeDecided")
        }
    }

    /**
     * Clears memory and the three store keys. Unlike the run-change reset in onRun, this also
     * drops ponged.
     */
    fun forget() {
        done.clear(); started.clear(); awaiting.clear(); retryAt.clear()
        noticedRun = null; startedReceived = false; finishedReceived = false
        finalizeEntered = false; finalizeDecided = false; lastStatuses.clear(); ponged.clear()
        store.put("run_done", null); store.put("run_started", null); store.put("run_seen", null)
    }

    /**
     * Writes the full state each time it is called, overwriting the previous copy.
     */
    private fun persist() {
        store.put("run_done", json("ids" to JSONArray(done.toList())))
        store.put("run_started", json("ids" to JSONArray(started.keys.toList())))
        store.put("run_seen", json(
            "runId" to noticedRun, "startedReceived" to startedReceived,
            "finishedReceived" to finishedReceived, "finalizeEntered" to finalizeEntered,
            "finalizeDecided" to finalizeDecided,
        ))
    }

    /**
     * Returns a payload of kind step, and adds the raw step from owner when one exists.
     */
    private fun detail(step: String): JSONObject {
        owner.run?.step(step)
        val raw = owner.rawStep(step) ?: return json("kind" to "step")
        return json("kind" to "step", "step" to raw)
    }

    /**
     * Does nothing when no role is set. The reset on a new run id runs first, so settled steps and
     * flags are judged against the new run, and persist and tick run last so the saved state and
     * the next action reflect this record.
     */
    fun onRun(run: RunRecord, raw: JSONObject, source: String) {
        val role = owner.role ?: return
        // The first run seen only sets the id. A later different id clears progress but keeps
        // ponged.
        if (noticedRun != run.runId) {
            if (noticedRun != null) {
                done.clear(); started.clear(); awaiting.clear(); retryAt.clear()
                lastStatuses.clear(); startedReceived = false; finishedReceived = false
                finalizeEntered = false; finalizeDecided = false
            }
            noticedRun = run.runId
            owner.record("run_noticed", links("stateVersion" to run.stateVersion.toString()), json("kind" to "run", "run" to raw, "learnedBy" to source))
        }
        if (source == "run.started" && !startedReceived) {
            startedReceived = true
            owner.record("run_started_received", links("stateVersion" to run.stateVersion.toString()), json("kind" to "run", "run" to raw))
        }
        // Passed steps go through complete with learned=true, which logs step_finished only if
        // this device had started them. Every other settled status is closed as interrupted or
        // skipped.
        for (settled in RunPlan.settled(run, role, done)) {
            if (settled.status == "passed") complete(settled.stepId, learned = true) else close(settled)
        }
        settleClock()
        run.currentStep?.let { current ->
            val step = run.step(current)
            // Only a current step that this role acts on and has not finished is tracked. For
            // example, statuses waiting, waiting, running log step_waiting once and then
            // step_condition_met.
            if (step != null && RunPlan.acts(current, role) && current !in done) {
                val previous = lastStatuses[current]
                if (step.status == "waiting" && previous != "waiting") owner.record("step_waiting", links("stepId" to current, "stateVersion" to run.stateVersion.toString()), detail(current))
                if (step.status == "running" && previous == "waiting") owner.record("step_condition_met", links("stepId" to current), detail(current))
                if (previous != step.status) lastStatuses[current] = step.status
            }
        }
        // Entering finalize and its decision are each logged once, and each flushes uploads.
        run.finalize?.let {
            if (!finalizeEntered) {
                finalizeEntered = true
                owner.record("finalize_entered", links("stateVersion" to run.stateVersion.toString()), json("kind" to "run", "run" to raw))
                owner.uploads.flush()
            }
            if (it.decided && !finalizeDecided) {
                finalizeDecided = true
                owner.record("finalize_decided", links("stateVersion" to run.stateVersion.toString()), json("kind" to "run", "run" to raw))
                owner.uploads.flush()
            }
        }
        // runDecided is called on every non-running record, not just the first. The record name
        // shows whether the end came from run.finished or from another source.
        if (!run.running) {
            if (!finishedReceived) {
                finishedReceived = true
                owner.record(
                    if (source == "run.finished") "run_finished_received" else "terminal_synced",
                    links("stateVersion" to run.stateVersion.toString()),
                    json("kind" to "run", "run" to raw, "learnedBy" to source),
                )
            }
            owner.runDecided()
        }
        persist()
        tick()
    }

    /**
     * Marks the step done without going through complete, so no publish or tick happens here.
     * onRun persists and ticks afterwards.
     */
    private fun close(step: RunStepRecord) {
        awaiting.remove(step.stepId); retryAt.remove(step.stepId); started.remove(step.stepId)
        done.add(step.stepId)
        owner.record(if (step.status == "interrupted") "step_interrupted" else "step_skipped", links("stepId" to step.stepId), detail(step.stepId))
    }

    /**
     * Returns false when the step already has a start time, so step_started is logged once per
     * start.
     */
    private fun begin(step: String): Boolean {
        if (step in started) return false
        started[step] = clock.now().ns
        owner.record("step_started", links("stepId" to step), detail(step))
        persist()
        return true
    }

    /**
     * done.add doubles as the duplicate check, so a second call returns at once. With learned=true
     * and no local start, the step becomes done without a record.
     */
    fun complete(stepId: String, learned: Boolean = false) {
        if (!done.add(stepId)) return
        val existed = started.remove(stepId) != null
        awaiting.remove(stepId); retryAt.remove(stepId)
        if (existed || !learned) owner.record("step_finished", links("stepId" to stepId), detail(stepId))
        persist(); owner.publish(); tick()
    }

    /**
     * Example: a delayMs of 1500 sets the deadline 1.5e9 ns ahead and asks for a tick in 1550 ms,
     * so that tick lands after the deadline.
     */
    fun retry(stepId: String?, delayMs: Long = 1500L) {
        if (stepId == null || stepId in done) return
        retryAt[stepId] = clock.now().ns + delayMs * 1_000_000
        schedule(delayMs + 50)
    }

    fun awaitResult(stepId: String, eventId: String, type: String) {
        awaiting.getOrPut(stepId) { linkedSetOf() }.add(eventId)
    }

    /**
     * Finds the first step awaiting this event id. A judgment.reply completes it only when the
     * outcome is found, and every other type always completes it.
     */
    fun received(type: String, eventId: String?, outcome: String? = null) {
        val id = eventId ?: return
        val step = awaiting.entries.firstOrNull { id in it.value }?.key ?: return
        if (type != "judgment.reply" || outcome == "found") complete(step)
        if (step in done) owner.publish()
    }

    /**
     * A null generation keeps the earlier pong for that type.
     */
    fun pong(type: String, generation: String?) {
        generation?.let { ponged[type] = it }
        settleClock()
    }

    /**
     * Completes the clock heartbeat once RunPlan.clockDone accepts its step, its done flag, the
     * generation and the pongs.
     */
    private fun settleClock() {
        val run = owner.run ?: return
        if (RunPlan.clockDone(run.step("connect.clock_heartbeat"), "connect.clock_heartbeat" in done, owner.generation, ponged)) complete("connect.clock_heartbeat")
    }

    /**
     * Completes the window only if this device had started it.
     */
    fun windowEnded() {
        if ("sample.window" in started) complete("sample.window")
    }

    /**
     * Binding also finishes the handshake. If a restore is in progress and no sync is pending, a
     * rebind sync is sent.
     */
    fun testBound() {
        complete("connect.test_handshake")
        complete("connect.test_bind")
        if ("reconnect.restore" in started && !owner.actions.syncPending()) owner.actions.sync("rebind")
        tick()
    }

    /**
     * Begins the handshake first so that step_started is logged before step_finished.
     */
    fun handshakeAccepted() {
        if ("connect.test_handshake" !in started) begin("connect.test_handshake")
        complete("connect.test_handshake")
    }

    /**
     * For revive steps, the teammate value in the sync decides the result. The expected value
     * (down for the down steps, standing for natural) finishes the step, and any other value
     * retries it in 3 s.
     */
    fun syncApplied(state: JSONObject, frame: WireFrame) {
        val teammate = state.string("teammate")
        val rescue = state.string("rescueId")
        val current = owner.run?.currentStep
        if (current == "revive.down_first" || current == "revive.down_second") {
            if (teammate == "down") {
                owner.record("revive_scheduled", links("downEventId" to rescue, "stateVersion" to state.string("version")), json("kind" to "state", "state" to state, "previousVersion" to null, "applied" to true, "reason" to null))
                complete(current)
            } else retry(current, 3000)
        }
        if (current == "revive.natural") {
            if (teammate == "standing") {
                owner.record("revive_completed", links("downEventId" to rescue, "stateVersion" to state.string("version")), json("kind" to "state", "state" to state, "previousVersion" to null, "applied" to true, "reason" to null))
                complete(current)
            } else retry(current, 3000)
        }
        // Restore finishes on any applied sync once a generation is known.
        if ("reconnect.restore" in started && owner.generation != null) complete("reconnect.restore")
    }

    /**
     * A current step with actor A is retried after 1.5 s. The recovery value for the code then
     * decides whether to resync control state or leave the intent.
     */
    fun refused(code: String) {
        val step = V9.step(owner.run?.currentStep)
        if (step?.actor == "A") retry(owner.run?.currentStep, 1500)
        if (code in V9.ineligibleSampleCodes) owner.locationSampleRefused()
        when (V9.recovery(code)) {
            "reconnect", "resync_control_state" -> owner.resyncControlState()
            "return_to_ready" -> owner.leaveIntent()
        }
    }

    /**
     * Clearing ticking before tick runs lets that tick schedule again.
     */
    fun schedule(delayMs: Long) {
        if (ticking) return
        ticking = true
        owner.later(delayMs) { ticking = false; tick() }
    }

    /**
     * Returns early without a run or role, for fire steps without a generation, and for started
     * steps that are not repeatable or are under 4 s old, unless their retry time has passed. A
     * step still before its retry time is rescheduled instead.
     */
    fun tick() {
        val run = owner.run ?: return
        val role = owner.role ?: return
        owner.ensureTestConnection()
        val step = RunPlan.due(run, role, done) ?: return
        val stepId = step.stepId
        if (stepId in fireSteps && owner.generation == null) return
        val now = clock.now()
        // A step with no retry deadline is not held back, and one whose deadline has passed is
        // acted on even when started.
        val retrying = retryAt[stepId]
        if (retrying != null && retrying > now.ns) {
            // Example: a deadline 700 ms away schedules a tick in 750 ms.
            schedule(((retrying - now.ns) / 1_000_000) + 50)
            return
        }
        retryAt.remove(stepId)
        if (stepId in started) {
            // Repeatable steps are acted on again once they have been running for more than 4 s.
            val old = now.ns - (started[stepId] ?: now.ns) > 4_000_000_000L
            if (retrying == null && (stepId !in repeatable || !old)) return
            started[stepId] = now.ns
        } else {
            if (!begin(stepId)) return
        }
        act(step)
    }

    /**
     * Maps each step to its action. Most only start work whose reply completes the step later,
     * while exit.upload completes or retries itself.
     */
    private fun act(step: RunStepRecord) {
        val stepId = step.stepId
        when (stepId) {
            "connect.clock_heartbeat" -> {
                owner.actions.clockStep()
                // Ticks again after 4.1 s, just past the 4 s repeat limit, so the heartbeat is
                // sent again until it settles.
                schedule(4100)
            }
            "enter.identity" -> owner.actions.registerIdentity()
            "connect.test_handshake", "connect.test_bind" -> owner.ensureTestConnection()
            "sample.window" -> owner.actions.startWindow()
            "enter.segment" -> owner.actions.enterSegment()
            "anomaly.local_actions" -> owner.actions.localActions()
            "exit.segment" -> owner.actions.exitSegment()
            "exit.upload" -> {
                owner.uploads.flush()
                // Completes only when the session has no pending uploads, and otherwise retries in
                // 3 s. Without a session, nothing happens after the flush.
                if (store.pendingCount(owner.session ?: return) == 0) complete(stepId) else retry(stepId, 3000)
            }
            "reconnect.restore" -> owner.restoreTest()
            "reconnect.controlled_drop" ->
                if (owner.role == "B") step.takeIf { it.status == "running" }?.let { owner.controlledDrop() }
                else owner.actions.fireStep(stepId, step.spec?.preset ?: "default")
            "reconnect.query" -> owner.actions.queryStep()
            "revive.down_first", "revive.down_second" -> owner.actions.sync("heartbeat")
            "revive.rescue" -> owner.actions.requestRescue(stepId)
            "revive.natural" -> owner.actions.sync("heartbeat")
            else -> owner.actions.fireStep(stepId, step.spec?.preset ?: "default")
        }
    }
}
