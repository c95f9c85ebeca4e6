/*
 * Represents one protocol-version-1 message envelope and converts it to and from JSON text. encode
 * writes the headers, links filtered through presentFields, and payload, adding submission only
 * when it is non-null. parse reverses this, rejecting any other version and defaulting absent
 * links to an empty object. A frame built without message gets a fresh id().
 */
package org.alririo.fieldtest

import org.json.JSONObject

data class WireFrame(
    val type: String,
    val session: String?,
    val generation: String?,
    val payload: JSONObject,
    val message: String = id(),
    val correlation: String? = null,
    val links: JSONObject = json(),
    /// Optional, uninterpreted per-frame provenance envelope — emitted and preserved when present,
    /// and ignored when absent.
    var submission: JSONObject? = null,
) {
    /**
     * put returns the same object, so the elvis picks obj only when submission is null, and either
     * way one object is serialized.
     */
    fun encode(): String = json(
        "protocolVersion" to V9.PROTOCOL,
        "type" to type,
        "messageId" to message,
        "sessionId" to session,
        "connectionGeneration" to generation,
        "correlationId" to correlation,
        "links" to presentFields(links),
        "payload" to payload,
    ).let { obj -> submission?.let { obj.put("submission", it) } ?: obj }.toString()

    companion object {
        fun parse(text: String): WireFrame {
            val obj = JSONObject(text)
            // Any other version fails with IllegalArgumentException, while a missing or
            // non-numeric protocolVersion makes getInt throw first.
            require(obj.getInt("protocolVersion") == 1)
            // type, payload and messageId must be present because get* throws on absence; links
            // and submission are optional through optJSONObject.
            return WireFrame(
                type = obj.getString("type"),
                session = string(obj, "sessionId"),
                generation = string(obj, "connectionGeneration"),
                payload = obj.getJSONObject("payload"),
                message = obj.getString("messageId"),
                correlation = string(obj, "correlationId"),
                links = obj.optJSONObject("links") ?: json(),
                submission = obj.optJSONObject("submission"),
            )
        }
    }
}
