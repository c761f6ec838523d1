/*
 * Holds one stored alarm: its next trigger time, clock time, repeat settings, snooze state and
 * sound choices.
 */
package com.galvono.app.alarm

import com.galvono.app.dialogue.Recurrence
import com.galvono.app.dialogue.RepeatRule

data class AlarmItem(
    val id: Long = 0L,
    val triggerAtMillis: Long,
    val hour: Int,
    val minute: Int,
    val label: String,
    val enabled: Boolean = true,
    val repeatRule: RepeatRule = RepeatRule.Once,
    val weekdaysMask: Int = 0,
    val type: AlarmType = AlarmType.ALARM,
    val createdAtMillis: Long = System.currentTimeMillis(),
    val dayOfMonth: Int = 0,
    val onceDate: String? = null,
    val snoozeUntilMillis: Long = 0L,
    val soundOwn: Boolean = false,
    val soundKind: String = "system",
    val soundKey: String = "",
    val dailyIncludeCustom: Boolean = false,
    val dailyPickDate: String = "",
    val dailyPickKey: String = "",
    val dailySnoozeKey: String = ""
) {
    /**
     * Built anew on each read from repeatRule, weekdaysMask and dayOfMonth, so it always matches
     * those fields.
     */
    val recurrence: Recurrence
        get() = Recurrence(repeatRule, weekdaysMask, dayOfMonth)

    /**
     * True for any rule other than Once.
     */
    val repeating: Boolean
        get() = repeatRule != RepeatRule.Once
}
