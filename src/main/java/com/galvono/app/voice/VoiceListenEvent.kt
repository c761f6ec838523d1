package com.galvono.app.voice

/**
 * A UI voice-listen event.
 */
sealed interface VoiceListenEvent {
    /**
     * Start listening. `holdMode` is true for long-press; `hasPermission` says
     * whether RECORD_AUDIO is already granted; `engineAvailable` says whether an
     * ASR engine is ready.
     *
     * `cloudFallbackAvailable` says whether the cloud ASR can be used instead.
     */
    data class StartRequested(
        val holdMode: Boolean,
        val hasPermission: Boolean,
        val engineAvailable: Boolean,
        val cloudFallbackAvailable: Boolean = false,
        val cloudCaption: String = "讯飞听写",
        val preferredEngine: VoiceAsrChoice = VoiceAsrChoice.Auto,
        // 主路径系统听写具体是哪家（厂商名）；没绑定则为 null
        val pinnedSystemComponent: String? = null,
        // "系统听写"引擎的文案
        val systemCaption: String = "系统听写",
    ) : VoiceListenEvent
    /** User released the hold / tapped stop. */
    data object StopRequested : VoiceListenEvent
    /** The engine reported an RMS update. */
    data class Rms(val value: Float) : VoiceListenEvent
    /** A partial transcription arrived. */
    data class PartialText(val text: String) : VoiceListenEvent
    /** A final transcription arrived. */
    data class FinalText(val text: String) : VoiceListenEvent
    /** The engine reported an error. */
    data class Failed(val error: VoiceError) : VoiceListenEvent
    /** The user granted the record-audio permission. */
    data object PermissionGranted : VoiceListenEvent
    /** The user denied the permission. */
    data object PermissionDenied : VoiceListenEvent
    /** Programmatic cancel. */
    data object CancelRequested : VoiceListenEvent
}
