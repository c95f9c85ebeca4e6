/*
 * Per-seat evidence counts as big integers, plus when they were decided.
 */
package org.alririo.fieldtest

import java.math.BigInteger

data class SeatEvidence(
    val expected: BigInteger,
    val proved: BigInteger,
    val late: BigInteger,
    val missing: BigInteger,
    val decidedUtc: String?,
)
