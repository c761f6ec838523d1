package com.galvono.app.ui.alarm

import androidx.compose.runtime.Composable
import com.galvono.app.dialogue.RepeatRule

/** 重复规则 chip。 */
@Composable
internal fun AlarmRepeatChips(state: AlarmEditorState) {
    // A chip shows selected only when state.rule equals its own rule. Any rule not listed here
    // selects no chip. Chips appear in this fixed order, and each one only assigns its own rule.
    AlarmChoiceChip("仅一次", state.rule == RepeatRule.Once, { state.rule = RepeatRule.Once })
    AlarmChoiceChip("每天", state.rule == RepeatRule.Daily, { state.rule = RepeatRule.Daily })
    AlarmChoiceChip("工作日", state.rule == RepeatRule.Weekdays, { state.rule = RepeatRule.Weekdays })
    AlarmChoiceChip("每周", state.rule == RepeatRule.Weekly, { state.rule = RepeatRule.Weekly })
    AlarmChoiceChip("每月", state.rule == RepeatRule.Monthly, { state.rule = RepeatRule.Monthly })
}
