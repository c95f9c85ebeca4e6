/*
 * Pairs the peer state to show with the seat's display code.
 */
package org.alririo.fieldtest

class HomeReturnLine(val peer: HomePeer, val displayCode: Int)
