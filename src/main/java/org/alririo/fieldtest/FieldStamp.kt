/*
 * Holds one timestamp as a monotonic nanosecond count and a wall-clock instant, tagged with
 * startup and clock-domain ids, and converts it to and from JSON where every field is a string.
 */
package org.alririo.fieldtest

import java.time.Instant

import org.json.JSONObject

data class FieldStamp(
    val ns: Long,
    val startup: String,
    val domain: String,
    val wall: Instant
) {
    fun wire(): JSONObject = json(
        "monoNs" to ns.toString(),
        "startupId" to startup,
        "clockDomainId" to domain,
        "wallUtc" to wall.toString()
    )

    /**
     * Shifts both clocks together; 250 ms adds 250,000,000 to ns.
     */
    fun plus(ms: Long): FieldStamp = copy(
        ns = ns + ms * 1_000_000,
        wall = wall.plusMillis(ms)
    )

    companion object {
        fun parse(value: JSONObject): FieldStamp = FieldStamp(
            ns = value.getString("monoNs").toLong(),
            startup = value.getString("startupId"),
            domain = value.getString("clockDomainId"),
            wall = Instant.parse(value.getString("wallUtc"))
        )
    }
}
