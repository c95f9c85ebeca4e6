package org.alririo.fieldtest

/** A stage with its status, reason and outstanding evidence. */
class StageLine(
    val stage: V9.Stage,
    val status: String?,
    val reason: String?,
    val missing: List<String>,
    val missingSeats: List<String>,
    val firstWaitAt: FieldStamp?,
    val waitDeadlineUtc: String?,
)
