/*
 * Runs one device's side of a field test: it builds outgoing frames, gates and self-checks them,
 * and sends them on a test or a control transport, and it writes observation rows to the store.
 * Frames and rows are checked against the V9 rules before they leave or are written. A refusal
 * becomes a self_check evidence record and increments selfChecks instead. A failed observation
 * write is kept as a sequence gap, persisted, and reported as an acquisition_gap row ahead of the
 * next observation. Environment and location callbacks refresh the snapshot or the location
 * ledger, record an observation, then call publish.
 */
package org.alririo.fieldtest

import android.database.SQLException
import org.json.JSONObject

class FieldController(
    private val config: InstallationConfig,
    /** Every controller write goes through it. */
    private val store: FieldStore,
    private val clock: FieldClock,
    private val control: FieldTransport,
    private val test: FieldTransport,
    private val flow: RunFlow,
    private val sampler: DeviceSampler,
    private val fixtures: DeviceFixtures,
) {
    private companion object
    /** Outcome of one submission attempt. */
    class Submission(
        val frame: WireFrame,
        val sent: Boolean,
        val reason: String?,
        val evidence: LocationEvidence? = null,
    )

    /**
     * record writes rows only while this is "A" or "B"; it is also passed to the test-frame rules
     * during self-check.
     */
    private var role: String? = null
    private var generation: String? = null
    private var intent: IntentRecord? = null
    private var run: RunRecord? = null
    private var rawRun: JSONObject? = null
    private var binding: JSONObject? = null
    private var snapshot: JSONObject? = null
    /**
     * Counts self_check evidence records written by defect, selfCheck and record.
     */
    private var selfChecks = 0
    private var sessionClosed = false
    /**
     * Set back to 0 when the network returns after the session has closed, before terminalSyncTick
     * runs again.
     */
    private var terminalSyncAttempts = 0
    // Generation of the control connection; null while it is down.
    private var controlGeneration: String? = null
    private var controlReconnect = false
    // Sequence range of observations the store failed to write.
    private var gapFrom: Long? = null
    private var gapThrough: Long? = null

    /** Accepted location samples; source of location references. */
    private var ledger: LocationLedger
    /**
     * Replaced by fixed messages in defect and markGap.
     */
    private var status = "\u5c31\u7eea"

    /**
     * Result of send; destructuring gives only frame and accepted, so evidence must be read by
     * name.
     */
    internal class Sent(
        /** The frame as submitted. */
        val frame: WireFrame,
        /** Whether the frame was sent. */
        val accepted: Boolean,
        /** Location evidence from the gate, if it passed. */
        val evidence: LocationEvidence?,
    ) {
        operator fun component1(): WireFrame = frame

        operator fun component2(): Boolean = accepted
    }

    /**
     * Reference is built from the ledger at the given stamp with the sampler's current authority.
     */
    internal fun locationReference(at: FieldStamp): JSONObject {
        // A fixture can withdraw the location.
        if (fixtures.locationCondition() == "missing") {
            return ledger.withdrawn().reference(at, sampler.authority())
        }
        return ledger.reference(at, sampler.authority())
    }

    /** Records a self-check defect for a blocked gate. */
    private fun defect(planned: String, gate: Gate.Blocked, links: JSONObject, kind: String, at: FieldStamp) {
        // Writes evidence that carries the gate's reason and location, then replaces status; no
        // frame is sent here.
        selfChecks++
        store.evidence(
            json(
                "versions" to v9Versions(), "kind" to "self_check",
                "at" to at.wire(), "entrance" to kind, "planned" to planned,
                "links" to presentFields(links), "code" to gate.reason,
                "location" to gate.location,
            ),
        )
        status = "\u672c\u673a\u4f4d\u7f6e\u8bc1\u636e\u672a\u901a\u8fc7\u81ea\u68c0 \u00b7 \u672a\u63d0\u4ea4"
    }

    /** Gates, self-checks and sends a frame on the test link. */
    internal fun submit(
        frame: WireFrame, attemptId: String? = null,
        binding: Boolean = false,
    ): Submission {
        val link = test
        // A fresh id is used when the caller gives no attemptId, so each attempt is gated under
        // some id.
        val decision = gate(frame.type, frame.links, "test", attemptId ?: id())
        if (decision !is Gate.Pass) {
            // A blocked frame is returned unsent, with the gate's reason and no evidence.
            return Submission(frame, false, (decision as Gate.Blocked).reason)
        }
        val pass = decision
        // The gate result is stored on the frame before self-check and encoding, so both see it.
        frame.submission = RequestGate.wire(pass)
        selfCheck(frame, false)
        val generation = this.generation
        // With binding = true the frame goes out even before a connection generation exists;
        // otherwise a null generation skips the send.
        val ok = (generation != null || binding) && link.send(frame.encode())
        // Reason: null when sent, "no_connection" when the generation was null (also when a
        // binding send failed), otherwise "connection_rejected" because send returned false.
        return Submission(
            frame, ok,
            if (ok) null else if (generation == null) "no_connection" else "connection_rejected",
            pass.evidence,
        )
    }

    /** Gates, self-checks and sends a frame on the control link. */
    private fun submitControl(
        frame: WireFrame, attemptId: String? = null,
        binding: Boolean = false,
    ): Submission {
        val link = control
        // Same steps as submit, but gated as "control", sent on the control transport, and keyed
        // to controlGeneration.
        val decision = gate(frame.type, frame.links, "control", attemptId ?: id())
        if (decision !is Gate.Pass) {
            return Submission(frame, false, (decision as Gate.Blocked).reason)
        }
        val pass = decision
        frame.submission = RequestGate.wire(pass)
        selfCheck(frame, true)
        val controlGeneration = this.controlGeneration
        val ok = (controlGeneration != null || binding) && link.send(frame.encode())
        return Submission(
            frame, ok,
            if (ok) null else if (controlGeneration == null) "no_connection" else "connection_rejected",
            pass.evidence,
        )
    }

    /** Gates, self-checks and sends a frame on the chosen link; [current] gives its connection generation. */
    private fun submitOn(
        controlLink: Boolean,
        frame: WireFrame,
        attemptId: String?,
        binding: Boolean,
        current: () -> String?,
    ): Submission {
        // Combines submit and submitControl; current is read after self-check, at the same point
        // where they read their generation.
        val link = if (controlLink) control else test
        val decision = gate(
            frame.type, frame.links,
            if (controlLink) "control" else "test",
            attemptId ?: id(),
        )
        if (decision !is Gate.Pass) {
            return Submission(frame, false, (decision as Gate.Blocked).reason)
        }
        val pass = decision
        frame.submission = RequestGate.wire(pass)
        selfCheck(frame, controlLink)
        val generation = current()
        val ok = (generation != null || binding) && link.send(frame.encode())
        return Submission(
            frame, ok,
            if (ok) null else if (generation == null) "no_connection" else "connection_rejected",
            pass.evidence,
        )
    }

    internal fun send(type: String, payload: JSONObject, links: JSONObject = json()): Sent {
        // Frames carry the current session and generation; links pass through flow.linksOf, and
        // the frame goes to the test link with the failure reason dropped.
        val frame = WireFrame(type, session, generation, payload, links = flow.linksOf(links))
        val result = submit(frame)
        return Sent(frame, result.sent, result.evidence)
    }

    /** Validates an outgoing frame and records evidence when it fails. */
    private fun selfCheck(frame: WireFrame, controlLink: Boolean) {
        // Any exception while checking yields null, which counts as no refusal, so such a frame is
        // still sent and leaves no evidence.
        val refusal = runCatching {
            val wire = JSONObject(frame.encode())
            var result = V9Wire.checkEnvelope(wire)
            if (result.ok) {
                val problem = V1.payloadProblem(frame.type, frame.payload)
                if (problem != null) {
                    result = V9Verdict.Refused("invalid_" + frame.type.replace('.', '_'), problem)
                } else if (!controlLink && V9Rules.testFrameTypes.contains(frame.type) && session != null) {
                    val context = V9Rules.TestContext(config.installationId, string(frame.links, "runId") ?: "", role)
                    result = V9Rules.checkTestFrame(wire, context)
                } else {
                    result = V9Verdict.Ok
                }
            }
            result
        }.getOrNull()
        // Ok, or no verdict at all, returns without evidence; the send decision is never changed
        // here.
        if (!(refusal is V9Verdict.Refused)) {
            return
        }
        selfChecks++
        store.evidence(
            json(
                "versions" to v9Versions(), "kind" to "self_check",
                "at" to clock.now().wire(), "type" to frame.type,
                "code" to refusal.code, "field" to refusal.field,
                "frame" to frame.encode(),
            ),
        )
    }

    internal fun rawStep(stepId: String?): JSONObject? {
        if (stepId == null) {
            return null
        }
        // Null when stepId is null, no raw run is held, it has no steps array, or no step matches;
        // on duplicate stepIds the first wins.
        return rawRun?.optJSONArray("steps")?.let { objects(it) }?.firstOrNull { string(it, "stepId") == stepId }
    }

    /**
     * Writes one observation row, self-checked; a defect leaves evidence instead.
     * Returns the observation id, or null when nothing was written.
     */
    internal fun record(
        point: String,
        links: JSONObject = json(),
        detail: JSONObject = json("kind" to "empty"),
        at: FieldStamp = clock.now(),
        channel: String = "local",
        direction: String = "local",
        sid: String? = session,
        gen: String? = generation,
        location: JSONObject? = locationReference(at),
        snapshotId: String? = snapshot?.let { string(it, "snapshotId") },
    ): String? {
        // Without a session or an A/B role nothing is written and no evidence is left.
        if (sid == null) {
            return null
        }
        val role = this.role
        if (role != "A" && role != "B") {
            return null
        }
        // Expected sequence of the next row, read before any pending gap row is written; markGap
        // uses it if the write fails.
        val gap = store.sequence() + 1
        // Pending gap state is cleared before the nested call, and the point check also stops an
        // acquisition_gap row from starting another one.
        if (gapFrom != null && point != "acquisition_gap") {
            val from = gapFrom
            val through = gapThrough
            gapFrom = null
            gapThrough = null
            record(
                "acquisition_gap",
                detail = json(
                    "kind" to "gap", "fromSequence" to from?.toString(),
                    "throughSequence" to through?.toString(), "reason" to "local_storage_error",
                ),
                sid = sid,
            )
            // Clears the persisted gap range once the gap row has been attempted.
            store.put("gap", null)
        }
        val observation = id()
        // Example: store at sequence 41 gives sourceSequence "42" as a string.
        val source = store.sequence() + 1
        val tied = tie(links, point, detail)
        val row = json(
            "recordVersion" to 2, "observationId" to observation, "sessionId" to sid,
            "observer" to role, "installationId" to config.installationId,
            "serviceInstanceId" to null, "connectionGeneration" to gen,
            "sourceSequence" to source.toString(), "domainSequence" to nextDomainSequence(),
            "at" to at.wire(), "point" to point, "channel" to channel,
            "direction" to direction, "links" to presentFields(tied),
            "deviceSnapshotId" to snapshotId,
            "location" to location, "detail" to detail,
        )
        // Validation depends on the observer role; a refused row is written only as evidence, so
        // the store sequence does not advance.
        val refusal = V9Rules.checkObservationV2(row, role)
        if (refusal is V9Verdict.Refused) {
            selfChecks++
            store.evidence(
                json(
                    "versions" to v9Versions(), "kind" to "self_check",
                    "at" to at.wire(), "point" to point,
                    "code" to refusal.code, "field" to refusal.field, "row" to row,
                ),
            )
            return null
        }
        try {
            store.observation(source, row)
        } catch (error: SQLException) {
            // The gap is recorded before rethrowing, so the caller still sees the SQLException and
            // the next record call emits an acquisition_gap row.
            markGap(gap); throw error
        }
        return observation
    }

    private fun tie(links: JSONObject, point: String, detail: JSONObject): JSONObject {
        // Parsed from text so that removals and additions never touch the caller's links object.
        val tied = JSONObject(links.toString())
        // Keep only link keys the rules know.
        tied.keys().asSequence().toList().filter { !V9Rules.knownLinkKey(it) }.forEach { tied.remove(it) }
        // runId is filled only for points in V9.points and only when absent or null.
        if (point in V9.points && J.isNull(tied.opt("runId")) && runId != null) {
            tied.put("runId", runId)
        }
        val kind = string(detail, "kind")
        if (kind == "start") {
            if (J.isNull(tied.opt("intentId"))) {
                intent?.let { tied.put("intentId", it.intentId) }
            }
            // Start observations never carry runId, even one the caller supplied.
            tied.remove("runId")
        } else if (kind == "step" && J.isNull(tied.opt("stepId"))) {
            // Step observations default to the run's current step.
            run?.currentStep?.let { tied.put("stepId", it) }
        }
        return tied
    }

    /** Remembers a sequence the store could not write and persists the gap range. */
    private fun markGap(first: Long? = null) {
        // When the store sequence cannot be read, the gap bound is null.
        val from = first ?: runCatching { store.sequence() + 1 }.getOrNull()
        // The first failure fixes the start, and later failures only extend the end. Example:
        // failures at 42 and then 43 give from 42 through 43.
        if (gapFrom == null) {
            gapFrom = from
        }
        gapThrough = from
        status = "\u5b58\u50a8\u5f02\u5e38 \u00b7 \u91c7\u96c6\u53ef\u80fd\u7f3a\u5931"
        // Persisting is best effort, so a second storage failure here cannot hide the original
        // one.
        runCatching { store.put("gap", json("from" to gapFrom?.toString(), "through" to gapThrough?.toString())) }
    }

    fun environmentChanged(point: String, at: FieldStamp) {
        // Updated before recording, so the row's default snapshotId refers to this new snapshot.
        snapshot = sampler.snapshot(at)
        record(
            point,
            detail = json("kind" to "environment", "device" to snapshot),
            at = at,
        )
        // Restoring the network reconnects control and restarts the terminal sync.
        if (point == "network_available") {
            // Reconnect control only when bound and not already reconnecting.
            if (controlGeneration == null && !controlReconnect && binding != null && !sessionClosed) {
                connectControl()
            }
            if (sessionClosed) {
                // The attempt counter restarts so that terminal sync gets its full number of tries
                // again after the outage.
                terminalSyncAttempts = 0
                terminalSyncTick()
            }
            // Flow is scheduled after each network_available event, whatever the session state.
            flow.schedule(500L)
        }
        publish()
    }

    fun locationSampled(taken: TakenLocation, at: FieldStamp) {
        // Only a kept sample replaces the ledger; the updated ledger is persisted under its
        // storage key.
        val offered = ledger.offer(taken, at, sampler.authority())
        if (offered.kept) {
            ledger = offered.ledger
            store.put(LocationLedger.storageKey, ledger.json())
        } else if (offered.refusal in setOf(
                LocationLedger.Refusal.MOCK, LocationLedger.Refusal.MALFORMED,
                LocationLedger.Refusal.AFTER_ARRIVAL, LocationLedger.Refusal.OTHER_CLOCK
            )
        ) {
            // Only mock, malformed, after-arrival and other-clock refusals leave evidence; other
            // refusals are dropped silently.
            store.evidence(
                json(
                    "versions" to v9Versions(), "kind" to "location_refused", "at" to at.wire(),
                    "sessionId" to session, "role" to role, "reason" to offered.refusal?.name,
                    "sample" to taken.sample, "mock" to taken.mock,
                ),
            )
        }
        // Record the sample whether or not the ledger kept it.
        val reference = locationReference(at)
        // The reference is read after any ledger update, so a kept sample can already appear in
        // it.
        record(
            "location_sampled",
            detail = json("kind" to "location", "location" to reference, "sample" to taken.sample),
            at = at,
            location = reference,
        )
        // Runs after the observation is written, then publishes the new state.
        confirmIfWaiting()
        publish()
    }

}
