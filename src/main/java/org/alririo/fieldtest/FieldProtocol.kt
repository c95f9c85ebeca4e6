/*
 * Provides small JSON helpers and message builders for the service protocol. json and with store
 * null as JSONObject.NULL, so the key stays present. string and presentFields read JSON null back
 * as missing. clockSample combines a heartbeat's three service stamps with the local arrival stamp
 * into a sample whose status is always excluded.
 */
package org.alririo.fieldtest

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal fun id(): String = UUID.randomUUID().toString()

internal fun json(vararg fields: Pair<String, Any?>): JSONObject {
  val value = JSONObject()
  for ((key, item) in fields) value.put(key, item ?: JSONObject.NULL)
  return value
}

/**
 * isNull is true both for a missing key and for JSON null, so either case yields null. Any other
 * value comes back in its string form.
 */
internal fun JSONObject.string(name: String): String? =
  if (isNull(name)) null else optString(name)
@JvmName("stringOf") internal fun string(value: JSONObject, name: String): String? = value.string(name)

/**
 * The copy round-trips through text, so nested objects and arrays are not shared with the
 * original.
 */
internal fun JSONObject.copy(): JSONObject =
  JSONObject(toString())

internal fun JSONObject.with(vararg fields: Pair<String, Any?>): JSONObject {
  val value = copy()
  for ((name, replacement) in fields) value.put(name, replacement ?: JSONObject.NULL)
  return value
}
@JvmName("withOf") internal fun with(value: JSONObject, vararg fields: Pair<String, Any?>): JSONObject = value.with(*fields)

internal fun JSONObject.presentFields(): JSONObject =
  JSONObject().also { outcome ->
    val names = keys()
    while (names.hasNext()) {
      val name = names.next()
      // Keeps only the non-null entries. Nested values are shared with the source rather than
      // copied.
      if (!isNull(name)) outcome.put(name, get(name))
    }
  }
@JvmName("presentFieldsOf") internal fun presentFields(value: JSONObject): JSONObject = value.presentFields()

/**
 * Entries that are not JSON objects are skipped, so the list can be shorter than the array.
 */
internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { index ->
  optJSONObject(index)
}
@JvmName("objectsOf") internal fun objects(value: JSONArray): List<JSONObject> = value.objects()

internal fun versioned(): JSONObject = json(
  "protocolVersion" to 1,
  "recordVersion" to 1,
  "timingVersion" to "field-v1"
)

internal fun v9Versions(): JSONObject = json(
  "protocolVersion" to V9.PROTOCOL,
  "recordVersion" to V9.RECORDS,
  "timingVersion" to "field-v1",
  "flowVersion" to "v9-flow-1",
  "locationVersion" to "v9-location-2"
)

internal fun receipt(
  type: String,
  source: String,
  duplicate: Boolean = false,
  applied: Boolean? = null,
  reason: String? = null
): JSONObject =
  json(
    "kind" to "receipt",
    "messageType" to type,
    "duplicate" to duplicate,
    "firstSource" to source,
    "applied" to applied,
    "reason" to reason
  )

internal fun clockSample(installation: String, generation: String, payload: JSONObject, arrival: FieldStamp): JSONObject {
  val t1 = FieldStamp.parse(payload.getJSONObject("t1"))
  val t2 = FieldStamp.parse(payload.getJSONObject("t2"))
  val t3 = FieldStamp.parse(payload.getJSONObject("t3"))
  val elapsed = arrival.ns - t1.ns
  val serverService = t3.ns - t2.ns
  // Round trip minus the time the service held the heartbeat
  val rtt = elapsed - serverService
  val reason = when {
    // The domain mismatch check runs first, so it wins even when the timestamps also contradict
    // each other.
    t1.domain != arrival.domain || t2.domain != t3.domain -> "clock_domain_mismatch"
    t3.ns < t2.ns || rtt < 0 -> "contradictory_timestamps"
    else -> "drift_unvalidated"
  }
  // Offset bounds exist only for a consistent sample. With t1=100, t2=130, t3=140 and arrival=200
  // in one domain, rtt is 100-10=90, lowerNs is -70 and upperNs is 40. Otherwise both offset and
  // roundTripNs are null.
  val offset = if (reason == "drift_unvalidated") json(
    "lowerNs" to (t2.ns - arrival.ns).toString(),
    "upperNs" to (t3.ns - t1.ns).toString()
  ) else null
  return json(
    "clockSampleId" to (payload.string("clockSampleId") ?: payload.getString("heartbeatId")),
    "installationId" to installation,
    "serviceInstanceId" to payload.getString("serviceInstanceId"),
    "connectionGeneration" to generation,
    "t1" to t1.wire(),
    "t2" to t2.wire(),
    "t3" to t3.wire(),
    "t4" to arrival.wire(),
    "roundTripNs" to if (offset != null) rtt.toString() else null,
    "offset" to offset,
    "precisionNs" to "1000",
    "usableFromNs" to null,
    "usableThroughNs" to null,
    "status" to "excluded",
    "reason" to reason,
    "timingVersion" to "field-v1"
  )
}
