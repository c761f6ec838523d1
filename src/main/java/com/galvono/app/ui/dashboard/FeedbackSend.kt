/*
 * Sends the message through onSend and records the outcome in the caller's Compose state objects.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.runtime.MutableState

internal suspend fun sendFeedback(
    onSend: suspend (String) -> Unit,
    message: String,
    text: MutableState<String>,
    received: MutableState<Boolean>,
    error: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    try {
        onSend(message)
        text.value = ""
        received.value = true
    } catch (e: Exception) {
        // A null or blank exception message falls back to the built-in text.
        error.value = e.message?.takeIf { it.isNotBlank() } ?: "没发出去，请再试一次"
    } finally {
        // Cleared whether sending succeeded or failed.
        sending.value = false
    }
}
