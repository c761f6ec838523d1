package com.galvono.app.ui.alarm

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.galvono.app.dialogue.RepeatRule

internal class RepeatRuleChipsContent(private val state: AlarmEditorState) :
    Function3<FlowRowScope, Composer, Int, Unit> {
    override fun invoke(scope: FlowRowScope, composer: Composer, changed: Int) {
        // Skips the whole row when the inputs are unchanged and the composer permits skipping.
        if ((changed and 0x11) == 0x10 && composer.skipping) { composer.skipToGroupEnd(); return }
        if (isTraceInProgress()) traceEventStart(-1502506532, changed, -1, "com.galvono.app.ui.alarm.AlarmEditorScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AlarmEditorScreen.kt:114)")
        // A chip shows selected only when state.rule equals its own rule. Any rule not listed here
        // selects no chip.
        val onceSelected = state.rule == RepeatRule.Once
        // Every chip below uses its own group key, so each remembered callback stays paired with
        // its rule.
        composer.startReplaceGroup(1687215140)
        val onceChanged = composer.changed(state)
        var onOnce = composer.rememberedValue()
        // The callback is rebuilt only when state changes, so each tap sets rule on the current
        // state object.
        if (onceChanged || onOnce == Composer.Empty) { onOnce = { state.rule = RepeatRule.Once }; composer.updateRememberedValue(onOnce) }
        composer.endReplaceGroup()
        AlarmChoiceChip("仅一次", onceSelected, onOnce as () -> Unit, composer, 0x6)
        val dailySelected = state.rule == RepeatRule.Daily
        composer.startReplaceGroup(1687218693)
        val dailyChanged = composer.changed(state)
        var onDaily = composer.rememberedValue()
        if (dailyChanged || onDaily == Composer.Empty) { onDaily = { state.rule = RepeatRule.Daily }; composer.updateRememberedValue(onDaily) }
        composer.endReplaceGroup()
        AlarmChoiceChip("每天", dailySelected, onDaily as () -> Unit, composer, 0x6)
        val weekdaysSelected = state.rule == RepeatRule.Weekdays
        composer.startReplaceGroup(1687222408)
        val weekdaysChanged = composer.changed(state)
        var onWeekdays = composer.rememberedValue()
        if (weekdaysChanged || onWeekdays == Composer.Empty) { onWeekdays = { state.rule = RepeatRule.Weekdays }; composer.updateRememberedValue(onWeekdays) }
        composer.endReplaceGroup()
        AlarmChoiceChip("工作日", weekdaysSelected, onWeekdays as () -> Unit, composer, 0x6)
        val weeklySelected = state.rule == RepeatRule.Weekly
        composer.startReplaceGroup(1687226118)
        val weeklyChanged = composer.changed(state)
        var onWeekly = composer.rememberedValue()
        if (weeklyChanged || onWeekly == Composer.Empty) { onWeekly = { state.rule = RepeatRule.Weekly }; composer.updateRememberedValue(onWeekly) }
        composer.endReplaceGroup()
        // Chips appear in this fixed order, and each one only assigns its own rule.
        AlarmChoiceChip("每周", weeklySelected, onWeekly as () -> Unit, composer, 0x6)
        val monthlySelected = state.rule == RepeatRule.Monthly
        composer.startReplaceGroup(1687229799)
        val monthlyChanged = composer.changed(state)
        var onMonthly = composer.rememberedValue()
        if (monthlyChanged || onMonthly == Composer.Empty) { onMonthly = { state.rule = RepeatRule.Monthly }; composer.updateRememberedValue(onMonthly) }
        composer.endReplaceGroup()
        AlarmChoiceChip("每月", monthlySelected, onMonthly as () -> Unit, composer, 0x6)
        if (isTraceInProgress()) traceEventEnd()
    }
}
