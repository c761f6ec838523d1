package com.galvono.app.alarm

import kotlinx.coroutines.delay

/** Hide a transient UI state after a delay — unless something newer replaced it. */
internal suspend fun AlarmAssistant.hideAfterDelay(hideAfter: Long, state: AlarmAssistant.UiState) {
    delay(hideAfter)
    // Identity, not equality: a newer state object survives even when it equals this one.
    if (_ui.value === state) {
        if (state.tone == AlarmAssistant.Tone.Asking) pending = null
        _ui.value = null
    }
}
