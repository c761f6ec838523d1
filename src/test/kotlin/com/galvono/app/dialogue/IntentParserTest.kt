package com.galvono.app.dialogue

import com.galvono.app.alarm.AlarmType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class IntentParserTest {

    private fun draftOf(text: String): AlarmDraft =
        (IntentParser.parse(text) as DialogueIntent.SetAlarm).draft

    @Test
    fun setSentencesGiveTimeDateRepeatAndLabel() {
        draftOf("明天早上七点叫我起床").let {
            assertEquals(AlarmType.ALARM, it.type)
            assertEquals(ClockTime(7, 0, true), it.time)
            assertEquals(DateSpec.Offset(1), it.date)
            assertEquals(Recurrence.ONCE, it.recurrence)
            assertEquals("起床", it.label)
        }
        draftOf("五分钟后叫我").let {
            assertEquals(5, it.relativeMinutes)
            assertNull(it.time)
            assertNull(it.label)
        }
        draftOf("每天晚上八点提醒我吃药").let {
            assertEquals(AlarmType.REMINDER, it.type)
            assertEquals(ClockTime(20, 0, true), it.time)
            assertEquals(Recurrence(RepeatRule.Daily), it.recurrence)
            assertEquals("吃药", it.label)
        }
        draftOf("每周一和周五下午三点提醒我开会").let {
            assertEquals(ClockTime(15, 0, true), it.time)
            assertEquals(Recurrence(RepeatRule.Weekly, Recurrence.bit(1) or Recurrence.bit(5)), it.recurrence)
            assertEquals("开会", it.label)
        }
        draftOf("每月十五号上午九点提醒我还款").let {
            assertEquals(ClockTime(9, 0, true), it.time)
            assertEquals(Recurrence(RepeatRule.Monthly, dayOfMonth = 15), it.recurrence)
            assertEquals("还款", it.label)
        }
        // Two clocks: no time is chosen, both are offered.
        draftOf("明天7点还是8点叫我").let {
            assertNull(it.time)
            assertEquals(listOf(ClockTime(7, 0, false), ClockTime(8, 0, false)), it.timeChoices)
        }
        // An interval is not supported and says so.
        assertTrue(draftOf("每隔两小时提醒我喝水").unsupported!!.contains("间隔"))
    }

    @Test
    fun querySentencesCancelAndModifyCarryTheirFilter() {
        assertEquals(
            DialogueIntent.QueryAlarms(AlarmFilter(date = DateSpec.Offset(1))),
            IntentParser.parse("明天有什么提醒"),
        )
        assertEquals(
            DialogueIntent.CancelAlarms(AlarmFilter(time = ClockTime(7, 0, false), date = DateSpec.Offset(1))),
            IntentParser.parse("取消明天七点的闹钟"),
        )
        assertEquals(
            DialogueIntent.CancelAlarms(AlarmFilter(), all = true, disableOnly = true),
            IntentParser.parse("关掉所有闹钟"),
        )
        val modify = IntentParser.parse("把吃药提醒改到九点") as DialogueIntent.ModifyAlarm
        assertEquals(AlarmFilter(keyword = "吃药"), modify.filter)
        assertEquals(ClockTime(9, 0, false), modify.change.time)
        // A bare "关闭闹钟" means the ringing one.
        assertEquals(DialogueIntent.Dismiss, IntentParser.parse("关闭闹钟"))
        // Chat without alarm words is not an alarm command, and is not worth asking the model.
        assertEquals(DialogueIntent.Unknown, IntentParser.parse("今天天气怎么样"))
        assertFalse(IntentParser.needsModel("今天天气怎么样", DialogueIntent.Unknown))
    }

    @Test
    fun answersAndRingCommands() {
        IntentParser.parseTimeAnswer("7点还是8点")!!.let {
            assertNull(it.time)
            assertEquals(2, it.timeChoices.size)
        }
        assertEquals(ClockTime(15, 30, true), IntentParser.parseTimeAnswer("下午三点半")!!.time)
        assertEquals(30, IntentParser.parseTimeAnswer("半小时后")!!.relativeMinutes)
        assertNull(IntentParser.parseTimeAnswer("嗯"))
        // Speech recognisers glue the clock: "下午530" is 17:30, "12:30" keeps its minutes.
        assertEquals(ClockTime(17, 30, true), draftOf("下午530提醒我").time)
        assertEquals(ClockTime(12, 30, true), draftOf("12:30叫我").time)

        assertEquals(RingCommand.Snooze(10), IntentParser.parseRingCommand("再睡十分钟"))
        assertEquals(RingCommand.Dismiss, IntentParser.parseRingCommand("关掉"))
        assertEquals(RingCommand.StopSeries, IntentParser.parseRingCommand("以后不要再响了"))
        assertNull(IntentParser.parseRingCommand("今天天气"))
    }

    @Test
    fun commonPhrasingsKeepTheirTimeAndFilter() {
        // "帮我" is noise as a whole, so the filter keeps the label alone.
        assertEquals(AlarmFilter(keyword = "吃药"), (IntentParser.parse("帮我取消吃药提醒") as DialogueIntent.CancelAlarms).filter)
        // Two clocks after "提醒我" are both offered, and neither lands in the label.
        draftOf("提醒我7点或者8点吃药").let {
            assertNull(it.time)
            assertEquals(listOf(ClockTime(7, 0, false), ClockTime(8, 0, false)), it.timeChoices)
            assertEquals("吃药", it.label)
        }
        // A decimal count of hours is a relative time, not a clock.
        assertEquals(90, draftOf("1.5小时后提醒我").relativeMinutes)
        // Minutes of a clock followed by "以后" are part of the clock, not a delay.
        draftOf("8点10分以后提醒我").let {
            assertNull(it.relativeMinutes)
            assertEquals(ClockTime(8, 10, false), it.time)
        }
    }
}
