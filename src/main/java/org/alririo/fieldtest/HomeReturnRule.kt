/*
 * Turns a probe's raw result into a HomeReturnVerdict and decides what a tracked HomeReturn may
 * show. classify checks status, error and the answer body against the tracked session. shown,
 * holdsNewTest and expired depend only on the tracked record and a time the caller passes in as
 * nowMs.
 */
package org.alririo.fieldtest

import org.json.JSONObject

/**
 * Pure rules for a tracked home return: how a probe answer is classified,
 * what peer state may be shown, and when tracking expires.
 */
object HomeReturnRule {
    const val WAITING = "waiting"
    const val RETURNED = "returned"
    const val UNCONFIRMED = "unconfirmed"
    val PEER_STATES = setOf(WAITING, RETURNED, UNCONFIRMED)

    /** Age after which a tracked return counts as expired. */
    const val EXPIRE_MS = 30 * 60 * 1000L
    /** How long an answer counts as fresh in [shown]. */
    const val FRESH_MS = 15_000L

    fun classify(
        status: Int,
        error: String?,
        data: Any?,
        tracked: HomeReturn,
    ): HomeReturnVerdict {
        // A null error is the success path: the body must match the tracked sessionId and runId
        // and carry a known peerState before it counts as answered.
        if (error == null) {
            val answer = data as? JSONObject ?: return HomeReturnVerdict.NotAnswered("no_data")
            if (string(answer, "sessionId") != tracked.sessionId
                || string(answer, "runId") != tracked.runId
            ) {
                return HomeReturnVerdict.NotAnswered("other_session")
            }
            val peer = string(answer, "peerState")
            if (peer == null || peer !in PEER_STATES) {
                return HomeReturnVerdict.NotAnswered("unknown_answer")
            }
            // An answer without selfReturned is not a usable answer.
            if (answer.isNull("selfReturned")) {
                return HomeReturnVerdict.NotAnswered("unknown_answer")
            }
            return HomeReturnVerdict.Answered(answer.optBoolean("selfReturned"), peer)
        }
        // Order settles overlaps: a network error wins over any status, and 5xx wins over 404. A
        // 404 then splits on its code, so 404 with http_404 is route_absent while 404 with any
        // other code is not_a_seat.
        if (error == "network_unconfirmed") return HomeReturnVerdict.NotAnswered("network")
        if (status >= 500) return HomeReturnVerdict.NotAnswered("service")
        if (status == 404 && error.startsWith("http_")) {
            // A 404 with an http_ code: the route itself is absent.
            return HomeReturnVerdict.NotAvailable("route_absent", status, error)
        }
        if (status == 401 || status == 403) return HomeReturnVerdict.NotAvailable("credential", status, error)
        if (status == 404) return HomeReturnVerdict.NotAvailable("not_a_seat", status, error)
        return HomeReturnVerdict.NotAvailable("refused", status, error)
    }

    /**
     * What may be SHOWN right now: waiting only while the returned answer is fresh.
     */
    fun shown(tracked: HomeReturn?, nowMs: Long): HomeReturnLine? {
        tracked ?: return null
        // Fresh means the answer is 0 to 15,000 ms old, inclusive: answeredAt 1000 is fresh at
        // nowMs 16000 but not at 16001, and a future answeredAt is never fresh. Every other case,
        // including a returned peer, shows as unconfirmed.
        val fresh = tracked.answeredAt != null && nowMs - tracked.answeredAt in 0..FRESH_MS
        return HomeReturnLine(
            if (tracked.peer == WAITING && fresh) HomePeer.WAITING else HomePeer.UNCONFIRMED,
            tracked.displayCode,
        )
    }

    /** True while the shown peer state is waiting. */
    fun holdsNewTest(tracked: HomeReturn?, nowMs: Long) = shown(tracked, nowMs)?.peer == HomePeer.WAITING

    /**
     * Measured from returnedAt rather than answeredAt, and true only strictly past 1,800,000 ms.
     */
    fun expired(tracked: HomeReturn, nowMs: Long) = nowMs - tracked.returnedAt > EXPIRE_MS
}
