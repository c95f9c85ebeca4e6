/*
 * Drives two paired phones, seat A through its screen and the further seats through their
 * controllers. It covers join, start, and the run on the control link, two joiners racing for one
 * seat, and termination with the stage review. It also covers the home return, a single-point
 * heartbeat, and an interrupted result reached after A's control connection is replaced.
 */
package org.alririo.fieldtest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The jobs of two paired phones: join, start, the links, terminate, the stages, home return. */
class PairJobsTest : Field() {
    @Test
    fun u4u8a7a8JoinStartConfirmAndRunOnTheControlLink() {
        serve()
        val b = running()
        assertTrue(a.screen(), a.waitFor("本机连接\n在线"))
        val joined = b.until { it.self.link == LinkState.ONLINE }
        // B's run id must be the one the server holds for the single session.
        assertEquals(server.sessions.values.single().run!!.runId, joined.run!!.runId)
        // The peer's location comes from the server's control state.
        val peer = b.until { (it.peer.location as? Fact.Seen)?.source == Source.CONTROL_STATE }.peer
        assertEquals(true, (peer.locationEligible as Fact.Seen).value)
    }

    @Test
    fun u4OnlyOneOfTwoJoinersGetsTheSeat() {
        serve()
        home()
        assertTrue(a.tapWhenShown("新建测试"))
        val b = Seat("b")
        val c = Seat("c")
        val id = b.until { it.open.isNotEmpty() }.open.single().string("sessionId")!!
        c.until { it.open.isNotEmpty() }
        // B and C join the same listed session back to back; exactly one of the two must end on
        // ERROR with the join-refusal title.
        b.controller.join(id)
        c.controller.join(id)
        val pages = listOf(b, c).map { seat -> seat.until { it.page == FieldPage.ERROR || it.page == FieldPage.WAITING || it.page == FieldPage.READY } }
        val refused = pages.single { it.page == FieldPage.ERROR }
        assertEquals("当前场次无法加入", refused.error!!.title)
    }

    @Test
    fun u9u10u11u13a19TerminateReviewAndReturnHome() {
        serve()
        val b = running()
        assertTrue(a.tapWhenShown("更多"))
        assertTrue(a.tapWhenShown("终止本场测试"))
        assertTrue(a.tapWhenShown("确定"))
        assertTrue(a.screen(), a.waitFor("场次中断", 60_000))
        assertEquals(Outcome.INTERRUPTED, b.until { it.page == FieldPage.TERMINAL }.terminal!!.outcome)
        assertTrue(a.tapWhenShown("查看阶段明细"))
        assertTrue(a.screen(), a.waitFor("7 个阶段"))
        assertTrue(a.tapWhenShown("关闭"))
        assertTrue(a.tapWhenShown("在只读后台核对记录链"))
        a.run(200)
        // The browser must have been opened once, on the read-only admin page for a session.
        assertTrue(a.browsed.single().contains("/admin/?sessionId="))
        assertTrue(a.tapWhenShown("返回首页"))
        // With B still on the run, A's return home shows the peer still out; the both-home text
        // follows only after B returns.
        assertTrue(a.screen(), a.waitFor("另一台仍在场上"))
        b.controller.returnHome()
        assertTrue(a.screen(), a.waitFor("两端已返回首页"))
    }

    @Test
    fun u14SinglePointHeartbeatWhileRunning() {
        serve()
        running()
        assertTrue(a.tapWhenShown("更多"))
        assertTrue(a.tapWhenShown("单点操作"))
        assertTrue(a.tapWhenShown("心跳"))
        assertTrue(a.screen(), a.waitFor("单点完成 · 心跳"))
    }

    @Test
    fun a18TerminalSyncBringsTheResultWithoutTheControlLink() {
        serve()
        running()
        assertTrue(a.screen(), a.waitFor("本机连接\n在线"))
        // Closes A's control socket from the server with code 4000 and reason superseded;
        // termination must still reach the interrupted page.
        server.sessions.values.single().seats.getValue("A").control!!.close(4000, "superseded")
        assertTrue(a.screen(), a.waitFor("已被同一席位的新连接接替"))
        assertTrue(a.tapWhenShown("更多"))
        assertTrue(a.tapWhenShown("终止本场测试"))
        assertTrue(a.tapWhenShown("确定"))
        assertTrue(a.screen(), a.waitFor("场次中断", 60_000))
    }
}
