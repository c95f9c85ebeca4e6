package org.alririo.fieldtest

import android.app.Application
import java.io.File
import org.alririo.fieldtest.device.Phone
import org.alririo.fieldtest.server.StandInServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A job test: the stand-in server in-process on the app's port, seat A as MainActivity on the
 * stand-in phone, and further seats as controllers built the way MainActivity builds them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class Field {
    lateinit var server: StandInServer
    lateinit var a: Phone
    private val seats = mutableListOf<Seat>()

    @Before
    fun fresh() {
        // The activity keeps its controller for the whole process; each test is a new install.
        Phone.kill()
        a = Phone(files = File("target").absoluteFile)
    }

    @After
    fun stop() {
        // The test's phones stop working, so none of them reaches into the next test.
        Phone.kill()
        seats.forEach { Phone.stop(it.controller) }
        if (::server.isInitialized) server.stop()
    }

    /** Starts the stand-in; one started again still knows the installations the last one enrolled. */
    fun serve(): StandInServer {
        server = StandInServer(StandInServer.configuredPort(), File("target/stand-in/test-truststore.p12")).start()
        System.setProperty("javax.net.ssl.trustStore", server.trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", server.trustStorePassword)
        return server
    }

    /** Seat A's phone, started and on HOME. */
    fun home(): Phone {
        a.start()
        assertTrue(a.screen(), a.waitFor("设备凭证已验证"))
        return a
    }

    /** Another phone's app: its own installation, enrolled, with its controller in the foreground. */
    inner class Seat(name: String) {
        private val files = File(RuntimeEnvironment.getApplication().filesDir, name).apply { mkdirs() }
        /** Its own files and database, as on its own phone. */
        private val app = object : Application() {
            init { attachBaseContext(RuntimeEnvironment.getApplication()) }
            override fun getFilesDir() = files
            override fun getDatabasePath(name: String) = File(files, name)
            override fun getApplicationContext() = this
        }
        internal val controller: FieldController
        var state: FieldState? = null

        init {
            val preset = Endpoint.preset(app)
            check(DeviceEnrollment.enroll(files, preset) == null)
            controller = FieldController(app, DeviceEnrollment.load(files, preset)!!, preset)
            controller.attach { state = it }
            controller.foreground(true)
            seats += this
        }

        fun until(ms: Long = 30_000, what: (FieldState) -> Boolean): FieldState {
            val end = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < end) {
                state?.takeIf(what)?.let { return it }
                a.run(100)
            }
            throw AssertionError("seat never reached it: ${state?.page} ${state?.message} ${state?.actions}")
        }

        fun joinShown(): FieldState {
            val listed = until { s -> s.open.isNotEmpty() }
            controller.join(listed.open.first().string("sessionId")!!)
            return until { it.page == FieldPage.WAITING || it.page == FieldPage.READY || it.page == FieldPage.ERROR }
        }
    }

    /** Seat A's phone has created a test and waits for its peer. */
    fun created(): Phone {
        home()
        assertTrue(a.tapWhenShown("新建测试"))
        assertTrue(a.waitFor("等待对端"))
        return a
    }

    /** A creates a test and B joins it; both are READY. */
    fun paired(): Seat {
        created()
        val b = Seat("b")
        b.joinShown()
        b.until { it.page == FieldPage.READY }
        assertTrue(a.screen(), a.waitFor("双端就绪"))
        return b
    }

    /** Paired, then A starts and both run. */
    fun running(): Seat {
        val b = paired()
        assertTrue(a.tapWhenShown("开始"))
        assertTrue(a.screen(), a.waitFor("测试进行中", 60_000))
        b.until(60_000) { it.page == FieldPage.RUNNING }
        return b
    }
}
