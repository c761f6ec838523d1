package com.galvono.app.dialogue

/**
 * Validates a draft before it is confirmed. When validation fails, returns a
 * correction prompt - never a fabricated "valid" value.
 */
object AlarmDraftValidator {

    /**
     * Seven days in minutes: 7 * 24 * 60 = 10080.
     */
    const val MAX_RELATIVE_MINUTES = 7 * 24 * 60
    const val MAX_LABEL_LENGTH = 30

    /** Returns an error prompt when invalid, or null when validation passes. */
    fun validate(draft: AlarmDraft): String? {
        // Capability gap first - there is no time to fix.
        draft.unsupported?.let { return it }

        // dayShift may only be 0 or 1.
        draft.time?.let { t ->
            if (t.hour !in 0..23 || t.minute !in 0..59 || t.dayShift !in 0..1) {
                return "时间不对，请再说一次"
            }
        }

        // The checks run in order: minimum, maximum, then recurrence.
        draft.relativeMinutes?.let { mins ->
            if (mins < 1) return "至少要 1 分钟以后"
            if (mins > MAX_RELATIVE_MINUTES) return "相对时间最多 7 天，请直接说日期和钟点"
            // "N minutes from now" is a one-shot timer and cannot repeat.
            if (draft.recurrence.rule != RepeatRule.Once) return "「几分钟后」不能设成重复，请说具体钟点"
        }

        // Absolute dates pass unchecked; only spoken forms are range-checked.
        when (val d = draft.date) {
            null, is DateSpec.Absolute -> {}
            is DateSpec.Offset -> if (d.days !in 0..30) return "日期太远了"
            is DateSpec.Weekday -> if (d.dayOfWeek !in 1..7) return "没听清是星期几"
            is DateSpec.MonthDay -> {
                // A null month is skipped. Day 31 passes for any month, because months are not
                // cross-checked.
                d.month?.let { if (it !in 1..12) return "没有${it}月" }
                if (d.day !in 1..31) return "没有${d.day}号"
            }
        }

        when (draft.recurrence.rule) {
            RepeatRule.Weekly -> {
                val masked = draft.recurrence.weekdaysMask != 0
                // A Weekly rule needs either a weekday mask or a weekday date.
                val weekday = draft.date is DateSpec.Weekday
                if (!masked && !weekday) return "每周哪几天？可以说「每周一和周五早上八点」"
                // Only bits 1..7 name weekdays; any other bit is invalid.
                if ((draft.recurrence.weekdaysMask and Recurrence.ALL_DAYS_MASK.inv()) != 0) return "星期不对，请再说一次"
            }
            RepeatRule.Monthly ->
                if (draft.recurrence.dayOfMonth !in 1..31) return "每月几号？可以说「每月十五号上午九点」"
            else -> {}
        }

        draft.label?.let { if (it.length > MAX_LABEL_LENGTH) return "提醒内容太长了，请说短一点" }

        // Null means every check passed.
        return null
    }
}
