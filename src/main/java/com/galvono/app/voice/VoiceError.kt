/*
 * Names the kinds of failure a voice recognition attempt can report.
 */
package com.galvono.app.voice

enum class VoiceError {
    PermissionDenied,
    Unavailable,
    Network,
    NoMatch,
    Busy,
    Unknown,
}
