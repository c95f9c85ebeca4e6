/*
 * Wraps reasonLabel as a function value of type (String?) -> String.
 */
package org.alririo.fieldtest

object ReasonLabel : (String?) -> String {
    override fun invoke(reason: String?): String = reasonLabel(reason)
}
