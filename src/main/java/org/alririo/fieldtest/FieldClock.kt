/*
 * Stamps moments with monotonic elapsed-realtime nanoseconds and wall-clock time, plus two ids
 * fixed once per FieldClock instance.
 */
package org.alririo.fieldtest

import android.os.SystemClock
import java.time.Instant

class FieldClock {
    private val startup = id()
    private val domain = id()

    fun now(): FieldStamp = FieldStamp(
        SystemClock.elapsedRealtimeNanos(),
        startup,
        domain,
        Instant.now(),
    )
}
