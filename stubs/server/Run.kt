/*
 * Stand-in for the field-test server: one run through the 24 steps of V9's catalogue. A step
 * passes when the exchange it expects has happened for the seats that act in it; the server's own
 * steps set the session state first and then move; a step whose exchange does not come within its
 * wait closes with a reason. The run is decided with the status the app's rules derive.
 * See StandInServer.
 */
package org.alririo.fieldtest.server

import okhttp3.WebSocket
import org.alririo.fieldtest.FieldStamp
import org.alririo.fieldtest.J
import org.alririo.fieldtest.V9
import org.alririo.fieldtest.V9Rules
import org.alririo.fieldtest.V9Verdict
import org.alririo.fieldtest.V9Wire
import org.alririo.fieldtest.WireFrame
import org.alririo.fieldtest.id
import org.alririo.fieldtest.json
import org.alririo.fieldtest.string
import org.json.JSONArray
import org.json.JSONObject

internal class Run(private val session: Session, private val intentId: String) {
    private class Step(val spec: V9.Step) {
        var status = "pending"
        var reason: String? = null
    }

    private val server = session.server
    val runId = id()
    private val startedAt = server.now()
    private var endedAt: FieldStamp? = null
    private var reason: String? = null
    private var stateVersion = 0L
    private val steps = V9.steps.map(::Step)
    private var current = -1
    private var token = 0
    private var finalize: JSONObject? = null
    val running get() = endedAt == null

    // What each seat has done in this run, by role.
    private val opened = mutableSetOf<String>()
    private val acked = mutableSetOf<String>()
    private val registered = mutableSetOf<String>()
    private val entered = mutableMapOf<String, Boolean>()
    private val exited = mutableMapOf<String, Boolean>()
    private val clockPonged = mutableMapOf<String, String?>()
    private val heartbeatPonged = mutableMapOf<String, String?>()
    private val finishedRows = mutableSetOf<String>()
    private val uploadedAfterFinalize = mutableSetOf<String>()
    private var dropped = false
    private var rebound = false
    private var syncedAfterRebind = false
    private var windowEnd: String? = null
    private var windowEnded = false
    private var concurrentFirst: String? = null
    /** Evidence gathered while the current step runs, as "role:kind". */
    private val evidence = mutableSetOf<String>()
    private val judgments = mutableMapOf<String, JSONObject>()

    private val currentId get() = steps.getOrNull(current)?.spec?.stepId

    fun json(): JSONObject = json(
        "runId" to runId, "sessionId" to session.id, "intentId" to intentId, "flowVersion" to V9.FLOW,
        "status" to status(), "startedAt" to startedAt.wire(), "endedAt" to endedAt?.wire(), "reason" to reason,
        "stateVersion" to stateVersion.toString(), "currentStep" to if (running) currentId else null,
        "steps" to JSONArray(steps.map {
            json(
                "stepId" to it.spec.stepId, "flowVersion" to V9.FLOW, "status" to it.status, "firstWaitAt" to null,
                "waitDeadlineUtc" to null, "missing" to JSONArray(), "missingSeats" to JSONArray(), "reason" to it.reason,
            )
        }),
        "seats" to JSONObject().also { seats ->
            session.seats.values.forEach {
                seats.put(it.role, json(
                    "bindingId" to it.bindingId, "installationId" to it.installationId, "role" to it.role,
                    "controlGeneration" to it.controlGeneration, "testGeneration" to if (running) it.testGeneration else null,
                    "testAttemptId" to it.testAttemptId, "registered" to (it.role in registered),
                    "entered" to entered[it.role], "exited" to exited[it.role],
                ))
            }
        },
        "finalize" to finalize,
    )

    private fun status(): String {
        if (running) return "running"
        val window = steps.first { it.spec.stepId == V9.STEP_WINDOW }.status
        if (reason != null) return "interrupted"
        val outcomes = steps.map { V9Rules.StepOutcome(it.spec.stepId, it.status, it.spec.required) }
        return V9Rules.terminalStatus(false, window, outcomes, finalize?.optJSONArray("missing")?.length() ?: 0)
    }

    private fun publish(type: String) {
        stateVersion++
        val record = json()
        V9Wire.runProblem(record, "run").let { if (it is V9Verdict.Refused) System.err.println("stand-in run refused: ${it.code} ${it.field}") }
        session.pushControl(type, json("run" to record))
    }

    fun begin() {
        enter(0)
        publish("run.started")
        check()
    }

    private fun enter(index: Int) {
        current = index
        val step = steps[index]
        step.status = "running"
        evidence.clear()
        val mine = ++token
        val wait = when (step.spec.stepId) {
            V9.STEP_WINDOW -> V9.SLOT_COUNT * V9.SLOT_MS + V9.STEP_WAIT_MS
            V9.STEP_NATURAL -> V9.NATURAL_REVIVE_MS + V9.STEP_WAIT_MS
            else -> V9.STEP_WAIT_MS
        }
        server.later(wait) { if (token == mine && running) timedOut() }
        when (step.spec.stepId) {
            V9.STEP_WINDOW -> if (entered["A"] != true || entered["B"] != true) close("skipped", "prerequisite_missing")
            V9.STEP_DOWN_FIRST, V9.STEP_DOWN_SECOND -> {
                session.teammate = "down"
                session.rescueId = id()
                session.stateChanged()
            }
            V9.STEP_NATURAL -> server.later(V9.NATURAL_REVIVE_MS) {
                if (token != mine || !running) return@later
                session.teammate = "standing"
                session.rescueId = null
                session.stateChanged()
            }
            V9.STEP_FINALIZE -> {
                val at = server.now()
                finalize = json(
                    "enteredAt" to at.wire(), "deadlineUtc" to J.deadlineUtc(at, V9.FINALIZE_WAIT_MS), "decidedAt" to null,
                    "missing" to JSONArray(), "reason" to null,
                )
            }
        }
    }

    /** Closes the current step and moves on; after the last step the run is decided. */
    private fun close(status: String, why: String?) {
        steps[current].status = status
        steps[current].reason = why
        if (current + 1 < steps.size) enter(current + 1) else decide()
    }

    private fun timedOut() {
        val step = currentId
        if (step == V9.STEP_UPLOAD) close("skipped", "upload_not_observed")
        else if (step == V9.STEP_WINDOW) close("interrupted", "window_end_missing")
        else close("failed", "not_observed")
        publish(if (running) "run.progress" else "run.finished")
    }

    private fun has(vararg items: String) = items.all { it in evidence }

    private fun passes(stepId: String): Boolean = when (stepId) {
        V9.STEP_HANDSHAKE -> opened.containsAll(ROLES)
        V9.STEP_TEST_BIND -> acked.containsAll(ROLES)
        V9.STEP_CLOCK -> ROLES.all {
            val generation = session.seats[it]?.testGeneration
            generation != null && clockPonged[it] == generation && heartbeatPonged[it] == generation
        }
        V9.STEP_IDENTITY -> registered.containsAll(ROLES)
        V9.STEP_ENTER -> ROLES.all { entered[it] == true }
        V9.STEP_WINDOW -> windowEnded
        V9.STEP_LOCAL -> "A:${V9.STEP_LOCAL}" in finishedRows
        V9.STEP_KNOCKDOWN, V9.STEP_FLASHBANG, V9.STEP_GRENADE -> has("A:receipt", "B:notice")
        V9.STEP_REJECTED, V9.STEP_UPLINK_LATE -> has("A:receipt")
        V9.STEP_RECEIPT_DELAYED -> has("A:receipt", "A:reply")
        V9.STEP_CONCURRENT -> has("A:receipt", "B:receipt")
        V9.STEP_CONTROLLED_DROP -> has("A:receipt") && dropped
        V9.STEP_RESTORE -> rebound && syncedAfterRebind
        V9.STEP_QUERY -> has("A:reply")
        V9.STEP_DOWN_FIRST, V9.STEP_DOWN_SECOND -> has("B:down")
        V9.STEP_RESCUE -> has("A:completed")
        V9.STEP_NATURAL -> has("B:standing")
        V9.STEP_EXIT -> ROLES.all { exited[it] == true || (session.switches[it] == false && "$it:${V9.STEP_EXIT}" in finishedRows) }
        V9.STEP_FINALIZE -> true
        V9.STEP_UPLOAD -> uploadedAfterFinalize.containsAll(ROLES)
        else -> false
    }

    /** Passes every step whose exchange has happened, and tells both seats once. */
    private fun check() {
        var moved = false
        while (running) {
            val step = currentId ?: break
            if (steps[current].status != "running" || !passes(step)) break
            if (step == V9.STEP_WINDOW && windowEnd != null) close("interrupted", windowEnd) else close("passed", null)
            moved = true
        }
        if (moved) publish(if (running) "run.progress" else "run.finished")
    }

    private fun decide() {
        val at = server.now()
        val missing = JSONArray()
        steps.filter { it.spec.required && it.status != "passed" }.forEach {
            missing.put(json(
                "stepId" to it.spec.stepId, "role" to if (it.spec.actor in ROLES) it.spec.actor else "server",
                "observationId" to null, "reason" to (it.reason ?: "not_observed"),
            ))
        }
        finalize!!.put("decidedAt", at.wire()).put("missing", missing)
            .put("reason", if (missing.length() == 0) "evidence_complete" else "evidence_deadline")
        endedAt = at
    }

    /** The session ended during the run: the current step is interrupted and the rest skipped. */
    fun abort(why: String) {
        if (!running) return
        val at = server.now()
        token++
        steps.forEachIndexed { index, step ->
            if (index == current) { step.status = "interrupted"; step.reason = why }
            else if (index > current) { step.status = "skipped"; step.reason = why }
        }
        val entered = finalize ?: json("enteredAt" to at.wire(), "deadlineUtc" to J.deadlineUtc(at, V9.FINALIZE_WAIT_MS))
        finalize = entered.put("decidedAt", at.wire()).put("missing", JSONArray()).put("reason", why)
        reason = why
        endedAt = at
        publish("run.finished")
    }

    fun opened(seat: Seat) {
        opened += seat.role
        check()
    }

    fun bound(seat: Seat, connection: StandInServer.Connection, socket: WebSocket, frame: WireFrame) {
        seat.test?.takeIf { it !== socket }?.close(4000, "superseded")
        seat.test = socket
        seat.testGeneration = connection.generation
        seat.testAttemptId = frame.payload.string("reconnectAttemptId")
        if (seat.role == "B" && dropped) rebound = true
        server.send(
            socket, "bind.confirm", session.id, connection.generation,
            json("binding" to json("session" to session.summary(), "seat" to seat.json())),
            frame.message, json("bindingId" to seat.bindingId, "runId" to runId, "connectionKind" to "test"),
        )
    }

    fun testLost(seat: Seat) {
        seat.test = null
        seat.testGeneration = null
        if (seat.role == "B" && currentId == V9.STEP_CONTROLLED_DROP) dropped = true
        check()
    }

    fun finishedRow(seat: Seat, stepId: String) {
        finishedRows += "${seat.role}:$stepId"
        check()
    }

    fun uploadAcked(seat: Seat) {
        if (finalize != null) uploadedAfterFinalize += seat.role
        check()
    }

    fun receive(seat: Seat, connection: StandInServer.Connection, socket: WebSocket, frame: WireFrame) {
        val generation = connection.generation
        val role = seat.role
        val payload = frame.payload
        when (frame.type) {
            "bind.ack" -> acked += role
            "heartbeat.ping" -> { session.pong(socket, generation, frame, "heartbeatId"); heartbeatPonged[role] = generation }
            "clock.ping" -> { session.pong(socket, generation, frame, "clockSampleId"); clockPonged[role] = generation }
            "identity.register" -> {
                registered += role
                server.send(socket, "identity.confirm", session.id, generation, json(
                    "installationId" to seat.installationId, "role" to role, "stickerId" to payload.opt("stickerId"),
                    "registeredAt" to server.now().wire(),
                ), frame.message)
            }
            "segment.request" -> {
                val operation = payload.string("operation")
                session.switches[role] = operation == "enter"
                session.stateChanged()
                server.send(socket, "segment.confirm", session.id, generation, json(
                    "role" to role, "operation" to operation, "enabled" to (operation == "enter"),
                    "stateVersion" to session.version.toString(),
                ), frame.message, json("runId" to runId, "stepId" to frame.links.string("stepId")))
            }
            "segment.ack" -> when (payload.string("operation")) {
                "enter" -> entered[role] = true
                "exit" -> if (entered[role] == true) exited[role] = true
            }
            "window.start" -> relayWindow(payload.getJSONObject("window"))
            "window.end" -> {
                windowEnd = payload.string("reason")
                windowEnded = true
                val window = json("windowId" to payload.string("windowId"), "status" to if (windowEnd == null) "ended" else "interrupted", "reason" to windowEnd)
                server.send(socket, "window.state", session.id, generation, json("window" to window), frame.message, windowLinks(window))
                relayWindow(window)
            }
            "fire.request" -> fire(seat, socket, generation, frame)
            "judgment.query" -> {
                val original = payload.string("originalEventId")
                val judgment = original?.let(judgments::get)
                server.send(socket, "judgment.reply", session.id, generation, json(
                    "queryAttemptId" to payload.opt("queryAttemptId"), "originalEventId" to original,
                    "status" to if (judgment != null) "found" else "not_found", "judgment" to judgment,
                    "intent" to judgment?.let { json("intentId" to id(), "originalEventId" to original, "judgmentId" to it.string("judgmentId")) },
                ), frame.message, json("runId" to runId, "stepId" to frame.links.string("stepId"), "originalEventId" to original,
                    "queryAttemptId" to payload.opt("queryAttemptId")))
                if (judgment != null) evidence += "$role:reply"
            }
            "rescue.request" -> rescue(socket, generation, frame)
            "state.sync.request" -> {
                server.send(socket, "state.sync.reply", session.id, generation, json(
                    "syncRequestId" to payload.opt("syncRequestId"), "state" to session.state(), "control" to session.control(),
                ), frame.message)
                if (role == "B") {
                    evidence += "B:${session.teammate}"
                    if (rebound) syncedAfterRebind = true
                }
            }
        }
        check()
    }

    private fun windowLinks(window: JSONObject) = json("runId" to runId, "stepId" to V9.STEP_WINDOW, "windowId" to window.string("windowId"))

    /** Seat A's window, told to seat B. */
    private fun relayWindow(window: JSONObject) {
        val b = session.seats["B"] ?: return
        server.send(b.test, "window.state", session.id, b.testGeneration, json("window" to window), null, windowLinks(window))
    }

    private fun fire(seat: Seat, socket: WebSocket, generation: String?, frame: WireFrame) {
        val payload = frame.payload
        val eventId = payload.string("eventId") ?: return
        val scenario = payload.string("scenarioId") ?: V9.SCENARIO_HIT
        val target = session.seats.values.firstOrNull { it.installationId == payload.string("targetId") && it !== seat }
        if (scenario == V9.SCENARIO_KNOCKDOWN_FIRST && concurrentFirst == null) concurrentFirst = eventId
        val refusal = when {
            target == null -> "target_unknown"
            scenario == V9.SCENARIO_REJECTED -> "rejected_by_scenario"
            scenario == V9.SCENARIO_KNOCKDOWN_FIRST && concurrentFirst != eventId -> "not_first_to_arrive"
            else -> null
        }
        val judgment = json("judgmentId" to id(), "outcome" to if (refusal == null) "effective" else "rejected", "reason" to refusal)
        judgments[eventId] = judgment
        val links = json("runId" to runId, "eventId" to eventId, "originalEventId" to eventId)
        listOf("stepId", "windowId", "slotIndex").forEach { key -> frame.links.opt(key)?.let { links.put(key, it) } }
        fun delivery(to: String, kind: String) = json(
            "intentId" to id(), "originalEventId" to eventId, "judgmentId" to judgment.string("judgmentId"),
            "recipient" to to, "kind" to kind, "cause" to json("kind" to "judgment", "id" to judgment.string("judgmentId")),
        )
        val result = json("judgment" to judgment, "intent" to delivery(seat.role, "fire.result"), "deliveryAttemptId" to id())
        if (scenario == V9.SCENARIO_FLASHBANG || scenario == V9.SCENARIO_GRENADE) {
            result.put("item", json("kind" to scenario, "remaining" to "0"))
        }
        val step = currentId
        val deliver = {
            if (server.send(socket, "fire.result", session.id, generation, result, frame.message, JSONObject(links.toString())) && currentId == step) {
                evidence += "${seat.role}:receipt"
            }
        }
        // A delayed receipt comes after the initiator's own 2 s query timeout.
        if (frame.links.string("stepId") == V9.STEP_RECEIPT_DELAYED) server.later(RECEIPT_DELAY_MS) { deliver(); check() } else deliver()
        if (refusal == null && target != null) {
            val effect = when (scenario) {
                V9.SCENARIO_KNOCKDOWN, V9.SCENARIO_KNOCKDOWN_FIRST, V9.SCENARIO_GRENADE -> "down"
                V9.SCENARIO_FLASHBANG -> "blinded"
                else -> "hit"
            }
            val notice = json("intent" to delivery(target.role, "hit.notify"), "deliveryAttemptId" to id(), "effect" to effect)
            if (server.send(target.test, "hit.notify", session.id, target.testGeneration, notice, null, links)) evidence += "${target.role}:notice"
        }
    }

    private fun rescue(socket: WebSocket, generation: String?, frame: WireFrame) {
        val eventId = frame.payload.string("eventId") ?: return
        val rescue = session.rescueId ?: id()
        val started = server.now()
        val links = json("runId" to runId, "stepId" to frame.links.string("stepId"), "eventId" to eventId, "originalEventId" to eventId)
        server.send(socket, "rescue.started", session.id, generation, json(
            "rescueId" to rescue, "stateVersion" to session.version.toString(), "started" to started.wire(),
            "dueUtc" to started.wall.plusMillis(V9.RESCUE_MS).toString(), "originalEventId" to eventId,
        ), frame.message, links)
        val step = currentId
        server.later(RESCUE_TAKES_MS) {
            session.teammate = "standing"
            session.rescueId = null
            session.stateChanged()
            val sent = server.send(socket, "rescue.completed", session.id, generation, json(
                "rescueId" to rescue, "stateVersion" to session.version.toString(), "originalEventId" to eventId,
            ), null, JSONObject(links.toString()))
            if (sent && currentId == step) evidence += "A:completed"
            check()
        }
    }

    companion object {
        private val ROLES = listOf("A", "B")
        private const val RECEIPT_DELAY_MS = 3_000L
        private const val RESCUE_TAKES_MS = 3_000L
    }
}
