/*
 * due returns true on the first call, then only once periodNs has passed since the last true: with
 * period 10, true at 0 gives false at 9 and true at 10.
 */
package org.alririo.fieldtest

/** Allows at most one re-sync per period; the period restarts on each allowed one. */
class ResyncBound(private val periodNs: Long) {
    private var last: Long? = null
    fun due(nowNs: Long): Boolean {
        val previous = last
        if (previous != null && nowNs - previous < periodNs) return false
        last = nowNs
        return true
    }
}
