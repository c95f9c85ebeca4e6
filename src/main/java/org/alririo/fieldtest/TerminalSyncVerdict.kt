/*
 * Carries the outcome of one terminal-event reply: a decided run, a pending cause, or a refusal.
 */
package org.alririo.fieldtest

import org.json.JSONObject

/** See [TerminalSyncRule.classify]. */
sealed class TerminalSyncVerdict {
    class Decided(val raw: JSONObject) : TerminalSyncVerdict()
    data class NotAnswered(val cause: String) : TerminalSyncVerdict()
    data class NotAvailable(val cause: String, val status: Int, val code: String)
        : TerminalSyncVerdict()
}
