/*
 * Pairs the chosen speech engine with an optional system component and maps each choice to its
 * stored mode string.
 */
package com.galvono.app.voice

data class VoiceEnginePreference(
    val choice: VoiceAsrChoice = VoiceAsrChoice.Auto,
    val systemComponent: String? = null,
) {
    fun toStoredMode(): String = when (choice) {
        VoiceAsrChoice.Auto -> "auto"
        VoiceAsrChoice.System -> "system"
        VoiceAsrChoice.Iflytek -> "iflytek"
        VoiceAsrChoice.Tencent -> "tencent"
    }
}
