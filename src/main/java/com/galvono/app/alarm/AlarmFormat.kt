/*
 * Builds the Chinese text shown and spoken when alarms are confirmed, listed or missed. whenText
 * and repeatText are the building blocks that confirmText, nextText and spokenConfirm combine.
 * spokenClock and spokenDay give looser spoken forms. All date math uses the caller's zone and
 * "now", so output depends only on the arguments.
 */
package com.galvono.app.alarm

import com.galvono.app.dialogue.Recurrence
import com.galvono.app.dialogue.RepeatRule
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Chinese display and spoken text for alarms. */
object AlarmFormat {

    /**
     * Index 0 is empty so DayOfWeek.value (1 = Monday through 7 = Sunday) indexes the list
     * directly, and repeatText uses the same 1..7 numbering for mask bits.
     */
    private val weekNames = listOf("", "周一", "周二", "周三", "周四", "周五", "周六", "周日")

    fun hm(hour: Int, minute: Int) = "%02d:%02d".format(Locale.CHINA, hour, minute)

    fun typeName(type: AlarmType) = if (type == AlarmType.REMINDER) "提醒" else "闹钟"

    fun defaultLabel(type: AlarmType) = if (type == AlarmType.REMINDER) "提醒" else "闹钟"

    /** "今天 08:00" / "明天 3月19日 周三 08:00" / "3月21日 周五 08:00" */
    fun whenText(triggerAtMillis: Long, nowMillis: Long, zone: ZoneId): String {
        val dt = Instant.ofEpochMilli(triggerAtMillis).atZone(zone)
        val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
        val date = dt.toLocalDate()
        // Counts calendar dates in the zone, not 24-hour spans: now 23:50 and trigger 00:10 the
        // next day gives 1, so "明天". A past date gives a negative count and falls through to the
        // plain date.
        val daysAhead = ChronoUnit.DAYS.between(today, date)
        val week = weekNames[date.dayOfWeek.value]
        val datePart = "${date.monthValue}月${date.dayOfMonth}日 $week"
        val dayPrefix = when {
            daysAhead == 0L -> "今天"
            daysAhead == 1L -> "明天 $datePart"
            daysAhead == 2L -> "后天 $datePart"
            // A year prefix appears only for dates three or more days ahead, or in the past, whose
            // year differs from today's.
            date.year != today.year -> "${date.year}年$datePart"
            else -> datePart
        }
        return "$dayPrefix ${hm(dt.hour, dt.minute)}"
    }

    /** "仅一次" / "每天" / "每个工作日（周一至周五）" / "每周六、周日" / "每月15号". */
    fun repeatText(rec: Recurrence): String = when (rec.rule) {
        RepeatRule.Once -> "仅一次"
        RepeatRule.Daily -> "每天"
        RepeatRule.Weekdays -> "每个工作日（周一至周五）"
        RepeatRule.Weekly -> {
            // Collects the weekdays 1..7 whose bit is set in the mask. An empty mask or a full
            // mask gets special wording below.
            val days = (1..7).filter { rec.weekdaysMask and Recurrence.bit(it) != 0 }
            when {
                days.isEmpty() -> "每周"
                days.size == 7 -> "每天"
                else -> "每" + days.joinToString("、") { weekNames[it] }
            }
        }
        // Only days 29 to 31 get the month-end note, because some months lack them.
        RepeatRule.Monthly -> if (rec.dayOfMonth > 28) {
            "每月${rec.dayOfMonth}号（没有这天的月份在月末响）"
        } else {
            "每月${rec.dayOfMonth}号"
        }
    }

    /** Full confirmation sentence. */
    fun confirmText(item: AlarmItem, nowMillis: Long, zone: ZoneId, ambiguousHour: Boolean = false): String {
        val sb = StringBuilder()
        sb.append("已设").append(typeName(item.type)).append("：")
        sb.append(whenText(item.triggerAtMillis, nowMillis, zone))
        sb.append("，").append(repeatText(item.recurrence))
        // The label is shown only when it differs from the type's default word.
        if (item.label != defaultLabel(item.type)) sb.append("，内容：").append(item.label)
        sb.append("。")
        if (ambiguousHour) {
            // The other half of the day, with the same minute: hour 8 becomes 20, and 20 becomes
            // 8.
            val other = if (item.hour < 12) item.hour + 12 else item.hour - 12
            sb.append("没说上午还是下午，按 ").append(hm(item.hour, item.minute))
                .append(" 算；要 ").append(hm(other, item.minute)).append(" 可点下方按钮改。")
        }
        return sb.toString()
    }

    /** Spoken confirmation: concise, natural, and never calls reminders alarm clocks. */
    fun spokenConfirm(item: AlarmItem, nowMillis: Long, zone: ZoneId): String {
        val due = Instant.ofEpochMilli(item.triggerAtMillis).atZone(zone)
        val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
        val moment = if (item.repeating) {
            // Drops the parenthesised detail for speech, so "每个工作日（周一至周五）" is said as "每个工作日".
            repeatText(item.recurrence).substringBefore("（")
        } else {
            spokenDay(today, due.toLocalDate())
        }
        val time = spokenClock(due.hour, due.minute)
        val purpose = if (item.type == AlarmType.ALARM) {
            if (item.label == defaultLabel(item.type)) "叫你" else "叫你${item.label}"
        } else {
            if (item.label == defaultLabel(item.type)) "提醒你" else "提醒你${item.label}"
        }
        return "好的，$moment$time$purpose"
    }

    private fun spokenDay(today: LocalDate, date: LocalDate): String {
        val daysAhead = ChronoUnit.DAYS.between(today, date)
        return when (daysAhead) {
            0L -> "今天"
            1L -> "明天"
            2L -> "后天"
            else -> "${date.monthValue}月${date.dayOfMonth}日"
        }
    }

    fun spokenClock(hour: Int, minute: Int): String {
        val period = when (hour) {
            in 0..5 -> "凌晨"
            in 6..11 -> "早上"
            12 -> "中午"
            in 13..17 -> "下午"
            else -> "晚上"
        }
        // Converts to a 12-hour number except that 0 stays 0. For example, 15:30 gives "下午3点半",
        // 0:05 gives "凌晨0点5分" and 12:00 gives "中午12点".
        val hour12 = when {
            hour == 0 -> 0
            hour > 12 -> hour - 12
            else -> hour
        }
        val minutePart = when (minute) {
            0 -> ""
            30 -> "半"
            else -> "${minute}分"
        }
        return "$period${hour12}点$minutePart"
    }

    /** Short list line: "下次：…", "已延后到 …" or "已关闭". */
    fun nextText(item: AlarmItem, nowMillis: Long, zone: ZoneId): String {
        // Snooze is checked before enabled, so an active snooze shows its time even if the item is
        // disabled.
        if (item.snoozeUntilMillis > nowMillis) {
            return "已延后到 " + whenText(item.snoozeUntilMillis, nowMillis, zone)
        }
        if (!item.enabled) return "已关闭"
        return "下次：" + whenText(item.triggerAtMillis, nowMillis, zone)
    }

    /** Body text listing missed alarms. */
    fun missedBody(items: List<AlarmItem>): String {
        // Shows at most five entries and then the total. For example, 7 items give five "HH:mm
        // label" parts and then " 等 7 个".
        val list = items.take(5).joinToString("；") { "${hm(it.hour, it.minute)} ${it.label}" } +
            if (items.size > 5) " 等 ${items.size} 个" else ""
        val parts = mutableListOf("可能是关机、被强行停止或被省电限制")
        // With a mix of one-off and repeating items, both notes are added.
        if (items.any { !it.repeating }) parts += "一次性的已从列表去掉"
        if (items.any { it.repeating }) parts += "重复的闹钟已排好下一次"
        return "$list。${parts.joinToString("。")}。"
    }
}
