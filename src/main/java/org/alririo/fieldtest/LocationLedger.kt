package org.alririo.fieldtest

import org.json.JSONObject

/** True when both stamps come from the same clock: same domain and same startup. */
fun FieldStamp.sameClock(other: FieldStamp): Boolean = domain == other.domain && startup == other.startup

/**
 * The session's location as exactly one thing: the newest accepted sample, spent or not, or
 * nothing.
 *
 *  - spend it -> it is marked consumed, so later frames report it as reused;
 *  - a newer one on the same clock -> it replaces the held one; an older one is refused;
 *  - outside a session ([inSession] false) every offer is refused as `no-session`.
 */
class LocationLedger private constructor(
    val sessionId: String?,
    val bindingId: String?,
    val role: String?,
    val installationId: String,
    val boundary: FieldStamp?,
    val held: Entry?,
) {
    class Entry(
        val sample: JSONObject,
        val permission: String,
        val receivedAt: FieldStamp,
        /** True once the sample has been placed on a frame. */
        val consumed: Boolean,
    ) {
        val captured get() = FieldStamp.parse(sample.getJSONObject("captured"))
        val sampleId get() = sample.getString("sampleId")
    }

    val inSession get() = sessionId != null && bindingId != null

    class Offered(val ledger: LocationLedger, val refusal: Refusal?) {
        val kept get() = refusal == null
    }

    enum class Refusal {
        MOCK, MALFORMED, AFTER_ARRIVAL, OTHER_CLOCK, BEFORE_BOUNDARY, NO_SESSION, REVOKED, OLDER,
    }

    class Prepared(val evidence: LocationEvidence, val ledger: LocationLedger)

    /**
     * Whether this entry makes [offered] redundant: on the same clock, when it was captured no
     * earlier; on another clock, when this entry is still on [now]'s clock.
     */
    private fun Entry.covers(offered: FieldStamp, now: FieldStamp): Boolean {
        if (captured.sameClock(offered)) return captured.ns >= offered.ns
        return captured.sameClock(now)
    }

    private fun problem(
        sample: JSONObject,
        receivedAt: FieldStamp,
        authority: LocationAuthority,
    ): Refusal? {
        if (!inSession || boundary == null) return Refusal.NO_SESSION
        // With access withdrawn, a fix is never kept.
        if (authority.systemReason != null) return Refusal.REVOKED
        if (!wellFormed(sample)) return Refusal.MALFORMED
        val captured = runCatching { FieldStamp.parse(sample.getJSONObject("captured")) }.getOrNull()
            ?: return Refusal.MALFORMED
        // Captured must be positive and not after arrival.
        if (captured.ns !in 1..receivedAt.ns) return Refusal.AFTER_ARRIVAL
        if (!captured.sameClock(receivedAt)) return Refusal.OTHER_CLOCK
        // Must be on the boundary's clock and at or after the boundary.
        if (!captured.sameClock(boundary) || captured.ns < boundary.ns) return Refusal.BEFORE_BOUNDARY
        return null
    }

    /**
     * Offers a sample to the ledger. A fix the held entry already covers is refused as
     * [Refusal.OLDER], never swapped in.
     */
    fun offer(taken: TakenLocation, receivedAt: FieldStamp, authority: LocationAuthority): Offered {
        if (taken.mock) return Offered(this, Refusal.MOCK)
        problem(taken.sample, receivedAt, authority)?.let { return Offered(this, it) }
        val existing = held
        if (existing != null && existing.covers(
                FieldStamp.parse(taken.sample.getJSONObject("captured")),
                receivedAt,
            )
        ) return Offered(this, Refusal.OLDER)
        return Offered(withEntry(Entry(taken.sample, authority.permission, receivedAt, consumed = false)), null)
    }

    /** Every required field present, finite and within range. */
    private fun wellFormed(sample: JSONObject): Boolean {
        val keys = listOf("sampleId", "captured", "latitude", "longitude", "coordinateSystem", "provider", "accuracyM")
        if (keys.any { !sample.has(it) || sample.isNull(it) }) return false
        val lat = sample.opt("latitude") as? Number
        val lon = sample.opt("longitude") as? Number
        val acc = sample.opt("accuracyM") as? Number
        val provider = sample.opt("provider") as? String
        return J.isId(sample.opt("sampleId")) && J.isStamp(sample.opt("captured")) &&
            provider != null && provider.length <= 64 &&
            J.same(sample.opt("coordinateSystem"), "WGS84") &&
            lat != null && lat.toDouble().isFinite() && kotlin.math.abs(lat.toDouble()) <= 90 &&
            lon != null && lon.toDouble().isFinite() && kotlin.math.abs(lon.toDouble()) <= 180 &&
            acc != null && acc.toDouble().isFinite() && acc.toDouble() >= 0
    }

    /** Drops the held entry, if any. */
    fun withdrawn(): LocationLedger = if (held == null) this else withEntry(null)

    /**
     * Take the held sample for a frame. The first use marks it consumed; later uses report it
     * as reused.
     */
    fun prepare(sentAt: FieldStamp, authority: LocationAuthority): Prepared {
        val existing = held
        // Revocation dominates even a fix we already hold: holding is not permission to use.
        authority.systemReason?.let {
            // Access was withdrawn, so the held fix goes too.
            return Prepared(missing(sentAt, authority, it), if (existing == null) this else withEntry(null))
        }
        if (existing == null) return Prepared(missing(sentAt, authority, LocationMissing.NO_SAMPLE), this)
        // A PRECISE fix is not served under an APPROXIMATE grant; the sample goes.
        if (existing.permission == "precise" && authority.permission == "approximate") {
            return Prepared(missing(sentAt, authority, LocationMissing.NO_SAMPLE), withEntry(null))
        }
        // Same clock -> age in ns; anything else -> unknown age (null), never 0.
        val ageNs = existing.captured.takeIf { sentAt.sameClock(it) }?.let { sentAt.ns - it.ns }
        return if (existing.consumed) {
            Prepared(LocationEvidence(LocationUsage.REUSED, existing.permission, existing.sample, null, ageNs, sentAt), this)
        } else Prepared(
            LocationEvidence(LocationUsage.NEW, existing.permission, existing.sample, null, ageNs, sentAt),
            withEntry(Entry(existing.sample, existing.permission, existing.receivedAt, consumed = true)),
        )
    }

    /** Evidence for a frame of another session: missing, with the ledger unchanged. */
    fun otherSession(sentAt: FieldStamp, authority: LocationAuthority) =
        Prepared(missing(sentAt, authority, LocationMissing.OTHER_SESSION), this)

    /** The reference to record on [at] WITHOUT touching the ledger. */
    fun reference(at: FieldStamp, authority: LocationAuthority): JSONObject {
        authority.systemReason?.let { return missing(at, authority, it).reference() }
        val existing = held ?: return missing(at, authority, LocationMissing.NO_SAMPLE).reference()
        // Same rule as [prepare]: a PRECISE fix is not used under an APPROXIMATE grant.
        if (existing.permission == "precise" && authority.permission == "approximate") {
            return missing(at, authority, LocationMissing.NO_SAMPLE).reference()
        }
        val ageNs = existing.captured.takeIf { at.sameClock(it) }?.let { at.ns - it.ns }
        return LocationEvidence(
            if (existing.consumed) LocationUsage.REUSED else LocationUsage.NEW,
            existing.permission, existing.sample, null, ageNs, at,
        ).reference()
    }

    /** True when a fix is held and may be used under [authority]. */
    fun confirmable(authority: LocationAuthority): Boolean {
        if (held == null || authority.systemReason != null) return false
        return held.permission != "precise" || authority.permission != "approximate"
    }

    /** Evidence that no sample was used, carrying the current permission and the [reason]. */
    private fun missing(sentAt: FieldStamp, authority: LocationAuthority, reason: LocationMissing) =
        LocationEvidence(LocationUsage.MISSING, authority.permission, null, reason, null, sentAt)

    private fun withEntry(entry: Entry?) = LocationLedger(sessionId, bindingId, role, installationId, boundary, entry)

    fun json(): JSONObject = json(
        "sessionId" to sessionId,
        "bindingId" to bindingId,
        "role" to role,
        "installationId" to installationId,
        "boundary" to boundary?.wire(),
        "entry" to held?.let {
            json(
                "sample" to it.sample,
                "permission" to it.permission,
                "receivedAt" to it.receivedAt.wire(),
                "consumed" to it.consumed,
            )
        },
    )

    companion object {
        private const val KEY = "location_ledger"
        val storageKey = KEY

        fun home(installationId: String) = LocationLedger(null, null, null, installationId, null, null)

        fun open(sessionId: String, bindingId: String, role: String, installationId: String, boundary: FieldStamp) =
            LocationLedger(sessionId, bindingId, role, installationId, boundary, null)

        /**
         * Restores the stored ledger only when it belongs to this exact session; otherwise opens
         * an empty one at [now].
         */
        fun read(
            stored: JSONObject?, sessionId: String?, bindingId: String?, role: String?,
            installationId: String, now: FieldStamp,
        ): LocationLedger {
            if (sessionId == null || bindingId == null || role == null) return home(installationId)
            val parsed = stored?.let { value ->
                runCatching {
                    val ours = value.getString("sessionId") == sessionId &&
                        value.getString("bindingId") == bindingId &&
                        value.getString("role") == role &&
                        value.getString("installationId") == installationId
                    if (ours) value.stampOf("boundary") else null
                }.getOrNull()
            } ?: return open(sessionId, bindingId, role, installationId, now)
            // A boundary on another clock is replaced by one on [now]'s clock.
            val boundary = if (parsed.sameClock(now)) parsed else now.copy(1)
            val entry = stored?.let {
                runCatching {
                    it.optJSONObject("entry")?.let { raw ->
                        Entry(raw.getJSONObject("sample"), raw.getString("permission"), FieldStamp.parse(raw.getJSONObject("receivedAt")), raw.optBoolean("consumed", true))
                    }
                }.getOrNull()
            }
            val restored = LocationLedger(sessionId, bindingId, role, installationId, boundary, null)
            // The entry is checked against the stored boundary.
            if (entry == null || LocationLedger(sessionId, bindingId, role, installationId, parsed, null)
                    .problem(entry.sample, entry.receivedAt, LocationAuthority(entry.permission, true)) != null
            ) {
                return restored
            }
            return restored.withEntry(entry)
        }
    }
}
