package org.alririo.fieldtest

import java.math.BigInteger

/** The seats of the newest control state, held with the session, run id and version they came with. */
class ControlSeats {
    private var session: String? = null
    private var runId: String? = null
    private var version: BigInteger? = null
    private var seats: Map<String, SeatKnown> = emptyMap()

    /** Keeps [control]'s seats unless it is no newer than the held state of the same session and run. */
    fun update(session: String, run: RunRecord?, control: ControlRecord): Boolean {
        val held = version
        if (session == this.session && run?.runId == runId && held != null && control.stateVersion <= held) return false
        this.session = session
        runId = run?.runId
        version = control.stateVersion
        seats = control.seats
        return true
    }

    fun forSeat(session: String?, run: RunRecord?, role: String?, installationId: String?): SeatKnown? {
        if (session == null || session != this.session || run?.runId != runId) return null
        return seats[role]?.takeIf { it.installationId == installationId }
    }

    fun clear() {
        session = null
        runId = null
        version = null
        seats = emptyMap()
    }
}
