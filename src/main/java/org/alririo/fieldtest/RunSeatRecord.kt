/*
 * Describes one seat's binding within a run; entered and exited are nullable and may be unknown.
 */
package org.alririo.fieldtest

class RunSeatRecord(
    val bindingId: String, val installationId: String, val role: String,
    val controlGeneration: String?, val testGeneration: String?, val testAttemptId: String?,
    val registered: Boolean, val entered: Boolean?, val exited: Boolean?,
)
