package org.alririo.fieldtest

/** Whether a sample was present on a frame, and whether it was new. */
enum class LocationState {
    NEW, // this frame introduced a sample never placed on an earlier frame
    REUSED, // a sample is held but was already placed on one this session
    MISSING, // no sample at reference time
    ;

    val present get() = this != MISSING
}
