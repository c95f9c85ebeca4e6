/*
 * Tests the rules under the jobs one group at a time, calling the code that applies each rule
 * directly instead of going through a screen. The groups are reply shapes, intent and control
 * parsing, request gates, the location ledger, the run plan, home-return and terminal-sync
 * sorting, ControlSeats, FieldStore and clock samples. run builds records through the server's own
 * Run class, so the shape checks see replies as a server makes them. me is the one installation id
 * that the records, gates and ledgers here are bound to.
 */
package org.alririo.fieldtest

import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.time.Instant
import org.alririo.fieldtest.server.Run
import org.alririo.fieldtest.server.Seat as ServerSeat
import org.alririo.fieldtest.server.Session
import org.alririo.fieldtest.server.StandInServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on, each group through the code that applies it. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val me = "11111111-1111-4111-8111-111111111111"
    private val clock = FieldClock()
    private val precise = LocationAuthority("precise", true)

    /**
     * The refusal code of a verdict, or null when the verdict is not a refusal.
     */
    private fun refused(verdict: V9Verdict) = (verdict as? V9Verdict.Refused)?.code

    /**
     * A sample captured at the given stamp, with a fresh sample id and fixed coordinates, provider
     * and 5 m accuracy.
     */
    private fun sample(at: FieldStamp) = json(
        "sampleId" to id(), "captured" to at.wire(), "latitude" to 31.2, "longitude" to 121.4,
        "coordinateSystem" to "WGS84", "provider" to "gps", "accuracyM" to 5.0,
    )

    /** A run record as a server makes it: running at step 1, or ended by the creator. */
    private fun run(ended: Boolean): JSONObject {
        // The server is built on port 0 and never started; it only owns the session.
        val session = Session(StandInServer(0, File("target/unused.p12")), id(), 42, "2025-06-01T08:00:00Z", null, null)
        // Seat A belongs to me and seat B to a fresh installation.
        session.seats["A"] = ServerSeat("A", id(), me)
        session.seats["B"] = ServerSeat("B", id(), id())
        val run = Run(session, id())
        run.begin()
        // abort with reason aborted turns the same record into an ended one.
        if (ended) run.abort("aborted")
        return run.json()
    }

    @Test
    fun v9WireRefusesReplyShapesTheAppCannotUse() {
        assertNull(V9Wire.runProblem(run(false), "run").let(::refused))
        assertNull(V9Wire.runProblem(run(true), "run").let(::refused))
        // A running record may not carry an end; a finished one may not leave a step open.
        assertTrue(refused(V9Wire.runProblem(run(false).put("endedAt", clock.now().wire()), "run")) != null)
        // An ended record with step 23 reopened as running, which the check must refuse.
        val open = run(true).apply { getJSONArray("steps").getJSONObject(23).put("status", "running").put("reason", JSONObject.NULL) }
        assertTrue(refused(V9Wire.runProblem(open, "run")) != null)
        // Even a running record must carry the endedAt key, or it is refused as missing_field.
        assertEquals("missing_field", refused(V9Wire.runProblem(run(false).apply { remove("endedAt") }, "run")))
        // The decided status: no window means interrupted; a missing item or open required step, partial.
        val passed = V9.steps.map { V9Rules.StepOutcome(it.stepId, "passed", it.required) }
        // A skipped window gives interrupted even though every step passed.
        assertEquals("interrupted", V9Rules.terminalStatus(false, "skipped", passed, 0))
        // One missing item turns the result into partial.
        assertEquals("partial", V9Rules.terminalStatus(false, "passed", passed, 1))
        // A skipped upload step that is not required still leaves the run completed.
        assertEquals("completed", V9Rules.terminalStatus(false, "passed", passed.dropLast(1) + V9Rules.StepOutcome(V9.STEP_UPLOAD, "skipped", false), 0))
        // The session list takes two-digit codes only, and the first route has no flow version.
        assertNull(V9Wire.listProblem(json("items" to JSONArray(listOf(json("sessionId" to id(), "displayCode" to 42))))))
        assertTrue(V9Wire.listProblem(json("items" to JSONArray(listOf(json("sessionId" to id(), "displayCode" to 9))))) != null)
        assertTrue(V9Wire.checkFirstVersions(versioned()).ok)
        // The first route's versions pass only without a flowVersion.
        assertFalse(V9Wire.checkFirstVersions(versioned().put("flowVersion", V9.FLOW)).ok)
        // recordVersion set to the number 1 is refused.
        assertFalse(V9Wire.checkVersions(v9Versions().put("recordVersion", 1)).ok)
    }

    @Test
    fun v9RecordsParseIntentsAndControlStatesStrictlyWhereTheyMust() {
        val intent = json(
            "intentId" to id(), "sessionId" to id(), "flowVersion" to V9.FLOW, "status" to "waiting",
            "acceptedAt" to clock.now().wire(), "deadlineUtc" to "2025-06-01T08:00:10.000Z", "decidedAt" to null,
            "confirmations" to json("A" to json("intentId" to id(), "bindingId" to id(), "role" to "A", "controlGeneration" to id())),
            "runId" to null, "missing" to JSONArray(listOf("B")),
        )
        val parsed = V9Records.intent(intent)
        // A has confirmed and B is listed missing, so only A counts as confirmed and the intent
        // still waits.
        assertTrue(parsed.confirmed("A") && !parsed.confirmed("B") && parsed.waiting)
        intent.getJSONObject("confirmations").getJSONObject("A").remove("bindingId")
        // Parsing is strict: a confirmation without a bindingId throws instead of being skipped.
        assertThrows(JSONException::class.java) { V9Records.intent(intent) }
        assertTrue(refused(V9Wire.intentProblem(intent.put("status", "maybe"), "intent")) != null)
        // stateVersion arrives as a decimal string and is parsed to a BigInteger.
        val control = V9Records.control(json("stateVersion" to "7", "intent" to null, "run" to run(false),
            "seats" to json("B" to json("installationId" to me, "role" to "B"))))
        assertEquals(BigInteger("7"), control.stateVersion)
        // A seat sent with no last gate reads as not known.
        assertFalse(control.seats.getValue("B").last.known)
        assertTrue(V9Rules.checkControlState(json("stateVersion" to "7", "intent" to null, "run" to null)).ok)
        // The same state with a numeric stateVersion fails the check.
        assertFalse(V9Rules.checkControlState(json("stateVersion" to 7, "intent" to null, "run" to null)).ok)
    }

    @Test
    fun requestGateBindsEvidenceToTheInstallationAndEscapesHeaders() {
        val at = clock.now()
        // Evidence with no sample because permission is denied: the envelope says missing with
        // location_permission_denied, and the reference status is denied.
        val missing = LocationEvidence(LocationUsage.MISSING, "denied", null, LocationMissing.PERMISSION_DENIED, null, at)
        val envelope = RequestGate.envelope(me, missing)
        assertEquals("missing", envelope.getString("state"))
        assertEquals("location_permission_denied", envelope.getString("reason"))
        assertEquals("denied", missing.reference().getString("status"))
        // A new sample aged 0 passes the gate, and its reference status is valid.
        val used = LocationEvidence(LocationUsage.NEW, "precise", sample(at), null, 0, at)
        val gate = RequestGate.issue(me, used) as Gate.Pass
        assertEquals("valid", used.reference().getString("status"))
        // Every header character must be printable ASCII, 0x20 to 0x7e.
        assertTrue(RequestGate.headers(gate, "run-1").getString("X-Pvp-Location").all { it.code in 0x20..0x7e })
        assertEquals("\\u4e2d", RequestGate.ascii(json("x" to "中")).substringAfter(":\"").substringBefore("\""))
        // A gate issued for me is refused as location_not_owned when checked against another
        // installation id.
        assertEquals("location_not_owned", refused(V9Wire.checkGate(RequestGate.wire(gate), id())))
    }

    @Test
    fun locationLedgerUsesASampleOnceThenReusesAndWithdrawsItWhenAccessGoes() {
        val boundary = clock.now()
        // A ledger for a fresh session and binding, seat A and me, opened at boundary.
        var ledger = LocationLedger.open(id(), id(), "A", me, boundary)
        val taken = sample(clock.now())
        // A mock location is refused, and the home ledger, which has no session, refuses even a
        // real sample.
        assertEquals(LocationLedger.Refusal.MOCK, ledger.offer(TakenLocation(taken, true), clock.now(), precise).refusal)
        assertEquals(LocationLedger.Refusal.NO_SESSION, LocationLedger.home(me).offer(TakenLocation(taken, false), clock.now(), precise).refusal)
        ledger = ledger.offer(TakenLocation(taken, false), clock.now(), precise).ledger
        // The first prepare uses the held sample as NEW; preparing again from the returned ledger
        // gives REUSED.
        val first = ledger.prepare(clock.now(), precise)
        assertEquals(LocationUsage.NEW, first.evidence.usage)
        assertEquals(LocationUsage.REUSED, first.ledger.prepare(clock.now(), precise).evidence.usage)
        // Approximate permission leaves the precise sample unused, so the evidence is MISSING.
        assertEquals(LocationUsage.MISSING, ledger.prepare(clock.now(), LocationAuthority("approximate", true)).evidence.usage)
        // With services off the reason is SERVICES_OFF, and the returned ledger no longer holds
        // the sample.
        val revoked = ledger.prepare(clock.now(), LocationAuthority("precise", false))
        assertEquals(LocationMissing.SERVICES_OFF, revoked.evidence.missing)
        assertNull(revoked.ledger.held)
        // otherSession yields evidence without a sample, marked OTHER_SESSION.
        assertEquals(LocationMissing.OTHER_SESSION, ledger.otherSession(clock.now(), precise).evidence.missing)
        // Restored only for its own session.
        val stored = ledger.json()
        assertTrue(LocationLedger.read(stored, ledger.sessionId, ledger.bindingId, "A", me, clock.now()).held != null)
        assertNull(LocationLedger.read(stored, id(), ledger.bindingId, "A", me, clock.now()).held)
    }

    @Test
    fun runPlanActsOnlyOnWhatThisSeatOwns() {
        // STEP_DOWN_FIRST belongs to B alone, STEP_FINALIZE is not B's, the controlled drop is
        // both seats', and the window is not B's.
        assertTrue(RunPlan.acts(V9.STEP_DOWN_FIRST, "B") && !RunPlan.acts(V9.STEP_DOWN_FIRST, "A"))
        assertFalse(RunPlan.acts(V9.STEP_FINALIZE, "B"))
        assertTrue(RunPlan.acts(V9.STEP_CONTROLLED_DROP, "B") && RunPlan.acts(V9.STEP_CONTROLLED_DROP, "A"))
        assertFalse(RunPlan.acts(V9.STEP_WINDOW, "B"))
        val record = V9Records.run(run(false))
        // In a running record B's first due step is the handshake, and once B has done it nothing
        // is due.
        assertEquals(V9.STEP_HANDSHAKE, RunPlan.due(record, "B", emptySet())?.stepId)
        assertNull(RunPlan.due(record, "B", setOf(V9.STEP_HANDSHAKE)))
        // Step 0 set to waiting on seat A: nothing is then due for B.
        val waiting = run(false).apply {
            getJSONArray("steps").getJSONObject(0).put("status", "waiting").put("missingSeats", JSONArray(listOf("A")))
        }
        assertNull(RunPlan.due(V9Records.run(waiting), "B", emptySet()))
        val ended = V9Records.run(run(true))
        // An ended run has nothing due, and every step settled for B is one that B acts on.
        assertNull(RunPlan.due(ended, "A", emptySet()))
        assertTrue(RunPlan.settled(ended, "B", emptySet()).none { RunPlan.acts(it.stepId, "B").not() })
        val step = record.step(V9.STEP_HANDSHAKE)
        // Both pongs must carry generation g; a heartbeat pong from old leaves the step undone.
        assertTrue(RunPlan.clockDone(step, false, "g", mapOf("clock.pong" to "g", "heartbeat.pong" to "g")))
        assertFalse(RunPlan.clockDone(step, false, "g", mapOf("clock.pong" to "g", "heartbeat.pong" to "old")))
    }

    @Test
    fun homeReturnAndTerminalSyncSortAnswersFromFailures() {
        val tracked = HomeReturn(id(), id(), 42, 1_000L)
        val answer = json("sessionId" to tracked.sessionId, "runId" to tracked.runId, "peerState" to "waiting", "selfReturned" to true)
        // A 200 answer for the tracked session and run is Answered with the returned flag and the
        // peer state; another runId makes it other_session.
        assertEquals(HomeReturnVerdict.Answered(true, "waiting"), HomeReturnRule.classify(200, null, answer, tracked))
        assertEquals(HomeReturnVerdict.NotAnswered("other_session"), HomeReturnRule.classify(200, null, JSONObject(answer.toString()).put("runId", id()), tracked))
        // A 404 is sorted by its code: http_404 means route_absent and run_not_found means
        // not_a_seat, while a 503 stays NotAnswered.
        assertEquals("route_absent", (HomeReturnRule.classify(404, "http_404", null, tracked) as HomeReturnVerdict.NotAvailable).cause)
        assertEquals("not_a_seat", (HomeReturnRule.classify(404, "run_not_found", null, tracked) as HomeReturnVerdict.NotAvailable).cause)
        assertEquals(HomeReturnVerdict.NotAnswered("service"), HomeReturnRule.classify(503, "http_503", null, tracked))
        val answered = tracked.copy(peer = "waiting", answeredAt = 10_000L)
        // Answered at 10_000, a new test is still held at 25_000 and released at 25_001, 15_000
        // later.
        assertTrue(HomeReturnRule.holdsNewTest(answered, 25_000L))
        assertFalse(HomeReturnRule.holdsNewTest(answered, 25_001L))

        val ended = run(true)
        val session = ended.getString("sessionId")
        val runId = ended.getString("runId")
        // An ended run for the tracked session and run is Decided; another runId gives other_run,
        // and a running record gives run_not_decided.
        assertTrue(TerminalSyncRule.classify(200, null, json("run" to ended), session, runId) is TerminalSyncVerdict.Decided)
        assertEquals(TerminalSyncVerdict.NotAnswered("other_run"), TerminalSyncRule.classify(200, null, json("run" to ended), session, id()))
        assertEquals(TerminalSyncVerdict.NotAnswered("run_not_decided"), TerminalSyncRule.classify(200, null, json("run" to run(false).put("sessionId", session).put("runId", runId)), session, runId))
        // A 409 run_exists is NotAvailable, while status 0 with network_unconfirmed stays
        // NotAnswered.
        assertTrue(TerminalSyncRule.classify(409, "run_exists", null, session, runId) is TerminalSyncVerdict.NotAvailable)
        assertTrue(TerminalSyncRule.classify(0, "network_unconfirmed", null, session, runId) is TerminalSyncVerdict.NotAnswered)
        // The wait runs from 250 ms on the first attempt to 15_000 ms on attempt MAX_ATTEMPTS.
        assertEquals(listOf(250L, 15_000L), listOf(TerminalSyncRule.waitMs(1), TerminalSyncRule.waitMs(TerminalSyncRule.MAX_ATTEMPTS)))
    }

    @Test
    fun controlSeatsKeepOnlyTheNewestStateOfTheirSessionAndRun() {
        val seats = ControlSeats()
        val record = V9Records.run(run(false))
        fun control(version: String) = V9Records.control(json("stateVersion" to version, "intent" to null, "run" to null,
            "seats" to json("B" to json("installationId" to me, "role" to "B"))))
        assertTrue(seats.update("s", record, control("5")))
        // Version 5 again in the same session and run is not newer, so update keeps the held state
        // and returns false.
        assertFalse(seats.update("s", record, control("5")))
        assertEquals(me, seats.forSeat("s", record, "B", me)?.installationId)
        // forSeat answers only for the held session and only when the seat's installation id
        // matches.
        assertNull(seats.forSeat("s", record, "B", id()))
        assertNull(seats.forSeat("other", record, "B", me))
        // Another session replaces the held state even at the lower version 1, since versions are
        // compared only within one session and run.
        assertTrue(seats.update("other", record, control("1")))
        seats.clear()
        // After clear, no seat is found for any session.
        assertNull(seats.forSeat("other", record, "B", me))
    }

    @Test
    fun fieldStoreKeepsScopesApartAndQueuesUntilAcknowledged() {
        val app = RuntimeEnvironment.getApplication()
        // Two stores in one app, under scopes that differ only in the installation id.
        val mine = FieldStore(app, "localhost:8443/$me")
        val other = FieldStore(app, "localhost:8443/${id()}")
        fun row(session: String) = json("observationId" to id(), "sessionId" to session, "at" to clock.now().wire())
        mine.observation(1, row("s1"))
        mine.observation(2, row("s2"))
        other.observation(3, row("s1"))
        // mine has two pending rows, one in s1; the row from other is not counted.
        assertEquals(2, mine.pendingCount())
        assertEquals(1, mine.pendingCount("s1"))
        // Claims the s2 rows and acknowledges them, leaving only s1 pending.
        val claimed = mine.claim(id(), "s2", null)
        mine.acknowledge(claimed.map { it.getString("observationId") })
        assertEquals(listOf("s1"), mine.pendingSessions())
        val out = ByteArrayOutputStream()
        mine.export(out, mine.sequence(), false, null)
        // Three observation lines are expected, although mine took two rows and acknowledged one.
        assertEquals(3, out.toString().lines().count { it.contains("observationId") })
    }

    @Test
    fun clockSamplesBoundTheOffsetOnlyWhenConsistent() {
        // Every stamp shares source s and the epoch wall time; at lets a stamp move to another
        // domain.
        val t1 = FieldStamp(100, "s", "d", Instant.EPOCH)
        fun at(ns: Long, domain: String = "x") = FieldStamp(ns, "s", domain, Instant.EPOCH)
        val payload = json("heartbeatId" to "h", "t1" to t1.wire(), "t2" to at(130).wire(), "t3" to at(140).wire(), "serviceInstanceId" to "i")
        // t1 = 100, t2 = 130, t3 = 140, t4 = 200: round trip (200 − 100) − (140 − 130) = 90, yet
        // the sample is excluded as drift_unvalidated.
        val sample = clockSample(me, "g", payload, FieldStamp(200, "s", "d", Instant.EPOCH))
        assertEquals("excluded", sample.getString("status"))
        assertEquals("drift_unvalidated", sample.getString("reason"))
        assertEquals("90", sample.getString("roundTripNs"))
        assertEquals("-70", sample.getJSONObject("offset").getString("lowerNs"))
        // A reply received in another clock domain gives clock_domain_mismatch.
        assertEquals("clock_domain_mismatch", clockSample(me, "g", payload, FieldStamp(200, "s", "other", Instant.EPOCH)).getString("reason"))
        // t3 at 120 falls before t2 at 130, which gives contradictory_timestamps.
        payload.put("t3", at(120).wire())
        assertEquals("contradictory_timestamps", clockSample(me, "g", payload, FieldStamp(200, "s", "d", Instant.EPOCH)).getString("reason"))
    }
}
