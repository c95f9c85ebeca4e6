/*
 * Holds why a withdrawal happened, when it arrived, its optional control generation and message
 * id.
 */
package org.alririo.fieldtest

class Withdrawal(
    val reason: String,
    val receivedAt: FieldStamp,
    val controlGeneration: String?,
    val messageId: String,
)
