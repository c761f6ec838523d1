/*
 * Pairs a VoiceAsrChoice with whether it can be picked and its status text.
 */
package com.galvono.app.voice

data class CloudEngineOption(
    val choice: VoiceAsrChoice,
    val selectable: Boolean,
    val statusText: String,
)
