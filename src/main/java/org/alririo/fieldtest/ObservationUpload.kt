/*
 * Keeps an upload gate persisted under "upload_gate" and mirrored in memory, and runs a timer loop
 * that sends pending observations in batches as JSON over HTTP. The pause, resume, releaseAt,
 * baseline and restart hooks each rewrite the whole gate through update. Once schedule is called,
 * tick runs about every 500 ms. Each tick picks a session, waits for a size, age, quiet or flush
 * trigger, passes the request gate, claims rows in a transaction, sends them and acknowledges the
 * accepted ids from the reply. Queue snapshots record the pending entries as evidence around
 * pauses and restarts.
 */
package org.alririo.fieldtest

import android.database.SQLException
import org.json.JSONArray
import org.json.JSONObject

/** Pause snapshots, ordered JSON upload, acknowledgement and commit. */
internal class ObservationUpload(private val owner: FieldController) {
    companion object {
        private const val TIMER_INTERVAL_MS = 500L
        private const val UPLOAD_BATCH_SIZE = 100
        private const val UPLOAD_AGE_MS = 5_000L
        private const val UPLOAD_QUIET_MS = 5_000L
        private const val UPLOAD_ERROR_BACKOFF_MS = 2_000L
    }

    private val store: FieldStore get() = owner.store
    /**
     * True while a timer callback is pending, so repeated schedule calls never stack more than one
     * timer.
     */
    private var scheduled = false
    private var running = false
    /**
     * Makes the next tick that gets past the pause and backoff checks send at once. It is cleared
     * as soon as that tick commits to sending.
     */
    private var flush = false
    /**
     * Nanosecond time at which the current wait for a batch began. It is reset when the queue
     * empties or the gate refuses, and set to the reply time after each reply.
     */
    private var waitSince: Long? = null
    private var deferredUntil: Long = 0L
    private var snapshotError = false
    /**
     * Round id remembered from a snapshot window when neither the fixtures nor the gate supply
     * one. round() falls back to it.
     */
    private var windowRound: String? = null
    private var gate: JSONObject? = null
    /**
     * Reloads the gate after a process start. For a paused gate, the after_restart snapshot and
     * the afterRestart flag commit together, and any permit is dropped.
     */
    fun restore() {
        gate = store.get("upload_gate")
        gate?.let { value ->
            if (value.optBoolean("paused"))
                try {
                    store.transaction {
                        snapshot("after_restart", null)
                        update(value.with("afterRestart" to true, "permit" to null))
                    }
                } catch (e: SQLException) {
                    // The snapshot failed, so only the in-memory gate is changed, not the stored
                    // one. resume keeps refusing while this flag is set, and nothing shown here
                    // clears it.
                    snapshotError = true
                    owner.status = "重启后清单保存失败 · 上传仍暂停"
                    gate = value.with("afterRestart" to false, "permit" to null)
                }
        }
    }
    fun pause(round: String, permit: String?, releaseSlot: Int?, baseline: Boolean = false) {
        // A permit must name an observation that is still pending. Otherwise the status is set and
        // the gate is left as it was.
        if (permit != null && !store.pendingContains(permit)) {
            owner.status = "目标观测未在待传队列中 · 未授予许可"
            return
        }
        // Replaces the whole gate, which clears any restart flags from an earlier pause. It
        // records the current queue size in bytes.
        update(
            json(
                "roundId" to round,
                "paused" to true,
                "permit" to permit,
                "releaseSlot" to releaseSlot,
                "afterRestart" to false,
                "beforeRestart" to false,
                "baseline" to baseline,
                "queuedBytes" to store.queueBytes(),
            ),
        )
        schedule()
    }

    fun beforeRestart() {
        val value = gate
        if (value == null || !value.optBoolean("paused")) return
        // The before_restart snapshot and the flag are written atomically, so the flag is never
        // stored without its snapshot.
        store.transaction {
            snapshot("before_restart", null)
            update(value.with("beforeRestart" to true))
        }
        owner.status = "已保存重启前清单"
    }

    fun resume() {
        val value = gate ?: return
        if (!value.optBoolean("paused")) return
        // Stays paused while the after-restart snapshot is missing. This means a pause that spans
        // a restart needs both snapshots on disk before uploads continue.
        if (snapshotError || (value.optBoolean("beforeRestart") && !value.optBoolean("afterRestart"))) {
            owner.status = "等待重启后清单落盘 · 上传仍暂停"
        } else {
            update(value.with("paused" to false, "permit" to null))
            owner.status = "已继续上传"
            schedule()
        }
    }

    /**
     * 到达释放槽后，非 baseline 闸门同时解除暂停并清除许可，许可只消费一次。
     */
    fun releaseAt(index: Int) {
        val value = gate ?: return
        // A missing or null releaseSlot ends the call here. For example, with a slot of 3, index 2
        // returns and index 3 or later releases.
        val releaseSlot = value.takeIf { !it.isNull("releaseSlot") }?.optInt("releaseSlot") ?: return
        if (index < releaseSlot) return

        owner.fixtures.uploadReleased(index, store.queueBytes())
        // A baseline gate was never paused, so it only drops the slot.
        if (value.optBoolean("baseline")) {
            update(value.with("releaseSlot" to null))
        } else {
            update(value.with("paused" to false, "releaseSlot" to null, "permit" to null))
        }
        schedule()
    }

    /**
     * Installs an unpaused baseline gate that releaseAt will fire at the slot. Unlike pause, it
     * does not schedule the timer.
     */
    fun baseline(round: String, releaseSlot: Int) {
        update(
            json(
                "roundId" to round,
                "paused" to false,
                "permit" to null,
                "releaseSlot" to releaseSlot,
                "afterRestart" to false,
                "beforeRestart" to false,
                "baseline" to true,
            ),
        )
    }
    private fun update(value: JSONObject) {
        // The store is written before the in-memory copy, so the copy only changes if the put did
        // not throw.
        store.put("upload_gate", value)
        gate = value
    }

    fun round(): String? = gate?.string("roundId") ?: windowRound

    fun paused(): Boolean = gate?.optBoolean("paused") == true

    fun flush() {
        flush = true
        waitSince = null
        deferredUntil = 0L
        schedule()
    }

    fun snapshot(phase: String, window: String?) {
        // The round comes from the fixtures, then the gate, then the window (which is remembered),
        // and finally a fresh id.
        val round = owner.fixtures.round ?: gate?.string("roundId")
            ?: window?.also { windowRound = it } ?: id()
        store.evidence(
            evidence("queue_snapshot", round = round).with(
                "phase" to phase,
                "snapshotId" to id(),
                "windowId" to window,
                "sourceSequenceBoundary" to store.sequence().toString(),
                "entries" to store.queueEntries(),
            ),
        )
    }
    /**
     * Common header for every evidence record. Each call uses up one domain sequence number.
     */
    private fun evidence(
        kind: String, at: FieldStamp = owner.clock.now(), round: String? = this.round(),
    ) = json(
        "versions" to v9Versions(), "kind" to kind, "roundId" to round,
        "installationId" to owner.config.installationId, "role" to owner.role,
        "sequence" to owner.nextDomainSequence(), "at" to at.wire(),
    )
    fun schedule() {
        if (scheduled) {
            return
        }
        scheduled = true
        owner.later(TIMER_INTERVAL_MS) {
            scheduled = false
            try {
                tick()
            } finally {
                // Re-arming in finally keeps the loop alive even when tick throws. Once started,
                // it never stops.
                schedule()
            }
        }
    }

    private fun tick() {
        if (running) {
            return
        }
        val sessions = store.pendingSessions()
        if (sessions.isEmpty()) {
            waitSince = null
            return
        }
        val now = owner.clock.now()
        // During the 2 s backoff after a refused gate, ticks do nothing.
        if (now.ns < deferredUntil) {
            return
        }
        val permitted = gate?.string("permit")
        // A permit overrides session choice. If the permitted observation has no known session,
        // nothing is sent.
        val session = (if (permitted != null) store.sessionOf(permitted) else sessions.first()) ?: return
        // A paused gate holds all uploads unless a permit lets exactly one observation through.
        if (paused() && permitted == null) {
            return
        }
        val count = if (permitted != null) 1 else store.pendingCount(session)
        // Age in milliseconds of the oldest pending row. For example, 3,000,000,000 ns earlier
        // gives 3000 ms. A different clock domain or no row counts as 5000 ms, which is old enough
        // to send.
        val age = store.oldestPending(session)?.takeIf { it.domain == now.domain }
            ?.let { (now.ns - it.ns) / 1_000_000 } ?: UPLOAD_AGE_MS
        val since = waitSince ?: now.ns.also { waitSince = it }
        // Sends when any trigger holds: flush, a permit, at least 100 rows, an oldest row of 5000
        // ms or more, or 5 s of waiting. Otherwise it keeps waiting.
        if (!flush && permitted == null && count < UPLOAD_BATCH_SIZE && age < UPLOAD_AGE_MS &&
            now.ns - since < UPLOAD_QUIET_MS * 1_000_000) return
        flush = false
        val attempt = id()
        val gateResult = owner.gate("upload.batch", json(), "https", attempt, session)
        // A refused gate backs off 2 s and restarts the quiet window.
        if (gateResult !is Gate.Pass) {
            deferredUntil = now.ns + UPLOAD_ERROR_BACKOFF_MS * 1_000_000
            waitSince = null
            return
        }
        val batch = id()
        val round = owner.fixtures.round ?: this.round()
        val rows =
            store.transaction {
                store.claim(attempt, session, permitted).also {
                    if (it.isNotEmpty()) {
                        if (permitted != null) {
                            update(gate!!.with("permit" to null))
                        }
                        store.evidence(
                            evidence("upload_claim", round = round).with(
                                "batchId" to batch,
                                "uploadAttemptId" to attempt,
                                "originalIds" to JSONArray(it.map { item -> item.getString("observationId") }),
                            ),
                        )
                    }
                }
            }
        if (rows.isEmpty()) {
            return
        }
        val ids = rows.map { it.getString("observationId") }
        val body =
            v9Versions().with(
                "batchId" to batch,
                "uploadAttemptId" to attempt,
                "observations" to JSONArray(rows),
            ).put("submission", RequestGate.wire(gateResult))
        // Blocks further ticks until the reply handler's finally clears it.
        running = true
        owner.http.request(
            listOf("v1", "observations", "batches"), body,
            written = { segment, start, end, bytes ->
                owner.dispatch {
                    store.evidence(
                        evidence("upload_write", end, round).with(
                            "batchId" to batch, "uploadAttemptId" to attempt,
                            "segmentIndex" to segment, "startNs" to start.ns.toString(),
                            "endNs" to end.ns.toString(), "bytes" to bytes,
                            "encoding" to "json-utf-8", "originalIds" to JSONArray(ids),
                        ),
                    )
                }
            },
        ) { reply ->
            owner.dispatch {
                owner.fixtures.uploadAck(ids, reply.at) {
                    try {
                        val ack = reply.data as? JSONObject
                        // A missing reply body or mismatched ids only records upload_unconfirmed.
                        // The claimed rows are not acknowledged.
                        if (ack == null || ack.string("batchId") != batch ||
                            ack.string("uploadAttemptId") != attempt
                        ) {
                            store.evidence(
                                evidence("upload_unconfirmed", reply.at, round).with(
                                    "batchId" to batch,
                                    "uploadAttemptId" to attempt,
                                    "reason" to (reply.error ?: "ack_mismatch"),
                                    "originalIds" to JSONArray(ids),
                                ),
                            )
                        } else {
                            // Keeps only the ids from this batch whose outcome is inserted or
                            // already_present, with duplicates removed.
                            val accepted =
                                ack.optJSONArray("accepted")?.objects().orEmpty()
                                    .filter {
                                        it.string("outcome") in
                                            setOf("inserted", "already_present") &&
                                            ids.contains(it.string("observationId"))
                                    }.map { it.getString("observationId") }.distinct()
                            // The ack evidence and the acknowledgement commit atomically.
                            store.transaction {
                                store.evidence(
                                    evidence("upload_ack", reply.at, round).with(
                                        "ack" to ack,
                                        "sessionId" to session,
                                    ),
                                )
                                store.acknowledge(accepted)
                            }
                        }
                    } finally {
                        // Runs even if the evidence write throws, so the loop is never left stuck
                        // with running set. The next batch then waits a fresh quiet period from
                        // the reply time.
                        running = false
                        waitSince = owner.clock.now().ns
                    }
                }
            }
        }
    }
}
