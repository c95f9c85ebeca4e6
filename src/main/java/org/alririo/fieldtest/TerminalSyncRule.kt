/*
 * Paces retries of the terminal event, builds its request body from the protocol versions and a
 * passed gate's submission, and sorts each reply into a verdict. classify inspects the run record
 * only when no error code arrived; otherwise it decides from status and code, checking narrow
 * cases before broad ones.
 */
package org.alririo.fieldtest

import org.json.JSONObject
import org.alririo.fieldtest.TerminalSyncVerdict.Decided
import org.alririo.fieldtest.TerminalSyncVerdict.NotAnswered
import org.alririo.fieldtest.TerminalSyncVerdict.NotAvailable

/**
 * The terminal-event loop's retry decision ([waitMs]), the wire body
 * ([body]), and the verdict reading ([classify]).
 */
object TerminalSyncRule {

    const val MAX_ATTEMPTS = 200

    /** The reconnect ladder first, then 5s, then 15s. */
    fun waitMs(attempts: Int): Long = when {
        // Non-positive counts reuse the first rung, so the ladder must be non-empty. With a
        // three-rung ladder, attempts 1 to 3 walk it, 4 to 6 wait 5s and 7 on wait 15s.
        attempts <= 0 -> FieldTiming.reconnect.first()
        attempts <= FieldTiming.reconnect.size -> FieldTiming.reconnect[attempts - 1]
        attempts <= FieldTiming.reconnect.size * 2 -> 5_000L
        else -> 15_000L
    }

    /** Protocol versions plus the captured submission. */
    fun body(gate: Gate.Pass): JSONObject = v9Versions()
        .put("submission", RequestGate.wire(gate))

    /**
     * Reads one answer to the terminal event.
     * [NotAnswered] means no decision has landed yet: network, a 5xx,
     * a missing or undecided run, or a run record that was refused.
     * [NotAvailable] means the service refused the event itself.
     */
    fun classify(
        status: Int,
        error: String?,
        data: Any?,
        sessionId: String,
        runId: String,
    ): TerminalSyncVerdict {
        if (error == null) {
            // On success the status is ignored; only the run record decides.
            val root = data as? JSONObject
                ?: return NotAnswered("no_data")
            val run = root.optJSONObject("run") ?: return NotAnswered("no_run")
            // A reply for another session or run leaves this event pending.
            if (string(run, "sessionId") != sessionId ||
                string(run, "runId") != runId
            ) return NotAnswered("other_run")
            if (V9Wire.runProblem(run, "run") is V9Verdict.Refused) {
                return NotAnswered("run_record_refused")
            }
            // Any status other than running counts as decided.
            if (string(run, "status") == "running") {
                return NotAnswered("run_not_decided")
            }
            return Decided(run)
        }
        if (error == "network_unconfirmed") return NotAnswered("network")
        // Server trouble leaves the event pending.
        if (status >= 500) return NotAnswered("service")
        if (status == 404 && error == "run_not_found") return NotAnswered("run_not_found")
        // Checked before the 403 credential rule so location refusals stay pending, with the error
        // code as cause.
        if (status == 403 && error.startsWith("location_")) return NotAnswered(error)
        // A routing 404 means the deployment does not have this route.
        if (status == 404 && error.startsWith("http_")) {
            return NotAvailable("route_absent", status, error)
        }
        if (status == 401 || status == 403) return NotAvailable("credential", status, error)
        if (status == 409) return NotAvailable("contract", status, error)
        return NotAvailable("refused", status, error)
    }
}
