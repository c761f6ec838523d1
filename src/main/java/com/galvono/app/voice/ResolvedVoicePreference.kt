/*
 * A voice engine preference, flagged when it was set back to Auto.
 */
package com.galvono.app.voice

data class ResolvedVoicePreference(
    val preference: VoiceEnginePreference,
    val revertedToAuto: Boolean = false,
)
