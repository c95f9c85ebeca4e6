package org.alririo.fieldtest

/** A seat's last location gate as the server reports it; usage "unknown" when it reports none. */
class LastGate(
    val usage: String,
    val at: String?,
    val reason: String?,
    val sampleId: String?,
    val capturedUtc: String?,
    val ageNs: String?,
    val accuracyM: Double?,
    val permission: String?,
) {
    val known get() = usage != "unknown"

    companion object {
        val unknown = LastGate("unknown", null, null, null, null, null, null, null)
    }
}
