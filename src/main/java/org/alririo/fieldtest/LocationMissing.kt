package org.alririo.fieldtest

/**
 * Why there was no sample to use; [code] is its wire form. [revocations] are the causes where
 * the system withheld location access itself.
 */
enum class LocationMissing(val code: String) {
    PERMISSION_DENIED("location_permission_denied"),
    SERVICES_OFF("location_services_disabled"),
    NO_SAMPLE("no_location_sample"),
    OTHER_SESSION("other_session"),
    UNAVAILABLE("location_unavailable");

    companion object {
        val revocations = setOf(PERMISSION_DENIED, SERVICES_OFF)
        infix fun of(code: String?) = entries.firstOrNull { it.code == code }
    }
}
