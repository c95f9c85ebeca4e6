package org.alririo.fieldtest

/**
 * Explicit report entry for required acceptance evidence that is absent.
 */
data class MissingEvidence(
    val stepId: String,
    val role: String,
    val observationId: String?,
    val reason: String,
)
