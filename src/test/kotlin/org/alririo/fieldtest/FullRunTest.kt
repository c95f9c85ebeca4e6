/*
 * Drives one complete run on two phones, seat A through its screen and seat B through its
 * controller state. It waits for the last stage and for the terminal page on both phones. Then it
 * checks the seven stage rows, the return home, and the upload of the records that stayed on the
 * phone.
 */
package org.alririo.fieldtest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The run itself: two phones go through all seven stages, then home, their records uploaded. */
class FullRunTest : Field() {
    @Test
    fun a6a9toA17AllSevenStagesCompleteOnBothPhones() {
        serve()
        val b = running()
        assertTrue(a.screen(), a.waitFor("计划点已过", 60_000))
        // The whole run gets up to 12 × 60_000 ms, twelve minutes, against one minute for the
        // other waits.
        assertTrue(a.screen(), a.waitFor("测试完成", 12 * 60_000))
        val ended = b.until(60_000) { it.page == FieldPage.TERMINAL }
        assertEquals(Outcome.COMPLETED, ended.terminal!!.outcome)
        assertNotNull(ended.peer.ingested)
        assertTrue("共 0 项" in a.screen())
        assertTrue(a.tapWhenShown("查看阶段明细"))
        assertTrue(a.waitFor("7 个阶段"))
        // Counts lines that read exactly 已完成 after the heading, so each of the seven stages must
        // show one; extra lines still pass.
        assertTrue(a.screen(), a.screen().substringAfter("7 个阶段").lines().count { it == "已完成" } >= 7)
        assertTrue(a.tapWhenShown("关闭"))
        assertTrue(a.tapWhenShown("返回首页"))
        b.controller.returnHome()
        // The test expects this only once both seats have returned, A by the tap and B through its
        // controller.
        assertTrue(a.screen(), a.waitFor("两端已返回首页"))
        // What stayed on the phone is uploaded and acknowledged.
        val until = System.currentTimeMillis() + 30_000
        // Polls in 500 ms steps for up to 30 s until 待回传 leaves the screen; the assert below then
        // shows the screen if it never left.
        while ("待回传" in a.screen() && System.currentTimeMillis() < until) a.run(500)
        assertTrue(a.screen(), "待回传" !in a.screen())
    }
}
