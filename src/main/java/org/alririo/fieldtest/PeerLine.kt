/*
 * Holds one seat's state for a status line: its role, link and location facts, registration and
 * entry facts, upload counters and evidence. Location eligibility and revocation default to
 * unobserved when the caller leaves them out.
 */
package org.alririo.fieldtest

class PeerLine(
    val role: String?, val link: Fact<LinkState>, val location: Fact<LocationState>, val registered: Fact<Boolean>,
    val entered: Fact<Boolean>, val ingested: Int?, val uploadBatches: Int?, val pendingUpload: Int?,
    val evidence: SeatEvidenceLine?,
    val locationEligible: Fact<Boolean> = Fact.Unobserved,
    val locationRevoked: Fact<LocationMissing> = Fact.Unobserved,
)
