/*
 * Holds an error's kind, title, copy text and primary action; KINDS lists the expected kind
 * values.
 */
package org.alririo.fieldtest

class ErrorState(
    val kind: String,
    val title: String,
    val copy: String,
    val primary: FieldAction,
) {
    companion object {
        val KINDS = listOf("permission", "service", "self-check", "join-closed", "network", "server")
    }
}
