package org.alririo.fieldtest

import org.json.JSONObject

/** A captured location sample and whether it came from a mock provider. */
class TakenLocation(
    val sample: JSONObject,
    val mock: Boolean,
)
