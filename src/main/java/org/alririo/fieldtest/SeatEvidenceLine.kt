/*
 * Carries one seat's installation id, late-observation count and evidence, as TerminalLine stores
 * for each side.
 */
package org.alririo.fieldtest

import java.math.BigInteger

/** One seat's bound identity plus its known count and per-seat evidence. */
data class SeatEvidenceLine(
    /** The pair-bound installation id. */
    val installationId: String,
    /** Whole-run late ingested observations, if known. */
    val lateObservations: BigInteger?,
    /** Per-seat evidence, if known. */
    val items: SeatEvidence?,
) {
    /**
     * Copies just these three fields from a SeatKnown; role, online and gate facts are dropped.
     */
    constructor(seat: SeatKnown) : this(
        installationId = seat.installationId,
        lateObservations = seat.lateObservations,
        items = seat.evidence,
    )
}
