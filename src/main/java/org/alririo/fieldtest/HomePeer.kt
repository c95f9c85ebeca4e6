/*
 * The home peer is in one of two states: waiting or unconfirmed.
 */
package org.alririo.fieldtest

enum class HomePeer {
    WAITING,
    UNCONFIRMED
}
