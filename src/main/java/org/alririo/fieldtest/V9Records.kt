/*
 * Turns JSON payloads into typed records. run reads a run with its seats, steps and finalize
 * block. intent reads an intent with its per-seat confirmations and withdrawals. control reads a
 * per-seat status map and calls intent and run on its nested objects, so their strictness carries
 * over: a required key missing there fails the whole control read. Seat maps are keyed by the JSON
 * object's keys and keep the order keys() returns them in. Required fields use get* calls that
 * throw when the key is absent, while optional ones turn an absent key or JSON null into Kotlin
 * null.
 */
package org.alririo.fieldtest

import java.math.BigInteger
import org.json.JSONObject

object V9Records {
  // Keeps only the string entries of a JSON array-like value.
  private fun strings(value: Any?): List<String> = J.items(value).mapNotNull { it as? String }

  /**
   * Strict reader: a missing required seat, step or finalize field throws JSONException, and a
   * step or finalize missing item that is not a JSONObject throws ClassCastException.
   */
  fun run(value: JSONObject): RunRecord {
    // An absent seats object yields an empty seat map rather than an error.
    val seats = value.optJSONObject("seats") ?: JSONObject()
    val seatMap = linkedMapOf<String, RunSeatRecord>()
    val keys = seats.keys()
    while (keys.hasNext()) {
      val seatId = keys.next()
      // Seat entries whose value is not a JSON object are skipped without error.
      val seat = seats.optJSONObject(seatId) ?: continue
      // The generations, testAttemptId, entered and exited become null when absent or JSON null,
      // but registered has no default and must be present.
      seatMap[seatId] =
          RunSeatRecord(
              bindingId = seat.getString("bindingId"),
              installationId = seat.getString("installationId"),
              role = seat.getString("role"),
              controlGeneration = if (seat.isNull("controlGeneration")) null else seat.getString("controlGeneration"),
              testGeneration = if (seat.isNull("testGeneration")) null else seat.getString("testGeneration"),
              testAttemptId = if (seat.isNull("testAttemptId")) null else seat.getString("testAttemptId"),
              registered = seat.getBoolean("registered"),
              entered = if (seat.isNull("entered")) null else seat.getBoolean("entered"),
              exited = if (seat.isNull("exited")) null else seat.getBoolean("exited"))
    }
    // Steps keep the order of the JSON array.
    val steps =
        J.items(value.opt("steps")).map { item ->
          val step = item as JSONObject
          RunStepRecord(
              stepId = step.getString("stepId"),
              status = step.getString("status"),
              firstWaitAt = stampOf(step, "firstWaitAt"),
              waitDeadlineUtc = if (step.isNull("waitDeadlineUtc")) null else step.getString("waitDeadlineUtc"),
              missing = strings(step.opt("missing")),
              missingSeats = strings(step.opt("missingSeats")),
              reason = if (step.isNull("reason")) null else step.getString("reason"))
        }
    // finalize stays null when the key is absent or not an object; when it is present, enteredAt
    // and deadlineUtc are required.
    val finalize =
        value.optJSONObject("finalize")?.let { f ->
          FinalizeRecord(
              enteredAt = FieldStamp.parse(f.getJSONObject("enteredAt")),
              deadlineUtc = f.getString("deadlineUtc"),
              decidedAt = stampOf(f, "decidedAt"),
              missing =
                  J.items(f.opt("missing")).map { item ->
                    val entry = item as JSONObject
                    MissingEvidence(
                        stepId = entry.getString("stepId"),
                        role = entry.getString("role"),
                        observationId = if (entry.isNull("observationId")) null else entry.getString("observationId"),
                        reason = entry.getString("reason"))
                  },
              reason = if (f.isNull("reason")) null else f.getString("reason"))
        }
    // stateVersion arrives as a decimal string parsed with BigInteger, so "42" gives 42 and a
    // non-numeric value throws NumberFormatException.
    return RunRecord(
        runId = value.getString("runId"),
        sessionId = value.getString("sessionId"),
        intentId = value.getString("intentId"),
        status = value.getString("status"),
        startedAt = FieldStamp.parse(value.getJSONObject("startedAt")),
        endedAt = stampOf(value, "endedAt"),
        reason = if (value.isNull("reason")) null else value.getString("reason"),
        stateVersion = BigInteger(value.getString("stateVersion")),
        currentStep = if (value.isNull("currentStep")) null else value.getString("currentStep"),
        steps = steps,
        seats = seatMap,
        finalize = finalize)
  }

  /**
   * Mixed strictness: a malformed confirmation sample or withdrawal entry is dropped quietly, but
   * missing confirmation fields or top-level intent fields still throw.
   */
  fun intent(value: JSONObject): IntentRecord {
    val confirmationMap = linkedMapOf<String, Confirmation>()
    val confirmations = value.optJSONObject("confirmations")
    if (confirmations != null) {
      val keys = confirmations.keys()
      while (keys.hasNext()) {
        val seatId = keys.next()
        val confirmation = confirmations.optJSONObject(seatId) ?: continue
        // runCatching turns any failure while building the sample, such as a missing permission or
        // sentAt, into a null sample, and the confirmation itself is still kept.
        val sample =
            confirmation.optJSONObject("sample")?.let { proof ->
              runCatching {
                ConfirmationSample(
                    permission = proof.getString("permission"),
                    sample = proof.getJSONObject("sample"),
                    sentAt = FieldStamp.parse(proof.getJSONObject("sentAt")),
                    ageNs = proof.nullableString("ageNs"))
              }.getOrNull()
            }
        confirmationMap[seatId] =
            Confirmation(
                intentId = confirmation.getString("intentId"),
                bindingId = confirmation.getString("bindingId"),
                role = confirmation.getString("role"),
                controlGeneration = confirmation.getString("controlGeneration"),
                sample = sample)
      }
    }
    val withdrawnMap = linkedMapOf<String, Withdrawal>()
    val withdrawn = value.optJSONObject("withdrawn")
    if (withdrawn != null) {
      val keys = withdrawn.keys()
      while (keys.hasNext()) {
        val seatId = keys.next()
        val entry = withdrawn.optJSONObject(seatId) ?: continue
        // The assignment runs only after Withdrawal is fully built, so a failing entry leaves no
        // key for that seat rather than a partial record.
        runCatching {
          withdrawnMap[seatId] =
              Withdrawal(
                  reason = entry.getString("reason"),
                  receivedAt = FieldStamp.parse(entry.getJSONObject("receivedAt")),
                  controlGeneration = entry.nullableString("controlGeneration"),
                  messageId = entry.getString("messageId"))
        }
      }
    }
    return IntentRecord(
        intentId = value.getString("intentId"),
        sessionId = value.getString("sessionId"),
        status = value.getString("status"),
        acceptedAt = FieldStamp.parse(value.getJSONObject("acceptedAt")),
        deadlineUtc = value.getString("deadlineUtc"),
        decidedAt = stampOf(value, "decidedAt"),
        confirmations = confirmationMap,
        runId = if (value.isNull("runId")) null else value.getString("runId"),
        missing = strings(value.opt("missing")),
        withdrawn = withdrawnMap)
  }

  // Missing or JSON null yields null; any other value is read as a string.
  private fun JSONObject.nullableString(key: String): String? {
    if (isNull(key)) {
      return null
    }
    return optString(key)
  }

  /**
   * Lenient reader: each missing sub-object is replaced by an empty JSONObject, so absent flags
   * read as false, absent role and installationId as empty strings, and absent generations as
   * null.
   */
  fun control(value: JSONObject): ControlRecord {
    val seatMap = linkedMapOf<String, SeatKnown>()
    val seats = value.optJSONObject("seats")
    if (seats != null) {
      val keys = seats.keys()
      while (keys.hasNext()) {
        val seatId = keys.next()
        val seat = seats.optJSONObject(seatId) ?: continue
        val control = seat.optJSONObject("control") ?: JSONObject()
        val test = seat.optJSONObject("test") ?: JSONObject()
        val location = seat.optJSONObject("location") ?: JSONObject()
        val observations = seat.optJSONObject("observations") ?: JSONObject()
        val upload = seat.optJSONObject("upload") ?: JSONObject()
        // Without a last object, last falls back to LastGate.unknown rather than null, and
        // the ingested and batches counters default to the string "0".
        seatMap[seatId] =
            SeatKnown(
                role = seat.optString("role"),
                installationId = seat.optString("installationId"),
                controlOnline = control.optBoolean("online"),
                controlGeneration = control.nullableString("generation"),
                controlAcknowledged = control.optBoolean("acknowledged"),
                testOnline = test.optBoolean("online"),
                testGeneration = test.nullableString("generation"),
                eligible = location.optBoolean("eligible"),
                sample =
                    location.optJSONObject("sample")?.let {
                      // A sample, when present, must carry sampleId, capturedUtc and permission;
                      // only accuracyM may be absent or null.
                      PeerSample(
                          sampleId = it.getString("sampleId"),
                          capturedUtc = it.getString("capturedUtc"),
                          permission = it.getString("permission"),
                          accuracyM = if (it.isNull("accuracyM")) null else it.optDouble("accuracyM"))
                    },
                revoked =
                    location.optJSONObject("revoked")?.let {
                      Revocation(it.getString("reason"), it.getString("at"))
                    },
                last =
                    location.optJSONObject("last")?.let { gate ->
                      LastGate(
                          usage = gate.optString("usage"),
                          at = gate.nullableString("at"),
                          reason = gate.nullableString("reason"),
                          sampleId = gate.nullableString("sampleId"),
                          capturedUtc = gate.nullableString("capturedUtc"),
                          ageNs = gate.nullableString("ageNs"),
                          accuracyM = if (gate.isNull("accuracyM")) null else gate.optDouble("accuracyM"),
                          permission = gate.nullableString("permission"))
                    }
                        ?: LastGate.unknown,
                ingested = observations.optString("ingested", "0"),
                lastAt = observations.nullableString("lastAt"),
                uploadBatches = upload.optString("batches", "0"),
                lastCommitUtc = upload.nullableString("lastCommitUtc"),
                lateObservations = observations.nullableString("late")?.let { J.big(it) },
                evidence =
                    seat.optJSONObject("evidence")?.let {
                      // Evidence is all-or-nothing: if the evidence object exists, expected,
                      // proved, late and missing must all be present as strings.
                      SeatEvidence(
                          expected = J.big(it.getString("expected")),
                          proved = J.big(it.getString("proved")),
                          late = J.big(it.getString("late")),
                          missing = J.big(it.getString("missing")),
                          decidedUtc = it.nullableString("decidedUtc"))
                    })
      }
    }
    // Nested intent and run are parsed only when present as objects, and because both readers are
    // strict, a malformed nested record throws out of control.
    return ControlRecord(
        stateVersion = BigInteger(value.getString("stateVersion")),
        intent = value.optJSONObject("intent")?.let(::intent),
        run = value.optJSONObject("run")?.let { run(it) },
        seats = seatMap)
  }
}
