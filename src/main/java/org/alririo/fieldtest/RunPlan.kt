/*
 * Decides which steps of a run this seat must handle. acts maps a step's actor to the seats that
 * take it. due and settled combine acts with the run's current position and the set of steps
 * already done. due picks the step to act on now, and settled lists the closed steps still
 * unhandled. clockDone compares the generations recorded for pongs.
 */
package org.alririo.fieldtest

object RunPlan {
    fun acts(stepId: String, role: String): Boolean {
        // Step ids unknown to V9 are never acted on.
        val step = V9.step(stepId) ?: return false
        val own = when {
            // Server-actor steps are taken by seat B only when they expect a state sync.
            step.actor == "server" -> role == "B" && step.expected.any { it.path == "state_sync" }
            step.actor == "both" || step.actor == "each" -> true
            else -> step.actor == role
        }
        // Seat B always takes reconnect.controlled_drop, whatever actor the step declares.
        return own || (stepId == "reconnect.controlled_drop" && role == "B")
    }

    /** The current step this device still has to act on: one that is running, or one that is
     *  waiting on something only this seat can send. */
    fun due(run: RunRecord?, role: String, done: Set<String>): RunStepRecord? {
        if (run == null || !run.running) return null
        val step = run.currentStep?.let(run::step) ?: return null
        if (step.stepId in done || !acts(step.stepId, role)) return null
        // The step is waiting on this seat when this role is listed in missingSeats. If no seats
        // are listed, it is waiting on this seat when any missing entry starts with "self_".
        val selfLoss = role in step.missingSeats || (step.missingSeats.isEmpty() &&
                step.missing.any { it.startsWith("self_") })
        return if (step.status == "running" ||
            (step.status == "waiting" && selfLoss)) step else null
    }

    /** Closed steps of this role not yet done: those before the current step while the run is
     *  running, otherwise every step the role acts on. */
    fun settled(run: RunRecord, role: String, done: Set<String>): List<RunStepRecord> =
        (if (run.running) stepsBefore(run, role)
        else run.steps.filter { acts(it.stepId, role) }).filter { it.stepId !in done && !it.open }

    private fun stepsBefore(run: RunRecord, role: String): List<RunStepRecord> {
        val current = run.index
        // index is -1 when there is no current step, so nothing precedes it. With index 2, only
        // the first two steps are considered.
        if (current <= 0) return emptyList()
        return run.steps.take(current).filter { acts(it.stepId, role) }
    }

    /** True when an open clock step has both its clock and heartbeat pongs for the given generation. */
    fun clockDone(step: RunStepRecord?, done: Boolean, generation: String?, ponged: Map<String, String>): Boolean =
        !done && step != null && step.open && generation != null &&
                ponged["clock.pong"] == generation && ponged["heartbeat.pong"] == generation
}
