/*
 * Draws a pressable text button in a row that launches reload on the caller's coroutine scope. It
 * passes reload one setter for each caller-owned state: detecting, catalog, preference and
 * reverted. While detecting is true, the button is disabled and shows the in-progress label.
 * Because reload gets the setter for detecting, it can drive that state.
 */
package com.galvono.app.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galvono.app.ui.components.iosPressable
import com.galvono.app.ui.theme.YimuColors
import com.galvono.app.ui.theme.YimuText
import com.galvono.app.voice.VoiceEngineCatalog
import com.galvono.app.voice.VoiceEngineDetector
import com.galvono.app.voice.VoiceEnginePreference
import com.galvono.app.voice.VoiceEnginePreferenceStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RowScope.SettingsScreenRetryButton(
    scope: CoroutineScope,
    detector: VoiceEngineDetector,
    store: VoiceEnginePreferenceStore,
    detecting: MutableState<Boolean>,
    catalog: MutableState<VoiceEngineCatalog>,
    preference: MutableState<VoiceEnginePreference>,
    reverted: MutableState<Boolean>
) {
    // The 48 dp minimum in both directions keeps the tap target usable even though the footnote
    // label is smaller.
    val minHit = 48.dp
    Box(
        modifier = Modifier
            .defaultMinSize(minWidth = minHit, minHeight = minHit)
            .iosPressable(
                enabled = !detecting.value,
                contentDescription = "重新检测",
                onClick = { scope.launch { reload(detector, store, { detecting.value = it }, { catalog.value = it }, { preference.value = it }, { reverted.value = it }) } }
            ),
        contentAlignment = Alignment.Center
    ) {
        // The label and the enabled flag both read detecting.value, so they change together on
        // recomposition.
        Text(
            text = if (detecting.value) "检测中" else "重新检测",
            style = YimuText.footnote.copy(color = YimuColors.accentStrong)
        )
    }
}
