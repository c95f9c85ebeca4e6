/*
 * Names three disconnect kinds: none, natural and controlled.
 */
package org.alririo.fieldtest

internal enum class DisconnectKind { NONE, NATURAL, CONTROLLED }
