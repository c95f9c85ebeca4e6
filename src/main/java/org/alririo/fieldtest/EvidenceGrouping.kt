/*
 * Groups MissingEvidence items by role, step id and reason, so Grouping operations such as
 * eachCount can tally identical gaps.
 */
package org.alririo.fieldtest

import kotlin.collections.Grouping

private class EvidenceGrouping(
    private val source: Iterable<MissingEvidence>
) : Grouping<MissingEvidence, Triple<String, String, String?>> {
    override fun sourceIterator(): Iterator<MissingEvidence> = source.iterator()
    /**
     * A null reason forms its own group, apart from every code.
     */
    override fun keyOf(element: MissingEvidence): Triple<String, String, String?> =
        Triple(element.role, element.stepId, element.reason)
}
