/*
 * Request carrying Base64 audio, a sample rate defaulting to 16000, and an optional provider.
 */
package com.galvono.core.model

data class AsrRecognizeRequest(
    val audioBase64: String,
    val sampleRate: Int = 16000,
    val provider: String? = null
)
