/*
 * Drives AlarmDialogue.handle turn by turn with a fixed clock, a fixed zone and three fixed
 * alarms. Each result's pending state is passed back as the next turn's pending argument. The
 * tests check replies, offered choices and the resulting DialogueAction across several flows:
 * asking for a missing time, re-asking, giving up, expiry, a past time, two clocks, listing,
 * cancelling, confirming a delete of all, picking by number and modifying.
 */
package com.galvono.app.dialogue

import com.galvono.app.alarm.AlarmItem
import com.galvono.app.alarm.AlarmType
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AlarmDialogueTest {

    /**
     * A fixed zone makes the epoch millis built here match the times the dialogue reads back,
     * whatever zone the machine uses.
     */
    private val zone = ZoneId.of("Asia/Shanghai")
    // Wednesday 2026-12-16 10:00.
    private val now = LocalDateTime.of(2026, 12, 16, 10, 0).atZone(zone).toInstant().toEpochMilli()
    /**
     * Is the day after now, the date that DateSpec.Offset(1) in the drafts stands for.
     */
    private val tomorrow = LocalDate.of(2026, 12, 17)
    private val dialogue = AlarmDialogue()

    /**
     * Builds a one-time alarm on the full hour of tomorrow. triggerAtMillis is derived from the
     * same date and zone, so hour 7 gives 07:00 tomorrow in Asia/Shanghai.
     */
    private fun tomorrowAt(id: Long, hour: Int, label: String, type: AlarmType = AlarmType.ALARM) = AlarmItem(
        id = id, hour = hour, minute = 0, label = label, type = type, onceDate = tomorrow.toString(),
        triggerAtMillis = tomorrow.atTime(hour, 0).atZone(zone).toInstant().toEpochMilli(),
    )

    /**
     * Ids 1 and 2 ring tomorrow at 07:00 and 08:00. Id 3 repeats daily at 20:00, and its next ring
     * is tonight, so ordering by next ring gives 3, 1, 2.
     */
    private val alarms = listOf(
        tomorrowAt(1, 7, "起床"),
        tomorrowAt(2, 8, "跑步"),
        AlarmItem(
            id = 3, hour = 20, minute = 0, label = "吃药", type = AlarmType.REMINDER,
            repeatRule = RepeatRule.Daily,
            triggerAtMillis = LocalDate.of(2026, 12, 16).atTime(20, 0).atZone(zone).toInstant().toEpochMilli(),
        ),
    )

    /**
     * Runs one turn: a null pending starts a new session, and the clock and alarm list default to
     * the fixed ones.
     */
    private fun say(text: String, pending: Pending? = null, at: Long = now, list: List<AlarmItem> = alarms) =
        dialogue.handle(text, pending, list, at, zone)

    @Test
    fun missingTimeIsAskedAndTheAnswerCompletesTheDraft() {
        val ask = say("提醒我开会")
        assertEquals("什么时候提醒你开会？", ask.reply)
        val done = say("下午三点", ask.pending)
        val draft = (done.action as DialogueAction.Create).draft
        assertEquals(ClockTime(15, 0, true), draft.time)
        assertEquals("开会", draft.label)
        assertNull(done.pending)

        val bare = say("叫我")
        assertEquals("几点叫你？", bare.reply)
        // Two tries: one re-ask, then the dialogue gives up.
        val again = say("嗯嗯", bare.pending)
        assertTrue(again.reply.startsWith("几点叫你？"))
        assertEquals(1, again.pending!!.attempts)
        val gaveUp = say("嗯嗯", again.pending)
        assertEquals("没听明白，这次先不设了", gaveUp.reply)
        assertNull(gaveUp.pending)
        // After 120 s the question no longer counts: "下午三点" alone is no alarm command.
        assertEquals(DialogueAction.Search("下午三点"), say("下午三点", bare.pending, at = now + 121_000).action)
        // "算了" ends the session.
        val dropped = say("算了", bare.pending)
        assertEquals(DialogueAction.None, dropped.action)
        assertNull(dropped.pending)
    }

    @Test
    fun pastTimeAndTwoClocksAskBack() {
        val past = say("今天早上七点叫我起床")
        assertEquals("今天 07:00 已经过了，要改成明天吗？", past.reply)
        val yes = say("好", past.pending)
        val retried = (yes.action as DialogueAction.Create).draft
        assertEquals(ClockTime(7, 0, true), retried.time)
        assertEquals("起床", retried.label)
        // Declining the past-time question ends the session with no action.
        assertEquals(DialogueAction.None, say("不要", past.pending).action)

        val two = say("明天7点还是8点叫我")
        assertEquals("是7点，还是8点？", two.reply)
        assertEquals(listOf("7点", "8点"), two.choices.map { it.utterance })
        val picked = (say("8点", two.pending).action as DialogueAction.Create).draft
        assertEquals(8, picked.time!!.hour)
        // The picked clock keeps the date from the first sentence, tomorrow.
        assertEquals(DateSpec.Offset(1), picked.date)
    }

    @Test
    fun queryCancelChooseConfirmAndModify() {
        val listed = say("明天有什么提醒")
        // Sorted by the next ring: the daily one rings tonight.
        assertEquals(DialogueAction.Show(listOf(3L, 1L, 2L)), listed.action)
        // Each entry reads as repeat or date, then time, then label, in the same next-ring order.
        assertEquals("共 3 个：每天 20:00 吃药；明天 12月17日 周四 07:00 起床；明天 12月17日 周四 08:00 跑步", listed.reply)

        // Clock 7:00 plus tomorrow matches only id 1. The second Delete value is false here and
        // true for the 关掉所有 confirmation below.
        assertEquals(DialogueAction.Delete(listOf(1L), false), say("取消明天七点的闹钟").action)

        val all = say("关掉所有闹钟")
        assertEquals("要关闭全部 3 个闹钟和提醒吗？", all.reply)
        assertEquals(DialogueAction.Delete(listOf(1L, 2L, 3L), true), say("确定", all.pending).action)
        assertEquals(DialogueAction.None, say("算了", all.pending).action)

        // The daily alarm also rings tomorrow, so all three match and the dialogue asks which one.
        val which = say("删除明天的闹钟")
        assertEquals("找到 3 个，删除哪一个？", which.reply)
        assertEquals(listOf("第1个", "第2个", "第3个", "全部"), which.choices.map { it.utterance })
        // Numbered as the cards show them, by next ring: 吃药 tonight, then 起床, 跑步.
        assertTrue(which.choices[1].label, which.choices[1].label.endsWith("07:00 起床"))
        // Picks count in the shown order 3, 1, 2, so 第2个 deletes id 1.
        assertEquals(DialogueAction.Delete(listOf(1L), false), say("第2个", which.pending).action)
        val everyOne = say("全部", which.pending)
        assertEquals("要删除这 3 个吗？", everyOne.reply)
        assertTrue(everyOne.pending is Pending.ConfirmDeleteAll)
        // An answer that is no pick is asked once more, with the cards again.
        val reAsk = say("嗯", which.pending)
        assertEquals("请说第几个，或者说「算了」", reAsk.reply)
        assertEquals(4, reAsk.choices.size)

        // The keyword 吃药 finds id 3, and the draft keeps its daily rule and label while taking the
        // new hour.
        val modify = say("把吃药提醒改到九点").action as DialogueAction.Modify
        assertEquals(3L, modify.id)
        assertEquals(9, modify.draft.time!!.hour)
        assertEquals(RepeatRule.Daily, modify.draft.recurrence.rule)
        assertEquals("吃药", modify.draft.label)

        // With an empty list the cancel is answered with the no-alarms reply.
        assertEquals("还没有闹钟或提醒", say("取消明天七点的闹钟", list = emptyList()).reply)
    }
}
