/*
 * Lists the actions a voice listening flow can request: asking permission, starting, stopping or
 * cancelling the local or cloud engine, cloud recognition, and submitting a text query.
 */
package com.galvono.app.voice

sealed interface VoiceListenEffect {
    data object RequestPermission : VoiceListenEffect
    data object StartEngine : VoiceListenEffect
    data object StopEngine : VoiceListenEffect
    data object CancelEngine : VoiceListenEffect
    data object StartCloudEngine : VoiceListenEffect
    data object StopCloudEngine : VoiceListenEffect
    data object CancelCloudEngine : VoiceListenEffect
    data object RecognizeCloud : VoiceListenEffect
    data class SubmitQuery(val text: String) : VoiceListenEffect
}
