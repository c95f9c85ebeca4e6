/*
 * Wraps either a contract refusal or a ruled sample, so callers check ok and read code or field
 * without casting.
 */
package org.alririo.fieldtest

/**
 * A sample's judged verdict: either a contract refusal, or the ruled sample ([result]) and its
 * collection deadline.
 */
class SampleVerdict(
    val refused: V9Verdict.Refused?,
    val result: Any? = null,
    val deadlineUtc: String? = null,
) {
    val ok get() = refused == null
    val code: String? get() = refused?.code
    val field: String? get() = refused?.field

    companion object {
        /**
         * Keeps only a Refused verdict; any other verdict yields ok with no sample or deadline.
         */
        fun of(verdict: V9Verdict) =
            SampleVerdict(verdict as? V9Verdict.Refused, null, null)
        fun rule(result: Any?, deadlineUtc: String? = null) =
            SampleVerdict(null, result, deadlineUtc)
    }
}
