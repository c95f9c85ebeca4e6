/*
 * Turns field-test state and server codes into Chinese display strings for the screen. Timestamps,
 * roles, link, location, permission and outcome states, step statuses and reason codes each map
 * through a when expression. Fact values go through display, which gives fixed text for the
 * unobserved and waiting cases before calling the supplied label. Location lines join a base state
 * with a suffix that gives the cause when a position is missing.
 */
package org.alririo.fieldtest

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Formats month-day and 24-hour time without a year, in the device's default time zone.
 */
private val formatter = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss")
    .withZone(ZoneId.systemDefault())

internal fun String?.localDate(): String = this?.let {
    // Input that is not an ISO-8601 instant is shown raw, and a null value gets the placeholder.
    runCatching { formatter.format(Instant.parse(it)) }.getOrDefault(it)
} ?: "时间待确认"

internal fun roleLabel(role: String?) = when (role) {
    "A" -> "创建者"; "B" -> "加入者"; else -> "席位待确认"
}

/**
 * Any role other than A, including null, is labelled as receiving notifications.
 */
internal fun String?.receiveLabel() =
    if (this == "A") "已收回执" else "已收通知"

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

/**
 * A step's missing requirement, one of V9.requirements; an unknown code is shown as it is.
 */
private val String.label
    get() = when (this) {
        "run_active" -> "本轮运行进行中"
        "self_test_bound" -> "本机测试连接已绑定"
        "self_registered" -> "本机已登记身份"
        "both_test_bound" -> "两端测试连接均已绑定"
        "both_entered" -> "两端均已入段"
        "self_entered" -> "本机已入段"
        "peer_online" -> "对端在线"
        else -> this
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
internal fun String?.stepStatus() = when (this) {
    null, "pending" -> "未开始"; "waiting" -> "等待条件"
    "ready" -> "已就绪"; "running" -> "进行中"
    "passed" -> "已完成"; "timed_out" -> "已截止"
    "skipped" -> "已跳过"; "interrupted" -> "中断"
    "failed" -> "失败"; else -> this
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

/*
 * Renders a paired two-phone network test as one Android screen: a header, a scrollable body and a
 * footer, built in code inside a vertical root. The host calls starting while the device identity
 * and server list are still coming up, then calls draw with each new FieldState. draw picks the
 * titles, body content and footer buttons by page, and keeps the last state for the overflow menu
 * and the stage sheet. User choices never change state here: every button reports back through
 * perform, openRecords or exportLocal, and the host answers with a fresh draw. The stage sheet is
 * a bottom dialog whose rows are refilled on every draw while it is open, and it closes once
 * OPEN_STAGES is no longer offered.
 */
/**
 * Takes the server address shown in the server card and three callbacks. perform receives the
 * chosen action and a session id, which is non-null only for JOIN from a home list row.
 * localNoDeviceAuth switches the server card to local-backend wording, and it makes starting treat
 * a missing identity as an installation storage failure.
 */
class FieldScreen(
    private val activity: Activity,
    private val serverAddress: String,
    private val perform: (FieldAction, String?) -> Unit,
    private val openRecords: () -> Unit,
    private val exportLocal: () -> Unit,
    private val localNoDeviceAuth: Boolean = false,
) {
    /**
     * Header, body and footer are separate columns so that draw can update each one on its own;
     * only the body scrolls.
     */
    private val header = FieldColumn(activity).apply { padding(16, 10, 12, 10) }
    private val body = FieldColumn(activity).apply { padding(16, 12, 16, 20) }
    private val footer = FieldColumn(activity).apply { padding(16, 8, 16, 8) }
    /**
     * isFillViewport lets a short body stretch to the full scroll height instead of staying at its
     * natural size.
     */
    private val scroll = ScrollView(activity).apply {
        isFillViewport = true
        addView(body)
    }
    /**
     * Last state passed to draw. It is null until the first draw, and while it is null the
     * overflow menu and the stage sheet refuse to open.
     */
    private var state: FieldState? = null
    /**
     * Non-null only while the stage sheet is showing. The sheet's dismiss listener clears both, so
     * draw refills rows only for an open sheet.
     */
    private var stageDialog: Dialog? = null
    private var stageRows: FieldColumn? = null

    private val root: LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(paper)
        // Pads the root by the system bars and display cutout so content stays clear of them. This
        // happens only on API 30 and above, where getInsets with type masks exists; below that the
        // padding is left as it was. The insets are returned unchanged so children still receive
        // them.
        setOnApplyWindowInsetsListener { view, insets ->
            val safe = if (Build.VERSION.SDK_INT >= 30) {
                insets.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                )
            } else null
            safe?.let { view.setPadding(it.left, it.top, it.right, it.bottom) }
            insets
        }
        addView(header)
        // Height 0 with weight 1 gives the scroll view all the height left after header and footer
        // take their natural size, which pins the footer to the bottom.
        addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(footer)
    }
    /**
     * Root view for the host to place in its window.
     */
    val view: LinearLayout = root

    /**
     * Placeholder screen shown before the first draw. When identity is not ready it shows a server
     * card, a disabled create button, an empty pending-list card and the local records button. It
     * does not set state, so the next draw still sees previous as null and clears these views.
     */
    fun starting(
        identityReady: Boolean,
        enrollmentFailure: String? = null,
        retry: (() -> Unit)? = null,
    ) {
        // Only local mode without an identity counts as blocked. In that case the card shows
        // FAILED with the installation storage failure, as it also does for any enrollmentFailure;
        // otherwise it shows LOADING.
        val waitingForIdentity = localNoDeviceAuth && !identityReady
        header.update {
            title("title", "网络测试", 24)
        }
        body.update {
            serverPanel(
                this,
                if (waitingForIdentity || enrollmentFailure != null) {
                    ListState.FAILED
                } else {
                    ListState.LOADING
                },
                identityReady = identityReady,
                failure = if (waitingForIdentity) {
                    ServerFailure.INSTALLATION_STORAGE
                } else {
                    null
                },
                enrollmentFailure = enrollmentFailure,
                retry = retry,
            )
            if (!identityReady) {
                // The empty click handler plus enabled false keeps the button visible but inert
                // until a real HOME draw replaces it.
                button("create", "新建测试", ButtonStyle.PRIMARY, false) { }
                card("list") {
                    title("title", "待加入")
                    paragraph("hint", "连接服务器后，可查看待加入场次。")
                }
                button("local-records", "本机记录", ButtonStyle.QUIET) {
                    exportLocal()
                }
            }
        }
        // The footer stays hidden until draw decides whether the page has footer controls.
        footer.visibility = android.view.View.GONE
    }

    fun draw(next: FieldState) {
        // With no previous state, previous?.page is null and never equals next.page, so the first
        // draw always counts as a change and clears the columns. Otherwise the views stay in place
        // for update to work on, which keeps the scroll position while the same session changes on
        // the same page.
        val previous = state
        // A new page or another session starts from an empty, top-scrolled body.
        val sessionChanged = previous?.page != next.page ||
            previous?.session?.string("sessionId") != next.session?.string("sessionId")
        state = next
        if (sessionChanged) {
            body.removeAllViews()
            footer.removeAllViews()
            scroll.scrollTo(0, 0)
        }
        // Closes the stage sheet as soon as the new state no longer offers OPEN_STAGES. Its
        // dismiss listener then clears stageDialog and stageRows, so the refill at the end of draw
        // is skipped.
        if (stageDialog != null && FieldAction.OPEN_STAGES !in next.actions) {
            stageDialog?.dismiss()
        }
        // Page title and subtitle; an empty subtitle adds no caption. For RUNNING with stageNumber
        // 3 the subtitle ends in 第 3 / 7 阶段, and a missing run shows a dash instead of the number.
        val (title, subtitle) = when (next.page) {
            FieldPage.HOME -> "网络测试" to ""
            FieldPage.LOCATING ->
                "配对中" to "建场或加入的请求正在提交"
            FieldPage.ERROR -> "网络测试" to "需要处理"
            FieldPage.WAITING -> "等待加入" to "配对中 · 场次开放"
            FieldPage.READY -> "双端就绪" to
                if (next.role == "A") "配对完成 · 由本机开始" else "配对完成 · 等待创建者"
            FieldPage.CONFIRMING -> "开始确认" to "同号启动 · 确认中"
            FieldPage.RUNNING ->
                "测试进行中" to
                    "自动运行 · 第 ${next.run?.stageNumber ?: "—"} / 7 阶段"
            FieldPage.CLOSING -> "收尾确认" to "等待服务端 · 确认中"
            FieldPage.TERMINAL ->
                "场次结束" to (next.terminal?.outcome?.label ?: "等待确认")
        }
        header.update {
            row("toolbar") {
                textView(
                    "heading",
                    title,
                    23,
                    bold = true,
                    heading = true,
                    live = true,
                    params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                ).apply {
                    // The pane title follows the heading text and is assigned only when it
                    // differs, so a redraw with an unchanged title leaves it alone.
                    if (accessibilityPaneTitle != title) accessibilityPaneTitle = title
                }
                // The More button appears only if at least one of the four menu actions is offered
                // now, so a fresh tap never opens an empty menu.
                if (next.actions.any(menuLabels::containsKey)) {
                    button(
                        "more",
                        "更多",
                        ButtonStyle.QUIET,
                        width = ViewGroup.LayoutParams.WRAP_CONTENT,
                    ) { view -> showMenu(view) }
                }
            }
            if (subtitle.isNotEmpty()) {
                caption("subtitle", subtitle, emphasized = true)
            }
        }
        body.update {
            when (next.page) {
                FieldPage.HOME -> home(this, next)
                FieldPage.LOCATING -> locating(this, next)
                FieldPage.ERROR -> error(this, next)
                FieldPage.WAITING -> waiting(this, next)
                FieldPage.READY -> ready(this, next)
                FieldPage.CONFIRMING -> confirming(this, next)
                FieldPage.RUNNING -> running(this, next)
                FieldPage.CLOSING -> closing(this, next)
                FieldPage.TERMINAL -> terminal(this, next)
            }
            // Feedback text is shown only on the running page, even when other states carry it.
            if (next.feedback.isNotBlank() && next.page == FieldPage.RUNNING) {
                paragraph("feedback", next.feedback)
            }
            next.fixture?.let { caption("fixture", it) }
        }
        // Footer per page: HOME gets local records; LOCATING gets a cancel button, shown only when
        // offered; READY gets a start button for role A that stays visible but disabled until
        // START is offered; TERMINAL gets a return-home button, shown only when offered. Other
        // pages add nothing.
        footer.update {
            when (next.page) {
                FieldPage.HOME -> button("local-records", "本机记录", ButtonStyle.QUIET) { exportLocal() }
                FieldPage.LOCATING ->
                    action(this, next, FieldAction.CANCEL_ACQUIRE, "取消")
                FieldPage.READY -> {
                    if (next.role == "A") {
                        action(this, next, FieldAction.START, "开始", ButtonStyle.PRIMARY, true)
                        caption("note", "开始后会确认双端定位与连接。")
                    }
                }
                FieldPage.TERMINAL -> {
                    action(this, next, FieldAction.RETURN_HOME, "返回首页", ButtonStyle.PRIMARY)
                    caption("note", "两端都返回首页后，可交换创建者发起下一场。")
                }
                else -> Unit
            }
        }
        // Pages that add no footer controls, such as WAITING or READY for role B, hide the footer
        // so it takes no space.
        footer.visibility = if (footer.childCount == 0) android.view.View.GONE else android.view.View.VISIBLE
        // Keeps an open stage sheet in step with each new state.
        stageRows?.let { fillStages(it, next) }
    }

    /**
     * Home page: a server card whose retry asks for the list again, a new-test button shown
     * disabled when it is not offered, status notices, and the list of open sessions to join.
     */
    private fun home(column: FieldColumn, state: FieldState) {
        serverPanel(column, state.listState, failure = state.serverFailure) {
            perform(FieldAction.RETRY_LIST, null)
        }
        action(column, state, FieldAction.NEW_TEST, "新建测试", ButtonStyle.PRIMARY, true)
        column.caption(
            "location-note",
            "先新建或加入。配对后，本机在本场候场获取位置。",
        )
        // The wording depends on whether the peer is known to be still in the session (WAITING) or
        // its return is not yet confirmed by the server.
        state.homeReturn?.let { pending ->
            if (pending.peer == HomePeer.WAITING) {
                column.notice(
                    "home-return",
                    "另一台仍在场上",
                    "测试号 ${pending.displayCode} 尚未返回首页。两端都回到首页后，" +
                        "下一场可由任一台发起。",
                    Tone.INFO,
                )
            } else {
                column.notice(
                    "home-return",
                    "另一台待确认",
                    "测试号 ${pending.displayCode} 是否已返回首页，尚未得到服务端确认。" +
                        "连接恢复后自动更新。",
                    Tone.INFO,
                )
            }
        }
        if (state.homeReturnDone) {
            column.notice("home-return-done", "两端已返回首页", "可以交换创建者发起下一场。", Tone.INFO)
        }
        // A null or zero count shows nothing; only a positive pending count adds the warning.
        state.homePending?.takeIf { it > 0 }?.let { count ->
            column.notice(
                "pending",
                "本机还有 $count 条记录待回传",
                "原记录保留，条件恢复后继续回传。",
                Tone.WARNING,
            )
        }
        column.card("list") {
            title("title", "待加入")
            caption(
                "state",
                when (state.listState) {
                    ListState.LOADING -> "正在读取"
                    ListState.READY -> "自动更新"
                    ListState.FAILED -> "更新失败"
                },
                emphasized = true,
            )
            // Sessions without a sessionId are skipped, because the id is both the row key and the
            // value JOIN sends to perform.
            state.open.forEach { session ->
                val id = session.string("sessionId") ?: return@forEach
                val code = session.optInt("displayCode").toString()
                row("session-${id}") {
                    textView(
                        "code",
                        code,
                        24,
                        bold = true,
                        mono = true,
                        color = deep,
                        params = LinearLayout.LayoutParams(dp(44), ViewGroup.LayoutParams.WRAP_CONTENT),
                    ).description("测试号 $code")
                    group(
                        "info",
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                    ) {
                        title("name", session.string("aLabel") ?: "等待另一台手机加入", 16)
                        // Falls back to pending text when createdUtc is absent or gives no date.
                        caption("date", session.string("createdUtc")?.localDate()?.let { "$it 创建" }
                            ?: "创建时间待确认")
                    }
                    // Every row shows Join, but it is enabled only while JOIN is offered, and it
                    // passes this row's session id.
                    button(
                        "join",
                        "加入",
                        enabled = FieldAction.JOIN in state.actions,
                        width = ViewGroup.LayoutParams.WRAP_CONTENT,
                        description = "加入测试号 $code，${session.string("aLabel") ?: "发起设备待确认"}，${session.string("createdUtc").localDate()}",
                    ) {
                        perform(FieldAction.JOIN, id)
                    }
                }
            }
            when {
                // The empty-list text depends on the list state. LOADING shows a searching line
                // and READY an empty message; FAILED adds nothing here because the status caption
                // already reports it.
                state.listState == ListState.LOADING && state.open.isEmpty() ->
                    paragraph("loading", "正在查找测试…")
                state.listState == ListState.READY && state.open.isEmpty() -> {
                    title("empty", "暂无待加入的测试", 17)
                    paragraph("hint", "由另一台手机新建后，这里会自动出现两位测试号。")
                }
            }
            // Hidden unless MORE_SESSIONS is offered.
            action(this, state, FieldAction.MORE_SESSIONS, "查看更多场次")
        }
        column.caption(
            "privacy",
            "建场和加入不等待定位；开测前两端各自取得本场位置。每台手机单独授权。",
        )
    }

    /**
     * Server card shared by starting, home and error. The status takes the first case that
     * matches, so the local-mode states come before an enrollment failure, and that comes before
     * identity and list state. For example, local mode with list FAILED and an enrollmentFailure
     * shows the enrollment failure status.
     */
    private fun serverPanel(
        column: FieldColumn,
        list: ListState,
        identityReady: Boolean = true,
        failure: ServerFailure? = null,
        enrollmentFailure: String? = null,
        retry: (() -> Unit)? = null,
    ) {
        column.card("server") {
            val status = when {
                localNoDeviceAuth && list == ListState.READY -> "已连接本地测试后台" to deep
                localNoDeviceAuth && list == ListState.LOADING -> "正在连接本地测试后台" to deep
                enrollmentFailure != null -> "设备登记失败" to Color.rgb(143, 43, 32)
                !identityReady -> "正在登记本机" to deep
                !identityReady && !localNoDeviceAuth -> "等待设备凭证" to Color.rgb(112, 81, 33)
                list == ListState.READY -> "已连接" to deep
                list == ListState.FAILED -> "连接失败" to Color.rgb(143, 43, 32)
                else -> "正在连接" to deep
            }
            row("server-top") {
                textView("label", "当前服务器", 14, heading = true,
                    params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                textView("status", status.first, 13, bold = true, live = true, color = status.second,
                    params = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ))
                    .apply { setTextColor(status.second) }
            }
            textView("address", serverAddress, 18, bold = true, mono = true)
            // The credential caption is shown only outside local mode.
            if (!localNoDeviceAuth) {
                caption(
                    "credential",
                    when {
                        !identityReady -> "首次打开时自动登记设备。"
                        !identityReady -> "等待配置设备凭证，请联系管理员配发。"
                        failure == ServerFailure.CREDENTIAL -> "设备凭证未通过验证"
                        list == ListState.READY -> "设备凭证已验证"
                        else -> "已登记设备"
                    },
                )
            }
            // The failure text and retry button appear only for a FAILED list. The text prefers
            // enrollmentFailure, then the given failure's message, then ServerFailure.REPLY's
            // message when no failure was passed. A credential failure in local mode gets its own
            // wording.
            if (list == ListState.FAILED) {
                paragraph(
                    "failure",
                    if (localNoDeviceAuth && failure == ServerFailure.CREDENTIAL) {
                        "本地测试后台拒绝此安装身份，请确认后台已启用本地测试模式。"
                    } else {
                        enrollmentFailure ?: (failure ?: ServerFailure.REPLY).message
                    },
                )
                // Retry is offered only when a callback was passed: home passes one, error passes
                // none, and starting forwards whatever it got.
                retry?.let { again ->
                    button("retry", "重试", width = ViewGroup.LayoutParams.WRAP_CONTENT) { again() }
                }
            }
        }
    }

    /**
     * Shown while a create or join request is in flight. Role A is told the server is assigning a
     * code; any other role is told it is joining the same code.
     */
    private fun locating(column: FieldColumn, state: FieldState) {
        val creator = state.role == "A"
        column.card("locating") {
            spinner("progress")
            title("title", "正在提交", 23)
            paragraph(
                "copy",
                if (creator) {
                    "正在等待服务端分配两位测试号。取得席位后，本机在本场候场获取位置。"
                } else {
                    "正在加入同号场次。取得席位后，本机在本场候场获取位置。"
                },
            )
            detail("submit", if (creator) "服务端分配测试号" else "加入同号场次", "自动提交")
        }
    }

    /**
     * Error page; it draws nothing if state.error is null. The failure kind adds help text for
     * permission, service and self-check. The primary action picks the main button and its label,
     * and any primary not listed here is labelled as retry.
     */
    private fun error(column: FieldColumn, state: FieldState) {
        val failure = state.error ?: return
        serverPanel(column, state.listState, failure = state.serverFailure)
        column.notice("error", failure.title, failure.copy, Tone.ERROR)
        when (failure.kind) {
            "permission" -> column.paragraph(
                "help",
                "允许位置权限后，本机在本场候场获取位置。可在 Android 应用权限中恢复。",
            )
            "service" -> column.paragraph(
                "help",
                "请打开 Android 系统定位总开关，本机随后取得本场位置。",
            )
            "self-check" -> column.paragraph(
                "help",
                "本机检查自己要发出的位置证据时发现缺陷，已停止提交。请重试。",
            )
        }
        when (failure.primary) {
            FieldAction.OPEN_LOCATION_SETTINGS ->
                action(column, state, failure.primary, "打开定位设置", ButtonStyle.PRIMARY)
            FieldAction.OPEN_APP_SETTINGS ->
                action(column, state, failure.primary, "打开应用权限", ButtonStyle.PRIMARY)
            FieldAction.REQUEST_LOCATION_PERMISSION ->
                action(column, state, failure.primary, "去授权")
            FieldAction.CANCEL_ACQUIRE ->
                action(
                    column,
                    state,
                    failure.primary,
                    if (failure.kind == "join-closed") "返回列表" else "返回首页",
                    ButtonStyle.PRIMARY,
                )
            else ->
                action(column, state, failure.primary, "重试", ButtonStyle.PRIMARY)
        }
        // Secondary retry and return-home buttons are added unless they were already the primary,
        // so no action appears twice. Each one still shows only when offered.
        if (failure.primary != FieldAction.RETRY_ACTION) {
            action(column, state, FieldAction.RETRY_ACTION, "重试")
        }
        if (failure.primary != FieldAction.CANCEL_ACQUIRE) {
            action(column, state, FieldAction.CANCEL_ACQUIRE, "返回首页", ButtonStyle.QUIET)
        }
        column.caption(
            "meta",
            "位置权限 ${state.self.permission.label} · ${state.self.location.label}",
        )
    }

    /**
     * Waiting page with the large code card. Role A is told how the peer joins; role B is told its
     * seat is being confirmed.
     */
    private fun waiting(column: FieldColumn, state: FieldState) {
        code(
            column,
            state,
            "等待对端",
            if (state.role == "A") {
                "在另一台手机打开同一首页，从「待加入」列表进入。"
            } else {
                "正在确认本机席位。两端确认后进入就绪。"
            },
            compact = false,
        )
        // awaiting lets devices show a not-yet-joined line until the peer link is known.
        devices(column, state, "双端连接", awaiting = true)
        // A MISSING location gets a warning with its reason. Any location state whose present flag
        // is set gets an info notice with sample time and accuracy. A state that is neither gets
        // no notice.
        if (state.self.location == LocationState.MISSING) {
            column.notice(
                "self-location",
                "本机位置缺失 · ${state.self.missing?.let { missingLabel(it) }.orEmpty()}",
                "配对和连接不等待位置。开测确认需要本机的本场位置；取得后自动参与确认。",
                Tone.WARNING,
            )
        }
        if (state.self.location.present) {
            column.notice(
                "self-location",
                "本机位置 · ${state.self.location.label}",
                state.self.sample?.let {
                    "采样 ${it.captured.wall.toString().localDate()} · 精度 ${it.accuracyM} 米" +
                        if (state.self.precision == "approximate") " · 近似" else ""
                } ?: "本场已取得真实位置。",
                Tone.INFO,
                false,
            )
        }
        // Offers whichever location recovery actions are currently allowed.
        column.locationRecovery(state)
        column.paragraph(
            "pairing",
            "同号贯穿全流程。配对后，两端共享测试号、阶段和场次终态，各自保留日志。",
        )
        action(column, state, FieldAction.CANCEL_WAITING, "取消测试")
        column.message(state)
    }

    /**
     * Ready page. Role A is the only side that may start; role B only follows.
     */
    private fun ready(column: FieldColumn, state: FieldState) {
        val creator = state.role == "A"
        code(
            column,
            state,
            "双端就绪",
            if (creator) {
                "两端已使用同一个测试号。点击开始后，本机会发起开始确认。"
            } else {
                "两端已使用同一个测试号。开始后本机会自动跟随。"
            },
            compact = false,
        )
        devices(column, state)
        if (state.self.location == LocationState.MISSING) {
            column.notice(
                "self-location",
                "本机位置缺失 · ${state.self.missing?.let { missingLabel(it) }.orEmpty()}",
                "开测确认需要本机的本场位置；取得后本机自动参与确认。",
                Tone.WARNING,
            )
        }
        column.locationRecovery(state)
        // A non-blank message is shown as a warning, titled as expired when the start intent's
        // status is "expired".
        if (state.message.isNotBlank()) {
            column.notice(
                "start-message",
                if (state.intent?.status == "expired") "开始确认到期" else "开始状态",
                state.message,
                Tone.WARNING,
            )
        }
        column.notice(
            "wait",
            if (creator) "只由创建者点一次开始" else "等待创建者开始",
            if (creator) "加入端会自动跟随同一轮开始确认。" else "开始后本机会自动跟随。",
            Tone.INFO,
        )
    }

    /**
     * Confirming page: a compact code card plus a card of both sides' location and link while the
     * start is confirmed.
     */
    private fun confirming(column: FieldColumn, state: FieldState) {
        code(
            column,
            state,
            "开始确认",
            if (state.role == "A") {
                "本机已发起一次开始，正在确认双端状态。"
            } else {
                "创建者已发起开始，本机会自动跟随同一轮确认。"
            },
        )
        column.card("confirm") {
            title("title", "正在确认双端状态", 21)
            paragraph("copy", "等待期间条件恢复后会自动开始。")
            detail("location", "本机定位", selfLocationLabel(state))
            detail("peer-location", "对端定位", peerLocationLabel(state))
            detail("link", "本机连接", state.self.link.label)
            detail("peer-link", "对端连接", state.peer.link.display { it.label })
            // The deadline row appears only when the intent carries a deadline.
            state.intent?.deadlineUtc?.let { detail("deadline", "确认截止", it.localDate()) }
            // Lists what is still awaited, joined with the Chinese enumeration comma; an empty
            // list adds no notice.
            if (state.confirmingMissing.isNotEmpty()) {
                notice(
                    "missing",
                    "等待${state.confirmingMissing.joinToString("、")}",
                    "到期后回到此测试号的就绪页。",
                    Tone.WARNING,
                )
            }
        }
    }

    /**
     * Running page. stageNumber is a 1-based index into V9.stages, so 1 maps to index 0. A number
     * outside 1 to the list size draws nothing, and so does a null run.
     */
    private fun running(column: FieldColumn, state: FieldState) {
        val run = state.run ?: return
        val stage = V9.stages.getOrNull(run.stageNumber - 1) ?: return
        val sample = stage == V9.Stage.SAMPLE
        code(
            column,
            state,
            "自动运行",
            "${stage.title} · 第 ${stage.number} / 7 阶段",
        )
        column.card("current") {
            // Two-digit stage index, e.g. stage 3 reads 阶段 03 / 07.
            caption(
                "index",
                "阶段 ${stage.number.toString().padStart(2, '0')} / 07",
            )
            title("title", stage.title, 23, true)
            paragraph("description", stage.description)
            detail(
                "step",
                V9.step(run.stepId)?.title ?: stage.title,
                run.stepStatus.stepStatus(),
                bordered = true,
            )
            // Sample stage only. Role A sees the planned points passed and its own counts. Role B
            // sees the last observed point, and its submit counts read as unobserved. For example,
            // planned 120 reads 120 / 300, while role B with planned 0 reads unobserved and gets
            // no progress bar.
            if (sample) {
                val creator = state.role == "A"
                val planTitle = if (creator) "计划点已过" else "最近已观测计划点"
                val plan = if (!creator && run.planned == 0) "未观测" else "${run.planned} / ${FieldTiming.SLOTS}"
                caption("label", planTitle)
                mono("planned", plan, 28, "$planTitle，$plan")
                if (creator || run.planned > 0) {
                    progress("bar", run.planned)
                }
                metrics(
                    "sample-counts",
                    listOf(
                        "已提交" to if (creator) "${run.submitted}" else "未观测",
                        "未发出" to if (creator) "${run.unsent}" else "未观测",
                        state.role.receiveLabel() to "${run.received}",
                    ),
                )
            }
        }
        // Connection and location notices go above the device card.
        connectionNotices(column, state, run)
        devices(column, state)
        column.card("counts") {
            title("title", "观察计数")
            caption("explain", "各端独立")
            counts(this, state, run)
        }
        // Opens the stage sheet on this screen instead of going through perform.
        action(column, state, FieldAction.OPEN_STAGES, "查看 7 个阶段")
        column.message(state)
    }

    /**
     * Builds the running page notices. The peer's link and location are used only when they are
     * Fact.Seen values, so an unseen peer fact produces no notice. The disconnect kind adds a
     * prefix to link notices marking a controlled or a natural drop.
     */
    private fun connectionNotices(column: FieldColumn, state: FieldState, run: RunLine) {
        val peerLink = (state.peer.link as? Fact.Seen<LinkState>)?.value
        val peerLocation = (state.peer.location as? Fact.Seen<LocationState>)?.value
        val simulated = when (run.disconnect) {
            DisconnectKind.CONTROLLED -> "按流程模拟 · "
            DisconnectKind.NATURAL -> "实际断线 · "
            DisconnectKind.NONE -> ""
        }
        // A peer notice appears only for a seen link that is not ONLINE. A peer seen OFFLINE by
        // role A gets the wording that this side carries on; every other case gets the resync
        // wording.
        if (peerLink != null && peerLink != LinkState.ONLINE) {
            column.notice(
                "peer-link",
                "${simulated}对端 ${state.peer.role} ${peerLink.label}",
                if (peerLink == LinkState.OFFLINE && state.role == "A") {
                    "本机按可执行条件继续，目标端通知保留观测缺口。"
                } else {
                    "对端连接恢复后自动同步同一场次。"
                },
                Tone.WARNING,
            )
        }
        // Self location: MISSING gets a warning followed by the recovery actions, and REUSED gets
        // an info note that the earlier sample is resent. Other states add nothing.
        if (state.self.location == LocationState.MISSING) {
            column.notice(
                "self-location",
                "本机位置缺失 · ${state.self.missing?.let { missingLabel(it) }.orEmpty()}",
                "网络请求照常发送，位置记为缺失。进度和已提交计数继续按实际发送更新。",
                Tone.WARNING,
            )
            column.locationRecovery(state)
        } else if (state.self.location == LocationState.REUSED) {
            column.notice(
                "self-location",
                "沿用上次位置",
                "暂无新的位置回调，请求携带本场原样本及其原采样时刻与精度。",
                Tone.INFO,
                false,
            )
        }
        if (peerLocation == LocationState.MISSING) {
            column.notice(
                "peer-location",
                "对端 ${state.peer.role} 位置缺失",
                "对端请求照常发送。对端位置恢复后自动更新。",
                Tone.WARNING,
            )
        }
        if (state.self.link != LinkState.ONLINE) {
            column.notice(
                "self-link",
                "${simulated}本机 ${state.self.link.label}",
                "连接恢复后自动同步同一场次。",
                Tone.WARNING,
            )
        }
    }

    /**
     * Closing page. The wording follows whether the local link is ONLINE, and the peer row's
     * formatter turns ONLINE into online-awaiting-summary.
     */
    private fun closing(column: FieldColumn, state: FieldState) {
        code(column, state, "等待场次确认", "两端在同步后会看到同一场次结果。")
        column.card("closing") {
            title("title", "等待场次确认", 22)
            paragraph(
                "copy",
                if (state.self.link == LinkState.ONLINE) {
                    "正在等待服务端确认结果。"
                } else {
                    "本机连接待恢复，将自动同步场次结果。"
                },
            )
            detail("stages", "7 个阶段", "等待确认")
            detail("return", "本机回传", "正在汇总")
            detail(
                "peer",
                "对端证据",
                state.peer.link.display {
                    if (it == LinkState.ONLINE) "在线 · 等待汇总" else it.label
                },
            )
        }
        column.message(state)
    }

    /**
     * Terminal page; it draws nothing without state.terminal. The result card's tone follows the
     * outcome: completed is info, partial is warning, interrupted is error.
     */
    private fun terminal(column: FieldColumn, state: FieldState) {
        val ending = state.terminal ?: return
        // Decision time text, or a not-observed label when decidedAt is absent. Both the result
        // header and the stats card reuse it.
        val time = ending.decidedAt?.wall?.toString()?.localDate() ?: "确认时间未观测"
        column.card(
            "result",
            tone = when (ending.outcome) {
                Outcome.COMPLETED -> Tone.INFO
                Outcome.PARTIAL -> Tone.WARNING
                Outcome.INTERRUPTED -> Tone.ERROR
            },
        ) {
            mono(
                "time",
                "${state.displayCode ?: "—"} · $time",
                spoken = "测试号 ${state.displayCode ?: "待确认"}，$time",
            )
            title("title", ending.outcome.label, 30, true)
            // A completed outcome with no reason gets a fixed confirmed sentence; every other case
            // goes through reasonLabel, including a null reason.
            paragraph(
                "reason",
                if (ending.reason == null && ending.outcome == Outcome.COMPLETED) {
                    "服务端已确认本场完成。"
                } else {
                    reasonLabel(ending.reason)
                },
            )
            caption(
                "window",
                if (ending.windowCarriedOut) "采样窗口已开展" else "采样未开展",
            )
        }
        column.card("stats") {
            title("title", "计划点统计")
            val run = state.run
            // Statistics appear only when the sampling window ran and run data exists. Peer counts
            // here are always unobserved. The confirmation time keeps the text after the first
            // space of time; with no space, substringAfter returns the whole string.
            if (ending.windowCarriedOut && run != null) {
                val creator = state.role == "A"
                metrics(
                    "summary",
                    listOf(
                        (if (creator) "已过计划点" else "最近已观测计划点") to
                            if (!creator && run.planned == 0) "未观测" else "${run.planned} / ${FieldTiming.SLOTS}",
                        "已提交" to if (creator) "${run.submitted}" else "未观测",
                        "未发出" to if (creator) "${run.unsent}" else "未观测",
                        "本机" + state.role.receiveLabel() to "${run.received}",
                        "对端" + state.peer.role.receiveLabel() to "未观测",
                        "确认时间" to (
                            if (ending.decidedAt != null) time.substringAfter(" ") else "未观测"
                        ),
                    ),
                )
                // Peer proven items are the sum of proved and late from the peer evidence.
                detail(
                    "proof",
                    "对端已证实收件项",
                    state.peer.evidence?.items?.let { (it.proved + it.late).toString() } ?: "未观测",
                    true,
                )
            } else {
                paragraph("not-run", "采样未开展")
            }
        }
        column.card("evidence") {
            title("title", "本机证据状态")
            // Any positive selfPending shows a warning. Otherwise the paragraph quotes the
            // server's proved count, but only when it is above zero.
            if (ending.selfPending > 0) {
                notice(
                    "return",
                    "本机还有 ${ending.selfPending} 条记录待回传",
                    "记录已暂存，等待回传。也可返回首页，记录会保留。",
                    Tone.WARNING,
                    false,
                )
            } else {
                paragraph(
                    "return",
                    ending.selfEvidence?.items?.proved
                        ?.takeIf { it.signum() > 0 }
                        ?.let { "本机当前无待回传记录，服务端已证实 $it 项。" }
                        ?: "本机当前无待回传记录，入库证据可在只读后台核对。",
                )
            }
            title("peer-title", "对端 ${state.peer.role ?: ""} 证据状态")
            detail("peer-queue", "对端待回传", ending.peerPending?.let { "$it 条" } ?: "未观测")
            detail(
                "peer-ingested",
                "对端已入库观测",
                state.peer.ingested?.toString() ?: "未观测",
                true,
            )
            detail(
                "peer-gaps",
                "对端当前缺项",
                ending.peerEvidence?.items?.missing?.toString() ?: "未观测",
                true,
            )
            // Without a decision time the gap count is unobserved. With one, it shows all gaps at
            // decision and the peer's share of them.
            if (ending.decidedAt == null) {
                detail("decision", "截止缺项", "未观测")
            } else {
                detail(
                    "decision",
                    "截止缺项",
                    "共 ${ending.missingAtDecision.size} 项 · 对端 ${ending.peerGaps.size} 项",
                    true,
                )
            }
        }
        // Only the late counts that are present are kept. Two are added together, e.g. 2 and 3
        // give 5 with the recovered prefix; a single one is shown alone. The notice appears only
        // if at least one count is above zero.
        val late = listOfNotNull(
            ending.selfEvidence?.lateObservations,
            ending.peerEvidence?.lateObservations,
        )
        if (late.any { it.signum() > 0 }) {
            val total = if (late.size == 2) late[0].add(late[1]) else late.single()
            val prefix = if (late.size == 2) "晚到日志已补回" else "已知晚到日志"
            column.notice(
                "late",
                "$prefix $total 条",
                "记录摘要已更新，截止裁决及缺项快照保留。",
                Tone.INFO,
                false,
            )
        }
        action(column, state, FieldAction.OPEN_STAGES, "查看阶段明细")
        column.button("records", "在只读后台核对记录链", ButtonStyle.QUIET) { openRecords() }
    }

    /**
     * Count rows for the running page. Submitted and unsent apply only to role A. Peer counts are
     * always unobserved except the proof row, which is proved plus late from the peer evidence.
     */
    private fun counts(column: FieldColumn, state: FieldState, run: RunLine) {
        column.title("self", "本机 ${state.role} · ${roleLabel(state.role)}", 16)
        if (state.role == "A") {
            column.detail("submitted", "已提交", "${run.submitted}", true)
            column.detail("unsent", "未发出", "${run.unsent}", true)
        }
        column.detail("received", state.role.receiveLabel(), "${run.received}", true)
        column.title("peer", "对端 ${state.peer.role} · ${roleLabel(state.peer.role)}", 16)
        if (state.peer.role == "A") {
            column.detail("peer-submitted", "已提交", "未观测")
            column.detail("peer-unsent", "未发出", "未观测")
        }
        column.detail("peer-received", state.peer.role.receiveLabel(), "未观测")
        column.detail(
            "peer-proved",
            "服务端已证实收件项",
            state.peer.evidence?.items?.let { (it.proved + it.late).toString() } ?: "未观测",
            true,
        )
    }

    /**
     * Device card. With awaiting set, role A and a peer link not yet known, the peer rows are
     * replaced by a not-yet-joined line.
     */
    private fun devices(
        column: FieldColumn,
        state: FieldState,
        titleText: String = "两端状态",
        awaiting: Boolean = false,
    ) {
        column.card("devices") {
            title("title", titleText)
            title("self", "本机 ${state.role ?: ""} · ${roleLabel(state.role)}", 16)
            detail("self-link", "本机连接", state.self.link.label)
            detail("self-location", "本机定位", selfLocationLabel(state))
            title("peer", "对端 ${state.peer.role ?: ""} · ${roleLabel(state.peer.role)}", 16)
            if (awaiting && state.role == "A" && !state.peer.link.known) {
                paragraph("joining", "尚未加入 · 等待对端")
            } else {
                detail("peer-link", "对端连接", state.peer.link.display { it.label })
                detail("peer-location", "对端位置", peerLocationLabel(state))
            }
        }
    }

    /**
     * Dark code card. Compact uses text size 46 and omits the local location line; the full form
     * uses 72 and adds it. A missing code shows a dash and is described as pending.
     */
    private fun code(
        column: FieldColumn,
        state: FieldState,
        status: String,
        copy: String,
        compact: Boolean = true,
    ) {
        column.card("code-card", tone = Tone.DARK) {
            caption("label", "测试号", color = mint)
            textView(
                "code",
                state.displayCode?.toString() ?: "—",
                if (compact) 46 else 72,
                bold = true,
                mono = true,
                color = Color.WHITE,
                params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
            ).description("测试号 ${state.displayCode ?: "待确认"}")
            textView("status", status, 14, bold = true, color = mint)
            textView("copy", copy, 15, color = cream)
            if (!compact) {
                textView(
                    "location",
                    "本机 · ${state.self.location.label}",
                    14,
                    color = cream,
                )
            }
        }
    }

    /**
     * Adds the state message as an info notice only when it is not blank.
     */
    private fun FieldColumn.message(state: FieldState) {
        if (state.message.isNotBlank()) {
            notice("message", "场次状态", state.message, Tone.INFO)
        }
    }

    /**
     * Adds a button for each of the three location recovery actions that is currently offered, in
     * this order.
     */
    private fun FieldColumn.locationRecovery(state: FieldState) {
        if (FieldAction.OPEN_LOCATION_SETTINGS in state.actions) {
            action(
                this,
                state,
                FieldAction.OPEN_LOCATION_SETTINGS,
                "检查定位设置",
            )
        }
        if (FieldAction.REQUEST_LOCATION_PERMISSION in state.actions) {
            action(this, state, FieldAction.REQUEST_LOCATION_PERMISSION, "去授权")
        }
        if (FieldAction.OPEN_APP_SETTINGS in state.actions) {
            action(this, state, FieldAction.OPEN_APP_SETTINGS, "打开应用权限")
        }
    }

    /**
     * Central button builder, keyed by the action name. Actions not offered are left out unless
     * visibleDisabled is set, in which case they show disabled. OPEN_STAGES opens the stage sheet
     * here; every other action goes to perform with no session id.
     */
    private fun action(
        column: FieldColumn,
        state: FieldState,
        action: FieldAction,
        label: String,
        style: ButtonStyle = ButtonStyle.OUTLINE,
        visibleDisabled: Boolean = false,
    ) {
        val enabled = action in state.actions
        if (!enabled && !visibleDisabled) return
        column.button(action.name, label, style, enabled) { view ->
            if (action == FieldAction.OPEN_STAGES) showStages(view) else perform(action, null)
        }
    }

    /**
     * Overflow menu entries; the linked map keeps this order in the menu.
     */
    private val menuLabels = linkedMapOf(
        FieldAction.REFRESH to "刷新场次列表",
        FieldAction.TERMINATE to "终止本场测试",
        FieldAction.SINGLE_POINT to "单点操作",
        FieldAction.EXPORT to "导出本机原始记录",
    )

    /**
     * Builds the menu from the stored state. Each item id is that item's index in the filtered
     * list captured when the menu is shown.
     */
    private fun showMenu(anchor: View) {
        val state = state ?: return
        val actions = menuLabels.filter { (action, _) -> action in state.actions }.entries.toList()
        PopupMenu(activity, anchor).apply {
            actions.forEachIndexed { index, (_, label) -> menu.add(0, index, index, label) }
            setOnMenuItemClickListener { item ->
                val action = actions[item.itemId].key
                // The click is checked against the state at click time, because a draw may have
                // removed the action while the menu was open. A stale item then does nothing but
                // still counts as handled.
                val current = this@FieldScreen.state
                if (current != null && action in current.actions) perform(action, null)
                true
            }
            show()
        }
    }

    /**
     * Stage sheet: a bottom-anchored dialog holding a heading row with a close button and a
     * scrolling column of stage rows. rows is kept in stageRows so that each draw refills it.
     */
    private fun showStages(opener: View) {
        val state = state ?: return
        val dialog = Dialog(activity)
        val sheet = FieldColumn(activity).apply {
            padding(16, 8, 16, 12)
            background = surface(activity, cream, 20)
        }
        val rows = FieldColumn(activity)
        sheet.update {
            row("heading") {
                textView("title", "7 个阶段", 22, bold = true, heading = true,
                    params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                button(
                    "close",
                    "关闭",
                    ButtonStyle.QUIET,
                    width = ViewGroup.LayoutParams.WRAP_CONTENT,
                    description = "关闭阶段明细",
                ) { dialog.dismiss() }
            }
        }
        sheet.addView(
            ScrollView(activity).apply { addView(rows) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
        )
        dialog.setContentView(sheet)
        // The references are stored before filling and showing, so every draw from here on updates
        // this sheet.
        stageDialog = dialog
        stageRows = rows
        fillStages(rows, state)
        // Dismissal from any path clears the references and returns focus to the opener on a later
        // frame.
        dialog.setOnDismissListener {
            stageRows = null
            stageDialog = null
            opener.post { focusControl(opener) }
        }
        dialog.show()
        // The window is styled after show: a transparent background so only the sheet's own
        // background shows, bottom gravity, full width and 78 percent of the display height, e.g.
        // 1560 pixels on a 2000-pixel display.
        dialog.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.BOTTOM)
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (activity.resources.displayMetrics.heightPixels * 0.78).toInt(),
            )
        }
        // Finds the close button by its key, used as the view tag, and posts focus to it once the
        // dialog is laid out.
        sheet.findViewWithTag<View>("close")?.let { close -> close.post { focusControl(close) } }
    }

    // Moves keyboard focus, and screen-reader focus when touch exploration is on, to the control.
    private fun focusControl(control: View) {
        // Acts only on a control that is still attached and shown. Keyboard focus is requested
        // only outside touch mode.
        if (control.isAttachedToWindow && control.isShown) {
            if (!control.isInTouchMode) {
                control.requestFocus()
            }
            val accessibility = activity.getSystemService(AccessibilityManager::class.java)
            if (accessibility != null && accessibility.isTouchExplorationEnabled) {
                control.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
            }
        }
    }

    /**
     * Fills one card per entry of V9.stages, matched to the run's step lines by stage; stages with
     * no step line still get a card. On the terminal page a null or pending status reads as not
     * carried out, and so does a step skipped for reason "aborted" on any page.
     */
    private fun fillStages(rows: FieldColumn, state: FieldState) {
        val details = state.run?.steps.orEmpty().associateBy(StageLine::stage)
        val terminal = state.page == FieldPage.TERMINAL
        rows.update {
            V9.stages.forEach { stage ->
                val line = details[stage]
                card(stage.id) {
                    title("title", "${stage.number.toString().padStart(2, '0')} · ${stage.title}", 17)
                    val status = line?.status
                    val observed = if (
                        (status in setOf(null, "pending") && terminal) ||
                        (status == "skipped" && line?.reason == "aborted")
                    ) {
                        "未开展"
                    } else {
                        status.stepStatus()
                    }
                    caption("status", observed)
                    // The reason text prefers the step's own reason, then a not-entered line for
                    // unstarted stages on the terminal page, then the stage description.
                    paragraph(
                        "reason",
                        line?.reason?.let { reasonLabel(it) }
                            ?: if (terminal && status in setOf(null, "pending")) {
                                "场次结束时未进入该阶段。"
                            } else {
                                stage.description
                            },
                    )
                    // The seat and missing-item paragraphs appear only for non-empty lists.
                    line?.missingSeats?.takeIf { it.isNotEmpty() }?.let {
                        paragraph("seats", "涉及席位 ${it.joinToString("、")}")
                    }
                    line?.missing?.takeIf { it.isNotEmpty() }?.let { items ->
                        paragraph("missing", "缺少 ${items.joinToString("、") { it.label }}")
                    }
                    // A wait deadline is shown only while the step status is "waiting".
                    val until = line?.waitDeadlineUtc?.takeIf { line?.status == "waiting" }
                    until?.let { detail("until", "等待截止", it.localDate()) }
                }
            }
            // Terminal only: groups the decision gaps by seat, step and reason and shows one row
            // per group with its count, so three identical gaps become one row ending in 3 项.
            if (state.page == FieldPage.TERMINAL) {
                state.terminal?.missingAtDecision
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { missing ->
                        card("snapshot") {
                            title("title", "截止缺项快照")
                            missing.groupingBy { Triple(it.role, it.stepId, it.reason) }
                                .eachCount().entries.forEachIndexed { index, (item, count) ->
                                    val (side, step, reason) = item
                                    detail(
                                        "gap-$index",
                                        "$side · ${V9.step(step)?.title ?: step}",
                                        "${reasonLabel(reason)} · $count 项",
                                    )
                                }
                        }
                    }
            }
        }
    }

    /**
     * Lets the host close the stage sheet; the dismiss listener then clears its references.
     */
    fun dismiss() {
        stageDialog?.dismiss()
    }
}
