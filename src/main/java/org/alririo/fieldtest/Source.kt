/*
 * Names where a verdict fact came from; TerminalLine.from always records SERVER_RUN.
 */
package org.alririo.fieldtest

/** The origin of a fact the verdict states. */
enum class Source {
    LOCAL, SERVER_BINDING, SERVER_RUN, SERVER_SYNC, CONTROL_STATE, FINALIZE,
}
