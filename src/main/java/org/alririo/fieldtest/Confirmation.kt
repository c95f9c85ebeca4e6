package org.alririo.fieldtest

import org.json.JSONObject

/** A seat's start confirmation inside an intent, with the location sample it confirmed on. */
class Confirmation(
    val intentId: String,
    val bindingId: String,
    val role: String,
    val controlGeneration: String,
    val sample: ConfirmationSample?,
)

class ConfirmationSample(val permission: String, val sample: JSONObject, val sentAt: FieldStamp, val ageNs: String?)
