/*
 * Predicate that casts its receiver to J and delegates each value to isUInt.
 */
package org.alririo.fieldtest

internal class `V9RulesSeatProblemFields$1`(private val receiver: Any) : Function1<Any?, Boolean> {
    override fun invoke(p1: Any?): Boolean = (receiver as J).isUInt(p1)
}
