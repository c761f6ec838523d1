package com.galvono.app.ui.alarm

import androidx.compose.runtime.Composable
import com.galvono.app.alarm.AlarmType

/** 类型 chip：闹钟 / 提醒。 */
@Composable
internal fun AlarmKindChips(state: AlarmEditorState) {
    // Each chip shows selected only when state.type equals its own value; a click always writes to
    // the state currently shown.
    AlarmChoiceChip("闹钟", state.type == AlarmType.ALARM, { state.type = AlarmType.ALARM })
    AlarmChoiceChip("提醒", state.type == AlarmType.REMINDER, { state.type = AlarmType.REMINDER })
}
