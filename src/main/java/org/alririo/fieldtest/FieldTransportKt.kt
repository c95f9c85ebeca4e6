@file:JvmName("FieldTransportKt")

package org.alririo.fieldtest

import org.json.JSONObject

// A bodiless request to v1/sessions is checked against the first versions.
internal fun firstVersionRoute(path: List<String>, body: JSONObject?) =
    body == null && path == listOf("v1", "sessions")
