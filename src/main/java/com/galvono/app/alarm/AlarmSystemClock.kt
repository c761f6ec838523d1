/*
 * Turns an alarm item into Android system clock requests. plan derives hour, minute and optional
 * repeat days from the item's repeat rule, and snoozePlan adds a one-time entry while the snooze
 * time is still ahead. push sends each plan as a set-alarm intent that skips the UI. The clock app
 * finds alarms to dismiss by the label text that clockMessage builds, so push and dismiss must
 * produce the same text. Failures when starting the clock app are logged, not thrown.
 */
package com.galvono.app.alarm

import android.content.Context
import android.content.Intent
import android.provider.AlarmClock
import android.util.Log
import com.galvono.app.dialogue.Recurrence
import com.galvono.app.dialogue.RepeatRule
import java.time.Instant
import java.time.ZoneId
import java.util.Calendar
import kotlin.math.abs

object AlarmSystemClock {
    private const val TAG = "AlarmSystemClock"
    /**
     * Two minutes of slack allowed between the stored trigger time and the next wall-clock
     * occurrence of hour:minute.
     */
    private const val MATCH_TOLERANCE_MILLIS = 2 * 60_000L
    /**
     * The item's day numbers (1=Monday..7=Sunday) are converted to Calendar constants; WEEKDAYS
     * covers Monday through Friday.
     */
    private val ALL_DAYS = (1..7).map { it.calendarDay() }
    private val WEEKDAYS = (1..5).map { it.calendarDay() }

    /**
     * A null days list means a one-time alarm, and start then adds no EXTRA_DAYS.
     */
    data class Plan(
        val hour: Int,
        val minute: Int,
        val days: List<Int>?,
    )

    /**
     * Disabled items and rules the system clock cannot express yield null, so push sets no main
     * alarm for them.
     */
    fun plan(item: AlarmItem, nowMillis: Long, zone: ZoneId): Plan? {
        if (!item.enabled) return null
        return when (item.repeatRule) {
            RepeatRule.Once -> {
                val triggerMillis = nextClockMillis(item.hour, item.minute, nowMillis, zone)
                // The system alarm can only ring at the next hour:minute. For example, at 22:00 a
                // trigger stored for 07:00 tomorrow matches, but one stored for two days later
                // does not and gets no system alarm.
                if (abs(triggerMillis - item.triggerAtMillis) <= MATCH_TOLERANCE_MILLIS) {
                    Plan(item.hour, item.minute, null)
                } else {
                    null
                }
            }
            RepeatRule.Daily -> Plan(item.hour, item.minute, ALL_DAYS)
            RepeatRule.Weekdays -> Plan(item.hour, item.minute, WEEKDAYS)
            RepeatRule.Weekly -> {
                val days = (1..7)
                    .filter { day -> item.weekdaysMask and Recurrence.bit(day) != 0 }
                    .map { day -> day.calendarDay() }
                // A weekly rule whose mask has no days set produces no alarm rather than a
                // one-time one.
                if (days.isEmpty()) null else Plan(item.hour, item.minute, days)
            }
            // 系统闹钟无月重复字段。
            RepeatRule.Monthly -> null
        }
    }

    fun snoozePlan(item: AlarmItem, nowMillis: Long, zone: ZoneId): Plan? {
        // Snooze times of zero or already in the past produce no snooze alarm.
        if (item.snoozeUntilMillis <= nowMillis) return null
        val snoozeAt = Instant.ofEpochMilli(item.snoozeUntilMillis).atZone(zone)
        return Plan(snoozeAt.hour, snoozeAt.minute, null)
    }

    fun clockMessage(label: String, snooze: Boolean = false): String {
        val rawLabel = label.trim().ifBlank { "提醒" }
        val base = "掌知天下 · $rawLabel"
        return if (snooze) "$base · 延后" else base
    }

    fun push(
        context: Context,
        item: AlarmItem,
        nowMillis: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ) {
        plan(item, nowMillis, zone)?.let { mainPlan ->
            start(context, mainPlan, clockMessage(item.label))
        }
        snoozePlan(item, nowMillis, zone)?.let { snoozedPlan ->
            start(context, snoozedPlan, clockMessage(item.label, snooze = true))
        }
    }

    fun dismissItem(context: Context, item: AlarmItem) {
        dismissMessage(context, clockMessage(item.label))
        // Any recorded snooze time above zero triggers the second dismissal, even if that time has
        // passed.
        if (item.snoozeUntilMillis > 0L) {
            dismissMessage(context, clockMessage(item.label, snooze = true))
        }
    }

    fun dismissMessage(context: Context, message: String) {
        val intent = Intent(AlarmClock.ACTION_DISMISS_ALARM).apply {
            // In label mode the clock app matches alarms by EXTRA_MESSAGE.
            putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_LABEL)
            putExtra(AlarmClock.EXTRA_MESSAGE, message)
            putExtra(AlarmClock.EXTRA_SKIP_UI, true)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching { context.startActivity(intent) }
            .onFailure { Log.w(TAG, "dismiss system alarm failed", it) }
    }

    private fun start(context: Context, plan: Plan, message: String) {
        val intent = Intent(AlarmClock.ACTION_SET_ALARM).apply {
            putExtra(AlarmClock.EXTRA_HOUR, plan.hour)
            putExtra(AlarmClock.EXTRA_MINUTES, plan.minute)
            putExtra(AlarmClock.EXTRA_MESSAGE, message)
            putExtra(AlarmClock.EXTRA_VIBRATE, true)
            putExtra(AlarmClock.EXTRA_SKIP_UI, true)
            plan.days?.let { putIntegerArrayListExtra(AlarmClock.EXTRA_DAYS, ArrayList(it)) }
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching { context.startActivity(intent) }
            .onFailure { Log.w(TAG, "set system alarm failed", it) }
    }

    private fun nextClockMillis(hour: Int, minute: Int, nowMillis: Long, zone: ZoneId): Long {
        val nowZdt = Instant.ofEpochMilli(nowMillis).atZone(zone)
        val candidate = nowZdt
            .withHour(hour)
            .withMinute(minute)
            .withSecond(0)
            .withNano(0)
        // A candidate equal to now counts as past. For example, at 08:30 a time of 08:00 resolves
        // to 08:00 tomorrow.
        val target = if (candidate.isAfter(nowZdt)) candidate else candidate.plusDays(1)
        return target.toInstant().toEpochMilli()
    }

    // 输入使用 1=周一..7=周日；系统闹钟 Calendar.DAY_OF_WEEK 使用 1=周日..7=周六。
    private fun Int.calendarDay(): Int = if (this == 7) Calendar.SUNDAY else this + 1
}
