/*
 * Builds JSON validators as functions that take a parsed value and return null when it passes, or
 * a short snake_case problem code when it fails. Small checks for ids, counts, stamps, text and
 * fixed values are combined by list, dict, obj and nullable into nested record shapes such as
 * click, device and window. When a field fails, obj puts the key name in front of the inner code,
 * so a nested failure reads like a path. The payloads map ties each message type string to its
 * body check, and payloadProblem runs the check for a given type.
 */
package org.alririo.fieldtest

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object V1 {
    /**
     * Scenario ids must start with a letter or digit and may then use dots, underscores and
     * hyphens, so "run-2.a" passes and "-run" fails.
     */
    private val scenarioId = Regex("^[A-Za-z0-9][A-Za-z0-9._-]*$")
    /**
     * Only lowercase snake_case is allowed, so "Bad_Reason" fails.
     */
    private val stableReason = Regex("^[a-z0-9][a-z0-9_]*$")
    // Rejects NaN and infinities as well as non-numbers.
    private fun finite(value: Any?) = value is Number && abs(value.toDouble()) <= Double.MAX_VALUE
    /**
     * Every leaf check keeps one contract: null means valid, otherwise a fixed code that obj later
     * prefixes with the key name.
     */
    val uuid: (Any?) -> String? = { value -> if (J.isId(value)) null else "not_uuid" }
    val uint: (Any?) -> String? = { value -> if (J.isUInt(value)) null else "not_uint" }
    val bool: (Any?) -> String? = { value -> if (J.isBoolean(value)) null else "not_boolean" }
    val anyNumber: (Any?) -> String? = { value -> if (finite(value)) null else "not_number" }
    val stamp: (Any?) -> String? = { value -> if (J.isStamp(value)) null else "not_stamp" }
    /**
     * The default pattern matches any characters, including newlines, so only the type and the
     * length are tested.
     */
    fun text(max: Int, pattern: Regex = Regex("[\\s\\S]*")): (Any?) -> String? =
        { value -> if (value is String && value.length <= max && pattern.matches(value)) null else "not_text" }
    /**
     * Under the key "reason", the value "Bad" fails the pattern and is reported as
     * "reason_not_text".
     */
    val reason = text(120, stableReason)
    /**
     * Passes when J.same holds between the value and at least one allowed entry; otherwise the
     * result is not_allowed_value.
     */
    fun literal(vararg allowed: Any?): (Any?) -> String? =
        { value -> if (allowed.any { J.same(it, value) }) null else "not_allowed_value" }
    val role = literal("A", "B")
    /**
     * A null value passes without running check, but inside obj the key must still be present,
     * because obj tests presence first.
     */
    fun nullable(check: (Any?) -> String?): (Any?) -> String? =
        { value -> if (J.isNull(value)) null else check(value) }
    /**
     * A length outside min..max gives the same not_list as a non-array. A bad item gives
     * list_item_invalid without saying which item failed, and an empty array passes when min is 0.
     */
    fun list(item: (Any?) -> String?, min: Int = 0, max: Int = 10_000): (Any?) -> String? = { value ->
        when {
            !J.array(value) -> "not_list"
            (value as JSONArray).length() !in min..max -> "not_list"
            else -> J.items(value).any { item(it) != null }.let { if (it) "list_item_invalid" else null }
        }
    }
    /**
     * Only the values are checked, never the keys, and more than max entries also reports
     * not_object.
     */
    fun dict(item: (Any?) -> String?, max: Int = 256): (Any?) -> String? = { value ->
        when {
            !J.obj(value) -> "not_object"
            (value as JSONObject).length() > max -> "not_object"
            else -> value.keys().asSequence().any { item(value.opt(it)) != null }.let { if (it) "value_invalid" else null }
        }
    }

    // Reports the first missing required key or the first invalid value as "<key>_<problem>".
    fun obj(spec: List<Pair<String, (Any?) -> String?>>, optional: Set<String> = emptySet()): (Any?) -> String? =
        { value ->
            when {
                // Keys not named in the spec are never read, so extra fields pass.
                !J.obj(value) -> "not_object"
                else -> spec.firstNotNullOfOrNull { (key, check) ->
                    when {
                        // The order of the spec decides which problem is reported when there are
                        // several. No spec here passes optional, so every listed key is required,
                        // even when its check is nullable.
                        !J.has(value as JSONObject, key) -> if (key in optional) null else "missing_$key"
                        else -> check(value.opt(key))?.let { "${key}_$it" }
                    }
                }
            }
        }

    /**
     * For example, a bad status here surfaces from a create session as
     * "click_location_status_not_allowed_value".
     */
    val locationRef = obj(listOf(
        "permission" to literal("precise", "approximate", "denied"),
        "status" to literal("valid", "denied", "no_sample", "stale", "wrong_domain", "unavailable"),
        "sampleId" to nullable(uuid),
        "ageNs" to nullable(uint),
        "reason" to nullable(reason),
    ))
    val location = obj(listOf(
        "sampleId" to uuid,
        "captured" to stamp,
        "latitude" to anyNumber,
        "longitude" to anyNumber,
        "coordinateSystem" to literal("WGS84"),
        "provider" to text(64),
        "accuracyM" to anyNumber,
    ))
    val device = obj(listOf(
        "snapshotId" to uuid,
        "installationId" to uuid,
        "model" to text(80),
        "androidApi" to anyNumber,
        "apkVersion" to text(40),
        "captured" to stamp,
        "transport" to literal("cellular", "wifi", "ethernet", "none", "unknown"),
        "carrier" to nullable(text(80)),
        "radio" to nullable(text(40)),
        "signalDbm" to nullable(anyNumber),
        "cellId" to nullable(text(80)),
        "foreground" to nullable(bool),
        "screen" to literal("on", "off", "locked", "unknown"),
        "batteryOptimizationsIgnored" to nullable(bool),
        "missingReasons" to dict(reason),
    ))
    val click = obj(listOf(
        "requestId" to uuid,
        "installationId" to uuid,
        "role" to role,
        "captured" to stamp,
        "location" to locationRef,
        "sample" to nullable(location),
        "device" to device,
    ))
    /**
     * These are placed in front of each session spec, so a version mismatch is reported before any
     * body field is checked.
     */
    val versions = listOf("protocolVersion" to literal(1), "recordVersion" to literal(1), "timingVersion" to literal("field-v1"))
    /**
     * slots and slotMs only need to be finite numbers, so zero or negative values pass.
     */
    val window = obj(listOf(
        "windowId" to uuid,
        "started" to stamp,
        "timingVersion" to literal("field-v1"),
        "slots" to anyNumber,
        "slotMs" to anyNumber,
        "status" to literal("running", "ended", "interrupted"),
        "interruption" to nullable(reason),
    ))

    /**
     * Any operation other than create or join, including an unknown string, gets the spec that
     * needs only requestId.
     */
    fun session(operation: String): (Any?) -> String? = when (operation) {
        "create" -> obj(versions + listOf("kind" to literal("normal", "rescue"), "click" to click, "previousSessionId" to nullable(uuid)))
        "join" -> obj(versions + listOf("click" to click))
        else -> obj(versions + listOf("requestId" to uuid))
    }

    // Version fields first, followed by whichever of the known body keys are present.
    fun firstVersionOf(body: JSONObject): JSONObject = json(*(
        listOf<Pair<String, Any?>>("protocolVersion" to 1, "recordVersion" to 1, "timingVersion" to "field-v1") +
            listOf("kind", "click", "previousSessionId", "requestId")
                .filter(body::has)
                .map { it to body.opt(it) }
        ).toTypedArray())

    val payloads: Map<String, (Any?) -> String?> = mapOf(
        "bind.request" to obj(listOf("installationId" to uuid, "bindingId" to uuid, "reconnectAttemptId" to nullable(uuid), "device" to stamp)),
        "bind.ack" to obj(listOf("bindingId" to uuid, "sourceMessageId" to uuid)),
        "heartbeat.ping" to obj(listOf("heartbeatId" to uuid, "t1" to stamp)),
        "clock.ping" to obj(listOf("clockSampleId" to uuid, "t1" to stamp)),
        "segment.request" to obj(listOf("operation" to literal("enter", "exit"), "requestedRole" to role, "windowId" to nullable(uuid))),
        "segment.ack" to obj(listOf("sourceMessageId" to uuid, "operation" to literal("enter", "exit"), "changed" to bool)),
        "window.start" to obj(listOf("window" to window)),
        "window.end" to obj(listOf("windowId" to uuid, "reason" to nullable(reason))),
        "diagnostic.request" to obj(listOf("diagnosticId" to uuid, "executor" to role, "operation" to literal("enter", "exit", "fire_locked", "fire_unlocked", "send_a_result", "send_b_hit", "heartbeat", "query", "reconnect", "sync"), "originalEventId" to nullable(uuid))),
        "diagnostic.receipt" to obj(listOf("diagnosticId" to uuid, "state" to literal("not_executed", "execution_unobserved", "executed"), "triggered" to nullable(stamp), "submitted" to nullable(stamp), "completed" to nullable(stamp), "reason" to nullable(reason))),
        "fire.request" to obj(listOf(
            "eventId" to uuid,
            "targetId" to uuid,
            "locked" to literal(true),
            "windowId" to nullable(uuid),
            "slotIndex" to nullable(anyNumber),
            "diagnosticId" to nullable(uuid),
            "scenarioId" to text(64, scenarioId),
            "localAttemptId" to uuid,
            "sendAttemptId" to uuid,
            "switches" to obj(listOf("A" to bool, "B" to bool)),
            "calledAt" to stamp
        )),
        "judgment.query" to obj(listOf("originalEventId" to uuid, "queryAttemptId" to uuid, "trigger" to literal("timeout", "reconnect", "manual"))),
        "state.sync.request" to obj(listOf("syncRequestId" to uuid, "knownVersion" to nullable(uint), "rescueId" to nullable(uuid), "trigger" to literal("heartbeat", "rebind", "foreground", "manual"))),
        "rescue.request" to obj(listOf("eventId" to uuid, "targetId" to uuid, "sendAttemptId" to uuid)),
    )

    /**
     * A type missing from payloads yields null, the same result as a payload that passes.
     */
    fun payloadProblem(type: String, payload: JSONObject): String? = payloads[type]?.invoke(payload)
}
