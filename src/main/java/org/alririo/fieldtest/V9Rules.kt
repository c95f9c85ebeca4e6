/*
 * Decides whether control-state snapshots, server pushes, notices, test-channel frames, connection
 * upgrades, observation records and upload batches are acceptable. It also derives run-level rule
 * results: start decisions, step-wait states, terminal statuses and the p95 rank. Every check
 * walks its input in a fixed order and returns the first refusal as a V9Verdict, so the order of
 * checks decides which error code and field path the caller sees. Per-value shape tests go through
 * V9Wire, J and member. This object adds the cross-field rules, which it reports as
 * run_state_inconsistent. It never reads a clock: callers pass the current UTC text. checkSample
 * is the single dispatcher that maps a sample kind plus a JSON context onto these checks.
 */
package org.alririo.fieldtest

import org.json.JSONArray
import org.json.JSONObject

/** V9 跨字段判定。
 * now 一律由调用方供给——本对象不读时钟。 */
object V9Rules {

    /**
     * Lists the frame types checkTestFrame accepts, in the order TEST_PAYLOADS declares them,
     * since mapOf keeps insertion order. Because this is a getter, it reads TEST_PAYLOADS at call
     * time, after every initializer of the object has run, even though that map is declared
     * further down. Each call builds a new list.
     */
    val testFrameTypes: List<String> get() = TEST_PAYLOADS.keys.toList()

    /**
     * Shared success value, returned by every check once all of its steps pass.
     */
    private val ok = V9Verdict.Ok
    /**
     * Every cross-field contradiction is refused with the same code, run_state_inconsistent. Only
     * the field path changes, and it points at the member that contradicts the others.
     */
    private fun inconsistent(field: String) =
        V9Verdict.refused("run_state_inconsistent", field)

    /**
     * True only for a String that V9.step resolves to a defined step. Non-string values are
     * rejected before the lookup.
     */
    private val knownStep: (Any?) -> Boolean = { it is String && V9.step(it) != null }
    /**
     * Seat roles are exactly "A" or "B". The same test checks seat map keys, seat.role,
     * identity.confirm role and the observation observer.
     */
    private val roleShape: (Any?) -> Boolean = { J.oneOf(it, "A", "B") }
    /**
     * Spreads V9.stepStatuses into the varargs of J.oneOf, so any status defined there passes.
     * terminalProblem uses this for both window and each step status.
     */
    private val stepStatuses: (Any?) -> Boolean = { J.oneOf(it, *V9.stepStatuses.toTypedArray()) }
    private val isRequirement: (Any?) -> Boolean = { J.oneOf(it, *V9.requirements.toTypedArray()) }

    /**
     * Describes what a test-channel frame type must carry. attemptField names the payload member
     * that must equal submission.attemptId; an empty string means the type has no such member.
     * fields are required payload keys, and links are required keys of the frame's links object.
     */
    private class TestShape(val attemptField: String, val fields: List<String>, val links: List<String>)

    /**
     * Keyed by frame type; a type missing here is refused as unsupported_message. Only entries
     * whose links contain runId are checked against the context run, and only those with stepId
     * are checked against the known steps.
     */
    private val TEST_PAYLOADS: Map<String, TestShape> = mapOf(
        "bind.request" to TestShape("reconnectAttemptId", listOf("installationId", "bindingId", "device"), listOf("runId")),
        "identity.register" to TestShape("", listOf("installationId", "role", "stickerId", "device"), emptyList()),
        "fire.request" to TestShape("sendAttemptId", listOf("eventId", "targetId", "scenarioId", "calledAt", "localAttemptId", "switches"), listOf("runId", "stepId")),
        "judgment.query" to TestShape("queryAttemptId", listOf("originalEventId", "trigger"), listOf("runId", "stepId")),
        "segment.request" to TestShape("", listOf("operation", "requestedRole"), listOf("runId", "stepId")),
        "rescue.request" to TestShape("sendAttemptId", listOf("eventId", "targetId"), listOf("runId", "stepId")),
        "heartbeat.ping" to TestShape("", listOf("heartbeatId", "t1"), emptyList()),
        "clock.ping" to TestShape("", listOf("clockSampleId", "t1"), emptyList()),
        "bind.ack" to TestShape("", listOf("bindingId", "sourceMessageId"), emptyList()),
        "segment.ack" to TestShape("", listOf("sourceMessageId", "operation", "changed"), emptyList()),
        "state.sync.request" to TestShape("", listOf("syncRequestId", "trigger"), emptyList()),
        "window.start" to TestShape("", listOf("window"), emptyList()),
        "window.end" to TestShape("", listOf("windowId"), emptyList())
    )

    /**
     * Returns true once now is at or past the deadline: equal instants count as reached. If either
     * text yields null from the epoch conversion, the result is false, so an unreadable time never
     * counts as an expiry.
     */
    fun reached(nowUtc: String?, deadlineUtc: String?): Boolean {
        val n = J.epoch(nowUtc) ?: return false
        val d = J.epoch(deadlineUtc) ?: return false
        return n >= d
    }

    /**
     * Strict counterpart of reached, used only by stepWaitState. At the exact deadline both
     * reached and before give a deadline-passed answer. Unreadable input also gives false, which
     * stepWaitState then treats as expired.
     */
    private fun before(nowUtc: String?, deadlineUtc: String?): Boolean {
        val n = J.epoch(nowUtc) ?: return false
        val d = J.epoch(deadlineUtc) ?: return false
        return n < d
    }

    /**
     * The intent deadline uses the 30_000L offset, while step waits and finalize both use 60_000L.
     * runRules compares the stored waitDeadlineUtc text with stepWaitDeadlineUtc, so the stored
     * value must match this exact output.
     */
    fun intentDeadlineUtc(acceptedAt: FieldStamp): String = J.deadlineUtc(acceptedAt, 30_000L)
    fun stepWaitDeadlineUtc(firstWaitAt: FieldStamp): String = J.deadlineUtc(firstWaitAt, 60_000L)
    fun finalizeDeadlineUtc(enteredAt: FieldStamp): String = J.deadlineUtc(enteredAt, 60_000L)

    /**
     * Confirmation wins over expiry: if both A and B have confirmation objects, the answer is
     * "start" even when status is "expired" or the deadline has passed. Otherwise the answer is
     * "expire" if status says so or the deadline is reached, and "wait" for anything else. If
     * nowUtc cannot be read, the answer stays "wait" unless status is "expired".
     */
    fun startDecision(intent: JSONObject, nowUtc: String?): String {
        val conf = intent.optJSONObject("confirmations")
        if (conf?.optJSONObject("A") != null && conf?.optJSONObject("B") != null) return "start"
        if (intent.opt("status") == "expired" || reached(nowUtc, intent.opt("deadlineUtc") as? String)) {
            return "expire"
        }
        return "wait"
    }

    /**
     * Met conditions always give "ready", whatever the time. Otherwise the answer is "waiting"
     * strictly before the wait deadline and "expired" from the deadline on. An unreadable nowUtc
     * also gives "expired", because before returns false.
     */
    fun stepWaitState(firstWaitAt: FieldStamp, nowUtc: String?, conditionsMet: Boolean): String = when {
        conditionsMet -> "ready"
        before(nowUtc, stepWaitDeadlineUtc(firstWaitAt)) -> "waiting"
        else -> "expired"
    }

    /**
     * One step's result for terminalStatus. required defaults to true, so a step only stops
     * counting toward the outcome when it is explicitly marked false.
     */
    class StepOutcome(val stepId: String, val status: String, val required: Boolean = true)

    /**
     * Step statuses that runRules requires to carry a non-null reason.
     */
    private val NEEDING_REASON = arrayOf("failed", "timed_out", "skipped", "interrupted")
    /**
     * An aborted run, or a sample window whose status is not running, passed or interrupted, is
     * "interrupted". Any required step not "passed", or any missing item, gives "partial";
     * otherwise "completed". Example: window "passed", all required steps "passed" but
     * missingCount 2 gives "partial". With the same input and missingCount 0, an optional step
     * left "skipped" still gives "completed".
     */
    fun terminalStatus(aborted: Boolean, window: String?, steps: List<StepOutcome>, missingCount: Int): String {
        if (aborted || (window != "running" && window != "passed" && window != "interrupted")) {
            return "interrupted"
        }
        if (steps.any { it.required && it.status != "passed" }) return "partial"
        if (missingCount > 0) return "partial"
        return "completed"
    }

    /**
     * Returns the 1-based rank for the 95th percentile, ceil(n * 95 / 100). For n = 20 this is 19,
     * for n = 21 it is ceil(19.95) = 20, and for n = 1 it is 1. Null comes back for non-numbers,
     * NaN, infinities, fractions and values below 1.
     */
    fun p95Rank(n: Any?): Int? {
        val v = (n as? Number)?.toDouble() ?: return null
        if (!v.isFinite() || v != Math.floor(v) || v < 1) return null
        return Math.ceil(v * 95.0 / 100.0).toInt()
    }

    /**
     * Statuses that mean a step has not finished. A finished run may have none, and a running
     * run's currentStep must point at one.
     */
    private val openStatuses = arrayOf("pending", "waiting", "running")

    /**
     * Checks a run record against its step records and missing items; at prefixes every reported
     * field path. Preconditions: run.startedAt must be an object, each record's status must be a
     * String, and V9.steps must contain "sample.window", since these are read without guards.
     * Checks run from per-step consistency, to seats, then to the running or finished branch.
     */
    fun runRules(run: JSONObject, records: List<JSONObject>, missing: List<JSONObject>, at: String): V9Verdict {
        val started = J.wall(FieldStamp.parse(run.getJSONObject("startedAt")))
        val ended = stampOf(run, "endedAt")?.let { J.wall(it) }
        val status = run.opt("status")
        // A step counts as open while its status is pending, waiting or running.
        fun open(r: JSONObject) = r.opt("status") in openStatuses
        val window = V9.steps.indexOfFirst { it.stepId == "sample.window" }

        // Records must line up one-to-one with V9.steps, in the same order. Later code indexes
        // records by step position, both for the sample window and for currentStep.
        if (records.size != V9.steps.size) return inconsistent("$at.steps")
        records.forEachIndexed { i, record ->
            if (record.opt("stepId") != V9.steps[i].stepId) return inconsistent("$at.steps[$i].stepId")
        }
        // Wall time of the latest firstWaitAt seen so far. It advances only for steps that have
        // one, so steps that never waited are skipped in the ordering check.
        var lastWait: Double? = null
        records.forEachIndexed { i, record ->
            val firstWaitAt = stampOf(record, "firstWaitAt")
            val waitDeadline = record.opt("waitDeadlineUtc")
            val stepStatus = record.opt("status") as String
            // firstWaitAt and waitDeadlineUtc must both be present or both be null.
            if (J.isNull(firstWaitAt) != J.isNull(waitDeadline)) {
                return inconsistent("$at.steps[$i].waitDeadlineUtc")
            }
            if (stepStatus in NEEDING_REASON && J.isNull(record.opt("reason"))) {
                return inconsistent("$at.steps[$i].reason")
            }
            // A step that is waiting, or that timed out, must have recorded when its wait began.
            if (stepStatus == "waiting" || stepStatus == "timed_out") {
                if (firstWaitAt == null) return inconsistent("$at.steps[$i].firstWaitAt")
            }
            if (firstWaitAt != null) {
                // Compares the deadline text with the one derived from firstWaitAt by string
                // equality, so any difference in formatting is also refused.
                if (waitDeadline != stepWaitDeadlineUtc(firstWaitAt)) {
                    return inconsistent("$at.steps[$i].waitDeadlineUtc")
                }
                val waitWall = J.wall(firstWaitAt)
                val last = lastWait
                // Wait start times must not come before the run started, and must not decrease
                // from one step to the next in step order. Equal times are allowed.
                if (waitWall < started || last != null && waitWall < last) {
                    return inconsistent("$at.steps[$i].firstWaitAt")
                }
                if (ended != null && waitWall > ended) return inconsistent("$at.steps[$i].firstWaitAt")
                lastWait = waitWall
            }
        }

        // Once the sample window has reached running, passed or interrupted, both seats must be
        // marked entered. A missing seats object is treated as empty, which fails this check.
        val sampling = records[window]
        if (setOf("running", "passed", "interrupted").contains(sampling.opt("status"))) {
            val seats = run.optJSONObject("seats") ?: JSONObject()
            fun entered(role: String) = J.same(seats.optJSONObject(role)?.opt("entered"), true)
            if (!entered("A") || !entered("B")) return inconsistent("$at.seats")
        }

        // A running run must not have ended or decided finalization. If currentStep is set, it
        // must name a known step whose record is still open; an unknown id gives index -1 and is
        // refused.
        if (status == "running") {
            if (!J.isNull(run.opt("endedAt"))) return inconsistent("$at.endedAt")
            val finalize = run.optJSONObject("finalize")
            if (finalize != null && !J.isNull(finalize.opt("decidedAt"))) {
                return inconsistent("$at.finalize.decidedAt")
            }
            val currentStep = run.opt("currentStep")
            if (!J.isNull(currentStep)) {
                val i = V9.steps.indexOfFirst { it.stepId == currentStep }
                if (i < 0 || !open(records[i])) return inconsistent("$at.currentStep")
            }
            return ok
        }
        // From here on the run is finished in any non-running status. It needs endedAt, a decided
        // finalize with enteredAt no later than endedAt, no open steps and no current step.
        if (ended == null) return inconsistent("$at.endedAt")
        val finalize = run.optJSONObject("finalize")
        if (finalize == null || J.isNull(finalize.opt("decidedAt"))) {
            return inconsistent("$at.finalize.decidedAt")
        }
        if (J.wall(FieldStamp.parse(finalize.getJSONObject("enteredAt"))) > ended) {
            return inconsistent("$at.finalize.enteredAt")
        }
        if (records.any { open(it) }) return inconsistent("$at.steps.status")
        if (!J.isNull(run.opt("currentStep"))) return inconsistent("$at.currentStep")
        // Records whether the sample window reached running, passed or interrupted. Only then may
        // a finished run carry "interrupted" in place of the derived status.
        val completed = setOf("running", "passed", "interrupted").contains(sampling.opt("status"))
        // Derives the expected status with aborted set to false and the sample window's own status
        // as the window. Example: window "passed", every required step "passed" and no missing
        // items gives "completed", so a run stored as "partial" is refused at $at.status.
        val derived = terminalStatus(
            false,
            sampling.opt("status") as String,
            records.mapIndexed { i, r ->
                StepOutcome(r.optString("stepId"), r.optString("status"), V9.steps[i].required)
            },
            missing.size
        )
        if (derived == status) return ok
        // Also accepts an explicit interruption: status "interrupted" with a non-null run reason,
        // after sampling had started, even when the derived status differs.
        if (status == "interrupted" && completed && !J.isNull(run.opt("reason"))) return ok
        return inconsistent("$at.status")
    }

    /**
     * Run progress uses the same structural check as the run inside a control-state snapshot,
     * rooted at "run".
     */
    fun checkRunProgress(value: Any?): V9Verdict = V9Wire.runProblem(value, "run")

    /**
     * Checks a control-state snapshot. stateVersion is checked first, then intent and run must
     * both be present keys, though either may be null and is only checked when non-null. seats is
     * optional, but when given it must be an object whose keys are A or B. Each seat's role must
     * equal its key before seatProblem checks the rest, so {"A": {"role": "B"}} is refused at
     * seats.A.role.
     */
    fun checkControlState(value: Any?): V9Verdict {
        if (!J.obj(value)) return V9Verdict.refused("invalid_request")
        val obj = value as JSONObject
        var verdict = member(obj, "stateVersion", { J.isUInt(it) })
        if (!verdict.ok) return verdict
        for (m in listOf("intent", "run")) {
            if (!J.has(obj, m)) return V9Verdict.refused("missing_field", m)
        }
        if (!J.isNull(obj.opt("intent"))) {
            verdict = V9Wire.intentProblem(obj.opt("intent"), "intent")
            if (!verdict.ok) return verdict
        }
        if (!J.isNull(obj.opt("run"))) {
            verdict = V9Wire.runProblem(obj.opt("run"), "run")
            if (!verdict.ok) return verdict
        }
        if (!J.has(obj, "seats")) return ok
        if (!J.obj(obj.opt("seats"))) return V9Verdict.refused("invalid_request", "seats")
        val seats = obj.opt("seats") as JSONObject
        val keys = seats.keys()
        while (keys.hasNext()) {
            val role = keys.next()
            if (!roleShape(role)) return V9Verdict.refused("invalid_request", "seats")
            val at = "seats.$role"
            val seat = seats.opt(role)
            if (J.obj(seat) && (seat as JSONObject).opt("role") != role) {
                return inconsistent("$at.role")
            }
            verdict = seatProblem(seat, at)
            if (!verdict.ok) return verdict
        }
        return ok
    }

    /**
     * Accepts whole numbers in any Number type, so 3.0 passes and 3.5 or NaN do not. checkSample
     * uses it for the p95 rank input.
     */
    private fun isInteger(value: Any?): Boolean =
        value is Number && value.toDouble().isFinite() && value.toDouble() == Math.floor(value.toDouble())

    /**
     * Checks one seat in order: installationId, then role, then four status groups, then location,
     * then evidence. Each group must be an object, and each listed member must pass its test. The
     * upload queue must be null.
     */
    private fun seatProblem(value: Any?, at: String): V9Verdict {
        if (!J.obj(value)) return V9Verdict.refused("invalid_request", at)
        val seat = value as JSONObject
        var verdict = member(seat, "installationId", { J.isId(it) })
        if (!verdict.ok) return under(verdict, at)
        if (!J.has(seat, "role")) return V9Verdict.refused("missing_field", "$at.role")
        if (!roleShape(seat.opt("role"))) return V9Verdict.refused("invalid_request", "$at.role")
        val groups = listOf(
            "control" to listOf(
                "online" to { v: Any? -> J.isBoolean(v) },
                "generation" to nullable { v -> J.isId(v) },
                "acknowledged" to { v: Any? -> J.isBoolean(v) }
            ),
            "test" to listOf(
                "online" to { v: Any? -> J.isBoolean(v) },
                "generation" to nullable { v -> J.isId(v) }
            ),
            "observations" to listOf(
                "ingested" to { v: Any? -> J.isUInt(v) },
                "lastAt" to nullable { v -> J.isUtc(v) }
            ),
            "upload" to listOf(
                "batches" to { v: Any? -> J.isUInt(v) },
                "lastCommitUtc" to nullable { v -> J.isUtc(v) },
                "queue" to { v: Any? -> J.isNull(v) }
            )
        )
        for ((key, fields) in groups) {
            if (!J.has(seat, key)) return V9Verdict.refused("missing_field", "$at.$key")
            if (!J.obj(seat.opt(key))) return V9Verdict.refused("invalid_request", "$at.$key")
            val sub = seat.opt(key) as JSONObject
            // late is not required in observations, but when present it is checked as an unsigned
            // integer like ingested.
            val all = if (key == "observations" && sub.has("late"))
                fields + ("late" to J::isUInt)
            else fields
            for ((name, test) in all) {
                verdict = member(sub, name, test)
                if (!verdict.ok) return under(verdict, "$at.$key")
            }
        }
        if (!J.has(seat, "location")) return V9Verdict.refused("missing_field", "$at.location")
        if (!J.obj(seat.opt("location"))) return V9Verdict.refused("invalid_request", "$at.location")
        seatLocationProblem(seat.opt("location") as JSONObject, "$at.location")?.let { return it }
        val location = seat.opt("location") as JSONObject
        // eligible true must come with a non-null sample, and eligible false with a null sample.
        // An eligible seat must also have no revocation.
        if (J.same(location.opt("eligible"), true) != !J.isNull(location.opt("sample"))) {
            return inconsistent("$at.location.sample")
        }
        if (J.same(location.opt("eligible"), true) && !J.isNull(location.opt("revoked"))) {
            return inconsistent("$at.location.revoked")
        }
        val observations = seat.getJSONObject("observations")
        // late is only compared when it is stored as a String. The compare goes through J.big on
        // both sides, so late may not exceed ingested; for example late "5" with ingested "3" is
        // refused.
        val late = observations.opt("late") as? String
        if (late != null && J.big(late) > J.big(observations.getString("ingested"))) {
            return inconsistent("$at.observations.late")
        }
        // Evidence is optional. When present, its result is the seat's result, and the
        // observations late value is passed in for the decidedUtc rule.
        if (seat.has("evidence")) return evidenceProblem(seat.opt("evidence"), "$at.evidence", late)
        return ok
    }

    /**
     * Rebuilds a refusal so its field path is at, then path, then the original field. If that
     * field is null, the path ends in a dot.
     */
    private fun seatLocationUnder(at: String, path: String, verdict: V9Verdict): V9Verdict =
        if (verdict is V9Verdict.Refused) {
            V9Verdict.Refused(verdict.code, "$at.$path.${verdict.field ?: ""}")
        } else verdict

    /**
     * Checks members in list order and returns the first refusal, rewritten under path. It returns
     * null when all pass, matching the null-means-acceptable convention of seatLocationProblem.
     */
    private fun seatLocationMembers(
        at: String, obj: JSONObject, path: String,
        fields: List<Pair<String, (Any?) -> Boolean>>
    ): V9Verdict? {
        for ((name, fn) in fields) {
            val verdict = member(obj, name, fn)
            if (!verdict.ok) return seatLocationUnder(at, path, verdict)
        }
        return null
    }

    /**
     * Returns null when the location block is acceptable, or the first refusal otherwise. eligible
     * must be a boolean. sample and revoked are each checked only when non-null, and last is
     * always required.
     */
    private fun seatLocationProblem(location: JSONObject, at: String): V9Verdict? {
        if (!J.has(location, "eligible")) return V9Verdict.refused("missing_field", "$at.eligible")
        if (!J.isBoolean(location.opt("eligible"))) return V9Verdict.refused("invalid_request", "$at.eligible")
        // Accuracy must be a finite number of zero or more, so 0.0 passes and -1 or NaN fail.
        fun accuracy(v: Any?) = J.isNumber(v) && (v as Number).toDouble().let { it.isFinite() && it >= 0.0 }
        fun captured(v: Any?) = J.isNull(v) || J.isUtc(v)
        fun nullableAccuracy(v: Any?) = J.isNull(v) || accuracy(v)
        if (!J.isNull(location.opt("sample"))) {
            if (!J.obj(location.opt("sample"))) return V9Verdict.refused("invalid_request", "$at.sample")
            seatLocationMembers(at, location.opt("sample") as JSONObject, "sample", listOf(
                "sampleId" to { v: Any? -> J.isId(v) },
                "capturedUtc" to { v: Any? -> J.isUtc(v) },
                "permission" to { v: Any? -> J.oneOf(v, "precise", "approximate") },
                "accuracyM" to { v: Any? -> accuracy(v) }
            ))?.let { return it }
        }
        if (!J.isNull(location.opt("revoked"))) {
            if (!J.obj(location.opt("revoked"))) return V9Verdict.refused("invalid_request", "$at.revoked")
            seatLocationMembers(at, location.opt("revoked") as JSONObject, "revoked", listOf(
                "reason" to { v: Any? -> LocationMissing.revocations.any { it.code == v } },
                "at" to { v: Any? -> J.isUtc(v) }
            ))?.let { return it }
        }
        if (!J.has(location, "last")) return V9Verdict.refused("missing_field", "$at.last")
        if (!J.obj(location.opt("last"))) return V9Verdict.refused("invalid_request", "$at.last")
        val last = location.opt("last") as JSONObject
        // A last entry whose usage is "unknown" must hold nothing else: {"usage": "unknown"}
        // passes, and any extra member refuses the whole last object.
        if (J.same(last.opt("usage"), "unknown")) {
            return if (last.length() == 1) null else V9Verdict.refused("invalid_request", "$at.last")
        }
        seatLocationMembers(at, last, "last", listOf(
            "at" to { v: Any? -> J.isUtc(v) },
            "usage" to { v: Any? -> J.oneOf(v, "new", "reused", "missing") },
            "reason" to { v: Any? -> J.isNull(v) || J.isReason(v) },
            "sampleId" to nullable { v -> J.isId(v) },
            "capturedUtc" to { v: Any? -> captured(v) },
            "ageNs" to { v: Any? -> J.isNull(v) || J.isUInt(v) },
            "accuracyM" to { v: Any? -> nullableAccuracy(v) },
            "permission" to { v: Any? -> J.oneOf(v, "precise", "approximate", "denied") }
        ))?.let { return it }
        // Usage "missing" flips the null pattern. sampleId, capturedUtc, ageNs and accuracyM must
        // all be null and reason must be non-null. For "new" or "reused" it is the reverse: all
        // four are set and reason is null.
        val missing = J.same(last.opt("usage"), "missing")
        if (missing != J.isNull(last.opt("sampleId"))) return inconsistent("$at.last.sampleId")
        for (field in listOf("capturedUtc", "ageNs", "accuracyM")) {
            if (J.isNull(last.opt(field)) != missing) return inconsistent("$at.last.$field")
        }
        if (missing != !J.isNull(last.opt("reason"))) return inconsistent("$at.last.reason")
        return null
    }

    /**
     * Checks seat evidence. All five members must exist, the four counts must be unsigned
     * integers, and decidedUtc may be null or a UTC time.
     */
    private fun evidenceProblem(value: Any?, at: String, lateObservations: String?): V9Verdict {
        if (value !is JSONObject) return V9Verdict.refused("invalid_request", at)
        for (field in listOf("expected", "proved", "late", "missing", "decidedUtc")) {
            if (!value.has(field)) return V9Verdict.refused("missing_field", "$at.$field")
        }
        for (field in listOf("expected", "proved", "late", "missing")) {
            if (!J.isUInt(value.opt(field))) return V9Verdict.refused("invalid_request", "$at.$field")
        }
        if (!J.isNull(value.opt("decidedUtc")) && !J.isUtc(value.opt("decidedUtc"))) {
            return V9Verdict.refused("invalid_request", "$at.decidedUtc")
        }
        // The counts must add up: proved 7, late 2 and missing 1 are accepted only with expected
        // 10.
        val total = J.big(value.opt("proved")) + J.big(value.opt("late")) + J.big(value.opt("missing"))
        if (total != J.big(value.opt("expected"))) return inconsistent("$at.expected")
        // Undecided evidence may not show late items, either in its own late count or in the
        // seat's observations late value. A null or "0" observations value is allowed.
        if (J.isNull(value.opt("decidedUtc")) && (
                value.getString("late") != "0" || lateObservations != null && lateObservations != "0"
                )
        ) {
            return inconsistent("$at.decidedUtc")
        }
        return ok
    }

    /**
     * The envelope is checked first. The payload cast below relies on that check having accepted a
     * payload object. Only types in V9.serverTypes are accepted.
     */
    fun checkServerPush(frame: Any?): V9Verdict {
        val envelope = V9Wire.checkEnvelope(frame)
        if (!envelope.ok) return envelope
        val obj = frame as JSONObject
        val type = obj.opt("type")
        if (type !is String || !V9.serverTypes.contains(type)) {
            return V9Verdict.refused("unsupported_message")
        }
        val payload = obj.opt("payload") as JSONObject
        var verdict: V9Verdict
        // identity.confirm carries its identity fields directly in the payload, and any refusal is
        // placed under "payload".
        if (type == "identity.confirm") {
            for ((name, fn) in listOf(
                "installationId" to { v: Any? -> J.isId(v) },
                "role" to roleShape,
                "stickerId" to { v: Any? -> J.isId(v) },
                "registeredAt" to { v: Any? -> J.isStamp(v) }
            )) {
                verdict = member(payload, name, fn)
                if (!verdict.ok) return under(verdict, "payload")
            }
            return ok
        }
        // Every other server type carries a single object chosen by prefix: "run." types need
        // payload.run and all others need payload.intent.
        val key = if (type.startsWith("run.")) "run" else "intent"
        if (!J.has(payload, key)) return V9Verdict.refused("missing_field", "payload.$key")
        return if (key == "run") V9Wire.runProblem(payload.opt("run"), "payload.run")
        else V9Wire.intentProblem(payload.opt("intent"), "payload.intent")
    }

    /**
     * Maps an upgrade field to the header name reported in the refusal's field. Any name not
     * listed, including "location", maps to the location header.
     */
    private fun checkUpgradeHeader(field: String): String = when (field) {
        "attempt" -> "X-Pvp-Attempt-Id"
        "run" -> "X-Pvp-Run-Id"
        "flow" -> "X-Pvp-Flow-Version"
        "locationVersion" -> "X-Pvp-Location-Version"
        else -> "X-Pvp-Location"
    }

    /**
     * Server-side view of the run a test connection wants to join.
     */
    class UpgradeRun(val runId: String, val flowVersion: String, val active: Boolean)
    /**
     * installationId is passed to the location check. run may be null, which makes any test
     * upgrade fail with run_not_found.
     */
    class UpgradeContext(val installationId: String?, val run: UpgradeRun?)

    /**
     * Checks a connection upgrade in order: kind, flow version, location version, attempt id, then
     * the signed location. Control connections stop after the location check. Test connections
     * must also name a runId equal to the context run's id, and that run must use the same flow
     * version and be active.
     */
    fun checkUpgrade(request: Any?, context: UpgradeContext): V9Verdict {
        if (!J.obj(request)) return V9Verdict.refused("invalid_request", "upgrade")
        val obj = request as JSONObject
        val kind = obj.opt("kind")
        if (kind != "control" && kind != "test") return V9Verdict.refused("invalid_request", "kind")
        var flow = obj.opt("flow")
        if (!J.has(obj, "flow")) return V9Verdict.refused("missing_field", checkUpgradeHeader("flow"))
        if (flow != "v9-flow-1") return V9Verdict.refused("flow_version_mismatch", checkUpgradeHeader("flow"))
        if (!J.has(obj, "locationVersion")) return V9Verdict.refused("missing_field", checkUpgradeHeader("locationVersion"))
        if (obj.opt("locationVersion") != "v9-location-2") {
            return V9Verdict.refused("location_version_mismatch", checkUpgradeHeader("locationVersion"))
        }
        if (!J.has(obj, "attemptId")) return V9Verdict.refused("missing_field", checkUpgradeHeader("attempt"))
        if (!J.isId(obj.opt("attemptId"))) return V9Verdict.refused("invalid_request", checkUpgradeHeader("attempt"))
        if (!J.has(obj, "location")) return V9Verdict.refused("location_missing", checkUpgradeHeader("location"))
        /**
         * The location must be a String holding JSON object text. A non-string or unparseable
         * value is refused as location_invalid, while an absent key is refused earlier as
         * location_missing.
         */
        val json = obj.opt("location") as? String
        val location = json?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: return V9Verdict.refused("location_invalid", checkUpgradeHeader("location"))
        val signed = V9Wire.checkLocation(location, context.installationId)
        if (!signed.ok) return signed
        if (kind == "control") return ok
        if (!J.has(obj, "runId")) return V9Verdict.refused("run_missing", checkUpgradeHeader("run"))
        val run = context.run
        if (run == null || run.runId != obj.opt("runId")) {
            return V9Verdict.refused("run_not_found", checkUpgradeHeader("run"))
        }
        if (run.flowVersion != "v9-flow-1") {
            return V9Verdict.refused("flow_version_mismatch", checkUpgradeHeader("flow"))
        }
        if (!run.active) return V9Verdict.refused("run_not_active", checkUpgradeHeader("run"))
        return ok
    }

    /**
     * runId is compared with the frame's links.runId. A role of "B" limits which fire.request
     * frames are allowed.
     */
    class TestContext(val installationId: String?, val runId: String, val role: String? = null)

    /**
     * Checks a test-channel frame: envelope, then known type, then connection binding, links,
     * submission gate, required links, payload members, attempt id and installation. The casts of
     * type, submission and payload rely on the earlier envelope and gate checks having accepted
     * them.
     */
    fun checkTestFrame(frame: Any?, context: TestContext): V9Verdict {
        val envelope = V9Wire.checkEnvelope(frame)
        if (!envelope.ok) return envelope
        val obj = frame as JSONObject
        val type = obj.opt("type") as String
        val shape = TEST_PAYLOADS[type] ?: return V9Verdict.refused("unsupported_message")
        val generation = obj.opt("connectionGeneration")
        /**
         * bind.request must arrive before binding, with a null connectionGeneration. Every other
         * type must carry a generation id. Either mismatch is refused as not_bound.
         */
        if (if (type == "bind.request") !J.isNull(generation) else !J.isId(generation)) {
            return V9Verdict.refused("not_bound")
        }
        if (J.has(obj, "links") && !J.obj(obj.opt("links"))) {
            return V9Verdict.refused("invalid_links", "links")
        }
        val gate = V9Wire.checkGate(obj.opt("submission"), context.installationId)
        if (!gate.ok) return gate
        /**
         * A frame with no links is treated as having an empty links object, so any type with
         * required link keys is then refused as missing_field.
         */
        val links = (obj.opt("links") as? JSONObject) ?: JSONObject()
        for (key in shape.links) {
            if (!J.has(links, key)) return V9Verdict.refused("missing_field", "links.$key")
        }
        if (shape.links.contains("runId")) {
            if (!J.isId(links.opt("runId"))) return V9Verdict.refused("invalid_request", "links.runId")
            if (links.opt("runId") != context.runId) return V9Verdict.refused("run_mismatch", "links.runId")
        }
        if (shape.links.contains("stepId") && !knownStep(links.opt("stepId"))) {
            return V9Verdict.refused("invalid_request", "links.stepId")
        }
        /**
         * Role B may only send fire.request for the anomaly.concurrent step, unless the links
         * carry a diagnosticId.
         */
        if (type == "fire.request" && context.role == "B" &&
            links.opt("stepId") != "anomaly.concurrent" && !J.has(links, "diagnosticId")
        ) {
            return V9Verdict.refused("role_forbidden", "links.stepId")
        }
        val payload = obj.opt("payload") as JSONObject
        /**
         * The attempt field, when the type has one, is required alongside the type's payload
         * fields, and it must equal submission.attemptId.
         */
        for (key in shape.fields + listOf(shape.attemptField).filter { it.isNotEmpty() }) {
            if (!J.has(payload, key)) return V9Verdict.refused("missing_field", "payload.$key")
        }
        if (shape.attemptField.isNotEmpty() &&
            payload.opt(shape.attemptField) != (obj.opt("submission") as JSONObject).opt("attemptId")
        ) {
            return V9Verdict.refused("attempt_mismatch", "payload.${shape.attemptField}")
        }
        /**
         * installationId is compared only when the payload carries it, and must then equal the
         * context installation. A null context installationId therefore refuses any frame that
         * carries one.
         */
        if (J.has(payload, "installationId") &&
            payload.opt("installationId") != context.installationId
        ) {
            return V9Verdict.refused("installation_mismatch", "payload.installationId")
        }
        return ok
    }

    /**
     * Accepts only fire.result and hit.notify. Each needs intent and deliveryAttemptId;
     * fire.result also needs judgment, and hit.notify needs an effect from V9.noticeEffects.
     */
    fun checkNotice(frame: Any?): V9Verdict {
        val envelope = V9Wire.checkEnvelope(frame)
        if (!envelope.ok) return envelope
        val obj = frame as JSONObject
        val type = obj.opt("type")
        if (type != "fire.result" && type != "hit.notify") {
            return V9Verdict.refused("unsupported_message")
        }
        val payload = obj.opt("payload") as JSONObject
        val required = if (type == "fire.result") listOf("judgment", "intent", "deliveryAttemptId")
        else listOf("intent", "deliveryAttemptId", "effect")
        for (key in required) {
            if (!J.has(payload, key)) return V9Verdict.refused("missing_field", "payload.$key")
        }
        if (type == "hit.notify") {
            return if (J.oneOf(payload.opt("effect"), *V9.noticeEffects.toTypedArray())) ok
            else V9Verdict.refused("invalid_request", "payload.effect")
        }
        // The item in a fire.result is optional. When present, it needs a kind from V9.itemKinds
        // and an unsigned remaining count.
        if (!J.has(payload, "item")) return ok
        if (!J.obj(payload.opt("item"))) return V9Verdict.refused("invalid_request", "payload.item")
        val item = payload.opt("item") as JSONObject
        for (key in listOf("kind", "remaining")) {
            if (!J.has(item, key)) return V9Verdict.refused("missing_field", "payload.item.$key")
        }
        if (!J.oneOf(item.opt("kind"), *V9.itemKinds.toTypedArray())) {
            return V9Verdict.refused("invalid_request", "payload.item.kind")
        }
        if (!J.isUInt(item.opt("remaining"))) {
            return V9Verdict.refused("invalid_request", "payload.item.remaining")
        }
        return ok
    }

    private val V1_POINTS = setOf(
        "pair_click", "http_submit", "cloud_pair_receive", "seat_committed", "binding_submit",
        "binding_receive", "binding_ack", "segment_requested", "segment_confirmed", "window_started",
        "window_interrupted", "window_ended", "slot_planned", "slot_missed", "local_trigger",
        "target_checked", "prompt_sound_called", "send_called", "send_returned", "connection_accepted",
        "cloud_receive", "cloud_enqueued", "cloud_start", "judgment_executed", "judgment_done",
        "transaction_committed", "intent_created", "delivery_attempted", "delivery_submitted", "receive",
        "receive_first", "result_display_submitted", "hit_display_submitted", "vibration_called",
        "apply_skipped", "diagnostic_selected", "diagnostic_forwarded", "diagnostic_triggered",
        "diagnostic_completed", "heartbeat_ok", "network_lost_detected", "network_available",
        "network_snapshot", "lifecycle_changed", "screen_changed", "location_sampled", "reconnect_started",
        "reconnect_ended", "query_pending", "query_claimed", "query_released", "query_expired",
        "query_reply", "query_closed", "sync_requested", "sync_received", "sync_applied",
        "rescue_started", "rescue_completed", "rescue_countdown_zero", "rescue_wait_displayed",
        "batch_received", "batch_committed", "batch_acknowledged", "acquisition_gap", "fixture"
    )
    /**
     * Observation points accepted by checkObservationV2: the record-version-1 set joined with
     * V9.points.
     */
    private val ALL_POINTS = V1_POINTS + V9.points
    private val V1_LINK_KEYS = listOf(
        "requestId", "windowId", "slotIndex", "eventId", "originalEventId",
        "localAttemptId", "sendAttemptId", "queryAttemptId", "reconnectAttemptId",
        "diagnosticId", "judgmentId", "intentId", "messageId", "deliveryAttemptId",
        "rescueId", "syncRequestId", "heartbeatId", "clockSampleId", "observationId",
        "batchId", "uploadAttemptId", "roundId", "fixtureId", "bindingId",
        "stateVersion", "cause"
    )
    /**
     * Link keys allowed in an observation's links. Any other key is refused as invalid_links.
     */
    private val ALL_LINK_KEYS = (V1_LINK_KEYS + V9.linkKeys).toSet()
    private val V1_DETAIL_KINDS = listOf(
        "empty", "pair", "segment", "window", "action", "send", "judgment",
        "delivery", "receipt", "diagnostic", "query", "state", "clock",
        "location", "environment", "upload", "gap", "fixture"
    )
    /**
     * The version-1 detail kinds plus the run-level kinds. run, step, gate and handshake require a
     * runId link, and start requires an intentId link.
     */
    private val ALL_DETAIL_KINDS =
        (V1_DETAIL_KINDS + listOf("start", "run", "step", "gate", "handshake")).toSet()

    /**
     * Checks one version-2 observation record. recordVersion must equal 2; other values are
     * refused as version_mismatch, not invalid_request. When role is given, observer must equal
     * it.
     */
    fun checkObservationV2(value: Any?, role: String? = null): V9Verdict {
        if (!J.obj(value)) return V9Verdict.refused("invalid_request", "observation")
        val obj = value as JSONObject
        if (!J.has(obj, "recordVersion")) return V9Verdict.refused("missing_field", "recordVersion")
        if (!J.same(obj.opt("recordVersion"), 2)) return V9Verdict.refused("version_mismatch", "recordVersion")
        for ((key, fn) in listOf(
            "observationId" to { v: Any? -> J.isId(v) },
            "sessionId" to { v: Any? -> J.isId(v) },
            "installationId" to { v: Any? -> J.isId(v) },
            "observer" to roleShape,
            "serviceInstanceId" to { v: Any? -> J.isNull(v) },
            "connectionGeneration" to nullable { v -> J.isId(v) },
            "sourceSequence" to { v: Any? -> J.isUInt(v) },
            "domainSequence" to { v: Any? -> J.isUInt(v) },
            "at" to { v: Any? -> J.isStamp(v) },
            "point" to { v: Any? -> v is String && ALL_POINTS.contains(v) },
            "channel" to { v: Any? -> J.oneOf(v, "local", "https", "ws") },
            "direction" to { v: Any? -> J.oneOf(v, "local", "inbound", "outbound") },
            "deviceSnapshotId" to nullable { v -> J.isId(v) }
        )) {
            val verdict = member(obj, key, fn)
            if (!verdict.ok) return verdict
        }
        if (role != null && obj.opt("observer") != role) {
            return V9Verdict.refused("observer_not_owned", "observer")
        }
        // location is optional. When non-null it must be an object whose permission and status
        // each come from the fixed lists; other members are not checked.
        if (!J.isNull(obj.opt("location"))) {
            if (!J.obj(obj.opt("location"))) return V9Verdict.refused("invalid_request", "location")
            val location = obj.opt("location") as JSONObject
            if (!J.oneOf(location.opt("permission"), "precise", "approximate", "denied") ||
                !J.oneOf(location.opt("status"),
                    "valid", "reused", "denied", "no_sample", "stale", "wrong_domain", "unavailable")
            ) {
                return V9Verdict.refused("invalid_request", "location")
            }
        }
        val links = (obj.opt("links") as? JSONObject) ?: JSONObject()
        // links must pass the object test, and then every key in it must be a known link key.
        if (!J.obj(obj.opt("links"))) return V9Verdict.refused("invalid_links", "links")
        val linkKeys = links.keys()
        while (linkKeys.hasNext()) {
            val key = linkKeys.next()
            if (!ALL_LINK_KEYS.contains(key)) return V9Verdict.refused("invalid_links", "links.$key")
        }
        // Value formats: stateVersion must be an unsigned integer, and the other listed keys must
        // be ids. stepId and connectionKind are left out here because they are checked against
        // their own lists below.
        for (key in V9.linkKeys.filter { it != "stepId" && it != "connectionKind" } +
            listOf("eventId", "originalEventId", "observationId", "batchId", "stateVersion")) {
            if (J.has(links, key) && (
                    if (key == "stateVersion") !J.isUInt(links.opt(key))
                    else !J.isId(links.opt(key))
                )) {
                return V9Verdict.refused("invalid_links", "links.$key")
            }
        }
        if (J.has(links, "stepId") && !knownStep(links.opt("stepId"))) {
            return V9Verdict.refused("invalid_links", "links.stepId")
        }
        if (J.has(links, "connectionKind") && !J.oneOf(links.opt("connectionKind"), *V9.connectionKinds.toTypedArray())) {
            return V9Verdict.refused("invalid_links", "links.connectionKind")
        }
        val detail = obj.opt("detail")
        if (!J.has(obj, "detail")) return V9Verdict.refused("missing_field", "detail")
        if (!J.obj(detail)) return V9Verdict.refused("invalid_request", "detail.kind")
        val kind = (detail as JSONObject).opt("kind")
        if (kind !is String || !ALL_DETAIL_KINDS.contains(kind)) {
            return V9Verdict.refused("invalid_request", "detail.kind")
        }
        // A start point, or detail kind start, needs intentId and must not carry runId. Because of
        // the else, this rule takes the place of the runId rule for such records.
        if (V9.startPoints.contains(obj.opt("point")) || kind == "start") {
            if (!J.has(links, "intentId")) return V9Verdict.refused("missing_field", "links.intentId")
            if (J.has(links, "runId")) return V9Verdict.refused("invalid_request", "links.runId")
        } else if ((V9.points.contains(obj.opt("point")) || kind == "run" || kind == "step" ||
                kind == "gate" || kind == "handshake") && !J.has(links, "runId")
        ) {
            return V9Verdict.refused("missing_field", "links.runId")
        }
        // A step detail also needs a stepId link, on top of the runId required above.
        if (kind == "step" && !J.has(links, "stepId")) return V9Verdict.refused("missing_field", "links.stepId")
        return ok
    }

    /**
     * Checks an upload batch: versions, batchId and uploadAttemptId, the submission gate, then 1
     * to 100 observations. An empty array or 101 items is refused as invalid_request.
     */
    fun checkUploadBatchV2(body: Any?, installationId: String?, role: String? = null): V9Verdict {
        var verdict = V9Wire.checkVersions(body)
        if (!verdict.ok) return verdict
        val obj = body as JSONObject
        for (key in listOf("batchId", "uploadAttemptId")) {
            verdict = member(obj, key, { J.isId(it) })
            if (!verdict.ok) return verdict
        }
        verdict = V9Wire.checkGate(obj.opt("submission"), installationId)
        if (!verdict.ok) return verdict
        if (!J.has(obj, "observations")) return V9Verdict.refused("missing_field", "observations")
        val observations = obj.opt("observations")
        if (!J.array(observations) || (observations as JSONArray).length() !in 1..V9.UPLOAD_MAX_RECORDS) {
            return V9Verdict.refused("invalid_request", "observations")
        }
        // Each observation is checked in turn with the batch role, and any refusal is placed under
        // its index. Each observation's installationId must also equal the batch installationId.
        J.items(observations).forEachIndexed { i, item ->
            verdict = checkObservationV2(item, role)
            if (!verdict.ok) return under(verdict, "observations[$i]")
            if ((item as JSONObject).opt("installationId") != installationId) {
                return V9Verdict.refused("installation_mismatch", "observations[$i].installationId")
            }
        }
        return ok
    }

    /** 判定 links 键是否为已知键。 */
    fun knownLinkKey(key: String): Boolean = ALL_LINK_KEYS.contains(key)

    /** missing_field/invalid_request 收口为 invalid_<type 点换下划线>；
     * 其余错误码原样透传。 */
    fun frameErrorCode(verdict: V9Verdict.Refused, type: String?): String =
        if (verdict.code == "missing_field" || verdict.code == "invalid_request")
            "invalid_${(type ?: "").replace('.', '_')}" else verdict.code

    /**
     * Context for checkSample, read from one JSON object. seat, intent and run are built when the
     * context is created, using getString and getBoolean, so a nested object missing a member
     * throws there. The remaining values are re-read from the JSON on every access.
     */
    class SampleContext(val json: JSONObject = JSONObject()) {
        val seat: V9Wire.SeatContext? = json.optJSONObject("seat")?.let {
            V9Wire.SeatContext(it.getString("bindingId"), it.getString("role"),
                if (it.isNull("controlGeneration")) null else it.getString("controlGeneration"))
        }
        val intent: V9Wire.IntentContext? = json.optJSONObject("intent")?.let {
            V9Wire.IntentContext(it.getString("intentId"), it.getString("status"), it.getString("deadlineUtc"))
        }
        val run: UpgradeRun? = json.optJSONObject("run")?.let {
            UpgradeRun(it.getString("runId"), it.getString("flowVersion"), it.getBoolean("active"))
        }
        private fun text(key: String) = json.opt(key) as? String
        /**
         * Absent or non-string values give an empty installationId and the operation "end".
         */
        val installationId get() = text("installationId") ?: ""
        val role get() = text("role")
        val nowUtc get() = text("nowUtc")
        val operation get() = text("operation") ?: "end"
        val earlier get() = json.optJSONArray("earlier")?.let { a -> List(a.length()) { a.getString(it) } }
        val expected get() = json.optJSONObject("expected")
        val sessionId get() = text("sessionId")
        val seatCommittedUtc get() = text("seatCommittedUtc")
        val sampleRecord get() = json.optJSONObject("sampleRecord")?.let {
            V9Wire.SampleRecord(it.getString("installationId"), it.getString("sessionId"),
                it.getString("bindingId"), it.getString("firstSeenUtc"))
        }
        /**
         * Null both when the key is absent and when it holds JSON null.
         */
        val revokedAtUtc get() =
            if (json.has("revokedAtUtc") && !json.isNull("revokedAtUtc")) json.optString("revokedAtUtc") else null
    }

    /**
     * Maps a sample kind to one check or rule. Checks return their verdict, while rule kinds
     * return a derived value through SampleVerdict.rule. Any kind not listed is refused as
     * invalid_request at "context".
     */
    fun checkSample(kind: String, value: Any?, context: SampleContext = SampleContext()): SampleVerdict {
        val installation = context.installationId
        when (kind) {
            "envelope" -> return SampleVerdict.of(V9Wire.checkEnvelope(value))
            "versions" -> return SampleVerdict.of(V9Wire.checkVersions(value, context.expected))
            "p95.rank" -> {
                val obj = value as? JSONObject ?: return SampleVerdict.of(V9Verdict.refused("invalid_request", "n"))
                val verdict = member(obj, "n", { isInteger(it) })
                if (!verdict.ok) return SampleVerdict.of(verdict)
                // Checks n with isInteger first, so a fraction is refused by the member check;
                // values below 1 reach p95Rank and give a null rule value.
                return SampleVerdict.rule(p95Rank(obj.opt("n")))
            }
            "terminal.status" -> {
                val verdict = terminalProblem(value)
                if (!verdict.ok) return SampleVerdict.of(verdict)
                val obj = value as JSONObject
                val derived = terminalStatus(
                    obj.getBoolean("aborted"),
                    obj.optString("window"),
                    J.items(obj.opt("steps")).map {
                        val box = it as JSONObject
                        // A step counts as required when required is absent, null or true. Only an
                        // explicit false makes it optional.
                        StepOutcome(box.getString("stepId"), box.getString("status"),
                            !J.has(box, "required") || J.isNull(box.opt("required")) || box.getBoolean("required"))
                    },
                    J.items(obj.opt("missing")).size
                )
                return SampleVerdict.rule(derived)
            }
            "session.request" -> return SampleVerdict.of(V9Wire.checkSessionRequest(
                value, installation, context.operation, context.role
            ))
            "start.decision" -> {
                val obj = value as? JSONObject
                val intent = obj?.optJSONObject("intent")
                for ((key, fn) in listOf(
                    "status" to { v: Any? -> J.oneOf(v, "waiting", "started", "expired") },
                    "deadlineUtc" to { v: Any? -> J.isUtc(v) },
                    "confirmations" to { v: Any? -> J.obj(v) }
                )) {
                    // Without nowUtc, every pass of the loop yields null and the method falls
                    // through to the context refusal below. With nowUtc, the value must be an
                    // object with an intent object whose status, deadlineUtc and confirmations
                    // pass, and refusals are placed under "intent".
                    val verdict = if (context.nowUtc == null) null
                        else if (!J.obj(value)) V9Verdict.refused("invalid_request", "intent")
                        else if (!J.has(value as JSONObject, "intent")) V9Verdict.refused("missing_field", "intent")
                        else if (intent == null) V9Verdict.refused("invalid_request", "intent")
                        else member(intent, key, fn).let { if (!it.ok) under(it, "intent") else null }
                    if (verdict != null) return SampleVerdict.of(verdict)
                }
                if (context.nowUtc == null) {
                    return SampleVerdict.of(V9Verdict.refused("invalid_request", "context"))
                }
                return SampleVerdict.rule(startDecision(intent!!, context.nowUtc))
            }
            "start.confirm" -> return SampleVerdict.of(V9Wire.checkStartConfirm(
                value, V9Wire.ConfirmContext(
                    installation, context.nowUtc ?: "", context.seat, context.intent, context.earlier
                )
            ))
            "start.request" -> return SampleVerdict.of(V9Wire.checkStartRequest(value, V9Wire.StartContext(
                installation, context.role ?: "B",
                context.json.opt("paired") as? Boolean,
                context.json.opt("waiting") as? Boolean,
                context.json.opt("runExists") as? Boolean
            )))
            "step.wait" -> {
                val obj = value as? JSONObject
                for ((key, fn) in listOf(
                    "firstWaitAt" to { v: Any? -> J.isStamp(v) },
                    "conditionsMet" to { v: Any? -> J.isBoolean(v) }
                )) {
                    // The same pattern: a missing nowUtc skips the member checks and is refused as
                    // context. Otherwise the value must be an object with a stamp in firstWaitAt
                    // and a boolean in conditionsMet.
                    val verdict = if (context.nowUtc == null) null
                        else if (!J.obj(value)) SampleVerdict.of(V9Verdict.refused("invalid_request", "wait"))
                        else member(obj!!, key, fn).let { if (!it.ok) SampleVerdict.of(it) else null }
                    if (verdict != null) return verdict
                }
                if (context.nowUtc == null) {
                    return SampleVerdict.of(V9Verdict.refused("invalid_request", "context"))
                }
                val firstWaitAt = FieldStamp.parse(obj!!.getJSONObject("firstWaitAt"))
                // Returns the wait state together with the deadline derived from firstWaitAt.
                return SampleVerdict.rule(
                    stepWaitState(firstWaitAt, context.nowUtc, obj.getBoolean("conditionsMet")),
                    stepWaitDeadlineUtc(firstWaitAt)
                )
            }
            "control.state" -> {
                val envelope = V9Wire.checkEnvelope(value)
                if (!envelope.ok) return SampleVerdict.of(envelope)
                val payload = (value as JSONObject).opt("payload") as JSONObject
                if (!J.has(payload, "control")) {
                    return SampleVerdict.of(V9Verdict.refused("missing_field", "payload.control"))
                }
                // Checks the control member of the payload. A refusal's field is moved under
                // payload.control, with a trailing dot when the field is null.
                val verdict = checkControlState(payload.opt("control"))
                if (verdict.ok) return SampleVerdict.of(verdict)
                val refused = verdict as V9Verdict.Refused
                return SampleVerdict(V9Verdict.Refused(refused.code, "payload.control.${refused.field ?: ""}"))
            }
            "notice" -> return SampleVerdict.of(checkNotice(value))
            "server.push" -> return SampleVerdict.of(checkServerPush(value))
            "observation" -> return SampleVerdict.of(checkObservationV2(value, context.role))
            "upgrade" -> return SampleVerdict.of(checkUpgrade(value, UpgradeContext(installation, context.run)))
            "test.frame" -> return SampleVerdict.of(checkTestFrame(value, TestContext(
                installation, context.json.optString("runId"), context.role
            )))
            "confirm.sample" -> {
                // sessionId, seatCommittedUtc and seat must all be in the context. The location
                // must pass the signed location check and be in state "sample" before the
                // sample-specific check runs.
                val seat = context.seat
                if (context.seatCommittedUtc == null || context.sessionId == null || seat == null) {
                    return SampleVerdict.of(V9Verdict.refused("invalid_request", "context"))
                }
                val location = V9Wire.checkLocation(value, installation)
                if (!location.ok) return SampleVerdict.of(location)
                val obj = value as JSONObject
                if (!J.same(obj.opt("state"), "sample")) {
                    return SampleVerdict.of(V9Verdict.refused("location_missing", "state"))
                }
                return SampleVerdict.of(V9Wire.checkConfirmSample(obj, V9Wire.ConfirmSampleContext(
                    context.sessionId!!, seat.bindingId, context.seatCommittedUtc!!,
                    context.sampleRecord, context.revokedAtUtc
                )))
            }
            "upload.batch" -> return SampleVerdict.of(
                checkUploadBatchV2(value, installation, context.role)
            )
            "location" -> return SampleVerdict.of(V9Wire.checkLocation(value, installation))
        }
        return SampleVerdict.of(V9Verdict.refused("invalid_request", "context"))
    }

    /**
     * Checks the input shape for the terminal.status rule. aborted must be a boolean, window a
     * step status, and missing an array. Each step must be an object with a string stepId, a step
     * status, and an optional boolean required.
     */
    private fun terminalProblem(value: Any?): V9Verdict {
        if (!J.obj(value)) return V9Verdict.refused("invalid_request", "terminal")
        val obj = value as JSONObject
        for ((key, fn) in listOf(
            "aborted" to { v: Any? -> J.isBoolean(v) },
            "window" to stepStatuses,
            "missing" to { v: Any? -> J.array(v) }
        )) {
            val verdict = member(obj, key, fn)
            if (!verdict.ok) return verdict
        }
        if (!J.has(obj, "steps")) return V9Verdict.refused("missing_field", "steps")
        if (!J.array(obj.opt("steps"))) return V9Verdict.refused("invalid_request", "steps")
        J.items(obj.opt("steps")).forEachIndexed { i, item ->
            val at = "steps[$i]"
            if (!J.obj(item)) return V9Verdict.refused("invalid_request", at)
            val step = item as JSONObject
            for ((key, fn) in listOf(
                "stepId" to { v: Any? -> v is String },
                "status" to stepStatuses
            )) {
                val verdict = member(step, key, fn)
                if (!verdict.ok) return under(verdict, at)
            }
            if (J.has(step, "required") && !J.isBoolean(step.opt("required"))) {
                return V9Verdict.refused("invalid_request", "$at.required")
            }
        }
        return ok
    }
}
