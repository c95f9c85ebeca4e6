/*
 * Hosts the field-test screen. It builds a FieldScreen and loads a device configuration, enrolling
 * on a background thread when none is stored, then attaches to a FieldController that pushes
 * FieldState snapshots into draw. Each snapshot is kept in last, and every user action passes
 * through perform, which drops anything that snapshot does not list before calling the controller,
 * a confirmation dialog, system settings or the diagnostics menu. The controller lives in the
 * companion object, so it outlives one activity instance; lifecycle callbacks report foreground
 * and permission changes, and onDestroy detaches the render callback.
 */
package org.alririo.fieldtest

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView
import android.window.OnBackInvokedCallback
import java.io.IOException

class MainActivity : Activity() {
    private lateinit var screen: FieldScreen
    /**
     * Kept in one field so that connect attaches and onDestroy detaches the very same callback
     * object.
     */
    private val render: (FieldState) -> Unit = ::draw
    /**
     * Always false here, so connect always takes the DeviceEnrollment branch, and FieldScreen
     * receives the same flag.
     */
    private val localNoDeviceAuth = false
    private var controller: FieldController? = null
    /**
     * The newest state drawn; perform, openRecords and onBackPressed read it, and draw compares
     * its page to detect page changes.
     */
    private var last: FieldState? = null
    /**
     * Set just before leaving for system settings so that onResume knows to recheck location; it
     * is reset if the settings screen cannot be launched.
     */
    private var checkingSettings = false
    private var acquireBack: OnBackInvokedCallback? = null
    /**
     * Prevents a second enrollment thread while one is running; it is only read and written on the
     * main thread.
     */
    private var enrolling = false
    /** Between onStart and onStop; a controller built after enrolling learns it in connect. */
    private var started = false
    private var endpoint: Endpoint? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = paper
        window.navigationBarColor = paper
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        val endpoint = Endpoint.preset(this)
        this.endpoint = endpoint
        screen = FieldScreen(this, endpoint.display, ::perform, ::openRecords, ::chooseDocument, localNoDeviceAuth)
        setContentView(screen.view)
        connect(endpoint)
    }

    /**
     * A null configuration means the device is not enrolled yet, so control goes to enroll, which
     * calls connect again after success. An IOException in the local branch shows a retry that
     * re-runs connect.
     */
    private fun connect(preset: Endpoint) {
        val deviceConfig = if (localNoDeviceAuth) {
            try {
                LocalInstallation.load(filesDir)
            } catch (_: IOException) {
                screen.starting(false) { connect(preset) }
                return
            }
        } else {
            DeviceEnrollment.load(filesDir, preset)
        }
        if (deviceConfig == null) {
            enroll(preset)
            return
        }
        screen.starting(true)
        // Reuses the controller stored in the companion when there is one, so a recreated activity
        // attaches to the same instance; deviceConfig and preset are only used when the controller
        // is first built.
        val next = field ?: FieldController(application, deviceConfig, preset).also { field = it }
        controller = next
        next.attach(render)
        if (started) next.foreground(true)
    }

    private fun enroll(preset: Endpoint) {
        if (enrolling) return
        enrolling = true
        screen.starting(false)
        // DeviceEnrollment.enroll returns null on success, which leads to connect; any other value
        // is shown with a retry that starts enroll again. The flag is cleared before the
        // isDestroyed check so later attempts are not blocked.
        Thread {
            val failure = DeviceEnrollment.enroll(filesDir, preset)
            runOnUiThread {
                enrolling = false
                if (isDestroyed) return@runOnUiThread
                if (failure == null) connect(preset) else screen.starting(false, failure) { enroll(preset) }
            }
        }.start()
    }

    private fun draw(state: FieldState) {
        if (isDestroyed) return
        val page = state.page
        // The keep-screen-on flag changes only when the page changes: it is on for CONFIRMING,
        // RUNNING and CLOSING and off otherwise. For the first state, last is null, so the flag is
        // set one way or the other.
        if (page != last?.page) {
            if (page == FieldPage.CONFIRMING || page == FieldPage.RUNNING || page == FieldPage.CLOSING) {
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
        last = state
        screen.draw(state)
        updateBack(state)
        // The automatic permission prompt appears at most once, because the preference is written
        // before asking. Later prompts only come from the REQUEST_LOCATION_PERMISSION branch in
        // perform.
        if (FieldAction.REQUEST_LOCATION_PERMISSION !in state.actions) return
        val preferences = getPreferences(MODE_PRIVATE)
        if (preferences.getBoolean(LOCATION_REQUESTED, false)) return
        preferences.edit().putBoolean(LOCATION_REQUESTED, true).apply()
        requestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ),
            LOCATION,
        )
    }

    private fun updateBack(state: FieldState?) {
        // OnBackInvokedDispatcher exists from API 33; older versions handle back in onBackPressed.
        if (Build.VERSION.SDK_INT < 33) return
        // One callback stays registered while CANCEL_ACQUIRE is offered and is removed as soon as
        // a state lacks it. A null state, as passed from onDestroy, always removes it.
        if (state != null && FieldAction.CANCEL_ACQUIRE in state.actions) {
            if (acquireBack == null) {
                val callback = android.window.OnBackInvokedCallback {
                    perform(FieldAction.CANCEL_ACQUIRE, null)
                }
                onBackInvokedDispatcher.registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    callback,
                )
                acquireBack = callback
            }
            return
        }
        acquireBack?.let(onBackInvokedDispatcher::unregisterOnBackInvokedCallback)
        acquireBack = null
    }

    private fun perform(action: FieldAction, sessionId: String?) {
        val current = controller ?: return
        val state = last ?: return
        // Rejects stale taps: an action runs only if the most recently drawn state still lists it.
        if (action !in state.actions) return
        when (action) {
            FieldAction.NEW_TEST -> current.create()
            // The id must match a sessionId in state.open; a null or unknown id makes perform
            // return without calling the controller.
            FieldAction.JOIN -> current.join(sessionId?.takeIf { id ->
                state.open.any { it.string("sessionId") == id }
            } ?: return)
            FieldAction.START -> current.start()
            FieldAction.CANCEL_WAITING -> state.session?.string("sessionId")?.let { current.endSession(it, null) }
            // Needs both the active sessionId and a runId, and it ends the session only after the
            // user confirms. CANCEL_WAITING ends without a runId and without asking.
            FieldAction.TERMINATE -> {
                val activeSession = state.session?.string("sessionId") ?: return
                val runId = state.run?.runId ?: return
                confirm(
                    "终止本场测试？",
                    "提交后等待服务端确认本场结果。",
                ) { current.endSession(activeSession, runId) }
            }
            FieldAction.OPEN_STAGES -> Unit
            FieldAction.RETURN_HOME -> current.returnHome()
            FieldAction.EXPORT -> chooseDocument()
            FieldAction.SINGLE_POINT -> diagnostics()
            FieldAction.RETRY_LIST -> current.refresh()
            FieldAction.MORE_SESSIONS -> current.more()
            FieldAction.REFRESH -> current.refresh()
            FieldAction.OPEN_LOCATION_SETTINGS -> openSettings(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            FieldAction.REQUEST_LOCATION_PERMISSION -> requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                ),
                LOCATION,
            )
            FieldAction.OPEN_APP_SETTINGS -> openSettings(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)),
            )
            FieldAction.RETRY_ACTION -> current.retryPair()
            FieldAction.CANCEL_ACQUIRE -> current.cancelAcquire()
        }
    }

    private fun openSettings(intent: Intent) {
        checkingSettings = true
        // If no activity can handle the intent, the flag is reset and a dialog sends the user to
        // system settings instead.
        runCatching { startActivity(intent) }.onFailure {
            checkingSettings = false
            AlertDialog.Builder(this)
                .setMessage("请在 Android 系统设置中检查位置权限和定位服务。")
                .setPositiveButton("关闭", null)
                .show()
        }
    }

    private fun openRecords() {
        val state = last ?: return
        // Only offered on the TERMINAL page with a sessionId and a known origin. For example,
        // session S with run R yields origin/admin/?sessionId=S&runId=R.
        if (state.page != FieldPage.TERMINAL) return
        val sessionId = state.session?.string("sessionId") ?: return
        val origin = endpoint?.origin ?: return
        val url = origin.newBuilder()
            .encodedPath("/admin/")
            .addQueryParameter("sessionId", sessionId)
            .apply { state.run?.runId?.let { addQueryParameter("runId", it) } }
            .build()
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())))
        }.onFailure {
            // When no browser can open the link, a selectable text lists the code, session id and
            // URL so they can be copied. The padding is 20dp in pixels, e.g. 60 px at density 3.
            val text = TextView(this).apply {
                val padding = (20 * resources.displayMetrics.density).toInt()
                setPadding(padding, padding, padding, padding)
                setTextIsSelectable(true)
                this.text = buildString {
                    append("请在浏览器打开只读后台并登录。\n\n")
                    append("测试号 ").append(state.displayCode ?: "—").append('\n')
                    append("永久场次 ID ").append(sessionId).append('\n')
                    append(url)
                }
            }
            AlertDialog.Builder(this)
                .setTitle("只读后台")
                .setView(text)
                .setPositiveButton("关闭", null)
                .show()
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Matches updateBack on older APIs: back cancels acquisition while that action is offered,
        // otherwise it behaves as usual.
        if (last?.actions?.contains(FieldAction.CANCEL_ACQUIRE) == true) {
            perform(FieldAction.CANCEL_ACQUIRE, null)
            return
        }
        super.onBackPressed()
    }

    private fun diagnostics() {
        val current = controller ?: return
        // Two operation keys are left out of the menu; the rest keep the map's order, and one
        // extra item is appended after them.
        val entries = FieldActions.operationLabels.entries.filter { it.key !in setOf("send_a_result", "send_b_hit") }
        val localTarget = AlertDialog.Builder(this)
            .setTitle("单点操作 · 本机执行")
        val labels = entries.map { it.value }.toMutableList()
        labels += "已锁定出手 · 云端未生效"
        val items = labels.toTypedArray()
        localTarget.setItems(items) { _, which -> which.diagnostic(current, entries) }.setNegativeButton("取消", null).show()
    }

    private fun Int.diagnostic(current: FieldController, entries: List<Map.Entry<String, String>>) {
        // The extra last item has no label entry and falls back to the locked-shot operation.
        val key = entries.getOrNull(this)?.key ?: "fire_locked"
        // Only the appended item has an index at or past entries.size. For example, with 5
        // entries, which = 5 gives fire_locked with reinforce true, while 0..4 give reinforce
        // false.
        val reinforce = this >= entries.size
        // The query operation first fetches this session's events and lets the user pick one,
        // labelled "#" plus its first 8 characters. Nothing is shown if the list is empty or the
        // activity is gone.
        if (key == "query") {
            current.events { events ->
                if (isDestroyed || events.isEmpty()) return@events
                val eventLabels = events.map { "#" + it.take(8) }.toTypedArray()
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("选择本场原事件")
                    .setItems(eventLabels) { _, which ->
                        current.dispatch { current.actions.diagnostic("A", key, events[which]) }
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }
        } else {
            // Other operations are dispatched at once without an event; every diagnostic here uses
            // side "A".
            current.dispatch { current.actions.diagnostic("A", key, null, reinforce) }
        }
    }

    private fun confirm(title: String, message: String, action: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("确定") { _, _ -> action() }
            .setNegativeButton("取消", null)
            .show()
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any result for the location request, granted or denied, makes the controller re-check
        // permission.
        if (requestCode == LOCATION) controller?.locationPermissionChanged()
    }

    /**
     * The system document picker chooses the export target, and the result returns to
     * onActivityResult under EXPORT_ALL.
     */
    private fun chooseDocument() {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/x-ndjson")
            .putExtra(Intent.EXTRA_TITLE, "field-evidence.jsonl")
        @Suppress("DEPRECATION")
        startActivityForResult(intent, EXPORT_ALL)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data ?: return
        // Ignores a cancelled picker and results from other requests.
        if (resultCode != RESULT_OK || requestCode != EXPORT_ALL) return
        val done: (Boolean) -> Unit = { success ->
            if (!isDestroyed) {
                AlertDialog.Builder(this)
                    .setMessage(if (success) "已导出记录" else "导出失败，请重试")
                    .setPositiveButton("知道了", null)
                    .show()
            }
        }
        // With a live controller the export is delegated with done as its callback, and return
        // skips the fallback.
        controller?.let { it.export(uri, false, false, done); return }
        // Without a controller, the store is read directly on a background thread, with its
        // current sequence taken as the mark. "wt" truncates the chosen document, and any
        // exception, including a null stream, reports failure.
        Thread {
            val ok = runCatching {
                FieldStore(applicationContext).use { store ->
                    val mark = store.sequence()
                    val output = contentResolver.openOutputStream(uri, "wt") ?: error("No document stream")
                    output.use { stream ->
                        store.export(stream, mark, false, null)
                    }
                }
            }.isSuccess
            runOnUiThread { done(ok) }
        }.start()
    }

    override fun onStart() {
        super.onStart()
        started = true
        // Paired with onStop: the controller learns when the activity becomes visible and when it
        // stops being visible.
        controller?.foreground(true)
    }

    override fun onResume() {
        super.onResume()
        // Rechecks only after a trip to settings started by openSettings.
        if (!checkingSettings) return
        checkingSettings = false
        controller?.locationPermissionChanged()
    }

    override fun onStop() {
        started = false
        controller?.foreground(false)
        super.onStop()
    }

    override fun onDestroy() {
        // Removes the back callback, dismisses the screen and detaches render, so the surviving
        // controller stops calling into this destroyed instance.
        updateBack(null)
        screen.dismiss()
        controller?.detach(render)
        super.onDestroy()
    }

    companion object {
        private const val LOCATION = 100
        private const val EXPORT_ALL = 102
        private const val LOCATION_REQUESTED = "location_requested"
        /**
         * Shared by every instance of the activity in the process and never cleared here.
         */
        private var field: FieldController? = null
    }
}
