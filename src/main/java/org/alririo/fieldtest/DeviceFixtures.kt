/*
 * Runs test fixtures in debuggable builds. poll reads a JSON command file and handle validates it,
 * then arms or releases an Armed rule keyed by fixtureId. Arming some kinds acts at once. The
 * boundary hooks (refuseFire, interruptFire, scheduler, bindingConfirm, frame, locationCallback,
 * uploadAck) look up matching armed rules. They record hits as evidence and may park the delivery
 * callback in Armed.release until a release command or a delayMs timer runs it. The armed map and
 * activeRound are the shared state, and every rule in the map belongs to one round.
 */
package org.alririo.fieldtest

import android.content.pm.ApplicationInfo
import android.os.Process
import java.io.File
import org.json.JSONObject

/* Test fixtures for debuggable builds. Commands are read from a file in the
 * app's files directory, armed per round, and applied when matching work
 * reaches the protocol boundary the fixture names. */
class DeviceFixtures internal constructor(private val owner: FieldController) {
    /**
     * Wraps the raw command JSON, and its accessors re-read it each time, so a missing key throws
     * when first read. hits counts applications, and release holds a parked delivery or, for
     * scheduler rules, an empty marker.
     */
    private data class Armed(
        val rule: JSONObject,
        var hits: Int = 0,
        var release: (() -> Unit)? = null,
    ) {
        val id get() = rule.getString("fixtureId")
        val round get() = rule.getString("roundId")
        val kind get() = rule.getString("kind")
        val target get() = rule.getJSONObject("target")
        val params get() = rule.getJSONObject("params")
    }
    /**
     * Only handle, reached through poll, fills armed, so when this is false every hook finds no
     * rule and takes its plain path.
     */
    private val enabled = (owner.app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    private val inbox = File(owner.app.filesDir, "fixture-command.json")
    /**
     * The inbox is renamed here before reading, so a command is handled once and a new one can be
     * written while this one is processed.
     */
    private val consumed = File(owner.app.filesDir, "fixture-command.processing")
    private val armed = linkedMapOf<String, Armed>()
    private var activeRound: String? = null

    fun label(): String? =
        if (!enabled) null else round?.take(12)?.let {
            "测试轮次 $it · ${armed.size} 项 · ${if (owner.uploads.paused()) "上传暂停" else "上传可用"}"
        }
    /**
     * Falls back to the upload queue's round until a fixture has been armed.
     */
    val round: String? get() = activeRound ?: owner.uploads.round()

    fun poll() {
        if (!enabled) return
        try {
            // Empty files, files over 32 KiB and failed renames are skipped and tried again on the
            // next poll.
            if (!inbox.isFile || inbox.length() !in 1..32_768L || !inbox.renameTo(consumed)) return
            // The working copy is deleted even when parsing or handling throws, and the outer
            // finally still reschedules.
            try { handle(JSONObject(consumed.readText())) } finally { consumed.delete() }
        } finally {
            // Polling reschedules itself every 350 ms whatever happened, so one call starts the
            // loop.
            owner.laterQuiet(350L) { poll() }
        }
    }

    private fun handle(command: JSONObject) {
        val rule = Armed(command)
        val versions = command.getJSONObject("versions")
        // Commands are dropped silently unless the versions match and the target's actor and
        // installation are this device's. rule.id throws if fixtureId is absent.
        if (versions.optInt("protocolVersion") != 1 || versions.optInt("recordVersion") !in 1..2 ||
            versions.string("timingVersion") != "field-v1" || rule.target.string("actor") != owner.roleIn(rule.target.string("sessionId")) ||
            rule.target.string("installationId") != owner.config.installationId || rule.id.isBlank() || rule.round.isBlank()
        ) return
        // Arming needs a new id and the same round as every rule already armed. matches runs
        // without strict links, so only the session and connection generation are checked here.
        when (val action = command.getString("action")) {
            "arm" -> if (!armed.containsKey(rule.id) && (armed.values.isEmpty() || armed.values.all { it.round == rule.round }) && matches(rule, null, json(), false)) {
                activeRound = rule.round; armed[rule.id] = rule; evidence(rule, "armed")
                when (rule.kind) {
                    "pause_upload" -> if (owner.session != null) {
                        // The observation allowed through the pause is also logged as the hit's
                        // affected id.
                        val released = rule.params.string("permitFirstBatchContaining")
                        owner.uploads.pause(rule.round, released, null)
                        hit(rule, json("observationId" to released))
                    }
                    "upload_backlog" -> {
                        val releaseSlot = rule.params.getInt("releaseSlot")
                        if (rule.params.optBoolean("baseline")) owner.uploads.baseline(rule.round, releaseSlot)
                        else owner.uploads.pause(rule.round, null, releaseSlot)
                        hit(rule)
                    }
                    "switch_connectivity" -> if (rule.params.string("transport") == "ws" && rule.params.optBoolean("disconnect")) {
                        // The hit is logged before the simulated websocket loss, so its evidence
                        // comes before whatever the loss triggers.
                        hit(rule); owner.testLost("fixture_ws_disconnect", FieldTransport.Loss(0, "failed"))
                    }
                    "capture_queue" -> if (rule.params.string("phase") == "before_restart") {
                        owner.uploads.beforeRestart(); hit(rule)
                    }
                    "restart" -> if (rule.params.string("component") == "app" && rule.params.optBoolean("preserveData")) {
                        // Logged first because nothing after killProcess runs.
                        hit(rule); Process.killProcess(Process.myPid())
                    }
                }
            }
            "release", "remove" -> armed[rule.id]?.takeIf { it.round == rule.round && similarTarget(it.target, rule.target) && action in setOf("release", "remove") }?.also {
                // release is cleared and the rule removed before the parked delivery runs, so a
                // pending delayMs timer in hold then finds nothing to do.
                val hold = it.release
                it.release = null
                armed.remove(it.id)
                evidence(it, if (action == "release") "released" else "removed")
                hold?.invoke()
                // Upload fixtures resume the queue on release, and location_condition tells the
                // owner that location state may have changed.
                if (it.kind in setOf("pause_upload", "upload_backlog")) owner.uploads.resume()
                if (it.kind == "location_condition") owner.locationPermissionChanged()
            }
        }
    }

    /**
     * Targets match only when their serialized JSON is identical.
     */
    private fun similarTarget(first: JSONObject, second: JSONObject): Boolean = first.toString() == second.toString()

    /**
     * With strictLinks, every scoped link in the target must equal the one in links, and a target
     * slotIndex needs an equal slotIndex in links. For example, target {sessionId:S, requestId:R}
     * matches links {requestId:R, windowId:W} in session S.
     */
    private fun matches(rule: Armed, type: String?, links: JSONObject, strictLinks: Boolean = true, generation: String? = owner.generation): Boolean {
        val target = rule.target
        if (target.string("sessionId") != owner.session) return false
        if (target.string("connectionGeneration") != null && target.string("connectionGeneration") != generation) return false
        if (type != null && target.string("messageType") != null && target.string("messageType") != type) return false
        if (!strictLinks) return true
        return scopedLinks.all { target.isNull(it) || target.string(it) == links.string(it) } &&
            (target.isNull("slotIndex") || (!links.isNull("slotIndex") && target.optInt("slotIndex") == links.optInt("slotIndex")))
    }

    /**
     * The count rises before evidence is written, so the first hit reports hitCount 1.
     */
    private fun hit(rule: Armed, affected: JSONObject = json(), at: FieldStamp = owner.clock.now()) {
        rule.hits += 1
        evidence(rule, "hit", affected, at)
    }

    private fun evidence(
        rule: Armed,
        stage: String,
        affected: JSONObject = json(),
        at: FieldStamp = owner.clock.now(),
    ) {
        // Tags the affected ids with round and fixture so the event row and the stored fact link
        // back to this rule.
        val linked = affected.with("roundId" to rule.round, "fixtureId" to rule.id)
        val fact = json("roundId" to rule.round, "fixtureId" to rule.id, "kind" to rule.kind, "target" to rule.target, "stage" to stage, "at" to at.wire(), "hitCount" to rule.hits, "reason" to null, "affected" to linked, "domainSequence" to owner.nextDomainSequence())
        owner.store.evidence(json("versions" to versioned(), "roundId" to rule.round, "installationId" to owner.config.installationId, "role" to owner.role, "sequence" to owner.nextDomainSequence(), "at" to at.wire(), "kind" to "fixture", "evidence" to fact))
        // The event row carries the same fact that was stored as evidence.
        owner.record("fixture", linked, json("kind" to "fixture", "evidence" to fact), at)
    }

    /**
     * Applies once per rule. It returns the refusal reason, or null to let the fire request
     * proceed.
     */
    fun refuseFire(links: JSONObject): String? = armed.values.firstOrNull {
        it.kind == "refuse_open_fire_once" && it.hits == 0 && it.target.string("sessionId") == owner.session && matches(it, "fire.request", links)
    }?.let { hit(it, links); it.params.getString("reason") }

    fun interruptFire(links: JSONObject) {
        // The throw stops the caller from going on if the process does not die at once.
        armed.values.firstOrNull { it.kind == "interrupt_send_return" && it.hits == 0 && it.target.string("sessionId") == owner.session && matches(it, "fire.request", links) }?.also {
            hit(it, links); Process.killProcess(Process.myPid())
            throw IllegalStateException("Fixture requested app restart")
        }
    }

    /**
     * Pauses slots in [fromSlot, releaseSlot) and returns releaseSlot. Only the first paused slot
     * logs a hit, and the rule stays armed.
     */
    fun scheduler(index: Int): Int? {
        val rule = armed.values.firstOrNull {
            it.kind == "pause_scheduler" && matches(it, null, json("slotIndex" to index), false) &&
                it.target.string("sessionId") == owner.session &&
                index >= it.params.optInt("fromSlot") && index < it.params.optInt("releaseSlot")
        } ?: return null
        if (rule.hits == 0) hit(rule, json("slotIndex" to index))
        val releaseSlot = rule.params.optInt("releaseSlot")
        // The empty marker makes sure one timer is set. With index 3 and releaseSlot 5 it fires
        // after 2000 ms, and a negative gap gives 0.
        if (rule.release == null) {
            rule.release = {}
            owner.later(((releaseSlot - index) * FieldTiming.SLOT).coerceAtLeast(0L)) {
                if (rule.release != null) { rule.release = null; evidence(rule, "released", json("slotIndex" to releaseSlot)) }
            }
        }
        return releaseSlot
    }

    fun bindingConfirm(frame: WireFrame, deliver: () -> Unit) {
        // The frame is always delivered once before any repeat.
        deliver()
        armed.values.firstOrNull {
            it.kind == "repeat_binding" && it.hits == 0 && it.target.string("sessionId") == frame.session &&
                matches(it, frame.type, frame.links.with("messageId" to frame.message), generation = frame.generation)
        }?.also { rule ->
            // The first delivery above is the real one; each bounded copy repeats it.
            repeat(rule.params.optInt("copies").coerceIn(0, 10)) { hit(rule, frame.links.with("messageId" to frame.message)); deliver() }
        }
    }
    /**
     * Ids from the links and payload are merged, with the links' originalEventId winning. Unlike
     * matches, the rule must name this messageType exactly.
     */
    fun frame(frame: WireFrame, arrival: FieldStamp, deliver: () -> Unit) {
        val linked = frame.links.with("messageId" to frame.message, "originalEventId" to (frame.links.string("originalEventId") ?: frame.payload.string("originalEventId")), "queryAttemptId" to frame.payload.string("queryAttemptId"), "rescueId" to frame.payload.string("rescueId"))
        val rule = armed.values.firstOrNull {
            it.kind == "hold_message" && it.hits == 0 && it.params.string("boundary") in setOf("before_reply_handler", "before_device_receive") &&
                it.target.string("messageType") == frame.type && matches(it, frame.type, linked, generation = frame.generation)
        } ?: return deliver()
        hold(rule, linked, arrival, deliver)
    }

    fun locationCallback(arrival: FieldStamp, deliver: () -> Unit) {
        val hold = armed.values.firstOrNull { it.kind == "hold_message" && it.params.string("boundary") == "before_location_callback" && matches(it, null, json()) }
        val condition = armed.values.firstOrNull { it.kind == "location_condition" && it.params.string("condition") in setOf("missing", "stale") && matches(it, null, json()) }
        // A hold wins over a condition. After its first hit, later callbacks are not delivered
        // while it stays armed.
        if (hold != null) {
            if (hold.hits == 0) hold(hold, json(), arrival, deliver)
        } else if (condition != null) {
            // While a missing or stale condition is armed, callbacks are not delivered, and only
            // the first is logged.
            if (condition.hits == 0) hit(condition, json(), arrival)
        } else {
            deliver()
        }
    }

    /**
     * Any other condition value counts as none.
     */
    fun locationCondition(): String? = armed.values.firstOrNull { it.kind == "location_condition" && matches(it, null, json()) }
        ?.params?.string("condition")?.takeIf { it in setOf("missing", "stale") }

    fun uploadAck(ids: List<String>, at: FieldStamp, deliver: () -> Unit) {
        // Every target observationId must be in the acknowledged ids, and an empty list never
        // matches. For example, target [a,b] matches ids [a,b,c] but not [a].
        val rule = armed.values.firstOrNull { candidate ->
            candidate.kind == "hold_message" && candidate.hits == 0 &&
                candidate.params.string("boundary") == "before_http_ack" &&
                candidate.target.optJSONArray("observationIds")?.let { targets ->
                    targets.length() > 0 && (0 until targets.length()).all { ids.contains(targets.getString(it)) }
                } == true &&
                matches(candidate, null, json(), false)
        } ?: return deliver()
        hold(rule, json("observationId" to ids.firstOrNull()), at, deliver)
    }

    /**
     * Logs the release without removing the backlog rule, which is removed by a release command.
     */
    fun uploadReleased(slot: Int, bytes: Long) {
        armed.values.firstOrNull { it.kind == "upload_backlog" && matches(it, null, json(), false) }?.also {
            evidence(it, "released", json("slotIndex" to slot, "queuedBytes" to bytes))
        }
    }

    /**
     * True while a baseline backlog rule is armed and the store still has pending rows.
     */
    fun baselineNeedsDrain(): Boolean =
        armed.values.any { it.kind == "upload_backlog" && it.params.optBoolean("baseline") && matches(it, null, json(), false) } &&
            owner.store.pendingCount() > 0

    /**
     * Without delayMs, or with a negative value, the delivery waits for a release command. With
     * it, the timer removes the rule and delivers. Clearing release makes the timer and the
     * command exclusive.
     */
    private fun hold(rule: Armed, links: JSONObject, arrival: FieldStamp, deliver: () -> Unit) {
        hit(rule, links, arrival)
        rule.release = deliver
        val delay = rule.params.optLong("delayMs", -1L).takeIf { it >= 0L }
        if (delay != null) owner.later(delay) { rule.release?.let { release -> rule.release = null; armed.remove(rule.id); evidence(rule, "released", links); release() } }
    }

    companion object {
        /**
         * Link keys compared under strict matching.
         */
        private val scopedLinks = listOf("requestId", "windowId", "eventId", "originalEventId", "localAttemptId", "sendAttemptId", "queryAttemptId", "diagnosticId", "judgmentId", "intentId", "messageId", "deliveryAttemptId", "rescueId", "syncRequestId", "heartbeatId", "clockSampleId", "observationId", "batchId")
    }

}
