/*
 * Builds shape predicates and per-member checks for incoming JSON objects, each yielding a
 * V9Verdict; member checks presence before shape, and under moves a refusal's field into a dotted
 * path beneath a parent prefix.
 */
package org.alririo.fieldtest

import org.json.JSONObject

/** Wire helpers for checking the shape of incoming JSON members. */

internal val nullableId: (Any?) -> Boolean = { v -> J.isNull(v) || J.isId(v) }

/** Returns `null` when the field is absent or `null`, otherwise the parsed stamp. */
fun JSONObject.stampOf(key: String): FieldStamp? =
    if (this.isNull(key)) null else FieldStamp.parse(this.getJSONObject(key))

/**
 * Wraps any shape so JSON null also passes, as nullableId does for ids.
 */
fun nullable(shape: (Any?) -> Boolean): (Any?) -> Boolean = { v -> J.isNull(v) || shape(v) }

fun member(
    value: JSONObject,
    field: String,
    shape: (Any?) -> Boolean,
    code: String = "invalid_request",
): V9Verdict = when {
    // Absence is always refused as missing_field, whatever code was passed.
    !J.has(value, field) -> V9Verdict.refused("missing_field", field)
    shape(value.opt(field)) -> V9Verdict.Ok
    else -> V9Verdict.refused(code, field)
}

/**
 * Example: a refusal on "id" under prefix "frame" becomes "frame.id", one with no field becomes
 * "frame.", and Ok passes through unchanged.
 */
fun under(verdict: V9Verdict, prefix: String): V9Verdict =
    if (verdict is V9Verdict.Refused) V9Verdict.Refused(verdict.code, "$prefix.${verdict.field ?: ""}") else verdict
