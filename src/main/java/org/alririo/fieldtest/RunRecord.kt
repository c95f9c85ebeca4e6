/*
 * Holds a run as received: ids, status, timing, state version, current step, steps, and seats
 * keyed by role. The derived views locate the current step by its V9 order.
 */
package org.alririo.fieldtest

import java.math.BigInteger

class RunRecord(
    val runId: String, val sessionId: String, val intentId: String, val status: String,
    val startedAt: FieldStamp, val endedAt: FieldStamp?, val reason: String?, val stateVersion: BigInteger,
    val currentStep: String?, val steps: List<RunStepRecord>, val seats: Map<String, RunSeatRecord>,
    val finalize: FinalizeRecord?,
) {
    /**
     * index is zero-based: a current step with V9 order 3 gives 2, and no current step gives -1.
     */
    val index: Int get() = currentStep?.let { V9.orderOf(it) - 1 } ?: -1
    val running: Boolean get() = status == "running"
    val stage: V9.Stage? get() = currentStep?.let(V9::step)?.stage
    /** Steps that are no longer open and did not pass. */
    val notPassed: List<RunStepRecord> get() = steps.filter { it.status !in V9.openStatuses && it.status != "passed" }
    fun step(stepId: String?): RunStepRecord? = steps.firstOrNull { it.stepId == stepId }
    fun seat(role: String?): RunSeatRecord? = seats[role]
}
