/*
 * Draws Monday-to-Sunday chips that each show and flip one bit in the editor's weekday mask.
 */
package com.galvono.app.ui.alarm

import androidx.compose.runtime.Composable
import com.galvono.app.dialogue.Recurrence

/** 每周重复时选星期几的 chip。 */
@Composable
internal fun AlarmWeekdayChips(state: AlarmEditorState) {
    for ((index, label) in listOf("一", "二", "三", "四", "五", "六", "日").withIndex()) {
        // 周一为 1，依次到周日为 7
        val day = index + 1
        val bit = Recurrence.bit(day)
        // xor flips the bits set in bit, so a second click undoes the first.
        AlarmChoiceChip(label, (state.mask and bit) != 0, { state.mask = bit xor state.mask })
    }
}
