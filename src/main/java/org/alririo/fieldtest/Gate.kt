/*
 * A gate result is either a pass with an attempt id or a blocked reason, each with a location.
 */
package org.alririo.fieldtest

import org.json.JSONObject

sealed class Gate {
    class Pass(val attemptId: String, val location: JSONObject, val evidence: LocationEvidence? = null) : Gate()
    class Blocked(val reason: String, val location: JSONObject) : Gate()
}
