/*
 * Turns field-test state and server codes into Chinese display strings for the screen. Timestamps,
 * roles, link, location, permission and outcome states, step statuses and reason codes each map
 * through a when expression. Fact values go through display, which gives fixed text for the
 * unobserved and waiting cases before calling the supplied label. Location lines join a base state
 * with a suffix that gives the cause when a position is missing.
 */
package org.alririo.fieldtest

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Formats month-day and 24-hour time without a year, in the device's default time zone.
 */
private val formatter = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss")
    .withZone(ZoneId.systemDefault())

internal fun localDate(raw: String?): String = raw?.let {
    // Input that is not an ISO-8601 instant is shown raw, and a null value gets the placeholder.
    runCatching { formatter.format(Instant.parse(it)) }.getOrDefault(it)
} ?: "时间待确认"

internal fun roleLabel(role: String?) = when (role) {
    "A" -> "创建者"; "B" -> "加入者"; else -> "席位待确认"
}

/**
 * Any role other than A, including null, is labelled as receiving notifications.
 */
internal fun receiveLabel(role: String?) =
    if (role == "A") "已收回执" else "已收通知"

private val LinkState.label
    get() = when (this) {
        LinkState.ONLINE -> "在线"
        LinkState.OFFLINE -> "已离线"
        LinkState.RECONNECTING -> "正在重连"
        LinkState.SYNCING -> "正在同步"
    }

private val LocationState.label
    get() = when (this) {
        LocationState.NEW -> "新位置"
        LocationState.REUSED -> "沿用上次位置"
        LocationState.MISSING -> "位置缺失"
    }

internal fun missingLabel(missing: LocationMissing) = when (missing) {
    LocationMissing.PERMISSION_DENIED -> "未授权定位"
    LocationMissing.SERVICES_OFF -> "系统定位已关闭"
    LocationMissing.NO_SAMPLE -> "等待本场位置"
    LocationMissing.OTHER_SESSION -> "已在另一场"
    LocationMissing.UNAVAILABLE -> "本机暂无可用位置"
}

/**
 * Appends the missing cause only when one is recorded; for example MISSING with PERMISSION_DENIED
 * joins both labels with a middle dot.
 */
internal fun selfLocationLabel(v: FieldState): String =
    v.self.location.label + (v.self.missing?.let { " · ${missingLabel(it)}" } ?: "")

/**
 * The suffix appears only when locationEligible is Seen(false); it then uses the revoked cause if
 * that is Seen, and otherwise the same waiting text as NO_SAMPLE. Any other eligibility value
 * leaves the peer location label alone.
 */
internal fun peerLocationLabel(v: FieldState): String {
    val authority = v.peer.locationEligible
    val sourceMissing =
        if (authority is Fact.Seen && authority.value == false) {
            (v.peer.locationRevoked as? Fact.Seen)?.value?.let { missingLabel(it) } ?: "等待本场位置"
        } else { null }
    return v.peer.location.display { it.label } +
        (sourceMissing?.let { " · $it" } ?: "")
}

private val PermissionState.label
    get() = when (this) {
        PermissionState.GRANTED -> "已允许"
        PermissionState.DENIED -> "未允许"
        PermissionState.PROMPT -> "等待授权"
    }

private val Outcome.label
    get() = when (this) {
        Outcome.COMPLETED -> "测试完成"
        Outcome.PARTIAL -> "部分完成"
        Outcome.INTERRUPTED -> "场次中断"
    }

internal fun <T> Fact<T>.display(label: (T) -> String): String = when (this) {
    Fact.Unobserved -> "未观测"
    Fact.WaitingConfirmation -> "待确认"
    is Fact.Seen -> label(value)
}

internal val V9.Stage.description: String
    get() = when (this) {
        V9.Stage.CONNECT -> "建立测试连接和双向心跳，校对两端时钟。"
        V9.Stage.ENTER -> "登记设备身份和贴纸，确认两端进入同一测试段。"
        V9.Stage.SAMPLE -> "创建者按 5 分钟、每秒 1 点发起采样，两端分别记录回执和通知。"
        V9.Stage.ANOMALY -> "依次核对击倒、拒绝、迟到、回执补查、并发和道具。"
        V9.Stage.RECONNECT -> "检测链路中断，等待重连并同步场次状态。"
        V9.Stage.REVIVE -> "分别核对队友救起和自然复活的消息及状态同步。"
        V9.Stage.EXIT -> "退出测试段，回传记录并等待服务端确认结果。"
    }

/**
 * Null and pending both read as not started, and unknown codes are shown as they are.
 */
internal fun stepStatus(status: String?) = when (status) {
    null, "pending" -> "未开始"; "waiting" -> "等待条件"
    "ready" -> "已就绪"; "running" -> "进行中"
    "passed" -> "已完成"; "timed_out" -> "已截止"
    "skipped" -> "已跳过"; "interrupted" -> "中断"
    "failed" -> "失败"; else -> status
}

/**
 * Three codes, required_evidence_missing, evidence_missing and evidence_deadline, map to the same
 * text.
 */
internal fun reasonLabel(reason: String?) = when (reason) {
    "required_evidence_missing", "evidence_missing" ->
        "截止时仍有必测证据缺失"
    "sync_not_observed" -> "未观测到同步证据"
    "not_observed" -> "未观测到收件证据"
    "window_not_carried_out" -> "未能开展正常采样窗口"
    "step_not_passed" -> "至少一个必测步骤未完成"
    "evidence_complete" -> "截止前必测证据已齐备"
    "aborted" -> "创建者主动结束本场测试"
    "prerequisite_missing" -> "等待截止时前置条件仍未满足"
    "upload_not_observed" -> "截止时未观测到所需回传"
    "evidence_deadline" -> "截止时仍有必测证据缺失"
    "window_end_missing" -> "未收到采样窗口结束证据"
    null -> "服务端未提供原因"
    // Unknown codes fall back to the block labels.
    else -> blockLabel(reason)
}
