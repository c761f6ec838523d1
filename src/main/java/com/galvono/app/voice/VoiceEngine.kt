/*
 * The two kinds of speech recognition engine: System and Cloud.
 */
package com.galvono.app.voice

enum class VoiceEngine {
    System,
    Cloud,
}
