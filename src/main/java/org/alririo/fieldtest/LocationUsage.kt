package org.alririo.fieldtest

enum class LocationUsage {
    NEW, // this result produced a sample never placed on an earlier result
    REUSED, // a sample is available but was already placed on a prior result
    MISSING, // no sample at dispatch
}
