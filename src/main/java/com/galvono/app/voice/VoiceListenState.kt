package com.galvono.app.voice

/**
 * Immutable snapshot of one listen session; engines start unavailable until detection reports
 * otherwise.
 */
data class VoiceListenState(
    val phase: VoiceListenPhase = VoiceListenPhase.Idle,
    val holdMode: Boolean = true,
    val partialText: String = "",
    val rms: Float = 0f,
    val error: VoiceError? = null,
    val engineAvailable: Boolean = false,
    val cloudFallbackAvailable: Boolean = false,
    /** Which ASR backend this listen session uses. */
    val engine: VoiceEngine = VoiceEngine.System,
    /** Label for the cloud provider (e.g. "讯飞听写"). */
    val cloudCaption: String = "讯飞听写",
    /** Preferred engine choice (Auto/Cloud/System). */
    val preferredEngine: VoiceAsrChoice = VoiceAsrChoice.Auto,
    /**
     * The system speech component to use. Null when nothing is known yet.
     */
    val pinnedSystemComponent: String? = null,
    /** Caption for the system engine ("系统听写"). */
    val systemCaption: String = "系统听写",
) {
    /**
     * Finishing still counts as active, so callers treat a session as busy until it returns to
     * Idle or another phase.
     */
    val isActive: Boolean
        get() = phase == VoiceListenPhase.Listening || phase == VoiceListenPhase.Finishing
}
