package org.alririo.fieldtest

// The v9 field-test wire contract: routes, headers, timings, the step
// catalogue and the refusal codes with their recoveries.
object V9 {
    const val FLOW = "v9-flow-1"
    const val LOCATION_VERSION = "v9-location-2"
    const val ROUTE_JOIN = "/v1/sessions/:sessionId/join"
    const val ROUTE_WS = "/v1/ws"
    const val ROUTE_SESSIONS = "/v1/sessions"
    const val ROUTE_START = "/v1/sessions/:sessionId/start"
    const val ROUTE_END = "/v1/sessions/:sessionId/end"
    const val ROUTE_TERMINAL_SYNC = "/v1/sessions/:sessionId/runs/:runId/terminal-sync"
    const val ROUTE_RUN = "/v1/read/sessions/:sessionId/runs/:runId"
    const val ROUTE_UPLOAD = "/v1/observations/batches"
    const val ROUTE_HOME_RETURN = "/v1/sessions/:sessionId/runs/:runId/home-return"
    const val ROUTE_TEST_WS = "/v1/runs/ws"
    const val ROUTE_INSTALLATIONS = "/v1/installations"
    const val HEADER_FLOW = "X-Pvp-Flow-Version"
    const val HEADER_RUN = "X-Pvp-Run-Id"
    const val HEADER_ATTEMPT = "X-Pvp-Attempt-Id"
    const val HEADER_LOCATION_VERSION = "X-Pvp-Location-Version"
    const val HEADER_LOCATION = "X-Pvp-Location"
    const val PROTOCOL = 1

    const val TIMING = "field-v1"
    const val STATISTICS_VERSION = "dual-path-v1"
    const val STATISTICS_P95 = "discrete-ceil-95"
    val statisticsThresholdsMs: List<Long> = listOf(1000L, 2000L)

    const val SLOT_MS = 1_000L
    const val SLOT_COUNT = 300
    const val STEP_WAIT_MS = 60_000L
    const val START_WAIT_MS = 30_000L
    const val FINALIZE_WAIT_MS = 60_000L
    const val RESCUE_MS = 10_000L
    const val NATURAL_REVIVE_MS = 30_000L
    const val LOCATION_SEAT_SKEW_MS = 5_000L
    const val LOCATION_REFERENCE_AGE_NS = 30_000_000_000L

    const val RECORDS = 2
    const val UPLOAD_MAX_RECORDS = 100

    const val FIRST_COMMIT_METHOD = "pg_xact_commit_timestamp"

    const val STEP_CLOCK = "connect.clock_heartbeat"
    const val STEP_WINDOW = "sample.window"
    const val STEP_FINALIZE = "exit.finalize"

    const val STEP_HANDSHAKE = "connect.test_handshake"
    const val STEP_TEST_BIND = "connect.test_bind"
    const val STEP_IDENTITY = "enter.identity"
    const val STEP_ENTER = "enter.segment"
    const val STEP_EXIT = "exit.segment"
    const val STEP_UPLOAD = "exit.upload"
    const val STEP_REJECTED = "anomaly.rejected"
    const val STEP_LOCAL = "anomaly.local_actions"
    const val STEP_KNOCKDOWN = "anomaly.knockdown"
    const val STEP_RECEIPT_DELAYED = "anomaly.receipt_delayed"
    const val STEP_FLASHBANG = "anomaly.flashbang"
    const val STEP_GRENADE = "anomaly.grenade"
    const val STEP_UPLINK_LATE = "anomaly.uplink_late"
    const val STEP_CONCURRENT = "anomaly.concurrent"
    const val STEP_CONTROLLED_DROP = "reconnect.controlled_drop"
    const val STEP_RESTORE = "reconnect.restore"
    const val STEP_QUERY = "reconnect.query"
    const val STEP_DOWN_FIRST = "revive.down_first"
    const val STEP_DOWN_SECOND = "revive.down_second"
    const val STEP_NATURAL = "revive.natural"
    const val STEP_RESCUE = "revive.rescue"

    const val SCENARIO_KNOCKDOWN = "knockdown"
    const val SCENARIO_KNOCKDOWN_FIRST = "knockdown_first"
    const val SCENARIO_FLASHBANG = "flashbang"
    const val SCENARIO_GRENADE = "grenade"
    const val SCENARIO_HIT = "default"
    const val SCENARIO_REJECTED = "rejected"

    val stages: List<Stage> = Stage.entries.toList()

    enum class Stage(val number: Int, val id: String, val title: String) {
        CONNECT(1, "connect", "连接校时与心跳"),
        ENTER(2, "enter", "登记身份和贴纸并入段"),
        SAMPLE(3, "sample", "正常采样"),
        ANOMALY(4, "anomaly", "异常路径"),
        RECONNECT(5, "reconnect", "断线重连"),
        REVIVE(6, "revive", "救起与自然复活"),
        EXIT(7, "exit", "退段与回传"),
    }

    /** A message a step expects to arrive, and at whom. */
    class Expected(val to: String, val messageType: String, val path: String, val onlyFor: String? = null)

    /** One entry of the step catalogue. */
    class Step(
        val order: Int,
        val stepId: String,
        val stage: Stage,
        val title: String,
        val actor: String,
        /** Conditions that must hold before the step starts. */
        val requires: List<String>,
        val wait: String,
        val expected: List<Expected>,
        val peerOffline: String,
        val required: Boolean,
        val preset: String,
    )

    private val receipt = Expected("initiator", "fire.result", "origin_receipt")
    private val notice = Expected("target", "hit.notify", "target_notice")
    private val sync = Expected("target", "state.sync.reply", "state_sync")
    private val reply: (String) -> Expected = { type -> Expected("initiator", type, "reply") }

    // Ordered as the catalogue runs.
    val steps: List<Step> = listOf(
        step(1, "connect.test_handshake", "重开测试连接", "each", listOf("run_active"), "d5",
            emptyList(), "always"),
        step(2, "connect.test_bind", "测试连接绑定", "each", listOf("run_active"), "d5",
            listOf(reply("bind.confirm")), "always"),
        step(3, "connect.clock_heartbeat", "校时与心跳", "each", listOf("self_test_bound"), "d5",
            listOf(reply("clock.pong"), reply("heartbeat.pong")), "always"),
        step(4, "enter.identity", "登记身份和贴纸", "each", listOf("self_test_bound"), "d5",
            listOf(reply("identity.confirm")), "always"),
        step(5, "enter.segment", "入段确认", "each", listOf("self_registered"), "d5",
            listOf(reply("segment.confirm")), "always"),
        step(6, "sample.window", "300 点正常采样", "A", listOf("both_entered"), "cadence",
            listOf(receipt, notice), "after_start", "default"),
        step(7, "anomaly.local_actions", "本地动作", "A", listOf("self_test_bound"), "none",
            emptyList(), "always"),
        step(8, "anomaly.knockdown", "击倒", "A", listOf("both_test_bound"), "none",
            listOf(receipt, notice), "never", "knockdown"),
        step(9, "anomaly.rejected", "只回发起端的拒绝", "A", listOf("self_test_bound"), "none",
            listOf(receipt), "always", "rejected"),
        step(10, "anomaly.uplink_late", "上行迟到", "A", listOf("self_test_bound"), "none",
            listOf(receipt), "always", "default"),
        step(11, "anomaly.receipt_delayed", "回执延迟后补查", "A", listOf("self_test_bound"), "none",
            listOf(receipt, reply("judgment.reply")), "always", "default"),
        step(12, "anomaly.concurrent", "近同时提交", "both", listOf("both_test_bound"), "none",
            listOf(receipt, Expected("target", "hit.notify", "target_notice", "first_to_arrive")),
            "never", "knockdown_first"),
        step(13, "anomaly.flashbang", "闪光弹", "A", listOf("both_test_bound"), "none",
            listOf(receipt, notice), "never", "flashbang"),
        step(14, "anomaly.grenade", "手雷", "A", listOf("both_test_bound"), "none",
            listOf(receipt, notice), "never", "grenade"),
        step(15, "reconnect.controlled_drop", "受控断开", "A", listOf("both_test_bound", "peer_online"), "none",
            listOf(receipt, notice), "never", "default"),
        step(16, "reconnect.restore", "重连与同步", "B", listOf("self_test_bound"), "d5",
            listOf(reply("bind.confirm"), sync), "always"),
        step(17, "reconnect.query", "未确认动作补查", "A", listOf("self_test_bound"), "none",
            listOf(reply("judgment.reply")), "always"),
        step(18, "revive.down_first", "第一次倒下", "server", listOf("both_test_bound"), "none",
            listOf(sync), "never", "down_first"),
        step(19, "revive.rescue", "队友救起", "A", listOf("both_test_bound"), "rescue",
            listOf(Expected("initiator", "rescue.started", "origin_receipt"),
                Expected("initiator", "rescue.completed", "origin_receipt"), sync),
            "never", "rescue"),
        step(20, "revive.down_second", "第二次倒下", "server", listOf("both_test_bound"), "none",
            listOf(sync), "never", "down_second"),
        step(21, "revive.natural", "自然复活", "server", listOf("both_test_bound"), "natural_revive",
            listOf(sync), "never", "natural"),
        step(22, "exit.segment", "逐端退段", "each", listOf("self_entered"), "d5",
            listOf(reply("segment.confirm")), "always"),
        step(23, "exit.finalize", "收尾", "server", emptyList(), "finalize",
            emptyList(), "always"),
        Step(24, "exit.upload", Stage.EXIT, "回传", "each", emptyList(), "none",
            listOf(reply("upload.ack")), "always", false, ""),
    )

    val stepIds: List<String> = steps.map { it.stepId }

    private val table: Map<String, Step> = steps.associateBy { it.stepId }

    // The stage is the part of the step id before the first dot.
    private fun step(order: Int, id: String, title: String, actor: String, requires: List<String>,
        wait: String, expected: List<Expected>, peerOffline: String, preset: String = ""): Step {
        val stage = stages.first { it.id == id.substringBefore('.') }
        return Step(order, id, stage, title, actor, requires, wait, expected, peerOffline, true, preset)
    }

    fun step(stepId: String?): Step? = stepId?.let { table[it] }

    /** The step's position in the catalogue, or 0 for an unknown or missing id. */
    fun orderOf(stepId: String?): Int = step(stepId)?.order ?: 0

    fun waitMs(policy: String): Long = when (policy) {
        "rescue" -> RESCUE_MS
        "finalize" -> FINALIZE_WAIT_MS
        "d5" -> STEP_WAIT_MS
        "none" -> 0L
        "cadence" -> SLOT_MS
        "natural_revive" -> NATURAL_REVIVE_MS
        else -> 0L
    }

    val serverTypes: List<String> = listOf(
        "start.waiting", "start.confirmed", "start.expired", "run.started", "run.progress",
        "run.finished", "identity.confirm",
    )

    val stepStatuses: List<String> = listOf(
        "pending", "waiting", "running", "passed", "failed", "timed_out", "skipped", "interrupted",
    )

    val openStatuses: List<String> = listOf("pending", "waiting", "running")

    val runStatuses: List<String> = listOf("running", "completed", "partial", "interrupted")

    val requirements: List<String> = listOf(
        "run_active", "self_test_bound", "self_registered", "both_test_bound", "both_entered",
        "self_entered", "peer_online",
    )

    val waitPolicies: List<String> = listOf("none", "d5", "cadence", "rescue", "natural_revive", "finalize")

    val noticeEffects: List<String> = listOf("hit", "down", "blinded")
    val itemKinds: List<String> = listOf("flashbang", "grenade")

    val points: Set<String> = setOf(
        "start_clicked", "start_retry", "start_accepted", "start_refused", "confirm_submitted",
        "confirm_received", "intent_expired", "run_noticed", "run_started_received",
        "run_finished_received", "handshake_attempted", "handshake_refused", "handshake_failed",
        "handshake_accepted", "bind_refused", "location_blocked", "location_recovered", "step_waiting",
        "step_condition_met", "step_started", "step_finished", "step_skipped", "step_interrupted",
        "revive_scheduled", "revive_completed", "finalize_entered", "finalize_decided", "terminal_synced",
    )

    val startPoints: Set<String> = setOf(
        "start_clicked", "start_retry", "start_accepted", "start_refused", "confirm_submitted",
        "confirm_received", "intent_expired",
    )

    val linkKeys: List<String> = listOf(
        "runId", "stepId", "intentId", "attemptId", "downEventId", "connectionKind",
    )

    val connectionKinds: List<String> = listOf("control", "test")

    /** A refusal code's HTTP status (if any), where it can arise, and what to do next. */
    class Refusal(val status: Int?, val where: Set<String>, val recovery: String)

    val refusals: Map<String, Refusal> = run {
        fun row(status: Int?, where: Set<String>, recovery: String) = Refusal(status, where, recovery)
        val http = setOf("http")
        val frame = setOf("frame")
        val local = setOf("local")
        val upgrade = setOf("upgrade")
        val wire = setOf("http", "upgrade", "frame")
        val all = setOf("http", "upgrade", "frame", "local")
        linkedMapOf(
            "missing_field" to row(400, wire, "fix_request"),
            "invalid_request" to row(400, wire, "fix_request"),
            "invalid_message" to row(null, frame, "fix_request"),
            "invalid_frame" to row(null, frame, "fix_request"),
            "invalid_links" to row(null, frame, "fix_request"),
            "version_mismatch" to row(409, http, "align_versions"),
            "flow_version_mismatch" to row(409, wire, "align_versions"),
            "location_version_mismatch" to row(409, upgrade, "align_versions"),
            "protocol_version_mismatch" to row(null, frame, "align_versions"),
            "unsupported_message" to row(null, frame, "align_versions"),
            "not_bound" to row(null, frame, "reconnect"),
            "role_forbidden" to row(403, http, "none"),
            "not_paired" to row(409, http, "wait_for_peer"),
            "intent_in_progress" to row(409, http, "reuse_waiting_intent"),
            "run_exists" to row(409, http, "none"),
            "intent_unknown" to row(null, frame, "resync_control_state"),
            "intent_superseded" to row(null, frame, "drop_stale_confirmation"),
            "intent_expired" to row(null, frame, "return_to_ready"),
            "seat_mismatch" to row(null, frame, "drop_stale_confirmation"),
            "connection_mismatch" to row(null, frame, "resync_control_state"),
            "binding_not_owned" to row(null, frame, "none"),
            "location_missing" to row(403, wire, "resubmit_with_location"),
            "location_invalid" to row(403, wire, "resubmit_with_location"),
            "location_not_owned" to row(403, wire, "resubmit_with_location"),
            "location_sample_future" to row(403, wire, "resubmit_with_location"),
            "location_age_mismatch" to row(403, wire, "resubmit_with_location"),
            "location_clock_domain_changed" to row(403, all, "resubmit_with_location"),
            "location_sample_stale" to row(403, all, "resubmit_with_location"),
            "location_sample_before_seat" to row(null, frame, "wait_for_location"),
            "location_sample_replayed" to row(null, frame, "wait_for_location"),
            "location_sample_shadowed" to row(null, frame, "wait_for_location"),
            "location_permission_denied" to row(null, local, "wait_for_location"),
            "location_services_disabled" to row(null, local, "wait_for_location"),
            "no_location_sample" to row(null, local, "wait_for_location"),
            "run_missing" to row(400, upgrade, "fix_request"),
            "run_not_found" to row(404, upgrade, "resync_control_state"),
            "run_not_active" to row(409, upgrade + frame, "resync_control_state"),
            "run_mismatch" to row(null, frame, "resync_control_state"),
            "run_state_inconsistent" to row(null, frame, "resync_control_state"),
            "attempt_mismatch" to row(null, frame, "fix_request"),
            "installation_mismatch" to row(403, wire, "none"),
            "observer_not_owned" to row(403, http, "fix_request"),
            "prerequisite_missing" to row(null, local, "continue_current_slot"),
            "prerequisite_timeout" to row(null, local, "continue_current_slot"),
            "peer_offline" to row(null, local, "reconnect"),
            "location_blocked" to row(null, local, "wait_for_location"),
            "aborted" to row(null, local, "resync_control_state"),
            "restart_interrupted" to row(null, local, "resync_control_state"),
        )
    }

    val recoveries: List<String> = listOf(
        "fix_request", "align_versions", "wait_for_peer", "reuse_waiting_intent", "resync_control_state",
        "drop_stale_confirmation", "return_to_ready", "resubmit_with_location", "wait_for_location",
        "reconnect", "continue_current_slot", "none",
    )

    val localBlockReasons: Set<String> = setOf(
        "location_permission_denied", "location_services_disabled", "no_location_sample",
        "location_sample_stale", "location_clock_domain_changed",
    )

    val locationMissingReasons: List<String> = listOf(
        "location_permission_denied", "location_services_disabled", "no_location_sample",
        "other_session", "location_unavailable",
    )

    val revokingReasons: List<String> = listOf("location_permission_denied", "location_services_disabled")

    val locationStates: List<String> = listOf("sample", "missing")

    val ineligibleSampleCodes: Set<String> = setOf(
        "location_sample_before_seat", "location_sample_replayed", "location_sample_shadowed",
    )

    /** What a refusal code tells the client to do next, or null for an unknown or missing code. */
    fun recovery(code: String?): String? = code?.let { refusals[it]?.recovery }
}
