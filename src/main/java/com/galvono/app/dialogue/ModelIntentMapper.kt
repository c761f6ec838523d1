package com.galvono.app.dialogue

import com.galvono.app.alarm.AlarmType
import com.galvono.core.model.ModelAlarmIntent
import com.galvono.core.model.ModelClock
import com.galvono.core.model.ModelRepeat
import com.galvono.core.model.ModelTarget
import java.time.LocalDate

/**
 * Turns the model's raw [ModelAlarmIntent] into a [DialogueIntent], or `null` if anything looks
 * wrong.
 *
 * A hallucinated time ("25:99"), an out-of-range day, or a nonsense enum must not create a wrong
 * reminder, so every field is range-checked here rather than trusted. Any doubt rejects the whole
 * parse.
 */
object ModelIntentMapper {

    /** How many days after the earliest allowed date a date may still lie. */
    private const val MAX_DAYS_AHEAD = 400L

    /** The question asked when a correction names a target but no new value. */
    private const val MODIFY_NEEDS_VALUE = "要改成几点？可以说「把吃药提醒改到晚上九点」"

    /**
     * [today] is the user's current date; dates are validated against it. Returns null when the
     * input is null, the intent is unknown, or a field is invalid.
     *
     * An "unsupported" intent and a modification without a new value do not come back as null:
     * they arrive as [DialogueIntent.SetAlarm] with a draft that only carries the question to ask.
     */
    fun map(
        dto: ModelAlarmIntent?,
        today: LocalDate,
    ): DialogueIntent? {
        dto ?: return null
        return when (dto.intent) {
            "none" -> DialogueIntent.Unknown
            "unsupported" -> {
                // No time to put on an alarm: ask with the model's reason, or a default question.
                val question = dto.reason?.trim()?.take(MAX_REASON)?.takeIf { it.isNotEmpty() }
                    ?: DEFAULT_UNSUPPORTED
                // Returned as a draft rather than null so the caller still has a question to ask.
                DialogueIntent.SetAlarm(AlarmDraft(unsupported = question))
            }
            "query" -> DialogueIntent.QueryAlarms(filter(dto.target, today) ?: return null)
            "set" -> DialogueIntent.SetAlarm(draft(dto, today) ?: return null)
            "cancel", "disable" -> {
                val filter = filter(dto.target, today) ?: return null
                // Only an explicit true counts, so a missing flag limits the cancel to the
                // filter's matches.
                DialogueIntent.CancelAlarms(filter, all = dto.all == true, disableOnly = dto.intent == "disable")
            }
            "modify" -> {
                val filter = filter(dto.target, today) ?: return null
                // An invalid new value rejects the whole modification rather than applying part of
                // it.
                val updates = draft(dto, today) ?: return null
                // A target without a new time, date or recurrence has nothing to apply, so ask for
                // the value instead of modifying.
                if (!updates.hasTime && updates.date == null && updates.recurrence.rule == RepeatRule.Once) {
                    DialogueIntent.SetAlarm(AlarmDraft(unsupported = MODIFY_NEEDS_VALUE))
                } else {
                    DialogueIntent.ModifyAlarm(filter, updates)
                }
            }
            else -> null // unknown enum -> do not guess
        }
    }

    private fun draft(dto: ModelAlarmIntent, today: LocalDate): AlarmDraft? {
        val time = clock(dto.time) ?: return null
        val relative = dto.relativeMinutes
        // The range is 1 to 10080 minutes. Zero or a negative offset is rejected, not treated as
        // "now".
        if (relative != null && relative !in 1..AlarmDraftValidator.MAX_RELATIVE_MINUTES) return null // one week
        // An absolute time together with a relative offset is contradictory.
        if (relative != null && time.value != null) return null
        val recurrence = recurrence(dto.repeat) ?: return null
        val date = date(dto.date, today) ?: return null
        // Any other value, including null, becomes ALARM.
        val type = if (dto.type == "reminder") AlarmType.REMINDER else AlarmType.ALARM
        return AlarmDraft(
            type = type,
            time = time.value,
            relativeMinutes = relative,
            date = date.value
                // Only a one-off keeps a calendar date.
                ?.let { if (recurrence.rule == RepeatRule.Once) DateSpec.Absolute(it) else null },
            recurrence = recurrence,
            label = dto.label?.trim()?.take(AlarmDraftValidator.MAX_LABEL_LENGTH)?.takeIf { it.isNotEmpty() },
        )
    }

    private fun filter(target: ModelTarget?, today: LocalDate): AlarmFilter? {
        if (target == null) return AlarmFilter()
        val time = clock(target.time) ?: return null
        // A target may also be one of yesterday's alarms.
        val date = date(target.date, today.minusDays(1)) ?: return null
        return AlarmFilter(
            time = time.value,
            date = date.value?.let(DateSpec::Absolute),
            keyword = target.keyword?.trim()?.take(20)?.takeIf { it.isNotEmpty() },
        )
    }

    /** A validated field: [value] null means "the model omitted it"; a failed check yields no Field. */
    private class Field<T>(val value: T?)

    /**
     * A null result is a failed check. Field(null) only means the model gave no clock.
     */
    private fun clock(c: ModelClock?): Field<ClockTime>? {
        c ?: return Field(null)
        val hour = c.hour ?: return null
        /**
         * A missing minute means on the hour, so hour 9 alone becomes 9:00. A missing hour rejects
         * the clock.
         */
        val minute = c.minute ?: 0
        if (hour !in 0..23 || minute !in 0..59) return null
        val explicit = c.periodExplicit != false // only an explicit false marks the period as unclear
        return Field(ClockTime(hour, minute, explicit))
    }

    private fun date(s: String?, earliest: LocalDate): Field<LocalDate>? {
        if (s.isNullOrBlank()) return Field(null)
        // LocalDate.parse accepts only the ISO yyyy-MM-dd form, and any other text fails here
        // instead of throwing.
        val date = runCatching { LocalDate.parse(s.trim()) }.getOrNull() ?: return null
        // Both bounds are inclusive. The earliest date and the date exactly 400 days later pass,
        // and anything outside rejects the whole parse.
        if (date.isBefore(earliest) || date.isAfter(earliest.plusDays(MAX_DAYS_AHEAD))) return null
        return Field(date)
    }

    private fun recurrence(r: ModelRepeat?): Recurrence? {
        r ?: return Recurrence.ONCE
        val rule = r.rule ?: return Recurrence.ONCE
        return when (rule) {
            "once" -> Recurrence.ONCE
            "daily" -> Recurrence(RepeatRule.Daily, 0, 0)
            "weekdays" -> Recurrence(RepeatRule.Weekdays, Recurrence.WEEKDAYS_MASK, 0)
            "weekly" -> {
                val days = r.weekdays ?: emptyList()
                if (days.isEmpty() || days.any { it !in 1..7 }) return null
                // ORing masks means a repeated weekday adds nothing, so duplicates in the list are
                // harmless.
                Recurrence(RepeatRule.Weekly, days.fold(0) { m, d -> m or Recurrence.bit(d) }, 0)
            }
            "monthly" -> r.dayOfMonth?.takeIf { it in 1..31 }?.let { Recurrence(RepeatRule.Monthly, 0, it) }
                ?: return null
            else -> return null // unknown rule -> reject, never guess a schedule
        }
    }

    private const val MAX_REASON = 60

    private const val DEFAULT_UNSUPPORTED = "暂不支持这种说法，请说具体日期和钟点"
}
