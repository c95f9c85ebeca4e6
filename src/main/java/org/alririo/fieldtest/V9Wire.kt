/*
 * Validates V9 JSON messages before they are acted on: request bodies, incoming frames, and run,
 * intent and step snapshots. Each check walks its input in a fixed order and returns at the first
 * problem, so a message with several faults yields only the earliest one, as a refusal with a
 * reason code and usually a dotted field path such as "submission.location.sentAt". Larger checks
 * are built from smaller ones: request checks start with the version check and then run the gate
 * check, which runs the location check, and each layer prefixes refusal paths with its own
 * position. Callers pass context objects holding local state such as role, seat, intent and stored
 * sample records, and the frame is compared against that; nothing is kept between calls.
 */
package org.alririo.fieldtest

import kotlin.math.absoluteValue
import kotlin.sequences.asSequence
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shape and consistency checks for the V9 wire messages. Each check returns a [V9Verdict]:
 * either ok or a refusal with a reason code and, where known, the offending field path.
 */
object V9Wire {
    /**
     * Shared success verdict, returned by every check that finds no problem.
     */
    private val ok = V9Verdict.Ok

    /**
     * The order of this list sets which key is reported first when several are missing or
     * mismatched; it also serves as the allow-list of top-level keys in the terminal sync body.
     */
    private val versionKeys = listOf("protocolVersion", "recordVersion", "timingVersion", "flowVersion", "locationVersion")
    /**
     * Accepts only strings for which the step lookup returns non-null, so numbers and null are
     * refused before any lookup is made.
     */
    private val knownStep: (Any?) -> Boolean = { it is String && V9.step(it) != null }
    private val stepStatuses: (Any?) -> Boolean = { J.oneOf(it, *V9.stepStatuses.toTypedArray()) }
    /**
     * Builds a run_state_inconsistent refusal for a path; used where fields are individually well
     * shaped but contradict each other.
     */
    private val inconsistent: (String) -> V9Verdict = { V9Verdict.refused("run_state_inconsistent", it) }
    private val isRequirement: (Any?) -> Boolean = { J.oneOf(it, *V9.requirements.toTypedArray()) }
    private val roleShape: (Any?) -> Boolean = { J.oneOf(it, "A", "B") }

    // ───────────────────────────── shared checks ─────────────────────────────

    /** Every version key must be present and equal the expected (or current) versions. */
    fun checkVersions(value: Any?, expected: JSONObject? = null): V9Verdict {
        // A non-object is refused as a whole under "versions", before any key is inspected.
        if (!J.obj(value)) return V9Verdict.refused("invalid_request", "versions")
        val o = value as JSONObject
        // Presence is checked for all keys before any value is compared, so a body that lacks
        // timingVersion and has a wrong protocolVersion is refused as missing_field timingVersion.
        for (key in versionKeys) if (!J.has(o, key)) return V9Verdict.refused("missing_field", key)
        // With no explicit expectation, the body is compared with the current versions, so the
        // same check serves both pinned and live comparisons.
        val expectation = expected ?: v9Versions()
        for (key in versionKeys) if (!J.same(o.opt(key), expectation.opt(key))) return V9Verdict.refused("version_mismatch", key)
        return ok
    }

    /** First version object: every versioned key must match, and flowVersion must be absent. */
    fun checkFirstVersions(value: Any?): V9Verdict {
        if (!J.obj(value)) return V9Verdict.refused("invalid_request", "versions")
        val o = value as JSONObject
        // The keys come from the versioned object rather than from versionKeys, so that object
        // alone decides which keys the first version message must carry.
        val versions = versioned()
        for (key in versions.keys()) {
            if (!J.has(o, key)) return V9Verdict.refused("missing_field", key)
            if (!J.same(o.opt(key), versions.opt(key))) return V9Verdict.refused("version_mismatch", key)
        }
        // flowVersion is refused whenever it is present, even with a matching value, because the
        // first version object must not carry it at all.
        if (o.has("flowVersion")) return V9Verdict.refused("version_mismatch", "flowVersion")
        return ok
    }

    /** Returns the first malformed field of a session list page, or null when the page is well formed.
     *  Each item needs a session id and a two-digit display code. */
    fun listProblem(page: JSONObject): String? {
        // A missing or non-array items field is reported as "items", the same path used for every
        // bad entry below.
        val items = page.optJSONArray("items") ?: return "items"
        for (i in 0 until items.length()) {
            // A null or non-object entry stops the scan; the path does not say which index failed.
            val item = items.optJSONObject(i) ?: return "items"
            if (!J.isId(item.opt("sessionId"))) return "items"
            // A missing displayCode reads as the default 0, which falls outside 10..99, so an
            // absent code is refused like an out-of-range one; for example 7 and 100 are refused,
            // while 10 and 99 pass.
            val code = item.optInt("displayCode", 0)
            if (code !in 10..99) return "items"
        }
        val next = page.opt("nextCursor")
        // nextCursor may be absent, JSON null or a string; any other type, such as a number, is
        // reported.
        if (next != null && next != JSONObject.NULL && next !is String) return "nextCursor"
        return null
    }

    // ─────────────────────────── location and gate ───────────────────────────

    /** A location is either a sample with consistent clock data, or a missing state with a reason. */
    fun checkLocation(value: Any?, installationId: String?): V9Verdict {
        // A null or absent location is location_missing rather than location_invalid, so callers
        // can tell "not sent" from "sent badly".
        if (J.isNull(value)) return V9Verdict.refused("location_missing", "location")
        if (!J.obj(value)) return V9Verdict.refused("location_invalid", "location")
        val o = value as JSONObject
        member(o, "state", { J.oneOf(it, "sample", "missing") }, "location_invalid").let {
            // Refusals from the member check get the "location." prefix, so a bad state is
            // reported as "location.state".
            if (!it.ok) return checkLocationSaid("location.", it)
        }
        member(o, "installationId", { J.isId(it) }, "location_invalid").let {
            if (!it.ok) return checkLocationSaid("location.", it)
        }

        // sentAt is required in both states, because the sample branch later reads its clock
        // fields and the cast further down depends on this check.
        if (!J.has(o, "sentAt")) return V9Verdict.refused("missing_field", "location.sentAt")
        if (!J.isStamp(o.opt("sentAt"))) return V9Verdict.refused("location_invalid", "location.sentAt")
        if (!J.has(o, "permission")) return V9Verdict.refused("missing_field", "location.permission")

        val isSample = J.same(o.opt("state"), "sample")
        // A missing location may report denied permission, but a sample must come from precise or
        // approximate access.
        val permissionValues = if (isSample) listOf("precise", "approximate") else listOf("precise", "approximate", "denied")
        if (!J.oneOf(o.opt("permission"), *permissionValues.toTypedArray())) {
            return V9Verdict.refused("location_invalid", "location.permission")
        }
        // Ownership is checked only after the shape checks, so a malformed location from another
        // installation is reported as invalid rather than not owned.
        if (!J.same(o.opt("installationId"), installationId)) {
            return V9Verdict.refused("location_not_owned", "location.installationId")
        }

        // This cast relies on the stamp check above having accepted sentAt.
        val sentAt = o.opt("sentAt") as JSONObject
        if (!isSample) {
            // In the missing state only a listed reason is accepted, and both sample and ageNs
            // must be absent; any of them present is a refusal at that exact field.
            member(o, "reason", { it is String && it in V9.locationMissingReasons }, "location_invalid").let {
                if (!it.ok) return checkLocationSaid("location.", it)
            }
            if (J.has(o, "sample")) return V9Verdict.refused("location_invalid", "location.sample")
            if (J.has(o, "ageNs")) return V9Verdict.refused("location_invalid", "location.ageNs")
            return ok
        }

        // All seven sample fields are checked for presence first, so a missing field gives
        // missing_field with its own path before any value is judged.
        if (!J.has(o, "sample")) return V9Verdict.refused("missing_field", "location.sample")
        if (!J.obj(o.opt("sample"))) return V9Verdict.refused("location_invalid", "location.sample")
        val sample = o.opt("sample") as JSONObject
        for (f in listOf("sampleId", "captured", "latitude", "longitude", "coordinateSystem", "provider", "accuracyM")) {
            if (!J.has(sample, f)) return V9Verdict.refused("missing_field", "location.sample.$f")
        }
        val captured = sample.opt("captured")
        val latitude = (sample.opt("latitude") as? Number)?.toDouble()
        val longitude = (sample.opt("longitude") as? Number)?.toDouble()
        val accuracyM = (sample.opt("accuracyM") as? Number)?.toDouble()
        val provider = sample.opt("provider")
        // The absolute-value-against-MAX_VALUE tests reject infinities, and NaN fails every
        // comparison, so only finite coordinates pass; latitude must lie in -90..90, longitude in
        // -180..180, and accuracy must be non-negative.
        val shapeOk = J.isId(sample.opt("sampleId")) && J.isStamp(captured) &&
            provider is String && provider.length <= 64 &&
            J.same(sample.opt("coordinateSystem"), "WGS84") &&
            J.isNumber(sample.opt("latitude")) && latitude != null && latitude.absoluteValue <= Double.MAX_VALUE && latitude.absoluteValue <= 90 &&
            J.isNumber(sample.opt("longitude")) && longitude != null && longitude.absoluteValue <= Double.MAX_VALUE && longitude.absoluteValue <= 180 &&
            J.isNumber(sample.opt("accuracyM")) && accuracyM != null && accuracyM.absoluteValue <= Double.MAX_VALUE && accuracyM >= 0
        // Any shape failure is reported as "location.sample" as a whole, not per field.
        if (!shapeOk) return V9Verdict.refused("location_invalid", "location.sample")
        // A sample must not also carry the reason field used by the missing state.
        if (J.has(o, "reason")) return V9Verdict.refused("location_invalid", "location.reason")

        // ageNs must be present on a sample even when its value is null, so absence and null are
        // told apart.
        if (!J.has(o, "ageNs")) return V9Verdict.refused("missing_field", "location.ageNs")
        // Smart-casts captured, which the stamp check above has already accepted, so its clock
        // fields can be read.
        captured as JSONObject
        val ageNs = o.opt("ageNs")
        // ageNs is only comparable when capture and send share the same monotonic clock.
        val sameBoot = captured.opt("clockDomainId") == sentAt.opt("clockDomainId") &&
            captured.opt("startupId") == sentAt.opt("startupId")
        // A null age is only allowed when capture and send were on different clocks; if they share
        // a clock, the age could have been computed and must be given.
        if (J.isNull(ageNs)) {
            if (sameBoot) return V9Verdict.refused("location_age_mismatch", "location.ageNs")
        } else {
            if (!J.isUInt(ageNs)) return V9Verdict.refused("location_invalid", "location.ageNs")
            // A numeric age is refused when the clocks differ, because the two monoNs readings
            // cannot be subtracted.
            if (!sameBoot) return V9Verdict.refused("location_age_mismatch", "location.ageNs")
            // A send reading earlier than the capture reading means the sample claims to come from
            // the future.
            if (J.big(sentAt.opt("monoNs")) < J.big(captured.opt("monoNs"))) {
                return V9Verdict.refused("location_sample_future", "location.sentAt")
            }
            // The age must equal the exact difference: captured monoNs 1000 and sentAt monoNs 4000
            // require ageNs 3000, and 2999 is refused as location_age_mismatch.
            if (J.big(ageNs) != J.big(sentAt.opt("monoNs")) - J.big(captured.opt("monoNs"))) {
                return V9Verdict.refused("location_age_mismatch", "location.ageNs")
            }
        }
        return ok
    }

    /** Puts the prefix in front of a refusal's field path; other verdicts pass unchanged. */
    private fun checkLocationSaid(prefix: String, verdict: V9Verdict): V9Verdict =
        if (verdict is V9Verdict.Refused) V9Verdict.Refused(verdict.code, prefix + (verdict.field ?: "")) else verdict

    /**
     * A submission carries an attempt id and a valid location; location refusals are
     * reported under the submission path.
     */
    fun checkGate(value: Any?, installationId: String?): V9Verdict {
        // The gate reports an absent submission as location_missing at "submission", matching how
        // an absent location is reported.
        if (J.isNull(value)) return V9Verdict.refused("location_missing", "submission")
        if (!J.obj(value)) return V9Verdict.refused("invalid_request", "submission")
        val o = value as JSONObject
        // An attemptId refusal is returned unprefixed, unlike location refusals.
        member(o, "attemptId", { J.isId(it) }).let { if (!it.ok) return it }
        val location = checkLocation(o.opt("location"), installationId)
        // The location field already starts with "location.", so a bad send time comes out as
        // "submission.location.sentAt"; a refusal with no field falls back to
        // "submission.location".
        if (!location.ok) return V9Verdict.Refused((location as V9Verdict.Refused).code, "submission.${location.field ?: "location"}")
        return ok
    }

    /** Only the version keys and the submission may appear in the body. */
    fun checkTerminalSyncRequest(body: Any?, installationId: String?): V9Verdict {
        // The version check also proves the body is an object, which makes the cast on the next
        // line valid.
        val versions = checkVersions(body)
        if (!versions.ok) return versions
        val o = body as JSONObject
        // Any key other than the version keys and submission is refused without a field path.
        for (k in o.keys().asSequence()) if (k != "submission" && k !in versionKeys) return V9Verdict.refused("invalid_request")
        return checkGate(o.opt("submission"), installationId)
    }

    // ───────────────────────────── incoming frame ─────────────────────────────

    /** Checks the envelope shared by every frame. */
    fun checkEnvelope(value: Any?): V9Verdict {
        // A frame that is not an object is invalid_frame with no path, since there is no field to
        // blame.
        if (!J.obj(value)) return V9Verdict.refused("invalid_frame")
        val o = value as JSONObject
        if (!J.has(o, "protocolVersion")) return V9Verdict.refused("missing_field", "protocolVersion")
        // Only protocol version 1 is accepted; presence is checked first so a missing version and
        // a wrong one give different codes.
        if (!J.same(o.opt("protocolVersion"), V9.PROTOCOL)) return V9Verdict.refused("protocol_version_mismatch", "protocolVersion")
        // Fields are checked in list order, so a bad type is reported before a bad messageId; type
        // must be a non-empty string.
        listOf(
            "type" to { it: Any? -> it is String && it.isNotEmpty() }, "messageId" to { it: Any? -> J.isId(it) },
            "payload" to { it: Any? -> J.obj(it) }, "sessionId" to nullableId,
            "connectionGeneration" to nullableId, "correlationId" to nullableId,
        ).forEach { (name, shape) -> member(o, name, shape).let { if (!it.ok) return it } }
        return ok
    }

    // ────────────────────────────── start request ──────────────────────────────

    class StartContext(
        val installationId: String?,
        val role: String,
        val paired: Boolean? = null,
        val waiting: Boolean? = null,
        val runExists: Boolean? = null,
    )

    /**
     * Only role A may start a run; refusals from the local state come before the body checks.
     */
    fun checkStartRequest(body: Any?, context: StartContext): V9Verdict {
        /**
         * The local state is checked in a fixed order, so a role B device with an existing run
         * still gets role_forbidden; null for paired, waiting or runExists means unknown and does
         * not refuse.
         */
        if (context.role != "A") return V9Verdict.refused("role_forbidden")
        if (context.paired == false) return V9Verdict.refused("not_paired")
        if (context.runExists == true) return V9Verdict.refused("run_exists")
        if (context.waiting == true) return V9Verdict.refused("intent_in_progress")
        /**
         * The body is checked only after the local state has passed, so a device that is not
         * allowed to start never has its body judged.
         */
        val versions = checkVersions(body)
        if (!versions.ok) return versions
        val o = body as JSONObject
        listOf("intentId" to { it: Any? -> J.isId(it) }, "clickedAt" to { it: Any? -> J.isStamp(it) }).forEach { (name, shape) ->
            member(o, name, shape).let { if (!it.ok) return it }
        }
        /**
         * The gate runs last, after intentId and clickedAt, using the installation id taken from
         * the context.
         */
        return checkGate(o.opt("submission"), context.installationId)
    }

    // ─────────────────────────── session create/join/end ───────────────────────────

    /**
     * Checks a session create, join or end request. Create and join carry a click that must
     * come from this installation, made by role A or B respectively; end is only for role A.
     */
    fun checkSessionRequest(body: Any?, installationId: String?, operation: String, role: String? = null): V9Verdict {
        // End is refused for any known role other than A; a null role skips this check.
        if (operation == "end" && role != null && role != "A") return V9Verdict.refused("role_forbidden")
        val versions = checkVersions(body)
        if (!versions.ok) return versions
        val o = body as JSONObject
        // Any operation name other than create or join takes the end branch, which needs only a
        // requestId and no click.
        val fields = when (operation) {
            "create" -> listOf("kind" to { it: Any? -> J.oneOf(it, "normal", "rescue") }, "click" to { it: Any? -> J.obj(it) }, "previousSessionId" to { it: Any? -> J.isNull(it) || J.isId(it) })
            "join" -> listOf("click" to { it: Any? -> J.obj(it) })
            else -> listOf("requestId" to { it: Any? -> J.isId(it) })
        }
        // Field refusals here are not prefixed, while click refusals below are placed under
        // "click".
        for ((name, shape) in fields) member(o, name, shape).let { if (!it.ok) return it }

        // Create and join: the click is validated and pinned to this installation and the expected role.
        if (operation != "end") {
            // The member check above has accepted click as an object for create and join, which is
            // what this cast relies on.
            val click = o.opt("click") as JSONObject
            for ((name, shape) in listOf(
                "requestId" to { it: Any? -> J.isId(it) }, "installationId" to { it: Any? -> J.isId(it) },
                "role" to { it: Any? -> J.oneOf(it, "A", "B") }, "captured" to { it: Any? -> J.isStamp(it) },
            )) member(click, name, shape).let { if (!it.ok) return under(it, "click") }
            // The click must be made on this installation, so a click copied from another device
            // is refused.
            if (!J.same(click.opt("installationId"), installationId)) return V9Verdict.refused("installation_mismatch", "click.installationId")
            // Create needs a click from role A and join a click from role B; for example, a join
            // whose click says A is refused at "click.role".
            val requiredRole = if (operation == "create") "A" else "B"
            if (!J.same(click.opt("role"), requiredRole)) return V9Verdict.refused("role_forbidden", "click.role")
        }
        // For end, the gate is the only check on the submission; for create and join the clock
        // comparison follows.
        val gate = checkGate(o.opt("submission"), installationId)
        if (!gate.ok) return gate
        // On the same monotonic clock, the location must not be sent before the click was captured.
        if (operation != "end") {
            val click = o.opt("click") as JSONObject
            val captured = click.opt("captured") as JSONObject
            val sentAt = ((o.opt("submission") as JSONObject).opt("location") as JSONObject).opt("sentAt") as JSONObject
            // The comparison is only made when click capture and location send share a clock
            // domain and startup; on different clocks no order can be established, so the request
            // passes.
            if (captured.opt("clockDomainId") == sentAt.opt("clockDomainId") &&
                captured.opt("startupId") == sentAt.opt("startupId") &&
                J.big(sentAt.opt("monoNs")) < J.big(captured.opt("monoNs")))
                // For example, click monoNs 5000 with location sent at monoNs 4000 on the same
                // clock is refused.
                return V9Verdict.refused("invalid_request", "submission.location.sentAt")
        }
        return ok
    }

    // ─────────────────────────── start.confirm frame ───────────────────────────

    class ConfirmContext(
        val installationId: String?, val nowUtc: String,
        val seat: SeatContext?, val intent: IntentContext?,
        /** Ids of intents that have been superseded. */
        val earlier: List<String>? = null,
    )
    /**
     * Stands for the seat bound on this connection; a null controlGeneration never equals a
     * frame's id-shaped generation.
     */
    class SeatContext(val bindingId: String, val role: String, val controlGeneration: String?)
    /**
     * deadlineUtc is only compared with the current time while status is waiting.
     */
    class IntentContext(val intentId: String, val status: String, val deadlineUtc: String)

    /** Checks a start.confirm frame against the current seat and intent. */
    fun checkStartConfirm(frame: Any?, context: ConfirmContext): V9Verdict {
        /**
         * The envelope check also proves the frame is an object, which the cast on the next line
         * relies on.
         */
        checkEnvelope(frame).let { if (!it.ok) return it }
        val f = frame as JSONObject
        /**
         * The envelope allows a null connectionGeneration, but a confirm needs one, so an unbound
         * connection is refused here.
         */
        if (!J.isId(f.opt("connectionGeneration"))) return V9Verdict.refused("not_bound")
        if (!J.same(f.opt("type"), "start.confirm")) return V9Verdict.refused("unsupported_message")
        /**
         * The submission is read from the frame itself, not from the payload.
         */
        checkGate(f.opt("submission"), context.installationId).let { if (!it.ok) return it }
        // A confirm needs an actual sample, not a missing location.
        if (!J.same((f.opt("submission") as JSONObject).getJSONObject("location").opt("state"), "sample")) {
            // The gate accepts the missing state, so this second check is what requires a real
            // sample for a confirm.
            return V9Verdict.refused("location_missing", "submission.location.state")
        }

        val payload = f.opt("payload") as JSONObject
        for ((name, shape) in listOf(
            "intentId" to { it: Any? -> J.isId(it) }, "bindingId" to { it: Any? -> J.isId(it) },
            "controlGeneration" to { it: Any? -> J.isId(it) }, "device" to { it: Any? -> J.isStamp(it) },
        )) member(payload, name, shape).let { if (!it.ok) return under(it, "payload") }
        if (!J.has(payload, "flowVersion")) return V9Verdict.refused("missing_field", "payload.flowVersion")
        /**
         * Only the flow version v9-flow-1 is accepted; absence and a wrong value are reported with
         * different codes.
         */
        if (!J.same(payload.opt("flowVersion"), "v9-flow-1")) return V9Verdict.refused("flow_version_mismatch", "payload.flowVersion")

        val seat = context.seat
        val intent = context.intent
        /**
         * An unmatched intent id is checked against the superseded list first, so a stale but once
         * valid id gets intent_superseded and anything else gets intent_unknown.
         */
        if (intent == null || intent.intentId != payload.opt("intentId")) {
            (payload.opt("intentId") as? String)?.let { id ->
                if (context.earlier?.contains(id) == true) return V9Verdict.refused("intent_superseded")
            }
            return V9Verdict.refused("intent_unknown")
        }
        /**
         * A stored expired status is refused before the seat is compared.
         */
        if (intent.status == "expired") return V9Verdict.refused("intent_expired")
        if (seat == null || seat.bindingId != payload.opt("bindingId")) return V9Verdict.refused("seat_mismatch")
        val generation = f.opt("connectionGeneration")
        /**
         * The payload generation and the stored seat generation must both equal the frame's
         * connectionGeneration, so a confirm carried over to a newer connection is refused.
         */
        if (payload.opt("controlGeneration") != generation || seat.controlGeneration != generation) {
            return V9Verdict.refused("connection_mismatch", "payload.controlGeneration")
        }
        /**
         * A waiting intent whose deadline has been reached counts as expired even though its
         * stored status has not changed yet.
         */
        if (intent.status == "waiting" && V9Rules.reached(context.nowUtc, intent.deadlineUtc)) {
            return V9Verdict.refused("intent_expired")
        }
        return ok
    }

    // ─────────────────────── confirm sample and withdrawal ───────────────────────

    class ConfirmSampleContext(
        val sessionId: String, val bindingId: String, val seatCommittedUtc: String,
        /** The stored record of this sample, or null when it has not been seen before. */
        val record: SampleRecord?,
        /** When the seat was revoked, if it was. */
        val revokedAtUtc: String?,
    )
    /**
     * Where a sample id was first recorded, used to detect replays across installations, sessions
     * or seats.
     */
    class SampleRecord(val installationId: String, val sessionId: String, val bindingId: String, val firstSeenUtc: String)

    /** Checks a confirmed sample against the seat commit time (5 000 ms of skew allowed) and
     *  against an earlier record of the same sample. */
    fun checkConfirmSample(location: JSONObject, context: ConfirmSampleContext): V9Verdict {
        /**
         * Each step tolerates a missing piece: a missing captured block or wallUtc leads to a null
         * time, and then the seat-time check is skipped.
         */
        val captured = (location.opt("sample") as? JSONObject)?.opt("captured") as? JSONObject
        val wall = J.epoch(captured?.opt("wallUtc") as? String)
        val seatCommitted = J.epoch(context.seatCommittedUtc)
        /**
         * A capture more than 5000 before the seat commit is refused: with a commit at 100000, a
         * capture at 95001 passes and one at 94999 is refused.
         */
        if (wall != null && seatCommitted != null && wall < seatCommitted - V9.LOCATION_SEAT_SKEW_MS) {
            return V9Verdict.refused("location_sample_before_seat", "sample.captured")
        }
        /**
         * A sample that has not been seen before needs no replay checks.
         */
        val record = context.record ?: return ok
        /**
         * Ownership is checked before session and seat, so a sample recorded for another
         * installation is always reported as not owned.
         */
        if (record.installationId != location.opt("installationId")) return V9Verdict.refused("location_not_owned", "installationId")
        /**
         * The same sample id presented for a different session or binding counts as a replay.
         */
        if (record.sessionId != context.sessionId || record.bindingId != context.bindingId)
            return V9Verdict.refused("location_sample_replayed", "sample.sampleId")
        val firstSeen = J.epoch(record.firstSeenUtc)
        val revoked = J.epoch(context.revokedAtUtc)
        /**
         * A sample first seen at or before the revocation time belongs to the revoked seat, so
         * reusing it is refused as shadowed; if either time is unknown this check is skipped.
         */
        if (revoked != null && firstSeen != null && firstSeen <= revoked)
            return V9Verdict.refused("location_sample_shadowed", "sample.sampleId")
        return ok
    }

    // ───────────────────────────── read decoders ─────────────────────────────

    // Checks one withdrawal entry of an intent.
    private fun withdrawalProblem(value: Any?, at: String): V9Verdict {
        // Refusals below carry the full entry path passed in, such as "intent.withdrawn.B".
        if (!J.obj(value)) return V9Verdict.refused("invalid_request", at)
        val o = value as JSONObject
        for ((name, shape) in listOf(
            "reason" to { it: Any? -> it is String && it in V9.revokingReasons },
            "receivedAt" to { it: Any? -> J.isStamp(it) },
            "controlGeneration" to nullable({ J.isId(it) }),
            "messageId" to nullable({ J.isId(it) }),
        )) member(o, name, shape).let { if (!it.ok) return under(it, at) }
        return ok
    }

    /**
     * Checks a stored intent snapshot; a wrong flowVersion gets flow_version_mismatch and every
     * other bad field gets invalid_request, with all paths under the given prefix.
     */
    internal fun intentProblem(value: Any?, at: String): V9Verdict {
        if (!J.obj(value)) return V9Verdict.refused("invalid_request", at)
        val o = value as JSONObject
        for ((name, shape) in listOf(
            "intentId" to { it: Any? -> J.isId(it) }, "sessionId" to { it: Any? -> J.isId(it) },
            "flowVersion" to { it: Any? -> J.same(it, "v9-flow-1") },
            "acceptedAt" to { it: Any? -> J.isStamp(it) }, "deadlineUtc" to { it: Any? -> J.isUtc(it) },
            "status" to { it: Any? -> J.oneOf(it, "waiting", "started", "expired") },
        )) member(o, name, shape, if (name == "flowVersion") "flow_version_mismatch" else "invalid_request")
            .let { if (!it.ok) return under(it, at) }
        // withdrawn is optional, but when present it must be an object keyed only by A or B.
        if (J.has(o, "withdrawn")) {
            if (!J.obj(o.opt("withdrawn"))) return V9Verdict.refused("invalid_request", "$at.withdrawn")
            val withdrawn = o.opt("withdrawn") as JSONObject
            for (role in withdrawn.keys()) {
                // A key other than A or B is reported at the withdrawn object, not at the key
                // itself.
                if (!J.oneOf(role, "A", "B")) return V9Verdict.refused("invalid_request", "$at.withdrawn")
                withdrawalProblem(withdrawn.opt(role), "$at.withdrawn.$role").let { if (!it.ok) return it }
            }
        }
        return ok
    }

    // A wrong flowVersion gets its own reason; any other bad field is invalid_request.
    private fun stepProblem(step: JSONObject, at: String): V9Verdict {
        // Each step must name a known step, carry only valid statuses and requirement names in
        // missing, and only A or B in missingSeats; an empty array passes both list checks.
        for ((name, shape) in listOf(
            "stepId" to knownStep, "flowVersion" to { it: Any? -> J.same(it, "v9-flow-1") },
            "status" to stepStatuses, "firstWaitAt" to nullable({ J.isStamp(it) }),
            "waitDeadlineUtc" to nullable({ J.isUtc(it) }),
            "missing" to { it: Any? -> J.array(it) && J.items(it).all { q -> isRequirement(q) } },
            "missingSeats" to { it: Any? -> J.array(it) && J.items(it).all { q -> roleShape(q) } },
            "reason" to nullable({ J.isReason(it) }),
        )) member(step, name, shape, if (name == "flowVersion") "flow_version_mismatch" else "invalid_request")
            .let { if (!it.ok) return under(it, at) }
        return ok
    }

    // Checks each field and reports refusals under the prefix.
    private fun fields(value: JSONObject, shapes: List<Pair<String, (Any?) -> Boolean>>, at: String, prefix: String = at): V9Verdict {
        // Each field is checked and its refusal moved under the prefix, stopping at the first
        // failing field.
        for ((name, shape) in shapes) {
            val verdict = under(member(value, name, shape, if (name == "flowVersion") "flow_version_mismatch" else "invalid_request"), prefix)
            if (!verdict.ok) return verdict
        }
        return ok
    }

    // Checks a run snapshot, its steps, seats and finalize block, then the cross-field run rules.
    internal fun runProblem(value: Any?, at: String): V9Verdict {
        // Checks a run snapshot; the returned verdict names the first bad field under the given
        // prefix, or comes from the run rules once every field is well shaped.
        if (!J.obj(value)) return V9Verdict.refused("invalid_request", at)
        val o = value as JSONObject
        // Presence is checked for every required field before any value, so a run lacking steps is
        // reported as missing_field even if runId is malformed.
        for (field in listOf("runId", "sessionId", "intentId", "flowVersion", "status", "startedAt", "stateVersion", "currentStep", "steps", "seats", "finalize"))
            if (!J.has(o, field)) return V9Verdict.refused("missing_field", "$at.$field")
        fields(o, listOf(
            "runId" to { it: Any? -> J.isId(it) }, "sessionId" to { it: Any? -> J.isId(it) },
            "intentId" to { it: Any? -> J.isId(it) }, "startedAt" to { it: Any? -> J.isStamp(it) },
            "stateVersion" to { it: Any? -> J.isUInt(it) }, "endedAt" to nullable({ J.isStamp(it) }),
            "reason" to nullable({ J.isReason(it) }), "flowVersion" to { it: Any? -> J.same(it, "v9-flow-1") },
            "status" to { it: Any? -> J.oneOf(it, *V9.runStatuses.toTypedArray()) },
            "currentStep" to { it: Any? -> J.isNull(it) || knownStep(it) },
            "steps" to { it: Any? -> J.array(it) }, "seats" to { it: Any? -> J.obj(it) },
        ), at).let { if (!it.ok) return it }
        // The field check has accepted steps as an array, which makes this cast valid; the list is
        // kept for the run rules at the end.
        val steps = o.opt("steps") as JSONArray
        val stepList = (0 until steps.length()).map { steps.opt(it) }
        // A non-object step is refused at "$at.steps", and a bad field inside a step is reported
        // under the same path without its index.
        for (item in stepList) { if (!J.obj(item)) return V9Verdict.refused("invalid_request", "$at.steps"); stepProblem(item as JSONObject, "$at.steps").let { if (!it.ok) return it } }
        val seats = o.opt("seats") as? JSONObject ?: return V9Verdict.refused("invalid_request", "$at.seats")
        for (role in seats.keys()) {
            // Seat keys must be A or B; any other key is refused at the seats object.
            if (!roleShape(role)) return V9Verdict.refused("invalid_request", "$at.seats")
            if (!J.obj(seats.opt(role))) return V9Verdict.refused("invalid_request", "$at.seats.$role")
            val seat = seats.opt(role) as JSONObject
            val seatFields = listOf(
                "bindingId" to { it: Any? -> J.isId(it) }, "installationId" to { it: Any? -> J.isId(it) },
                "role" to roleShape, "controlGeneration" to nullable({ J.isId(it) }),
                "testGeneration" to nullable({ J.isId(it) }), "testAttemptId" to nullable({ J.isId(it) }),
                "registered" to { it: Any? -> J.isBoolean(it) }, "entered" to nullable({ J.isBoolean(it) }),
                "exited" to nullable({ J.isBoolean(it) }),
            )
            // Seat refusals are placed under the seat's own path, such as "run.seats.A".
            fields(seat, seatFields, at, "$at.seats.$role").let { if (!it.ok) return it }
            // The key role equals the object's role; exited implies entered.
            if (!J.same(seat.opt("role"), role)) return inconsistent("$at.seats.$role.role")
            // exited true requires entered true; exited true with entered null or false is
            // refused.
            if (J.same(seat.opt("exited"), true) && !J.same(seat.opt("entered"), true)) return inconsistent("$at.seats.$role.exited")
        }
        // Stays empty when finalize is null, so the run rules receive no missing items in that
        // case.
        var missingItems: List<Any?> = emptyList()
        if (!J.isNull(o.opt("finalize"))) {
            if (!J.obj(o.opt("finalize"))) return V9Verdict.refused("invalid_request", "$at.finalize")
            val finalize = o.opt("finalize") as JSONObject
            fields(finalize, listOf(
                "enteredAt" to { it: Any? -> J.isStamp(it) }, "deadlineUtc" to { it: Any? -> J.isUtc(it) },
                "decidedAt" to nullable({ J.isStamp(it) }),
                "missing" to { it: Any? -> J.array(it) }, "reason" to nullable({ J.isReason(it) }),
            ), at, "$at.finalize").let { if (!it.ok) return it }
            val finalizeAt = "$at.finalize"
            // The finalize deadline must follow from enteredAt.
            val entered = FieldStamp.parse(finalize.getJSONObject("enteredAt"))
            // The stored deadline must equal the one derived from enteredAt, so a deadline edited
            // independently of enteredAt is inconsistent.
            if (finalize.opt("deadlineUtc") != V9Rules.finalizeDeadlineUtc(entered)) return inconsistent("$finalizeAt.deadlineUtc")
            // decidedAt must not be before enteredAt.
            val decided = stampOf(finalize, "decidedAt")
            // A null decidedAt skips the comparison; otherwise a decision earlier than entry is
            // inconsistent.
            if (decided != null && J.wall(decided) < J.wall(entered)) return inconsistent("$finalizeAt.decidedAt")
            missingItems = J.items(finalize.opt("missing"))
            // Item paths carry their index, for example "run.finalize.missing[2]", and the role
            // may also be server.
            for ((index, item) in missingItems.withIndex()) {
                if (!J.obj(item)) return V9Verdict.refused("invalid_request", "$finalizeAt.missing")
                fields(item as JSONObject, listOf(
                    "stepId" to knownStep,
                    "role" to { it: Any? -> J.oneOf(it, "A", "B", "server") },
                    "observationId" to nullable({ J.isId(it) }), "reason" to { it: Any? -> J.isReason(it) },
                ), at, "$finalizeAt.missing[$index]").let { if (!it.ok) return it }
            }
        }
        // Steps and finalize.missing items are cross-checked by the run rules.
        return V9Rules.runRules(
            o, stepList.map { it as JSONObject }, missingItems.map { it as JSONObject }, at,
        )
    }
}

/*
 * Builds shape predicates and per-member checks for incoming JSON objects, each yielding a
 * V9Verdict; member checks presence before shape, and under moves a refusal's field into a dotted
 * path beneath a parent prefix.
 */
/** Wire helpers for checking the shape of incoming JSON members. */

internal val nullableId: (Any?) -> Boolean = { v -> J.isNull(v) || J.isId(v) }

/** Returns `null` when the field is absent or `null`, otherwise the parsed stamp. */
fun JSONObject.stampOf(key: String): FieldStamp? =
    if (this.isNull(key)) null else FieldStamp.parse(this.getJSONObject(key))
@JvmName("stampOfMember") fun stampOf(value: JSONObject, key: String): FieldStamp? = value.stampOf(key)

/**
 * Wraps any shape so JSON null also passes, as nullableId does for ids.
 */
fun nullable(shape: (Any?) -> Boolean): (Any?) -> Boolean = { v -> J.isNull(v) || shape(v) }

fun member(
    value: JSONObject,
    field: String,
    shape: (Any?) -> Boolean,
    code: String = "invalid_request",
): V9Verdict = when {
    // Absence is always refused as missing_field, whatever code was passed.
    !J.has(value, field) -> V9Verdict.refused("missing_field", field)
    shape(value.opt(field)) -> V9Verdict.Ok
    else -> V9Verdict.refused(code, field)
}

/**
 * Example: a refusal on "id" under prefix "frame" becomes "frame.id", one with no field becomes
 * "frame.", and Ok passes through unchanged.
 */
fun under(verdict: V9Verdict, prefix: String): V9Verdict =
    if (verdict is V9Verdict.Refused) V9Verdict.Refused(verdict.code, "$prefix.${verdict.field ?: ""}") else verdict
