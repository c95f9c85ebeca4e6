package org.alririo.fieldtest

import java.math.BigInteger
import org.json.JSONObject

/**
 * Drives one field-test session from this device. It submits start requests over http, sends start
 * confirmations over control, and folds incoming intent, run and control-state records into the
 * fields below. Those fields are then compared on later calls to drop duplicates, stale snapshots
 * and replies from an earlier session.
 */
class FieldController(
    private val store: FieldStore,
    private val http: FieldTransport,
    private val control: FieldTransport,
    private val test: FieldTransport,
    private val config: InstallationConfig,
    private val sampler: DeviceSampler,
    private val clock: FieldClock,
    private val flow: RunFlow,
) {
    /**
     * Built from the same store, sampler, clock, flow and config; its update result decides
     * whether applyControl may clear the contradiction status.
     */
    internal val controlSeats = ControlSeats(store, sampler, clock, flow, config)

    /**
     * While null, applyIntent, confirm and receivedConfirmation return at once, so an intent is
     * neither stored nor confirmed before a role exists.
     */
    internal var role: String? = null
    internal var generation: String? = null
    /**
     * Required by confirm, which writes it as the frame generation, inside the payload, and as
     * controlPlane on recorded events.
     */
    internal var controlGeneration: String? = null
    internal var binding: JSONObject? = null
    private var testReconnect = false
    /**
     * Same units as clock.now().ns; ensureTestConnection measures the reconnect delay from it.
     */
    private var droppedAt: Long? = null
    internal var sessionClosed = false
    internal var status: String? = null
    private var intent: IntentRecord? = null
    private var run: RunRecord? = null
    /**
     * Highest stateVersion applied for the current runId; applyRun accepts only a strictly greater
     * value for the same run.
     */
    private var appliedRun: BigInteger? = null
    private var startRequest: JSONObject? = null
    /**
     * Set before the http call and cleared in its callback, so repeated submitStart calls send at
     * most one start at a time.
     */
    private var startInFlight = false
    /**
     * Holds the intentId whose confirmation is outstanding. It is cleared on a failed send, before
     * a retry, on started, and once this role's confirmation is seen.
     */
    private var confirmInFlight: String? = null
    /**
     * Makes confirm_received recorded at most once per intentId.
     */
    private var confirmReceived: String? = null
    private var confirmMessage: String? = null
    private var confirmedIntent: String? = null
    /**
     * Signature of the last refused control state, used so identical refusals add only one
     * evidence entry.
     */
    private var lastRefusedControl: String? = null
    /**
     * Makes intent_expired recorded, and the pending start cleared, once per intentId.
     */
    private var expiredNoted: String? = null
    private var endAttempt: String? = null
    /**
     * Set together with sessionClosed or endAttempt, it makes applyRun accept only the expected
     * run; a terminal run record clears it.
     */
    private var endUnconfirmed = false
    private var rawRun: JSONObject? = null
    private var rawIntent: JSONObject? = null
    private var knownRunId: String? = null
    internal var eventView: List<String>? = null

    /**
     * Read by confirm, so it must be assigned before any waiting intent arrives, or the access
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var ledger: LocationLedger
    private var selfChecks = 0

    /**
     * Checks the outgoing body with this installation id and role "A". A refusal only counts and
     * records evidence; submitStart still sends the body.
     */
    private fun selfCheckStart(body: JSONObject) {
        val verdict = V9Wire.checkStartRequest(body, V9Wire.StartContext(config.installationId, "A"))
        if (verdict is V9Verdict.Refused) {
            selfChecks++
            store.evidence(
                json(
                    "versions" to v9Versions(),
                    "kind" to "self_check",
                    "at" to clock.now().wire(),
                    "operation" to "start",
                    "code" to verdict.code,
                    "field" to verdict.field,
                ),
            )
        }
    }

    /**
     * Returns silently when there is no pending request or session, a start is in flight, or an
     * end is underway or done, or when the gate does not pass. The stored request stays for a
     * later call in all these cases.
     */
    private fun submitStart() {
        val req = startRequest ?: return
        val session = session ?: return
        if (startInFlight) return
        if (endAttempt != null || sessionClosed) return
        val intentId = req.getString("intentId")
        val gate = gate("start.request", json("intentId" to intentId), "https")
        if (gate !is Gate.Pass) return
        // Versions, the intentId and clickedAt come from the stored request, and the gate's
        // submission wire is attached.
        val body = with(
            v9Versions(),
            "intentId" to intentId,
            "clickedAt" to req.getJSONObject("clickedAt"),
        ).put("submission", RequestGate.wire(gate))
        selfCheckStart(body)
        startInFlight = true
        status = "已发起开始 · 等待双端确认"
        http.request(listOf("v1", "sessions", session, "start"), body) { reply ->
            safe {
                // Cleared before the session comparison, so a stale reply still frees the flag for
                // the new session.
                startInFlight = false
                if (this.session != session) return@safe
                val intent = reply.data as? JSONObject
                if (intent != null) {
                    // A returned intent that fails the shape check is not applied; the control
                    // state is resynced instead.
                    if (V9Wire.intentProblem(intent, "intent") is V9Verdict.Refused) {
                        status = "开始意图回执格式不符 · 正在重新同步"
                        resyncControlState()
                        return@safe
                    }
                    record("start_accepted", json("intentId" to intentId),
                        json("kind" to "start", "intent" to intent, "confirmation" to null),
                        stamp = reply.at, channel = "https", direction = "inbound")
                    applyIntent(V9Records.intent(intent), intent, "http")
                } else {
                    record("start_refused", json("intentId" to intentId),
                        with(json("kind" to "start", "intent" to (rawIntent ?: JSONObject()),
                            "confirmation" to null), "code" to reply.error),
                        stamp = reply.at, channel = "https", direction = "inbound")
                    // run_exists and any unlisted error drop the pending request for good, and
                    // run_exists also resyncs. intent_in_progress and network_unconfirmed keep it,
                    // so a later submitStart can send it again.
                    when (reply.error) {
                        "run_exists" -> {
                            startRequest = null; store.put("start_request", null)
                            resyncControlState()
                        }
                        "intent_in_progress" -> resyncControlState()
                        // 结果未知：保留待发的开始请求。
                        "network_unconfirmed" -> status = errorLabel(reply.error)
                        else -> {
                            status = errorLabel(reply.error)
                            startRequest = null; store.put("start_request", null)
                        }
                    }
                }
            }
        }
    }

    /**
     * Null is ignored. A malformed raw intent is never partly applied; it triggers a resync.
     */
    private fun applyIntentRaw(raw: JSONObject?, source: String) {
        if (raw == null) return
        if (V9Wire.intentProblem(raw, "intent") is V9Verdict.Refused) {
            status = "开始意图记录格式不符 · 正在重新同步"
            resyncControlState()
            return
        }
        applyIntent(V9Records.intent(raw), raw, source)
    }

    /**
     * When the status is waiting and this role has not confirmed, a confirmation is sent. A
     * confirmed waiting, started or expired intent records confirm_received once this role's
     * confirmation is present. Other status values only replace the stored intent.
     */
    private fun applyIntent(incoming: IntentRecord, raw: JSONObject?, source: String) {
        val s = role ?: return
        intent = incoming
        rawIntent = raw
        when (incoming.status) {
            "waiting" -> {
                if (!incoming.confirmed(s)) {
                    confirm(incoming)
                } else {
                    receivedConfirmation(incoming)
                }
            }
            "started" -> {
                receivedConfirmation(incoming)
                confirmInFlight = null
                startRequest = null
                // The stored copy is cleared as well, so the started intent's request is not
                // resubmitted from the store.
                store.put("start_request", null)
            }
            "expired" -> {
                receivedConfirmation(incoming)
                if (expiredNoted != incoming.intentId) {
                    expiredNoted = incoming.intentId
                    record("intent_expired", json("intentId" to incoming.intentId),
                        json("kind" to "start", "intent" to raw, "confirmation" to null),
                        channel = "ws", direction = "inbound",
                        controlPlane = controlGeneration)
                    status = "开始确认到期 · 缺少 ${incoming.missing.joinToString("、")} 端的确认 · 可以重新开始"
                    startRequest = null
                    store.put("start_request", null)
                    // Cleared so that a new start can be made after expiry.
                    confirmedIntent = null
                }
            }
        }
    }

    /** 发送本端的开始确认；三秒后意图仍在等待本端确认则重发。 */
    private fun confirm(held: IntentRecord) {
        // A missing generation, seat bindingId or role returns without scheduling any retry; only
        // a full pass through the checks below schedules one.
        val generation = controlGeneration ?: return
        val seat = binding?.getJSONObject("seat") ?: return
        val binding = string(seat, "bindingId") ?: return
        val role = role ?: return
        if (confirmInFlight == held.intentId) return
        // The ledger must accept the sampler's current authority before anything is sent.
        if (!ledger.confirmable(sampler.authority())) return
        val stamp = clock.now()
        val gate = gate("start.confirm", json("intentId" to held.intentId), "control")
        if (gate !is Gate.Pass) return
        val evidence = gate.evidence
        // A passing gate without present evidence is treated like a refusal, since the record
        // below needs evidence.reference().
        if (evidence == null || !evidence.present) return
        val frame = WireFrame(
            "start.confirm",
            session,
            generation,
            json(
                "intentId" to held.intentId,
                "flowVersion" to "v9-flow-1",
                "bindingId" to binding,
                "controlGeneration" to generation,
                "device" to stamp.wire(),
            ),
            linkage = json(
                "intentId" to held.intentId,
                "bindingId" to binding,
                "connectionKind" to "control",
            ),
        )
        frame.submission = RequestGate.wire(gate)
        val sent = control.send(frame.encode())
        // Kept even when the send failed, so it always holds the last frame's message id.
        confirmMessage = frame.message
        record(
            "confirm_submitted",
            with(frame.links, "messageId" to frame.message, "attemptId" to gate.attemptId),
            json(
                "kind" to "start",
                "intent" to (rawIntent ?: JSONObject()),
                "confirmation" to json(
                    "intentId" to held.intentId,
                    "bindingId" to binding,
                    "role" to role,
                    "controlGeneration" to generation,
                    "messageId" to frame.message,
                ),
            ),
            stamp = stamp,
            channel = "ws",
            direction = if (sent) "outbound" else "local",
            controlPlane = generation,
            evidence = evidence.reference(),
        )
        confirmInFlight = held.intentId
        // After a failed send the flag is cleared at once, so the next applyIntent can confirm
        // again without waiting for the timer.
        if (!sent) confirmInFlight = null
        // Each retry calls confirm, which schedules another check, so resends repeat every 3000 ms
        // while the same intent stays waiting and unconfirmed by this role.
        later(3000) {
            val current = intent
            if (current != null && current.waiting && current.intentId == held.intentId && !current.confirmed(role)) {
                confirmInFlight = null
                confirm(current)
            }
        }
    }

    private fun receivedConfirmation(held: IntentRecord) {
        val role = role ?: return
        if (confirmReceived == held.intentId || !held.confirmed(role)) return
        confirmReceived = held.intentId
        confirmInFlight = null
        // This role's own confirmation is read from the raw intent; when absent, the record gets
        // an empty object and a null controlGeneration.
        val own = rawIntent?.optJSONObject("confirmations")?.optJSONObject(role)
        record("confirm_received", json(
            "intentId" to held.intentId,
            "controlGeneration" to own?.let { string(it, "controlGeneration") },
        ), json("kind" to "start", "intent" to (rawIntent ?: JSONObject()),
            "confirmation" to (own ?: JSONObject())),
            channel = "ws", direction = "inbound",
            controlPlane = controlGeneration)
    }

    /**
     * confirmReceived and expiredNoted are kept, so those per-intent records are not repeated for
     * an intent that is seen again.
     */
    internal fun leaveIntent() {
        intent = null; rawIntent = null
        confirmInFlight = null; confirmedIntent = null
    }

    /**
     * A missing run and a malformed run both lead to a resync. A malformed run also records
     * apply_skipped with the refusal code.
     */
    private fun applyRunRaw(raw: JSONObject?, source: String) {
        if (raw == null) {
            status = "运行记录缺失 · 正在重新同步"
            resyncControlState()
            return
        }
        val problem = V9Wire.runProblem(raw, "payload.run")
        if (problem is V9Verdict.Refused) {
            record("apply_skipped", json("stateVersion" to raw.optString("stateVersion")),
                receipt("run", "original", current = false, reason = problem.code),
                controlPlane = controlGeneration)
            resyncControlState()
            return
        }
        applyRun(V9Records.run(raw), raw, source)
    }

    /**
     * Guards run in order: session match, terminal lock, end-phase filter, then version order.
     * Example: run r1 is applied at stateVersion 5; a later r1 at 5 or 4 is dropped, and r1 at 6
     * is applied.
     */
    private fun applyRun(incoming: RunRecord, raw: JSONObject?, source: String) {
        if (incoming.sessionId != session) return
        // 运行到终态后不再接受后续记录。
        if (run?.running == false) return
        val expectedRun = runId ?: intent?.runId
        // 会话结束中只接受预期运行的记录。
        if ((sessionClosed || endAttempt != null || endUnconfirmed)
            && expectedRun != null && incoming.runId != expectedRun
        ) return
        // 同一运行的版本必须单调推进，旧快照不得回退。
        if (incoming.runId == runId && appliedRun != null && incoming.stateVersion <= appliedRun!!) return
        // 终态记录先落盘。
        if (!incoming.running) {
            // Persisted before any field changes, together with clearing endUnconfirmed.
            store.put("terminal_run", raw)
            endUnconfirmed = false
        }
        val previous = run
        run = incoming
        rawRun = raw
        knownRunId = incoming.runId
        appliedRun = incoming.stateVersion
        // Also resets when the first run arrives, since previous is null.
        if (previous?.runId != incoming.runId) eventView = emptyList()
        // Called last, so flow sees the run fields already updated.
        flow.onRun(incoming, raw, source)
    }

    internal fun applyControl(control: JSONObject?, source: String) {
        control ?: return
        val session = session ?: return
        val frameCheck = V9Rules.checkControlState(control)
        if (frameCheck is V9Verdict.Refused) {
            // Example: two refused states with the same code, field and stateVersion add one
            // evidence entry but cause two resyncs.
            val signature = frameCheck.code + "|" + frameCheck.field + "|" + control.optString("stateVersion")
            if (signature != lastRefusedControl) {
                lastRefusedControl = signature
                store.evidence(json(
                    "versions" to v9Versions(),
                    "kind" to "control_state_refused",
                    "at" to clock.now().wire(),
                    "source" to source,
                    "code" to frameCheck.code,
                    "field" to frameCheck.field,
                    "control" to control,
                ))
            }
            resyncRefusedControlState()
            return
        }
        // An accepted state resets the signature, so a later repeat of an old refusal is recorded
        // again.
        lastRefusedControl = null
        val parsed = V9Records.control(control)
        // The intent is applied before the run, so applyRun can fall back to the new intent's
        // runId when filtering during an end.
        parsed.intent?.let { incomingIntent ->
            control.optJSONObject("intent")?.let { applyIntent(incomingIntent, it, "control") }
        }
        parsed.run?.let { incomingRun ->
            control.optJSONObject("run")?.let { applyRun(incomingRun, it, source) }
        }
        val active = run
        val changed = controlSeats.update(session, active, parsed)
        val intentSession = parsed.intent?.sessionId
        // An intent with no sessionId counts as belonging to this session.
        val participated = intentSession == null || intentSession == session
        if (changed && participated) {
            // Only this one contradiction label is cleared; any other status stays.
            if (status == "运行记录自相矛盾 · 正在重新同步") status = ""
        }
    }

    /** 活动运行中测速连接断开时重新连接。 */
    internal fun ensureTestConnection() {
        val active = run
        if (active != null && active.running && !sessionClosed &&
            generation == null && !test.connected && !testReconnect
        ) {
            // Role B does not reconnect during the controlled-drop step.
            if (role == "B" && active.currentStep == "reconnect.controlled_drop") return
            // 断开后至少间隔 1.5 秒才重连，未到时间则排期稍后再试。
            val elapsed = droppedAt?.let { clock.now().ns - it }
            // Example: 1,000,000,000 since the drop leaves 500,000,000, so flow.schedule gets
            // 500,000,000 / 1,000,000 + 50 = 550.
            if (elapsed != null && elapsed < 1500000000L) {
                flow.schedule((1500000000L - elapsed) / 1000000 + 50)
                return
            }
            // Reached when no drop time is recorded or enough time has passed.
            connectTest()
        }
    }

}
