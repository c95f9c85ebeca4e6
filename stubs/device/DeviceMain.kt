/*
 * Stands in for a phone running the app: starts MainActivity under Robolectric (see Phone), prints
 * its files folder once and the screen's visible texts each time they change, and takes taps from
 * standard input, one visible label a line, or one of Phone.command's lines ("back", "deny",
 * "allow", "location off", "location on", "home", "open", "kill", "restart"). The end of input,
 * once its taps are done, or the time limit (-Ddevice.seconds, default 1800) stops it. -Ddevice.latitude /
 * -Ddevice.longitude set the fix; -Ddevice.debuggable=true runs the debuggable build.
 */
package org.alririo.fieldtest.device

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceRun {
    @Test
    fun device() {
        val files = File(System.getProperty("device.files", "target/device-files")).absoluteFile.apply { mkdirs() }
        val phone = Phone(
            System.getProperty("device.latitude", "31.2304").toDouble(),
            System.getProperty("device.longitude", "121.4737").toDouble(),
            files,
        )
        if (System.getProperty("device.debuggable") == "true") phone.debuggable()
        phone.start()
        println("app files: ${phone.app.filesDir}")
        val taps = LinkedBlockingQueue<String>()
        Thread {
            System.`in`.bufferedReader().forEachLine { if (it.isNotBlank()) taps.put(it.trim()) }
            taps.put(END)
        }.apply { isDaemon = true }.start()
        val until = System.currentTimeMillis() + System.getProperty("device.seconds", "1800").toLong() * 1000
        var shown = ""
        var pending: String? = null
        while (System.currentTimeMillis() < until) {
            phone.run(100)
            val screen = phone.screen()
            if (screen != shown) {
                shown = screen
                println("=== 屏幕 ===\n$screen")
            }
            pending = pending ?: taps.poll()
            when (pending) {
                null -> Unit
                END -> return
                else -> if (phone.command(pending) || phone.tap(pending)) { println("> $pending"); pending = null }
            }
        }
    }

    private companion object {
        const val END = "\u0000end"
    }
}

object DeviceMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(DeviceRun::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
