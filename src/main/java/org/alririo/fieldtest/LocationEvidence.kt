package org.alririo.fieldtest

import org.json.JSONObject

/** What the location ledger hands a gate: the sample used (or why none), under a permission. */
class LocationEvidence(
    val usage: LocationUsage,
    val permission: String,
    val sample: JSONObject?,
    val missing: LocationMissing?,
    val ageNs: Long?,
    val sentAt: FieldStamp,
) {
    val present get() = usage != LocationUsage.MISSING

    /** The location reference that observations, clicks and judgment queries carry. */
    fun reference(): JSONObject = json(
        "permission" to permission,
        "status" to when (usage) {
            LocationUsage.NEW -> "valid"
            LocationUsage.REUSED -> "reused"
            LocationUsage.MISSING -> when (missing) {
                LocationMissing.PERMISSION_DENIED -> "denied"
                LocationMissing.NO_SAMPLE, LocationMissing.OTHER_SESSION -> "no_sample"
                else -> "unavailable"
            }
        },
        "sampleId" to sample?.string("sampleId"),
        "ageNs" to ageNs?.toString(),
        "reason" to missing?.code,
    )
}
