/*
 * Turns service error codes, refusal codes and location block reasons into the Chinese status text
 * shown to the user, and reduces connection flags to a LinkState. refusalStatus answers two
 * terminal codes directly and otherwise picks its message from the result of V9.recovery(code).
 * Unknown values fall through to generic text, and errorLabel shows the raw code.
 */
package org.alririo.fieldtest

fun errorLabel(code: String?): String = when (code) {
  "not_paired" -> "另一席位尚未加入"
  "seat_taken" -> "席位已满，请刷新场次列表"
  "session_not_found" -> "这个场次已变更，请刷新场次列表"
  "session_closed" -> "这个场次已关闭，请刷新场次列表"
  "invalid_api_reply" -> "尚未收到有效回执"
  "network_unconfirmed" -> "尚未收到服务回执 · 可以按原请求重试"
  "intent_in_progress" -> "已有开始意图在等待"
  "unsupported_message" -> "当前服务入口尚未提供此操作"
  "run_not_active" -> "本轮运行已结束"
  "flow_version_mismatch", "version_mismatch", "location_version_mismatch" -> "服务端与本次测试的版本不一致"
  "role_forbidden" -> "只有本场创建者可以这样做"
  "display_codes_exhausted" -> "测试号暂满，请稍后再试"
  "binding_not_owned" -> "本机席位无法恢复"
  // A missing code reads the same as invalid_api_reply.
  null -> "尚未收到有效回执"
  else -> "服务返回 · $code"
}

/**
 * Uses exact string comparison, so a connection label that differs by any character counts as not
 * pending.
 */
fun synchronizationPending(connection: String): Boolean = connection in setOf(
  "正在同步",
  "在线 · 正在同步",
  "在线 · 同步待确认"
)
/**
 * Online takes precedence over reconnecting, and with neither flag set the link is OFFLINE.
 */
fun controlLink(online: Boolean, reconnecting: Boolean): LinkState =
  if (online) LinkState.ONLINE else if (reconnecting) LinkState.RECONNECTING else LinkState.OFFLINE

fun refusalStatus(code: String?): String {
  // These two codes are answered before V9.recovery is consulted, so its result never overrides
  // them.
  if (code == "session_closed") return "场次已结束 · 等待服务端同步权威结果"
  if (code == "run_not_active") return "本轮运行已结束 · 等待服务端同步权威结果"
  return when (V9.recovery(code)) {
    "align_versions" ->
      "服务端与本次测试的合同版本不一致 · 已停止发送，请导出本机记录"

    "reconnect", "resync_control_state" ->
      "服务端未接受本机请求 · 正在重新同步场次状态"

    "wait_for_peer" ->
      "另一席位尚未加入 · 等待对端"

    "wait_for_location" ->
      "本机位置证据不具本场资格 · 取得本场新样本后自动继续"

    "resubmit_with_location" ->
      "本机位置证据未被服务端接受 · 下次发送重新取证"

    "return_to_ready" ->
      "本次开始确认已失效 · 回到就绪页"

    else ->
      "服务端未接受本机的一次请求 · 原因已记入本机记录"
  }
}

fun blockLabel(reason: String?): String = when (reason) {
  "location_permission_denied" -> "未授权定位"
  "location_services_disabled" -> "系统定位已关闭"
  "no_location_sample" -> "暂无定位样本"
  "location_sample_stale" -> "定位样本过旧"
  "location_clock_domain_changed" -> "定位时钟已更换"
  else -> reason ?: "定位不可用"
}
