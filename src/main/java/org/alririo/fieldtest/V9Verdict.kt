/*
 * Result of a rules check: the singleton Ok, or Refused with a code and optional field.
 */
package org.alririo.fieldtest

sealed class V9Verdict {
  val ok: Boolean
    get() = this is Ok

  object Ok : V9Verdict()

  data class Refused(val code: String, val field: String? = null) : V9Verdict()

  companion object {
    fun refused(code: String, field: String? = null): V9Verdict = Refused(code, field)
  }
}
