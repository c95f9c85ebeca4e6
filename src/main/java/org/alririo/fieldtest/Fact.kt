/*
 * Models a fact as either seen with a value and source, waiting for confirmation, or unobserved.
 */
package org.alririo.fieldtest

sealed class Fact<out T> {
    class Seen<T>(val value: T, val source: Source) : Fact<T>()
    object WaitingConfirmation : Fact<Nothing>()
    object Unobserved : Fact<Nothing>()

    /**
     * Only Seen counts as known, so WaitingConfirmation reads as unknown.
     */
    val known: Boolean get() = this is Seen

    val name: String
        get() = when (this) {
            is Seen -> "seen"
            WaitingConfirmation -> "waiting_confirmation"
            Unobserved -> "unobserved"
        }
}
