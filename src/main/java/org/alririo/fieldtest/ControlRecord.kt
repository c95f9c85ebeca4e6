package org.alririo.fieldtest

import java.math.BigInteger

/** A parsed control state: its version, the intent and run it carries, and the seats by role. */
class ControlRecord(
    val stateVersion: BigInteger,
    val intent: IntentRecord?,
    val run: RunRecord?,
    val seats: Map<String, SeatKnown>,
)
