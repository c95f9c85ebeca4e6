/*
 * Checks how J recognises wire scalars: unsigned integers, reasons and UTC times. Checks that a
 * FieldStamp survives the wire form, how deadlines are written, and how milliseconds are added to
 * a stamp.
 */
package org.alririo.fieldtest

import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JShapesTest {
    /**
     * 5_000_000_000 ns on the monotonic count, with a wall time of 07:59:40 UTC.
     */
    private val stamp = FieldStamp(5_000_000_000, "6513270e-269e-4d37-b2a7-4de452e6b438",
        "d23f0824-128b-4f33-8c5c-7fd0a6a3a450", Instant.parse("2025-06-01T07:59:40Z"))

    @Test
    fun wireScalarsKeepTheirShapes() {
        assertTrue(J.isUInt("0") && J.isUInt("42"))
        // Leading zeros, a sign and a number that is not a string are all refused.
        assertFalse(J.isUInt("007") || J.isUInt("-1") || J.isUInt(42))
        assertTrue(J.isReason("session_ended"))
        assertFalse(J.isReason("Session") || J.isReason("_x") || J.isReason("a".repeat(121)))
        assertTrue(J.isUtc("2025-06-01T08:00:00") && J.isUtc("2025-06-01T08:00:00+02:00"))
        assertFalse(J.isUtc("yesterday"))
    }

    @Test
    fun stampsRoundTripAndDeadlinesUseThreeFractionDigits() {
        val wire = stamp.wire()
        assertTrue(J.isStamp(wire))
        assertEquals(stamp, FieldStamp.parse(wire))
        // Replacing monoNs with the number 5 breaks the stamp's shape.
        assertFalse(J.isStamp(JSONObject(wire.toString()).put("monoNs", 5)))
        // 07:59:40 plus 30_000 ms is 08:00:10, written with three fraction digits.
        assertEquals("2025-06-01T08:00:10.000Z", J.deadlineUtc(stamp, 30_000))
        // plus takes milliseconds: 250 ms adds 250_000_000 ns to the 5_000_000_000 ns count.
        assertEquals(5_250_000_000, stamp.plus(250).ns)
    }
}
