/*
 * Returns a remembered callback that submits text to AlarmAssistant.get(context) and passes
 * whatever its callback yields to the newest onSearch.
 */
package com.galvono.app.alarm

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/**
 * 语音入口的统一处理：文本先交给 [AlarmAssistant]，其回调再转交给 [onSearch]。
 */
@Composable
fun rememberAlarmAwareVoiceSubmit(onSearch: (String) -> Unit): (String) -> Unit {
    val context = LocalContext.current
    val assistant = remember(context) { AlarmAssistant.get(context) }
    // The lambda is rebuilt only when the assistant changes, so this keeps it calling the latest
    // onSearch.
    val currentOnSearch by rememberUpdatedState(onSearch)
    return remember(assistant) {
        { text -> assistant.submit(text) { currentOnSearch(it) } }
    }
}
