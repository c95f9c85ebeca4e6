/*
 * Holds one seat's state for a status line: its role, link and location facts, registration and
 * entry facts, upload counters and evidence. Location eligibility and revocation default to
 * unobserved when the caller leaves them out.
 */
package org.alririo.fieldtest

class PeerLine(
    val role: String?, link: Fact<LinkState>, location: Fact<LocationState>, val registered: Fact<Boolean>,
    val entered: Fact<Boolean>, val ingested: Int?, val uploadBatches: Int?, val pendingUpload: Int?,
    val evidence: SeatEvidenceLine?,
    val locationEligible: Fact<Boolean> = Fact.Unobserved,
    locationRevoked: Fact<LocationMissing> = Fact.Unobserved,
) {
    val link: Fact<LinkState> = link as Fact<LinkState>
    val location: Fact<LocationState> = location as Fact<LocationState>
    val locationRevoked: Fact<LocationMissing> = locationRevoked as Fact<LocationMissing>
}
