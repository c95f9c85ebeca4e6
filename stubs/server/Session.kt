/*
 * Stand-in for the field-test server: one session with its two seats, the control socket, the
 * shared session state and the start intent. See StandInServer.
 */
package org.alririo.fieldtest.server

import okhttp3.WebSocket
import okhttp3.mockwebserver.MockResponse
import org.alririo.fieldtest.J
import org.alririo.fieldtest.LocationMissing
import org.alririo.fieldtest.V9
import org.alririo.fieldtest.WireFrame
import org.alririo.fieldtest.id
import org.alririo.fieldtest.json
import org.alririo.fieldtest.string
import org.json.JSONArray
import org.json.JSONObject

internal class Seat(val role: String, val bindingId: String, val installationId: String) {
    var control: WebSocket? = null
    var controlGeneration: String? = null
    var acknowledged = false
    var test: WebSocket? = null
    var testGeneration: String? = null
    var testAttemptId: String? = null
    var returned = false
    var ingested = 0L
    var lastAt: String? = null
    var batches = 0L
    var lastCommitUtc: String? = null

    fun json() = json("bindingId" to bindingId, "installationId" to installationId, "role" to role)

    /** This seat in a control state, as the app's seatProblem reads it. */
    fun known(location: Located?) = json(
        "installationId" to installationId, "role" to role,
        "control" to json("online" to (control != null), "generation" to controlGeneration, "acknowledged" to acknowledged),
        "test" to json("online" to (test != null), "generation" to testGeneration),
        "observations" to json("ingested" to ingested.toString(), "lastAt" to lastAt),
        "upload" to json("batches" to batches.toString(), "lastCommitUtc" to lastCommitUtc, "queue" to null),
        "location" to (location?.known ?: Located.UNKNOWN),
    )
}

/** What one installation's last submission.location envelope said, as a control state's seat location. */
internal class Located {
    private val seen = mutableSetOf<String>()
    var known = UNKNOWN
        private set

    fun sent(envelope: JSONObject) {
        val at = envelope.getJSONObject("sentAt").string("wallUtc")
        val permission = envelope.string("permission")
        val sample = envelope.optJSONObject("sample")
        // A seat's last gate needs a sample's age, which a phone cannot give for a fix taken
        // before its restart; such an envelope leaves the seat as it was.
        if (sample != null && envelope.isNull("ageNs")) return
        known = if (sample != null) {
            val sampleId = sample.string("sampleId")!!
            val captured = sample.getJSONObject("captured").string("wallUtc")
            val accuracy = sample.opt("accuracyM")
            json(
                "eligible" to true,
                "sample" to json("sampleId" to sampleId, "capturedUtc" to captured, "permission" to permission, "accuracyM" to accuracy),
                "revoked" to null,
                "last" to json(
                    "at" to at, "usage" to if (seen.add(sampleId)) "new" else "reused", "reason" to null, "sampleId" to sampleId,
                    "capturedUtc" to captured, "ageNs" to envelope.opt("ageNs"), "accuracyM" to accuracy, "permission" to permission,
                ),
            )
        } else {
            val reason = envelope.string("reason")
            json(
                "eligible" to false, "sample" to null,
                "revoked" to json("reason" to reason, "at" to at).takeIf { LocationMissing.revocations.any { it.code == reason } },
                "last" to json(
                    "at" to at, "usage" to "missing", "reason" to reason, "sampleId" to null, "capturedUtc" to null,
                    "ageNs" to null, "accuracyM" to null, "permission" to permission,
                ),
            )
        }
    }

    companion object {
        val UNKNOWN = json("eligible" to false, "sample" to null, "revoked" to null, "last" to json("usage" to "unknown"))
    }
}

internal class Session(
    val server: StandInServer, val id: String, val code: Int, val created: String, val label: String?,
    val createdBy: String?,
) {
    val seats = linkedMapOf<String, Seat>()
    var closed = false
    var version = 1L
    val switches = mutableMapOf("A" to false, "B" to false)
    var teammate = "standing"
    var rescueId: String? = null
    var intent: JSONObject? = null
    var run: Run? = null
    private var controlVersion = 0L

    fun seatOf(installation: String) = seats.values.firstOrNull { it.installationId == installation }

    fun summary() = json("sessionId" to id, "displayCode" to code, "flowVersion" to V9.FLOW)

    fun binding(role: String) = json(
        "session" to summary(), "seat" to seats.getValue(role).json(),
        "switches" to json("A" to switches["A"], "B" to switches["B"]), "targetId" to null,
    )

    fun state() = json(
        "version" to version.toString(), "switches" to json("A" to switches["A"], "B" to switches["B"]),
        "teammate" to teammate, "rescueId" to rescueId,
    )

    /** A control state carrying the intent, the run and the seats, so a rebinding seat catches up. */
    fun control() = json(
        "stateVersion" to (++controlVersion).toString(), "intent" to intent, "run" to run?.json(),
        "seats" to JSONObject().also { known -> seats.values.forEach { known.put(it.role, it.known(server.located[it.installationId])) } },
    )

    /** Sends a copy of [payload] to every seat bound on control. */
    fun pushControl(type: String, payload: JSONObject) = seats.values.forEach {
        server.send(it.control, type, id, it.controlGeneration, JSONObject(payload.toString()))
    }

    /** The session state changed: its version rises and both seats hear it on control. */
    fun stateChanged() {
        version++
        pushControl("state.sync.reply", json("syncRequestId" to null, "state" to state()))
    }

    fun announceReady() {
        val both = seats.size == 2 && seats.values.all { it.controlGeneration != null && it.acknowledged }
        val listed = JSONObject()
        seats.values.forEach { listed.put(it.role, it.json().put("acknowledged", it.acknowledged)) }
        pushControl("session.ready", json("bothReady" to both, "seats" to listed, "state" to state()))
    }

    fun controlBound(seat: Seat, connection: StandInServer.Connection, socket: WebSocket, frame: WireFrame) {
        seat.control?.takeIf { it !== socket }?.close(4000, "superseded")
        seat.control = socket
        seat.controlGeneration = connection.generation
        seat.acknowledged = false
        server.send(
            socket, "bind.confirm", id, connection.generation,
            json("binding" to json("session" to summary(), "seat" to seat.json())), frame.message,
            json("bindingId" to seat.bindingId, "connectionKind" to "control"),
        )
    }

    fun receiveControl(seat: Seat, connection: StandInServer.Connection, socket: WebSocket, frame: WireFrame) {
        when (frame.type) {
            "bind.ack" -> { seat.acknowledged = true; announceReady() }
            "heartbeat.ping" -> pong(socket, connection.generation, frame, "heartbeatId")
            "state.sync.request" -> server.send(
                socket, "state.sync.reply", id, connection.generation,
                json("syncRequestId" to frame.payload.string("syncRequestId"), "state" to state(), "control" to control()),
                frame.message,
            )
            "start.confirm" -> confirm(seat, socket, connection.generation, frame)
        }
    }

    fun pong(socket: WebSocket, generation: String?, frame: WireFrame, key: String) {
        val at = server.now().wire()
        server.send(
            socket, if (key == "heartbeatId") "heartbeat.pong" else "clock.pong", id, generation,
            json(key to frame.payload.opt(key), "t1" to frame.payload.opt("t1"), "t2" to at, "t3" to server.now().wire(),
                "serviceInstanceId" to server.serviceInstanceId).also { if (key == "heartbeatId") it.put("control", control()) },
            frame.message,
        )
    }

    fun start(installation: String, body: JSONObject): MockResponse {
        if (seatOf(installation)?.role != "A") return server.fail(403, "role_forbidden")
        if (closed) return server.fail(409, "session_closed")
        if (seats["B"] == null) return server.fail(409, "not_paired")
        if (run != null) return server.fail(409, "run_exists")
        val intentId = body.string("intentId")?.takeIf(J::isId) ?: return server.fail(400, "invalid_request", "intentId")
        intent?.takeIf { it.string("status") == "waiting" }?.let {
            return if (it.string("intentId") == intentId) server.ok(it) else server.fail(409, "intent_in_progress")
        }
        val accepted = server.now()
        val created = json(
            "intentId" to intentId, "sessionId" to id, "flowVersion" to V9.FLOW, "status" to "waiting",
            "acceptedAt" to accepted.wire(), "deadlineUtc" to J.deadlineUtc(accepted, V9.START_WAIT_MS),
            "decidedAt" to null, "confirmations" to JSONObject(), "runId" to null, "missing" to JSONArray(listOf("A", "B")),
        )
        intent = created
        pushControl("start.waiting", json("intent" to created))
        server.later(V9.START_WAIT_MS) {
            if (intent === created && created.string("status") == "waiting") {
                created.put("status", "expired").put("decidedAt", server.now().wire())
                pushControl("start.expired", json("intent" to created))
            }
        }
        return server.ok(created)
    }

    private fun confirm(seat: Seat, socket: WebSocket, generation: String?, frame: WireFrame) {
        val held = intent
        val refusal = when {
            held == null || held.string("intentId") != frame.payload.string("intentId") -> "intent_unknown"
            held.string("status") != "waiting" -> "intent_expired"
            frame.payload.string("controlGeneration") != seat.controlGeneration -> "connection_mismatch"
            frame.submission?.optJSONObject("location")?.string("state") != "sample" -> "location_sample_missing"
            else -> null
        }
        if (refusal != null) {
            server.send(socket, "error", id, generation, json("code" to refusal, "requestMessageId" to frame.message), frame.message)
            return
        }
        held!!.getJSONObject("confirmations").put(seat.role, json(
            "intentId" to held.string("intentId"), "bindingId" to seat.bindingId, "role" to seat.role,
            "controlGeneration" to seat.controlGeneration,
        ))
        val missing = listOf("A", "B").filter { !held.getJSONObject("confirmations").has(it) }
        held.put("missing", JSONArray(missing))
        if (missing.isNotEmpty()) {
            pushControl("start.waiting", json("intent" to held))
            return
        }
        val started = Run(this, held.getString("intentId"))
        run = started
        held.put("status", "started").put("decidedAt", server.now().wire()).put("runId", started.runId)
        pushControl("start.confirmed", json("intent" to held))
        started.begin()
    }

    fun end(installation: String): MockResponse {
        val seat = seatOf(installation) ?: return server.fail(403, "role_forbidden")
        if (seat.role != "A") return server.fail(403, "role_forbidden")
        if (closed) return server.fail(409, "session_closed")
        closed = true
        run?.abort("aborted")
        seats.values.filter { it !== seat }.forEach {
            server.send(it.control, "error", id, it.controlGeneration, json("code" to "session_closed"))
        }
        return server.ok(json("sessionId" to id))
    }

    fun observed(installation: String, row: JSONObject, inserted: Boolean) {
        val seat = seatOf(installation) ?: return
        if (inserted) {
            seat.ingested++
            seat.lastAt = server.now().wall.toString()
        }
        if (row.string("point") == "step_finished") {
            row.optJSONObject("links")?.string("stepId")?.let { run?.finishedRow(seat, it) }
        }
    }

    fun uploaded(installation: String) {
        val seat = seatOf(installation) ?: return
        seat.batches++
        seat.lastCommitUtc = server.now().wall.toString()
        run?.uploadAcked(seat)
    }

    fun testOpened(installation: String) {
        seatOf(installation)?.let { run?.opened(it) }
    }

    fun testBound(seat: Seat, connection: StandInServer.Connection, socket: WebSocket, frame: WireFrame) {
        run?.bound(seat, connection, socket, frame)
    }
}
