/*
 * Maps location authority to the recovery actions a user is offered, and carries a pairing record
 * that converts to and from JSON with matching keys. Sent and Submission each pair a wire frame
 * with its outcome and optional location evidence. The controller holds its collaborators and a
 * JSON state that is assigned later.
 */
package org.alririo.fieldtest

import org.json.JSONArray
import org.json.JSONObject

class FieldController(
    private val configuration: FieldConfig,
    private val client: FieldClient,
    private val location: LocationMonitor,
    private val interval: (Double) -> Unit,
) {
    /**
     * Reading this before it is first assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var state: JSONObject

    /**
     * Branch order decides the result: a denied authority yields permission and app-settings
     * actions even when services are off, and masked is only checked once authority is granted and
     * services are enabled.
     */
    private fun recoveryActions(authority: LocationAuthority, masked: Boolean): Set<FieldAction> =
        when {
            authority.denied -> setOf(
                FieldAction.REQUEST_LOCATION_PERMISSION,
                FieldAction.OPEN_APP_SETTINGS
            )
            !authority.servicesEnabled -> setOf(FieldAction.OPEN_LOCATION_SETTINGS)
            masked -> setOf(FieldAction.OPEN_APP_SETTINGS)
            else -> emptySet()
        }

    private companion object {
        // Throws any throwable without wrapping it.
        private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException = throw thrown
    }

    class Pairing(
        val action: String,
        val selected: String?,
        val click: JSONObject,
        val submits: JSONArray,
        var error: ErrorState?,
    ) {
        /**
         * The error's primary action is stored by enum name so that read can restore it with
         * valueOf.
         */
        fun json(): JSONObject =
            json(
                "action" to action,
                "selected" to selected,
                "click" to click,
                "submits" to submits,
                "error" to error?.let {
                    json(
                        "kind" to it.kind,
                        "title" to it.title,
                        "copy" to it.copy,
                        "primary" to it.primary.name,
                    )
                },
            )

        companion object {
            // Missing action or click throws JSONException, a missing submits array becomes empty,
            // a missing error becomes null, and an unknown primary name makes valueOf throw
            // IllegalArgumentException.
            fun read(value: JSONObject): Pairing {
                val rawError = value.optJSONObject("error")
                return Pairing(
                    action = value.getString("action"),
                    selected = value.string("selected"),
                    click = value.getJSONObject("click"),
                    submits = value.optJSONArray("submits") ?: JSONArray(),
                    error = rawError?.let {
                        ErrorState(
                            it.getString("kind"),
                            it.getString("title"),
                            it.getString("copy"),
                            FieldAction.valueOf(it.getString("primary")),
                        )
                    },
                )
            }
        }
    }

    class Sent(val frame: WireFrame, val accepted: Boolean, val evidence: LocationEvidence?) {
        /**
         * These let a Sent be destructured as val (frame, accepted); evidence must be read by
         * name.
         */
        operator fun component1(): WireFrame = frame
        operator fun component2(): Boolean = accepted
    }

    class Submission(val frame: WireFrame, val sent: Boolean, val reason: String?, val evidence: LocationEvidence? = null)
}
