/*
 * Holds the finalize phase's entry stamp and deadline, plus the decision stamp, missing evidence
 * and reason once decided.
 */
package org.alririo.fieldtest

// The finalize phase: when it was entered, its deadline, and the decision once made.
class FinalizeRecord(
    val enteredAt: FieldStamp,
    val deadlineUtc: String,
    val decidedAt: FieldStamp?,
    val missing: List<MissingEvidence>,
    val reason: String?
) {
    val decided get() = decidedAt != null
}
