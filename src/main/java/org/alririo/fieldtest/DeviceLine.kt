package org.alririo.fieldtest

/**
 * This device's own line: its seat, link and location, the permission as shown and as the sampler
 * names it ([precision]: "precise", "approximate" or "denied"), and the held sample.
 */
class DeviceLine(
    val role: String?,
    val link: LinkState,
    val location: LocationState,
    val permission: PermissionState,
    val precision: String,
    val missing: LocationMissing?,
    val servicesEnabled: Boolean,
    val sample: LocationSampleLine?,
)
