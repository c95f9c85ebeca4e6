package org.alririo.fieldtest

import java.math.BigInteger

/**
 * One seat when sealed facts can be known. Identity is the pair-bound [installationId];
 * [controlGeneration] is independent of it and may be null.
 */
class SeatKnown(
    val role: String,
    val installationId: String,
    val controlOnline: Boolean,
    val controlGeneration: String?,
    val controlAcknowledged: Boolean,
    val testOnline: Boolean,
    val testGeneration: String?,
    val eligible: Boolean,
    val sample: PeerSample?,
    val revoked: Revocation?,
    val last: LastGate,
    val ingested: String,
    val lastAt: String?,
    val uploadBatches: String,
    val lastCommitUtc: String?,
    val lateObservations: BigInteger?,
    val evidence: SeatEvidence?,
)
