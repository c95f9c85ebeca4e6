/*
 * Holds one run step's server-reported status, wait stamps and outstanding evidence, and derives
 * openness and spec from V9.
 */
package org.alririo.fieldtest

/**
 * One step's record. [waitDeadlineUtc] is the server's deadline; [firstWaitAt] is the device's
 * own stamp of the first wait.
 */
class RunStepRecord(
    val stepId: String,
    val status: String,
    val firstWaitAt: FieldStamp?,
    val waitDeadlineUtc: String?,
    val missing: List<String>,
    val missingSeats: List<String>,
    val reason: String?,
) {
    /**
     * Any status outside V9.openStatuses counts as closed.
     */
    val open: Boolean get() = status in V9.openStatuses
    val spec: V9.Step? get() = V9.step(stepId)
}
