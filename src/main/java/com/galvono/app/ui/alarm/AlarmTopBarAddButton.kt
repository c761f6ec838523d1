package com.galvono.app.ui.alarm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.galvono.app.alarm.AlarmSoundFiles
import com.galvono.app.ui.components.IosTextButton

/** 闹钟列表顶栏右边的「添加」。 */
@Composable
internal fun RowScope.AlarmTopBarAddButton(soundFiles: AlarmSoundFiles, editor: MutableState<AlarmEditorState?>, pickingSound: MutableState<Boolean>) {
    // The click handler is rebuilt only when soundFiles changes, so recompositions reuse one
    // instance.
    val value = remember(soundFiles) {
        // Opens the editor built from null rather than an existing alarm, and closes any open
        // sound picker.
        { editor.value = AlarmEditorState.from(null, soundFiles); pickingSound.value = false }
    }
    IosTextButton(text = "添加", onClick = value)
}
