/*
 * Holds one seat's tracked home return and round-trips it through JSON: json() writes every field
 * under its own name, and read() rebuilds the record, so a record whose displayCode is in range
 * reads back equal to the one that was written.
 */
package org.alririo.fieldtest

import org.json.JSONObject

data class HomeReturn(
    val sessionId: String,
    val runId: String,
    /** 10..99, shown as digits. */
    val displayCode: Int,
    /** When this seat returned. */
    val returnedAt: Long,
    val announced: Boolean = false,
    /** The peer's last returned peerState; absent until the first answer. */
    val peer: String? = null,
    /** When [peer] was last set — [HomeReturnRule.shown] judges answer age with it. */
    val answeredAt: Long? = null,
) {
    fun json(): JSONObject = json(
        "sessionId" to sessionId,
        "runId" to runId,
        "displayCode" to displayCode,
        "returnedAt" to returnedAt,
        "announced" to announced,
        "peer" to peer,
        "answeredAt" to answeredAt,
    )

    companion object {
        // A missing or mistyped required key throws inside the try and yields null. A parsed
        // record whose displayCode falls outside 10..99, such as 7 or 100, is also turned into
        // null by takeIf.
        fun read(value: JSONObject): HomeReturn? = try {
            HomeReturn(
                sessionId = value.getString("sessionId"),
                runId = value.getString("runId"),
                displayCode = value.getInt("displayCode"),
                returnedAt = value.getLong("returnedAt"),
                announced = value.optBoolean("announced"),
                peer = string(value, "peer"),
                answeredAt = if (value.isNull("answeredAt")) null else value.getLong("answeredAt"),
            )
        } catch (_: Throwable) {
            null
        }.takeIf { it == null || it.displayCode in 10..99 }
    }
}
