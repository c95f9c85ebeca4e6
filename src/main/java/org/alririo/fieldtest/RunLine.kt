/*
 * Summarises one run: stage, current step and status, the stage lines, counters for planned,
 * submitted, unsent and received, and the disconnect kind.
 */
package org.alririo.fieldtest

class RunLine(
    val runId: String, val stageNumber: Int, val stepId: String, val stepStatus: String,
    val steps: List<StageLine>, val planned: Int, val submitted: Int, val unsent: Int, val received: Int,
    val disconnect: DisconnectKind,
)
