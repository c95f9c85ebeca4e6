package org.alririo.fieldtest

/** A sample's id, capture stamp, accuracy and age. */
class LocationSampleLine(val sampleId: String, val captured: FieldStamp, val accuracyM: Double, val ageNs: Long?)
