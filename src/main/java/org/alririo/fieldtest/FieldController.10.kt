/*
 * Builds one read-only FieldState from the controller's mutable fields plus fresh reads of the
 * clock, sampler, fixtures, location ledger, store and control seats. Local location and link come
 * first. The peer's facts follow, preferring live control-seat data, then the server run record,
 * then binding data. The page is chosen from these, and it in turn decides the offered actions,
 * the confirmation failures, and the run and terminal lines. Other members write every field this
 * reads, so each call reflects whatever state they last left.
 */
package org.alririo.fieldtest

import org.json.JSONObject

// This file shows one section of the FieldController class: it builds the immutable field state
// snapshot, working out link, location, seat and page details and the actions offered for the page.
// The other sections of the class hold its remaining members.
// Members used here and declared elsewhere in the class:
//   internal val summary: JSONObject?
//   internal val session: String?
//   internal val runId: String?
//   private fun recoveryActions(authority: LocationAuthority, masked: Boolean): Set<FieldAction>
//   class Pairing
class FieldController(
    private val config: InstallationConfig,
    private val clock: FieldClock,
    private val store: FieldStore,
    private val fixtures: DeviceFixtures,
    private val actions: FieldActions,
    private val sampler: DeviceSampler
) {
    /**
     * While null the controller counts as unbound: link is ONLINE, every peer fact is Unobserved,
     * and the page falls back to HOME.
     */
    private var binding: JSONObject? = null
    /**
     * Shown only on the HOME page; when non-empty with no binding it enables JOIN and sets the
     * joinable flag passed to FieldState.
     */
    private var open: List<JSONObject> = emptyList()
    private var listState = ListState.IDLE
    private var pairing: Pairing? = null
    private var pairFailure: ErrorState? = null
    /**
     * While true the LOCATING page offers no CANCEL_ACQUIRE.
     */
    private var pairingInFlight = false
    private var intent: IntentRecord? = null
    private var ready = false
    private var testOpening = false
    private var run: RunRecord? = null
    /**
     * Non-null means the local control connection is known; it gates START, the link state and the
     * end-of-run peer fact.
     */
    private var controlGeneration: String? = null
    private var controlReconnect = false
    private var cursor: String? = null
    /**
     * This and endUnconfirmed are both end signals: either moves a running run from RUNNING to
     * CLOSING and withholds TERMINATE and CANCEL_WAITING.
     */
    private var endAttempt: String? = null
    private var endUnconfirmed = false
    private var generation: String? = null
    private var homeReturn: HomeReturn? = null
    private var homeReturnDone = false
    private var previousSummary: JSONObject? = null
    private var role: String? = null
    private var serverFailure: ServerFailure? = null
    private var sessionClosed = false
    private var testReconnect = false
    private var ledger = LocationLedger()
    /**
     * JSON keyed by seat role; used as a fallback source for the peer's installationId and its
     * acknowledged flag.
     */
    private var seats = JSONObject()
    private var connection: String? = null
    private var result: String? = null
    private val controlSeats = ControlSeats()

    /**
     * Only its nullness is read here: when nothing better is known it makes the peer show OFFLINE
     * from binding data.
     */
    private var rememberedPeer: String? = null

    internal fun snapshot(): FieldState {
        val now = clock.now()
        val load = sampler.authority()
        val fixture = fixtures.locationCondition()
        val held = ledger.held
        // Order matters: a system reason wins, then a missing fixture or no held sample. A sample
        // held as precise while the sampler now reports approximate also counts as missing. For
        // example, held precise plus load approximate gives MISSING with NO_SAMPLE, not REUSED.
        val locationFact: Pair<LocationState, LocationMissing?> = when {
            load.systemReason != null -> Pair(LocationState.MISSING, load.systemReason)
            fixture == "missing" || held == null -> Pair(LocationState.MISSING, LocationMissing.NO_SAMPLE)
            held.permission == "precise" && load.permission == "approximate" ->
                Pair(LocationState.MISSING, LocationMissing.NO_SAMPLE)
            held.consumed -> Pair(LocationState.REUSED, null)
            else -> Pair(LocationState.NEW, null)
        }
        val location = locationFact.first
        val cause = locationFact.second
        // Separates an unusable held sample from having none at all; recoveryActions receives this
        // to choose its set.
        val blocked = location == LocationState.MISSING && cause == LocationMissing.NO_SAMPLE && held != null
        val permission = if (load.denied) PermissionState.DENIED else PermissionState.GRANTED
        val run = this.run
        // Any role other than "A" maps to "A", so "B" gives "A"; a null role gives a null peer
        // role and so no peer seat.
        val otherRole = role?.let { if (it == "A") "B" else "A" }
        val subject = run?.seat(otherRole)
        val generationKnown = controlGeneration != null
        val finishedRun = run?.takeIf { !it.running }
        // Non-null only when a run exists and some end signal is present: finished, session
        // closed, an end attempt, an unconfirmed end, or a finalize record.
        val endingInFlight = run?.takeIf {
            finishedRun != null || sessionClosed || endAttempt != null || endUnconfirmed || it.finalize != null
        }
        val syncing = actions.syncPending() || synchronizationPending(connection)
        // A var because CLOSING and TERMINAL pages later replace it. A running run with no test
        // generation reads OFFLINE unless a test reconnect or opening is under way.
        var link = when {
            binding == null -> LinkState.ONLINE
            !generationKnown -> controlLink(generationKnown, controlReconnect)
            run != null && run.running && generation == null ->
                if (!testReconnect && !testOpening) LinkState.OFFLINE else LinkState.RECONNECTING
            syncing -> LinkState.SYNCING
            else -> LinkState.ONLINE
        }
        val installationId = subject?.installationId
            ?: seats.optJSONObject(otherRole)?.string("installationId")
        val known = controlSeats.forSeat(session, run, otherRole, installationId)
        val peerMissing = run?.step(run.currentStep)?.missingSeats?.contains(otherRole) == true
        // Live control-seat state wins over the server run record, which wins over binding data.
        // While ending with no local generation, the peer is always awaiting confirmation.
        val peer: Fact<LinkState> = when {
            binding == null -> Fact.Unobserved
            endingInFlight != null && !generationKnown -> Fact.WaitingConfirmation
            known != null -> Fact.Seen(
                when {
                    // While the run is ending, only the peer's control connection decides, and its
                    // test connection is ignored.
                    endingInFlight != null -> if (known.controlOnline) LinkState.ONLINE else LinkState.OFFLINE
                    !known.controlOnline && !known.testOnline -> LinkState.OFFLINE
                    run != null && run.running && !known.testOnline -> LinkState.RECONNECTING
                    else -> LinkState.ONLINE
                },
                Source.CONTROL_STATE
            )
            subject != null && subject.controlGeneration == null -> Fact.Seen(LinkState.OFFLINE, Source.SERVER_RUN)
            // Reconnecting is reported only when the current step lists the peer seat as missing
            // and no end is in progress; otherwise a known control generation reads ONLINE.
            subject?.controlGeneration != null && subject.testGeneration == null &&
                run != null && run.running && peerMissing && endingInFlight == null ->
                Fact.Seen(LinkState.RECONNECTING, Source.SERVER_RUN)
            subject?.controlGeneration != null -> Fact.Seen(LinkState.ONLINE, Source.SERVER_RUN)
            seats.optJSONObject(otherRole)
                ?.optBoolean("acknowledged") == true -> Fact.Seen(LinkState.ONLINE, Source.SERVER_BINDING)
            rememberedPeer != null -> Fact.Seen(LinkState.OFFLINE, Source.SERVER_BINDING)
            else -> Fact.WaitingConfirmation
        }
        // Control-seat usage maps "new" and "reused" directly; any other string maps to MISSING.
        val peerLocation: Fact<LocationState> = when {
            binding == null -> Fact.Unobserved
            known != null && known.last.known -> Fact.Seen(
                when (known.last.usage) {
                    "new" -> LocationState.NEW
                    "reused" -> LocationState.REUSED
                    else -> LocationState.MISSING
                },
                Source.CONTROL_STATE
            )
            known == null && run == null -> Fact.Unobserved
            else -> Fact.WaitingConfirmation
        }
        val eligible: Fact<Boolean> = when {
            binding == null -> Fact.Unobserved
            known != null -> Fact.Seen(known.eligible, Source.CONTROL_STATE)
            else -> Fact.WaitingConfirmation
        }
        // A revoke reason that LocationMissing.of does not recognise is shown as UNAVAILABLE.
        val revoked: Fact<LocationMissing> = known?.revoked?.let {
            Fact.Seen(LocationMissing.of(it.reason) ?: LocationMissing.UNAVAILABLE, Source.CONTROL_STATE)
        } ?: Fact.Unobserved
        val registered = if (subject != null) Fact.Seen(subject.registered, Source.SERVER_RUN) else Fact.Unobserved
        val entered = subject?.entered?.let { Fact.Seen(it, Source.SERVER_RUN) } ?: Fact.Unobserved
        val peerLine = PeerLine(
            otherRole, peer, peerLocation, registered, entered,
            known?.ingested?.toIntOrNull(), known?.uploadBatches?.toIntOrNull(), null,
            known?.let { SeatEvidenceLine(it) }, eligible, revoked
        )
        val pairing = this.pairing
        val error = pairing?.error ?: pairFailure
        // Pairing takes precedence over binding, and a run takes precedence over intent and ready.
        // An error only turns HOME or LOCATING into ERROR.
        val page = when {
            role == null && binding == null -> if (error != null) FieldPage.ERROR else FieldPage.HOME
            pairing != null -> if (error != null) FieldPage.ERROR else FieldPage.LOCATING
            binding == null -> FieldPage.HOME
            run != null -> when {
                !run.running -> FieldPage.TERMINAL
                // RUNNING needs no end signal, plus either a link that is not OFFLINE or an index
                // two or more below exit.finalize's order. With order 10, an offline run at index
                // 8 stays RUNNING and one at index 9 goes to CLOSING.
                !sessionClosed && endAttempt == null && !endUnconfirmed && run.finalize == null &&
                    (link != LinkState.OFFLINE || run.index < V9.orderOf("exit.finalize") - 1) -> FieldPage.RUNNING
                else -> FieldPage.CLOSING
            }
            // A closed session still shows CLOSING when a run id is known from either source, even
            // if no run record is held.
            sessionClosed && (runId != null || intent?.runId != null) -> FieldPage.CLOSING
            intent?.waiting == true -> FieldPage.CONFIRMING
            ready -> FieldPage.READY
            else -> FieldPage.WAITING
        }
        if (page == FieldPage.CLOSING || page == FieldPage.TERMINAL) {
            // Closing and terminal pages ignore test-link and sync state and show only the
            // control-link view.
            link = controlLink(generationKnown, controlReconnect)
        }
        // Insertion order is kept for display, and the set drops duplicates when recovery actions
        // overlap page actions.
        val available = LinkedHashSet<FieldAction>()
        val homeReturnLine = if (page == FieldPage.HOME) {
            HomeReturnRule.shown(homeReturn, now.wall.toEpochMilli())
        } else null
        // A peer still waiting after a home return suppresses NEW_TEST below.
        val peerWaiting = homeReturnLine?.peer == HomePeer.WAITING
        // Recovery actions are offered only while local location is missing, and only on the pages
        // that add them below.
        val recovery = if (location == LocationState.MISSING) recoveryActions(load, blocked) else emptySet()
        when (page) {
            FieldPage.HOME -> {
                if (role == null && binding == null) {
                    if (open.isEmpty() && !peerWaiting) available += FieldAction.NEW_TEST
                    if (open.isNotEmpty()) available += FieldAction.JOIN
                    available += FieldAction.REFRESH
                    if (listState == ListState.FAILED) available += FieldAction.RETRY_LIST
                    if (cursor != null) available += FieldAction.MORE_SESSIONS
                }
            }
            FieldPage.LOCATING -> if (!pairingInFlight) available += FieldAction.CANCEL_ACQUIRE
            FieldPage.ERROR -> {
                if (error != null) available += error.primary
                if (pairing != null) available += FieldAction.RETRY_ACTION
                available += FieldAction.CANCEL_ACQUIRE
            }
            FieldPage.WAITING -> {
                if (role == "A" && endAttempt == null) available += FieldAction.CANCEL_WAITING
                available += recovery
            }
            FieldPage.READY -> {
                if (role == "A" && generationKnown && endAttempt == null) available += FieldAction.START
                available += recovery
            }
            FieldPage.CONFIRMING -> available += recovery
            FieldPage.RUNNING -> {
                available += FieldAction.OPEN_STAGES
                available += recovery
                if (role == "A") {
                    available += FieldAction.TERMINATE
                    available += FieldAction.SINGLE_POINT
                }
            }
            FieldPage.CLOSING -> if (role == "A" && !sessionClosed && endAttempt == null) {
                available += FieldAction.TERMINATE
            }
            FieldPage.TERMINAL -> {
                available += FieldAction.OPEN_STAGES
                available += FieldAction.RETURN_HOME
            }
        }
        // EXPORT is added last on every page except LOCATING.
        if (page != FieldPage.LOCATING) available += FieldAction.EXPORT
        val stillConfirming = intent?.takeIf { it.waiting }
        // Each label is included when its check fails: no local location, no local control
        // generation, the peer seen ineligible, the peer seen offline, or the peer seat not yet
        // confirmed. The list is passed on only for the CONFIRMING page.
        val failedReasons = stillConfirming?.let { record ->
            listOfNotNull(
                "本机定位".takeIf { !location.present },
                "本机连接".takeIf { !generationKnown },
                "对端定位".takeIf { eligible is Fact.Seen && !eligible.value },
                "对端连接".takeIf { peer is Fact.Seen && peer.value == LinkState.OFFLINE },
                "对端确认".takeIf { otherRole != null && !record.confirmed(otherRole) }
            )
        } ?: emptyList()
        // Controlled-drop steps win regardless of link. NONE otherwise needs a local link that is
        // neither offline nor reconnecting and a peer that is either unseen or seen online.
        val disconnect = when {
            run == null -> DisconnectKind.NONE
            run.currentStep == "reconnect.controlled_drop" || run.currentStep == "reconnect.restore" ->
                DisconnectKind.CONTROLLED
            link != LinkState.OFFLINE && link != LinkState.RECONNECTING &&
                (peer !is Fact.Seen || peer.value == LinkState.ONLINE) -> DisconnectKind.NONE
            else -> DisconnectKind.NATURAL
        }
        // A null session counts as 0, and a store failure also yields 0 instead of throwing.
        val sessionPending = runCatching { session?.let { store.pendingCount(it) } ?: 0 }.getOrDefault(0)
        // A run without a stage, step or step record is shown with stage 7, an empty step and
        // status "ended". Every V9 stage gets a line.
        val runLine = run?.let { current ->
            RunLine(
                current.runId, current.stage?.number ?: 7, current.currentStep ?: "",
                current.step(current.currentStep)?.status ?: "ended",
                V9.stages.map { stage ->
                    val steps = current.steps.filter { V9.step(it.stepId)?.stage == stage }
                    // Shows the stage's current step, else its first unfinished one, else an open one, else its last.
                    val shown = steps.firstOrNull { it.stepId == current.currentStep }
                        ?: steps.firstOrNull { !it.open && it.status != "passed" }
                        ?: steps.firstOrNull { it.open }
                        ?: steps.last()
                    StageLine(
                        stage, shown.status, shown.reason, shown.missing, shown.missingSeats,
                        shown.firstWaitAt, shown.waitDeadlineUtc
                    )
                },
                actions.progress ?: 0,
                actions.windowSubmitted, actions.windowMissed, actions.windowReceived,
                disconnect
            )
        }
        // Only a finished run gets a terminal line; this side's evidence is looked up by its own
        // role and this installation's id.
        val terminalLine = finishedRun?.let { finished ->
            val own = controlSeats.forSeat(session, finished, role, config.installationId)
            TerminalLine.from(finished, sessionPending, peerLine, own?.let { SeatEvidenceLine(it) })
        }
        // The previous summary stands in only on the HOME page.
        val shownSummary = summary ?: previousSummary.takeIf { page == FieldPage.HOME }
        // optInt yields 0 for a missing key, which fails the 10..99 check and falls through. A
        // current code of 7 therefore falls back to the previous summary's code.
        val displayCode = summary?.optInt("displayCode")?.takeIf { it in 10..99 }
            ?: previousSummary?.optInt("displayCode")?.takeIf { it in 10..99 }
        // The sample age in nanoseconds is given only when now and the capture time share a clock,
        // and is null otherwise.
        val device = DeviceLine(
            role, link, location, permission, load.permission,
            cause, load.servicesEnabled,
            held?.let { LocationSampleLine(it.sampleId, it.captured, it.sample.optDouble("accuracyM"), if (sameClock(now, it.captured)) now.ns - it.captured.ns else null) }
        )
        // Page-gated values: the open list and pending count appear only on HOME, failure reasons
        // only on CONFIRMING, and home-return success only on HOME.
        return FieldState(
            page,
            role,
            shownSummary,
            displayCode,
            if (page == FieldPage.HOME) open else emptyList(),
            listState,
            device,
            peerLine,
            open.isNotEmpty() && binding == null,
            intent,
            if (page == FieldPage.CONFIRMING) failedReasons else emptyList(),
            runLine,
            terminalLine,
            error,
            status,
            result,
            available,
            fixtures.label(),
            pending = if (page == FieldPage.HOME) runCatching { store.pendingCount() }.getOrNull() else null,
            completeReturn = homeReturnLine,
            completeReturnSuccess = page == FieldPage.HOME && homeReturnDone,
            serverFailure = serverFailure
        )
    }

    /**
     * Passed to FieldState as it stands; snapshot never changes it.
     */
    private var status: String? = null

    private companion object
}
