package com.galvono.app.ui.alarm

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.galvono.app.alarm.AlarmType

internal class AlarmTypeChipsContent(private val state: AlarmEditorState) :
    Function3<FlowRowScope, Composer, Int, Unit> {
    override fun invoke(scope: FlowRowScope, composer: Composer, changed: Int) {
        // When nothing changed and skipping is allowed, the body is skipped and both chips keep
        // their last state.
        if ((changed and 0x11) == 0x10 && composer.skipping) { composer.skipToGroupEnd(); return }
        if (isTraceInProgress()) traceEventStart(-733032283, changed, -1, "com.galvono.app.ui.alarm.AlarmEditorScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AlarmEditorScreen.kt:102)")
        val alarmSelected = state.type == AlarmType.ALARM
        // Each chip's callback is remembered in its own group with a distinct key, so the two
        // cached lambdas never swap.
        composer.startReplaceGroup(-2132532092)
        val alarmChanged = composer.changed(state)
        var onAlarm = composer.rememberedValue()
        // The lambda is rebuilt when state changes, so a click always writes to the state
        // currently shown.
        if (alarmChanged || onAlarm == Composer.Empty) { onAlarm = { state.type = AlarmType.ALARM }; composer.updateRememberedValue(onAlarm) }
        composer.endReplaceGroup()
        // Each chip shows selected only when state.type equals its own value.
        AlarmChoiceChip("闹钟", alarmSelected, onAlarm as () -> Unit, composer, 0x6)
        val remSelected = state.type == AlarmType.REMINDER
        composer.startReplaceGroup(-2132525977)
        val remChanged = composer.changed(state)
        var onReminder = composer.rememberedValue()
        if (remChanged || onReminder == Composer.Empty) { onReminder = { state.type = AlarmType.REMINDER }; composer.updateRememberedValue(onReminder) }
        composer.endReplaceGroup()
        AlarmChoiceChip("提醒", remSelected, onReminder as () -> Unit, composer, 0x6)
        if (isTraceInProgress()) traceEventEnd()
    }
}
