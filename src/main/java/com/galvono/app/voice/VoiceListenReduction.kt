package com.galvono.app.voice

/** 一次 reduce 的结果。 */
data class VoiceListenReduction(
    val state: VoiceListenState,
    val effects: List<VoiceListenEffect> = emptyList(),
)
