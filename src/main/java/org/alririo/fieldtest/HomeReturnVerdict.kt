/*
 * Sealed result of classify: Answered carries the peer's reply, NotAvailable records why the probe
 * was refused along with its status and code, and NotAnswered gives only a cause.
 */
package org.alririo.fieldtest

sealed class HomeReturnVerdict {
    data class Answered(
        val selfReturned: Boolean,
        val peer: String,
    ) : HomeReturnVerdict()

    /** The wire did not accept the probe: credential or route absent, or refused. */
    data class NotAvailable(
        val cause: String,
        val status: Int,
        val code: String,
    ) : HomeReturnVerdict()

    /** No clear answer was received. */
    data class NotAnswered(
        val cause: String,
    ) : HomeReturnVerdict()
}
