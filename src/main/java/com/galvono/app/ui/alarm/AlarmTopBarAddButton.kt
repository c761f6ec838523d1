package com.galvono.app.ui.alarm

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.galvono.app.alarm.AlarmSoundFiles
import com.galvono.app.ui.components.IosTextButton

internal class AlarmTopBarAddButton(private val soundFiles: AlarmSoundFiles, private val editor: MutableState<AlarmEditorState?>, private val pickingSound: MutableState<Boolean>) : Function3<RowScope, Composer, Int, Unit> {
    /**
     * When the flags show no changed input and the composer allows skipping, the whole body is
     * skipped.
     */
    override fun invoke(rowScope: RowScope, composer: Composer, flags: Int) { if ((flags and 0x11) == 16 && composer.skipping) { composer.skipToGroupEnd(); return }
        if (isTraceInProgress()) traceEventStart(2055333709, flags, -1, "com.galvono.app.ui.alarm.AlarmListScreen.<anonymous>.<anonymous>.<anonymous> (AlarmListScreen.kt:258)")
        composer.startReplaceGroup(1245619960)
        // The click handler is rebuilt only when soundFiles changes or nothing is remembered yet,
        // so recompositions reuse one instance.
        val changed = composer.changedInstance(soundFiles)
        var remembered = composer.rememberedValue()
        if (changed || remembered === Composer.Empty) {
            // Opens the editor built from null rather than an existing alarm, and closes any open
            // sound picker.
            val value = { editor.value = AlarmEditorState.from(null, soundFiles); pickingSound.value = false; Unit }
            composer.updateRememberedValue(value); remembered = value }
        val value = remembered as Function0<Unit>
        composer.endReplaceGroup(); IosTextButton(text = "添加", onClick = value)
        if (isTraceInProgress()) traceEventEnd() }
}
