package com.galvono.app.dialogue

import com.galvono.app.alarm.AlarmType

// Intermediate model of an alarm under construction. Every field is optional, so a partial
// utterance can still be represented; AlarmDraftValidator checks it before it is used.
//
// [time] is a clock reading, [date] an optional date for it, and [relativeMinutes] an offset
// in minutes from now. [timeChoices] holds alternative readings of an ambiguous time.
data class AlarmDraft(
    val type: AlarmType = AlarmType.ALARM,
    val time: ClockTime? = null,
    val relativeMinutes: Int? = null,
    val date: DateSpec? = null,
    val recurrence: Recurrence = Recurrence.ONCE,
    val label: String? = null,
    val timeChoices: List<ClockTime> = emptyList(),
    // A request that cannot be fulfilled; the validator returns it as the prompt.
    val unsupported: String? = null,
) {
    /**
     * A draft has a time when it has a clock reading or a relative offset; alternatives in
     * timeChoices alone do not count.
     */
    val hasTime: Boolean get() = time != null || relativeMinutes != null
}
