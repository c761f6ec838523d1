/*
 * The speech recognition backends a user can choose, including Auto.
 */
package com.galvono.app.voice

enum class VoiceAsrChoice {
    Auto,
    System,
    Iflytek,
    Tencent,
}
