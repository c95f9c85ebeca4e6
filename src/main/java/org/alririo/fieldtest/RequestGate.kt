/*
 * Turns location evidence into a JSON envelope and checks it with V9Wire.checkGate under an
 * attempt id. A refusal becomes a blocked gate with its code; otherwise a passing gate carries the
 * attempt id, location object and evidence. A passing gate is then rendered as a body by wire or
 * as request headers by headers. Both reuse the same location object, so the body and the header
 * describe the same evidence.
 */
package org.alririo.fieldtest

import org.json.JSONObject

/** Builds the location envelope and the entry headers for a gated request, under a single `attemptId`. */
object RequestGate {
    /**
     * Present evidence yields a "sample" envelope, with ageNs sent as a decimal string. Absent
     * evidence yields a "missing" envelope carrying the reason code instead. Both kinds always
     * carry permission and sentAt.
     */
    fun envelope(installationId: String, evidence: LocationEvidence): JSONObject = if (evidence.present) json(
        "state" to "sample", "installationId" to installationId, "permission" to evidence.permission,
        "sample" to evidence.sample, "sentAt" to evidence.sentAt.wire(), "ageNs" to evidence.ageNs?.toString(),
    ) else json(
        "state" to "missing", "installationId" to installationId, "permission" to evidence.permission,
        "reason" to evidence.missing?.code, "sentAt" to evidence.sentAt.wire(),
    )

    fun issue(installationId: String, evidence: LocationEvidence, attemptId: String = id()): Gate {
        val envelope = json("attemptId" to attemptId, "location" to envelope(installationId, evidence))
        val blocked = V9Wire.checkGate(envelope, installationId)
        return if (blocked is V9Verdict.Refused) Gate.Blocked(blocked.code, envelope.getJSONObject("location"))
        else Gate.Pass(attemptId, envelope.getJSONObject("location"), evidence)
    }

    fun wire(gate: Gate.Pass): JSONObject = json("attemptId" to gate.attemptId, "location" to gate.location)

    /** The entry headers; the location value is escaped to printable ASCII. */
    fun headers(gate: Gate.Pass, runId: String? = null): JSONObject = json(
        "X-Pvp-Flow-Version" to "v9-flow-1", "X-Pvp-Location-Version" to "v9-location-2",
        "X-Pvp-Attempt-Id" to gate.attemptId, "X-Pvp-Location" to ascii(gate.location),
    ).also { if (runId != null) it.put("X-Pvp-Run-Id", runId) }

    fun ascii(value: JSONObject): String = buildString {
        for (char in value.toString()) if (char.code < 0x7f && char.code >= 0x20) append(char)
        else append(String.format("\\u%04x", char.code))
    }
}
