/*
 * Lists every request a dialogue can resolve to: set, cancel, query or modify alarms, snooze,
 * dismiss, or an unrecognised utterance.
 */
package com.galvono.app.dialogue

sealed class DialogueIntent {
    data class SetAlarm(val draft: AlarmDraft) : DialogueIntent()
    data class CancelAlarms(
        val filter: AlarmFilter = AlarmFilter(),
        val all: Boolean = false,
        val disableOnly: Boolean = false,
    ) : DialogueIntent()
    data class QueryAlarms(val filter: AlarmFilter = AlarmFilter()) : DialogueIntent()
    data class ModifyAlarm(
        val filter: AlarmFilter,
        val change: AlarmDraft,
    ) : DialogueIntent()
    data class Snooze(val minutes: Int) : DialogueIntent()
    /**
     * Dismiss and Unknown carry no data, so each is a single object instance.
     */
    data object Dismiss : DialogueIntent()
    data object Unknown : DialogueIntent()
}
