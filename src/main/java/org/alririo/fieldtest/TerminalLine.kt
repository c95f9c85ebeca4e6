/*
 * Summarises a closed run from the server run record, this device's pending count and the peer
 * line. from maps the run status to an outcome, takes the finalize missing list and decision
 * stamp, and keeps only the peer role's gaps.
 */
package org.alririo.fieldtest

/**
 * The decided outcome of a closed run, with its [reason] and [learnedFrom] origin, this device's
 * own [selfPending], the peer's [peerPending] (null while the peer is unknown) and [peerGaps].
 */
class TerminalLine(
    val outcome: Outcome,
    val reason: String?,
    val learnedFrom: Source?,
    val windowCarriedOut: Boolean,
    val selfPending: Int,
    val peerPending: Int?,
    val peerGaps: List<MissingEvidence>,
    val decidedAt: FieldStamp?,
    val missingAtDecision: List<MissingEvidence>,
    val selfEvidence: SeatEvidenceLine?,
    val peerEvidence: SeatEvidenceLine?,
) {
    companion object {
        fun from(run: RunRecord, pending: Int, peer: PeerLine, selfEvidence: SeatEvidenceLine?): TerminalLine {
            val status = run.status
            // Only exact "completed" and "partial" map to their own outcomes; any other status,
            // such as "failed" or an unknown value, reports INTERRUPTED.
            val outcome = if (status == "completed") Outcome.COMPLETED
                else if (status == "partial") Outcome.PARTIAL else Outcome.INTERRUPTED
            // Without a finalize record this list is empty, so peerGaps is empty too.
            val missingAtDecision: List<MissingEvidence> = run.finalize?.missing ?: emptyList()
            val reason = run.reason
            val learnedFrom = Source.SERVER_RUN
            // A missing sample.window step yields null, which is not in the set, so the result is
            // false.
            val windowCarriedOut = run.step("sample.window")?.status in setOf("running", "passed", "interrupted")
            val selfPending = pending
            val peerPending = peer.pendingUpload
            val peerGaps = missingAtDecision.filter { it.role == peer.role }
            // The stamp comes only from finalize and stays null without it.
            val decidedAt = run.finalize?.decidedAt
            val peerEvidence = peer.evidence
            return TerminalLine(
                outcome = outcome,
                reason = reason,
                learnedFrom = learnedFrom,
                windowCarriedOut = windowCarriedOut,
                selfPending = selfPending,
                peerPending = peerPending,
                peerGaps = peerGaps,
                decidedAt = decidedAt,
                missingAtDecision = missingAtDecision,
                selfEvidence = selfEvidence,
                peerEvidence = peerEvidence,
            )
        }
    }
}
