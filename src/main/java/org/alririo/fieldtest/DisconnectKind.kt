/*
 * Names three disconnect kinds: none, natural and controlled.
 */
package org.alririo.fieldtest

enum class DisconnectKind { NONE, NATURAL, CONTROLLED }
