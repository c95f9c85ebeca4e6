/*
 * Stands in for the Android device around the app: Robolectric hosts MainActivity, and this class
 * is the phone. It keeps the loopers in step with real time, has location services on, grants the
 * location permission when the app asks (as a user tapping allow), feeds a real (not mock) fix
 * every second, answers the document picker with a file of its own and notes browser intents. It
 * reads the visible texts of the screen, its dialogs and menus, and taps by visible label. Typed
 * lines do what a user does around the app: deny or allow location, switch it off or on, leave
 * the app and open it again, or end it as the system does when it ends the process and open it later.
 */
package org.alririo.fieldtest.device

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.PopupMenu
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.alririo.fieldtest.FieldController
import org.alririo.fieldtest.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

class Phone(
    private val latitude: Double = 31.2304,
    private val longitude: Double = 121.4737,
    private val files: File = File(System.getProperty("java.io.tmpdir")),
) {
    val app = RuntimeEnvironment.getApplication()
    private val locations = app.getSystemService(LocationManager::class.java)!!
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    private var lastFix = 0L
    private var answered: Any? = null
    /** Whether the app is running; while it is not, the phone shows no screen and taps wait. */
    private var running = false
    /** Whether the user taps allow when the app asks for location. */
    var allows = true
    /** What the phone handed out: exported files and opened links, newest last. */
    val exported = mutableListOf<File>()
    val browsed = mutableListOf<String>()

    init {
        shadowOf(locations).setLocationEnabled(true)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    fun start(): Phone {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        running = true
        return this
    }

    /** The debuggable build of the app; set before [start]. */
    fun debuggable(): Phone {
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        return this
    }

    /** Ends the app as the system ends its process; it stays ended until [open]. */
    fun end() {
        controller.pause().stop().destroy()
        kill()
        running = false
    }

    /** Brings the app back from the background, or starts MainActivity again on the same app data once ended. */
    fun open() {
        if (running) controller.start().resume() else start()
    }

    fun restart() {
        end()
        open()
    }

    /** A typed line that is no label: what the user does around the app. False for any other line. */
    fun command(line: String): Boolean {
        when (line) {
            "deny", "allow" -> allows = line == "allow"
            "location off", "location on" -> shadowOf(locations).setLocationEnabled(line == "location on")
            "open" -> open()
            else -> if (!running) return false else when (line) {
                "back" -> back()
                "home" -> controller.pause().stop()
                "kill" -> end()
                "restart" -> restart()
                else -> return false
            }
        }
        return true
    }

    /** Runs the phone for [ms] of real time, its clock moving with it. */
    fun run(ms: Long) {
        val until = System.nanoTime() + ms * 1_000_000
        var last = System.nanoTime()
        while (System.nanoTime() < until) {
            Thread.sleep(10)
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            last = now
            if (running) answer()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** What a phone does around the app: permission prompts, pickers, links and location fixes. */
    private fun answer() {
        val shadow = shadowOf(activity)
        shadow.lastRequestedPermission?.takeIf { it !== answered }?.let { request ->
            answered = request
            if (allows) shadowOf(app).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { if (allows) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
        }
        shadow.nextStartedActivityForResult?.let { started ->
            if (started.intent.action == Intent.ACTION_CREATE_DOCUMENT) {
                val file = File.createTempFile("export-", ".jsonl", files)
                exported += file
                println("export: ${file.absolutePath}")
                val uri = Uri.fromFile(file)
                shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
                shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
        }
        shadow.nextStartedActivity?.let { started ->
            if (started.action == Intent.ACTION_VIEW) {
                browsed += started.dataString.orEmpty()
                println("browser: ${started.dataString}")
            }
        }
        val now = SystemClock.elapsedRealtime()
        if (now - lastFix >= 1_000 && locations.isLocationEnabled) {
            lastFix = now
            shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = this@Phone.latitude
                longitude = this@Phone.longitude
                accuracy = 5f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
    }

    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    private fun menu(): PopupMenu? = ShadowPopupMenu.getLatestPopupMenu()?.takeIf { shadowOf(it).isShowing }

    /** The visible texts: the screen, then each dialog, then an open menu. Buttons in [ ], disabled ones marked. */
    fun screen(): String = if (!running) "" else buildString {
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) {
                val text = view.text.toString()
                appendLine(if (view is android.widget.Button) "[$text${if (view.isEnabled) "" else " · 不可用"}]" else text)
            }
            if (view is ViewGroup) for (index in 0 until view.childCount) walk(view.getChildAt(index))
        }
        walk(activity.window.decorView)
        dialogs().forEach { appendLine("— 对话框 —"); walk(it.window!!.decorView) }
        menu()?.let { popup ->
            appendLine("— 菜单 —")
            for (index in 0 until popup.menu.size()) appendLine("[${popup.menu.getItem(index).title}]")
        }
    }.trimEnd()

    /** Taps the shown, enabled control labelled [label]; false when there is none. */
    fun tap(label: String): Boolean {
        if (!running) return false
        menu()?.let { popup ->
            for (index in 0 until popup.menu.size()) {
                val item = popup.menu.getItem(index)
                if (item.title == label) {
                    popup.dismiss()
                    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
                    return true
                }
            }
        }
        val roots = dialogs().reversed().map { it.window!!.decorView } + activity.window.decorView
        for (root in roots) {
            val view = find(root, label) ?: continue
            val list = view.parent as? AbsListView
            if (list != null) {
                val position = list.getPositionForView(view)
                list.performItemClick(view, position, list.getItemIdAtPosition(position))
            } else {
                generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick()
            }
            return true
        }
        return false
    }

    private fun find(view: View, label: String): View? {
        if (view.visibility != View.VISIBLE || !view.isEnabled) return null
        if (view is TextView && view.text.toString() == label) return view
        if (view is ViewGroup) for (index in 0 until view.childCount) find(view.getChildAt(index), label)?.let { return it }
        return null
    }

    /** Runs the phone until [label] can be tapped, then taps it; false when [ms] pass first. */
    fun tapWhenShown(label: String, ms: Long = 30_000): Boolean {
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) {
            if (tap(label)) { run(50); return true }
            run(100)
        }
        return false
    }

    /** Runs the phone until the screen shows [text]; false when [ms] pass first. */
    fun waitFor(text: String, ms: Long = 30_000): Boolean {
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) {
            if (text in screen()) return true
            run(100)
        }
        return text in screen()
    }

    fun back() {
        @Suppress("DEPRECATION") activity.onBackPressed()
        run(50)
    }

    companion object {
        /** What the end of the app's process takes: the process-wide controller, with its sockets and worker thread. */
        fun kill() {
            val field = MainActivity::class.java.getDeclaredField("field").apply { isAccessible = true }
            (field.get(null) as FieldController?)?.let(::stop)
            field.set(null, null)
        }

        internal fun stop(controller: FieldController) {
            controller.sampler.location(false)
            controller.control.close()
            controller.test.close()
            controller.worker.looper.quitSafely()
        }
    }
}
