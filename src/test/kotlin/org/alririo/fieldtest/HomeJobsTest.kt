/*
 * Exercises one phone at a time through its screen against an in-process server. It covers
 * enrollment and its retry, the paged open-session list, and creating, retrying and cancelling a
 * test. It also covers export, resuming after a restart, location permission and services, the
 * list catching up in the foreground, and fixture commands. openTest puts open sessions straight
 * into the server's session map, so the list holds entries that no phone created.
 */
package org.alririo.fieldtest

import java.io.File
import org.alririo.fieldtest.server.Seat as ServerSeat
import org.alririo.fieldtest.server.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The jobs of one phone on its own: start-up, the home list, pairing requests, records, location. */
class HomeJobsTest : Field() {
    /**
     * The installation record that DeviceEnrollment writes into the app's files folder.
     */
    private fun record() = File(a.app.filesDir, InstallationConfig.FILE_NAME)

    @Test
    fun a1EnrollsOnceAndRetriesWhileTheServerIsDown() {
        // No server runs yet, so this first enrollment fails and no record may be written.
        a.start()
        assertTrue(a.screen(), a.waitFor("设备登记失败"))
        assertFalse(record().exists())
        serve()
        assertTrue(a.tapWhenShown("重试"))
        assertTrue(a.screen(), a.waitFor("设备凭证已验证"))
        val stored = record().readText()
        // Started again, the app loads the record instead of enrolling.
        a.restart()
        assertTrue(a.waitFor("设备凭证已验证"))
        // The text must be unchanged: enrolling always draws a new installation id, so any change
        // would mean a second enrollment.
        assertEquals(stored, record().readText())
    }

    @Test
    fun u1u2a3ListPagesRefreshesAndFailsVisibly() {
        serve()
        home()
        assertTrue(a.screen(), "暂无待加入的测试" in a.screen())
        // Twelve open tests appear by themselves, ten a page; the rest come with 查看更多场次.
        (10..21).forEach(::openTest)
        // With codes 10 to 21 planted, the first page of ten is expected to reach 19 and not yet
        // show 21 as a line.
        assertTrue(a.waitFor("19", 10_000))
        assertFalse("21" in a.screen().lines())
        assertTrue(a.tapWhenShown("查看更多场次"))
        assertTrue(a.waitFor("21", 5_000))
        // With the server stopped, the manual refresh fails and the screen shows the text of
        // ServerFailure.UNAVAILABLE.
        server.stop()
        assertTrue(a.tapWhenShown("更多"))
        assertTrue(a.tapWhenShown("刷新场次列表"))
        assertTrue(a.screen(), a.waitFor("更新失败"))
        assertTrue(ServerFailure.UNAVAILABLE.message in a.screen())
    }

    @Test
    fun u3u5u6u7CreateRetryCancelAndBackOut() {
        serve()
        home()
        // Creating with the server down leaves the app waiting for a receipt, and going home then
        // shows the list refresh failing too.
        server.stop()
        assertTrue(a.tapWhenShown("新建测试"))
        assertTrue(a.screen(), a.waitFor("暂未收到服务端回执"))
        assertTrue(a.tapWhenShown("返回首页"))
        assertTrue(a.screen(), a.waitFor("更新失败"))
        assertTrue(a.tapWhenShown("新建测试"))
        assertTrue(a.screen(), a.waitFor("暂未收到服务端回执"))
        // Once the server is started again, the retry reaches the waiting page, and its code must
        // match the single session the server holds.
        serve()
        assertTrue(a.tapWhenShown("重试"))
        assertTrue(a.screen(), a.waitFor("等待对端"))
        val code = server.sessions.values.single().code.toString()
        assertTrue(code in a.screen().lines())
        assertTrue(a.tapWhenShown("取消测试"))
        assertTrue(a.screen(), a.waitFor("暂无待加入的测试"))
        // Cancelling must close the session on the server as well as leave the page.
        assertTrue(server.sessions.values.single().closed)
    }

    @Test
    fun u12ExportsTheDeviceRecords() {
        serve()
        created()
        assertTrue(a.tapWhenShown("更多"))
        assertTrue(a.tapWhenShown("导出本机原始记录"))
        assertTrue(a.screen(), a.waitFor("已导出记录"))
        // The exported file must contain the id of the one session that was created.
        assertTrue(server.sessions.keys.single() in a.exported.single().readText())
    }

    @Test
    fun a2ResumesTheWaitingTestAfterARestart() {
        serve()
        created()
        val code = server.sessions.values.single().code.toString()
        // After the restart, the waiting page and its code come back with no tap.
        a.restart()
        assertTrue(a.screen(), a.waitFor("等待对端"))
        assertTrue(code in a.screen().lines())
    }

    @Test
    fun u15a4LocationComesBackOnceAllowed() {
        serve()
        home()
        // The app asks once by itself; this user says no, then allows when asked again.
        a.allows = false
        assertTrue(a.tapWhenShown("新建测试"))
        assertTrue(a.screen(), a.waitFor("位置缺失 · 未授权定位"))
        a.allows = true
        assertTrue(a.tapWhenShown("去授权"))
        assertTrue(a.screen(), a.waitFor("本机位置 · 新位置"))
        assertFalse("去授权" in a.screen())
        // Location switched off on the phone: the app says so and points at the settings.
        assertTrue(a.command("location off"))
        assertTrue(a.screen(), a.waitFor("系统定位已关闭"))
        assertTrue(a.screen(), "[检查定位设置]" in a.screen())
    }

    /**
     * Plants an open session under the given two-digit code with a fixed creation time, holding
     * only seat A with fresh ids.
     */
    private fun openTest(code: Int) {
        val session = Session(server, id(), code, "2025-06-01T08:00:00Z", "phone $code", null)
        session.seats["A"] = ServerSeat("A", id(), id())
        server.sessions[session.id] = session
    }

    @Test
    fun a5BackInTheForegroundTheListCatchesUp() {
        serve()
        home()
        // In the background, a session planted now must not appear within 5 s; it shows only once
        // the app is opened again.
        assertTrue(a.command("home"))
        openTest(42)
        a.run(5_000)
        assertFalse("42" in a.screen().lines())
        assertTrue(a.command("open"))
        assertTrue(a.screen(), a.waitFor("42", 5_000))
    }

    @Test
    fun a20FixtureCommandsArmOnDebuggableBuilds() {
        // Marks the phone debuggable before it starts, as the fixture command below needs.
        a.debuggable()
        serve()
        created()
        val installation = server.sessions.values.single().seats.getValue("A").installationId
        // The command targets seat A's installation and the one session; the screen must then name
        // the round, one item and the paused upload.
        File(a.app.filesDir, "fixture-command.json").writeText(json(
            "versions" to versioned(), "action" to "arm", "fixtureId" to id(), "roundId" to "round-0001-a",
            "kind" to "pause_upload", "params" to json(),
            "target" to json("actor" to "A", "installationId" to installation, "sessionId" to server.sessions.keys.single()),
        ).toString())
        assertTrue(a.screen(), a.waitFor("测试轮次 round-0001-a · 1 项 · 上传暂停"))
    }
}
