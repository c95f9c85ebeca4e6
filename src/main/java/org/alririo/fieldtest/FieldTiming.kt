/*
 * Fixed timing values and limits shared by the field-test code, kept together as compile-time
 * constants on one object.
 */
package org.alririo.fieldtest

object FieldTiming {
    const val SYNC_TIMEOUT = 2000L
    const val SLOT = 1000L
    /**
     * SLOTS times SLOT gives 300 × 1000 = 300000 in SLOT's unit.
     */
    const val SLOTS = 300
    const val QUERY_INTERVAL = 250L
    const val QUERY_TIMEOUT = 2000L
    const val HEARTBEAT = 5000L
    const val UPLOAD_WAIT = 5000L
    const val RESCUE = 10000L
    const val RESULT_WAIT = 2000L
    const val UPLOAD_LIMIT = 100
    const val LOCATION_AGE = 30000L
    /**
     * Reconnect delays rise in order, doubling from 250 to 2000, then stepping to 5000.
     */
    val reconnect = listOf(250L, 500L, 1000L, 2000L, 5000L)
}
