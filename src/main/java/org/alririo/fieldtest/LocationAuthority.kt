package org.alririo.fieldtest

/**
 * The sampler's current location grant. [systemReason] is why the system withholds location:
 * a denied permission first, then switched-off services; null when neither.
 */
class LocationAuthority(val permission: String, val servicesEnabled: Boolean) {
    val denied get() = permission == "denied"
    val systemReason: LocationMissing?
        get() = if (denied) LocationMissing.PERMISSION_DENIED else if (!servicesEnabled) LocationMissing.SERVICES_OFF else null
}
