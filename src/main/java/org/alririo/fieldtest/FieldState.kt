package org.alririo.fieldtest

import org.json.JSONObject

/** Everything the screen renders. */
class FieldState(
    val page: FieldPage,
    val role: String?,
    val session: JSONObject?,
    val displayCode: Int?,
    val open: List<JSONObject>,
    val listState: ListState,
    val self: DeviceLine,
    val peer: PeerLine,
    val otherActive: Boolean,
    val intent: IntentRecord?,
    val confirmingMissing: List<String>,
    val run: RunLine?,
    val terminal: TerminalLine?,
    val error: ErrorState?,
    val message: String,
    val feedback: String,
    val actions: Set<FieldAction>,
    val fixture: String?,
    val versions: JSONObject = v9Versions(),
    val homePending: Int? = null,
    val homeReturn: HomeReturnLine? = null,
    val homeReturnDone: Boolean = false,
    val serverFailure: ServerFailure? = null
) {
    /** Flattens the displayed fields into one string joined by \u0001. */
    fun key(): String =
        listOf(
            page, role, session?.string("sessionId"), displayCode, listState, serverFailure,
            open.map { listOf(it.string("sessionId"), it.optInt("displayCode"), it.string("aLabel"), it.string("createdUtc")) },
            self.link, self.location, self.missing, self.permission, self.precision, self.servicesEnabled, self.sample?.sampleId,
            homePending, homeReturn?.peer, homeReturn?.displayCode, homeReturnDone,
            "${peer.link.name}${(peer.link as? Fact.Seen)?.value}", "${peer.location.name}${(peer.location as? Fact.Seen)?.value}",
            "${peer.locationEligible.name}${(peer.locationEligible as? Fact.Seen)?.value}", "${peer.locationRevoked.name}${(peer.locationRevoked as? Fact.Seen)?.value}",
            peer.ingested, peer.uploadBatches, peer.evidence, intent?.intentId, intent?.status, confirmingMissing,
            otherActive,
            run?.let { "${it.runId} ${it.stageNumber} ${it.stepId} ${it.stepStatus} ${it.planned} ${it.submitted} ${it.unsent} ${it.received} ${it.disconnect}" },
            run?.steps?.joinToString(",") { "${it.status}:${it.reason}:${it.missing}" },
            terminal?.let { listOf(it.outcome, it.reason, it.selfPending, it.decidedAt, it.missingAtDecision, it.selfEvidence) },
            error?.let { listOf(it.kind, it.title, it.copy, it.primary) }, message, feedback, actions.joinToString(",") { it.name }, fixture
        ).joinToString("\u0001")
}
