/*
 * Runs a sampling window of 300 one-second slots and keeps its state in the owner's store, so it
 * can be rebuilt after a restart. start plans every slot in one store transaction, announces the
 * window with window.start and begins the schedule/tick loop, which fires one action per due slot
 * and marks skipped slots missed. finish closes every slot still open and sets window_end_pending,
 * which stays until endedConfirmed sees the peer's end status. On role B, remote adopts the
 * descriptor the peer sends, and receiveOriginal checks incoming result frames and counts each
 * slot's receipt only once.
 */
package org.alririo.fieldtest

import org.json.JSONException
import org.json.JSONObject

internal class SamplingWindow(private val owner: FieldController) {
    /**
     * Ties the receipt counters to one session, run, window, installation and role; receiptPrefix
     * namespaces the seen-marks so marks from another run, window or installation stay apart.
     */
    private data class Scope(val session: String, val run: String, val window: String, val installation: String, val role: String) {
        val receiptPrefix: String get() = "window-receipt:$installation:$role:$run:$window:"
    }
    /**
     * Slot index and message id of a submitted fire, keyed by event id in sent; role A uses it to
     * match a fire.result's correlation to the slot it answers.
     */
    private data class Sent(val slot: Int, val message: String)
    private var window: JSONObject? = null
    /**
     * Index of the next slot to handle; slots below it are already triggered or missed, and 300
     * means the window is closed.
     */
    private var next = 0
    /**
     * Whether send accepted the window.start notice; announceOnBind resends it while this is false
     * and the window is running.
     */
    private var ready = false
    var submitted = 0
        private set
    var missed = 0
        private set
    private var scope: Scope? = null
    private val sent = linkedMapOf<String, Sent>()
    /**
     * Receipts accepted for the current scope; received reports it only while scope still matches
     * the owner's session, run and role, and 0 otherwise.
     */
    private var receiptCount = 0

    private val store: FieldStore get() = owner.store
    val progress: Int? get() = window?.let { next }
    val active: Boolean get() = window?.string("status") == "running"
    val received: Int get() = if (scope?.session == owner.session && scope?.run == owner.runId && scope?.role == owner.role) receiptCount else 0

    fun reset() {
        window = null
        next = 0
        ready = false
        submitted = 0
        missed = 0
        scope = null
        sent.clear()
        receiptCount = 0
    }

    @Throws(JSONException::class)
    fun restore() {
        // With nothing stored there is no window to restore. The descriptor and next are read
        // before the session check, so they are restored even when there is no session.
        val stored = store.get("window") ?: return
        window = stored.getJSONObject("window")
        next = stored.getInt("next")
        val session = owner.session ?: return
        val run = stored.string("runId") ?: owner.runId
        // A stored record without runId or sessionId falls back to the owner's values; a stored
        // session that differs from the owner's leaves scope null and the receipt count untouched.
        if (run != null && (stored.string("sessionId") ?: session) == session) {
            val windowId = window!!.getString("windowId")
            scope = scopeOf(run, windowId)
        }
        // Counted only from slot marks, so each slot contributes at most one receipt.
        scope?.let { receiptCount = store.seenCount(session, "${it.receiptPrefix}slot:") }
        submitted = 0
        missed = 0
        // Counters are recounted from the 300 persisted slots. Only submitted slots of this window
        // go back into sent, so later fire.result frames for them can still be matched.
        for (index in 0 until FieldTiming.SLOTS) {
            val slot = store.slot(index) ?: continue
            if (!slot.isNull("submit")) submitted++
            if (!slot.isNull("missingReason")) missed++
            if (!slot.isNull("submit") && slot.string("windowId") == scope?.window) {
                val eventId = slot.string("eventId")
                val messageId = slot.string("messageId")
                if (eventId != null && messageId != null) sent[eventId] = Sent(index, messageId)
            }
        }
        // A running window on role A is interrupted with app_restarted. notify is false, so no end
        // notice goes out here; window_end_pending is set, and announceOnBind sends window.end
        // later.
        if (active && owner.role == "A" && owner.session != null) finish("app_restarted", notify = false)
    }

    fun start() {
        // Starting again while a window runs does nothing.
        if (active) return
        val started = owner.clock.now()
        val descriptor = json(
            "windowId" to id(), "started" to started.wire(), "timingVersion" to "field-v1",
            "slots" to FieldTiming.SLOTS, "slotMs" to FieldTiming.SLOT, "status" to "running", "interruption" to null
        )
        window = descriptor
        next = 0
        val windowId = descriptor.getString("windowId")
        // requireNotNull throws when there is no runId; scopeOf still gives null without a session
        // or role.
        scope = scopeOf(requireNotNull(owner.runId), windowId)
        sent.clear(); receiptCount = 0; submitted = 0; missed = 0
        // The snapshot, the slot reset, the descriptor and all 300 planned slots are written in
        // one transaction.
        store.transaction {
            owner.uploads.snapshot("window_start", windowId)
            store.resetSlots()
            persist()
            for (index in 0 until FieldTiming.SLOTS) {
                val slot = slot(index)
                store.slot(index, slot)
                owner.record("slot_planned", links(index), detail(slot), started)
            }
            owner.record("window_started", json("windowId" to windowId), detail(null), started)
        }
        // The notice is sent after the transaction commits. If it is not accepted the window keeps
        // running, owner.status shows a notice, and announceOnBind can resend it.
        ready = owner.send("window.start", json("window" to descriptor), owner.flow.links("windowId" to windowId)).accepted
        if (!ready) owner.status = "窗口已保留 · 开始通知未提交"
        schedule()
    }

    fun announceOnBind() {
        if (owner.role != "A") return
        val descriptor = window ?: return
        val windowId = json("windowId" to descriptor.string("windowId"))
        // An ended window whose end notice was never confirmed gets window.end again; otherwise
        // only a running window whose start notice failed is announced again.
        if (!active && store.get("window_end_pending") != null) { notifyEnd(descriptor.string("interruption")); return }
        if (!active || ready) return
        ready = owner.send("window.start", json("window" to descriptor), owner.flow.links("windowId" to descriptor.string("windowId"))).accepted
    }

    @Throws(JSONException::class)
    fun remote(value: JSONObject, frame: WireFrame) {
        if (owner.role != "B") return
        val run = owner.runId ?: return
        val windowId = value.getString("windowId")
        val incoming = scopeOf(run, windowId) ?: return
        if (frame.session != incoming.session) return
        if (frame.links.string("runId")?.let { it != run } == true) return
        if (frame.links.string("windowId")?.let { it != windowId } == true) return
        if (scope != incoming && scope?.run == run) return
        val controlled = scope == incoming || owner.flow.currentStepId == "sample.window" ||
            frame.links.string("runId") == run && frame.links.string("stepId") == "sample.window"
        if (!controlled) return
        // A running descriptor for the current window is ignored once the local copy has stopped
        // running, so a late start cannot reopen an ended window.
        if (scope == incoming && !active && value.string("status") == "running") return
        window = value
        // Switching scope restarts next at 0 and reloads the receipt count from the new scope's
        // marks.
        if (scope != incoming) { next = 0; scope = incoming; receiptCount = store.seenCount(incoming.session, "${incoming.receiptPrefix}slot:") }
        persist()
    }

    /**
     * Returns slot links for a valid result frame of the current scope, or null when any check
     * fails. Role A expects fire.result and finds the slot through sent and the correlation; role
     * B expects hit.notify and takes the slot from the slotIndex link. A duplicate still returns
     * links but is not counted again.
     */
    fun receiveOriginal(frame: WireFrame): JSONObject? {
        val current = scope ?: return null
        if (frame.session != current.session ||
            current.session != owner.session ||
            current.run != owner.runId ||
            current.role != owner.role ||
            frame.generation != owner.generation) {
            return null
        }
        val expectedType = if (current.role == "A") "fire.result" else "hit.notify"
        if (frame.type != expectedType) return null
        if (frame.links.string("stepId")?.let { it != "sample.window" } == true) return null
        if (frame.links.string("runId")?.let { it != current.run } == true) return null
        if (!frame.links.isNull("diagnosticId")) return null
        val intent = frame.payload.optJSONObject("intent") ?: return null
        val eventId = intent.string("originalEventId") ?: return null
        val cause = intent.optJSONObject("cause")
        val judgmentId = intent.string("judgmentId")
        if (intent.string("recipient") != current.role ||
            intent.string("kind") != expectedType ||
            intent.string("messageId") != frame.message ||
            cause?.string("kind") != "judgment" ||
            judgmentId == null ||
            cause.string("id") != judgmentId) {
            return null
        }
        if (frame.links.string("originalEventId")?.let { it != eventId } == true) return null
        if (frame.links.string("eventId")?.let { it != eventId } == true) return null
        val slotValue = frame.links.opt("slotIndex")
        // A slotIndex that is present but not an Int, such as the string "3", rejects the frame;
        // an absent slotIndex leaves claimedSlot null.
        val claimedSlot = slotValue as? Int
        if (!frame.links.isNull("slotIndex") && claimedSlot == null) return null
        val claimedWindow = frame.links.string("windowId")
        val slot: Int
        if (current.role == "A") {
            val record = sent[eventId] ?: return null
            if (frame.correlation != record.message) return null
            val judgment = frame.payload.optJSONObject("judgment")
            if (judgment?.string("judgmentId") != judgmentId) return null
            slot = record.slot
        } else {
            if (claimedWindow != current.window) return null
            slot = claimedSlot ?: return null
        }
        // Any claimed slot or window must match the resolved one: on role A, a sent record for
        // slot 4 with a claimed slotIndex of 5 is rejected.
        if (slot !in 0 until FieldTiming.SLOTS || claimedSlot != null && claimedSlot != slot || claimedWindow != null && claimedWindow != current.window) return null
        val prefix = current.receiptPrefix
        val marks = listOf("slot:$slot", "event:$eventId", "message:${frame.message}").map { "$prefix$it" }
        // A receipt counts once only if none of its slot, event or message marks was seen before
        val accepted = store.transaction {
            if (marks.any { store.hasSeen(current.session, it) }) false
            else { marks.forEach { store.remember(current.session, it) }; true }
        }
        if (accepted) {
            receiptCount += 1
            if (current.role == "B" && active) {
                // Role B moves next past the highest slot received: a receipt for slot 7 while
                // next is 3 sets next to 8.
                if (slot >= next) { next = slot + 1; persist() }
            }
        }
        return links(slot).with(
            "runId" to current.run, "stepId" to "sample.window")
    }

    private fun schedule() {
        val descriptor = window ?: return
        val windowId = descriptor.getString("windowId")
        val start = FieldStamp.parse(descriptor.getJSONObject("started"))
        // Slot next is due next * 1000 ms after the start.
        val target = start.plus(next * FieldTiming.SLOT).ns
        // Nanoseconds to milliseconds, rounded up
        val delay = (target - owner.clock.now().ns + 999_999) / 1_000_000
        // The callback checks that the window is still running with the same id, so a timer left
        // from an earlier window does nothing.
        owner.later(delay) {
            if (active) {
                val current = window?.string("windowId")
                if (current == windowId) tick(start)
            }
        }
    }

    private fun tick(start: FieldStamp) {
        val now = owner.clock.now()
        // Whole seconds since start: 2_700 ms elapsed gives due 2.
        val due = ((now.ns - start.ns) / 1_000_000 / FieldTiming.SLOT).toInt()
        // A non-null value from fixtures.scheduler postpones this tick to start plus that many
        // seconds. The retry runs only if the window's started monoNs still equals this start.
        owner.fixtures.scheduler(due)?.let { delay ->
            owner.later((start.plus(delay * FieldTiming.SLOT).ns - now.ns + 999_999) / 1_000_000) {
                if (active && window?.optJSONObject("started")?.string("monoNs") == start.ns.toString()) tick(start)
            }
            return
        }
        owner.uploads.releaseAt(due)
        // Reaching slot 300 ends the window normally.
        if (due >= FieldTiming.SLOTS) { finish(null); owner.flow.windowEnded(); return }
        // Woke before slot next was due, so wait again.
        if (due < next) { schedule(); return }
        // Skipped slots are marked missed: with next 3 and due 6, slots 3, 4 and 5 get
        // scheduler_late and next becomes 6.
        if (next < due) store.transaction {
            while (next < due) miss(next++, "scheduler_late")
            persist()
        }
        val fireNow = owner.clock.now()
        // If slot due has already passed, for example due 4 with more than 5 s elapsed, no action
        // fires and the loop reschedules.
        if (fireNow.ns >= start.plus((due + 1) * FieldTiming.SLOT).ns) { schedule(); return }
        val step = owner.actions.fire(
            true, null, due, window?.string("windowId"), trigger = fireNow,
            stepId = "sample.window", scenarioId = V9.step("sample.window")?.preset ?: "default"
        )
        // The slot keeps the fire outcome; a submitted fire goes into sent, and otherwise the slot
        // counts as missed.
        val slot = slot(due).with(
            "trigger" to step.trigger.wire(), "eventId" to step.eventId, "messageId" to step.message,
            "submit" to step.submit?.wire(), "missingReason" to step.missing)
        store.slot(due, slot)
        if (step.submit != null) {
            sent[step.eventId] = Sent(due, requireNotNull(step.message)); submitted++
        } else {
            missed++
            owner.record("slot_missed", links(due).with("eventId" to step.eventId, "stepId" to "sample.window"), detail(slot))
        }
        schedule()
    }

    /**
     * Writes a fresh planned slot with this trigger time and event id, then moves next to index +
     * 1 and persists it.
     */
    fun markTriggered(index: Int, links: JSONObject, at: FieldStamp) {
        val slot = slot(index).with(
            "trigger" to at.wire(), "eventId" to links.getString("eventId"))
        store.slot(index, slot)
        next = index + 1
        persist()
        owner.record("local_trigger", links, detail(slot), at)
    }

    /**
     * Closes a running window as ended (null reason) or interrupted. Each slot with neither a
     * trigger nor a missingReason is missed with the reason, or scheduler_late when there is none.
     * On interruption, a triggered slot that was never submitted takes the reason too. Submitted
     * or already-missed slots are kept as they are.
     */
    fun finish(reason: String?, notify: Boolean = true) {
        val descriptor = window ?: return
        if (!active) return
        window = descriptor.with("status" to if (reason == null) "ended" else "interrupted", "interruption" to reason)
        store.transaction {
            for (index in 0 until FieldTiming.SLOTS) {
                val slot = store.slot(index)
                if (slot == null || slot.isNull("trigger") && slot.isNull("missingReason")) miss(index, reason ?: "scheduler_late")
                else if (!slot.isNull("submit") || !slot.isNull("missingReason") || reason == null) continue
                else {
                    val update = slot.with("missingReason" to reason)
                    store.slot(index, update)
                    missed++
                    owner.record("slot_missed", links(index).with("eventId" to slot.string("eventId")), detail(update))
                }
            }
            next = FieldTiming.SLOTS
            persist()
            store.put("window_end_pending", json("pending" to true))
            owner.record(if (reason == null) "window_ended" else "window_interrupted", json("windowId" to descriptor.string("windowId")), detail(null))
        }
        if (notify) notifyEnd(reason)
    }

    private fun notifyEnd(reason: String?) {
        val descriptor = window ?: return
        val windowId = descriptor.string("windowId") ?: return
        owner.send("window.end", json("windowId" to windowId, "reason" to reason), owner.flow.links("windowId" to windowId).with("stepId" to "sample.window"))
    }

    fun endedConfirmed(value: JSONObject) {
        // Only role A, and only for its own window; the pending flag clears only for an ended or
        // interrupted status.
        if (owner.role != "A" || value.string("windowId") != window?.string("windowId")) return
        if (value.string("status") in setOf("ended", "interrupted")) store.put("window_end_pending", null)
    }

    /**
     * Overwrites the slot with a planned copy carrying the reason, so any earlier trigger on that
     * slot is dropped.
     */
    private fun miss(index: Int, reason: String) {
        val slot = slot(index).with("missingReason" to reason)
        store.slot(index, slot)
        missed++
        owner.record("slot_missed", links(index), detail(slot))
    }

    /**
     * Builds an empty planned slot at start + index seconds, for example index 5 is planned 5000
     * ms after start. It needs window to be set.
     */
    private fun slot(index: Int): JSONObject {
        val start = FieldStamp.parse(window!!.getJSONObject("started"))
        return links(index).with("planned" to start.plus(index * FieldTiming.SLOT).wire(), "trigger" to null, "eventId" to null, "submit" to null, "missingReason" to null)
    }

    private fun detail(slot: JSONObject?): JSONObject = json("kind" to "window", "window" to window, "slot" to slot)
    private fun links(index: Int) = json("windowId" to window?.string("windowId"), "slotIndex" to index)

    /**
     * Returns null without a session or a role; callers treat that as no scope.
     */
    private fun scopeOf(run: String, windowId: String): Scope? {
        val session = owner.session ?: return null
        val installationId = owner.config.installationId
        val role = owner.role ?: return null
        return Scope(session, run, windowId, installationId, role)
    }

    /**
     * Writes exactly the fields that restore reads back: the descriptor, next, and the scope's
     * session and run.
     */
    private fun persist() {
        store.put("window", json("window" to window, "next" to next, "sessionId" to scope?.session, "runId" to scope?.run))
    }
}
