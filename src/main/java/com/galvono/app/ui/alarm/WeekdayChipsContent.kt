package com.galvono.app.ui.alarm

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.galvono.app.dialogue.Recurrence

internal class WeekdayChipsContent(private val state: AlarmEditorState) :
    Function3<FlowRowScope, Composer, Int, Unit> {
    override fun invoke(scope: FlowRowScope, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 0x10 && composer.skipping) { composer.skipToGroupEnd(); return }
        if (isTraceInProgress()) traceEventStart(-359942979, changed, -1, "com.galvono.app.ui.alarm.AlarmEditorScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AlarmEditorScreen.kt:138)")
        for ((index, label) in listOf("一", "二", "三", "四", "五", "六", "日").withIndex()) {
            // 周一为 1，依次到周日为 7
            val day = index + 1
            // Days run 1 to 7 from Monday, and each day has its own bit in mask.
            val bit = Recurrence.bit(day)
            val selected = (state.mask and bit) != 0
            composer.startReplaceGroup(-1581556250)
            // The callback depends on both state and bit, so it is rebuilt if either one changes.
            val dayChanged = composer.changed(state) or composer.changed(bit)
            var onToggle = composer.rememberedValue()
            // The xor toggles only this day's bit, clearing it when set and setting it when clear,
            // and leaves the other days as they are.
            if (dayChanged || onToggle == Composer.Empty) { onToggle = { state.mask = bit xor state.mask }; composer.updateRememberedValue(onToggle) }
            composer.endReplaceGroup()
            AlarmChoiceChip(label, selected, onToggle as () -> Unit, composer, 0x0)
        }
        if (isTraceInProgress()) traceEventEnd()
    }
}
