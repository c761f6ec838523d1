package com.galvono.app.voice

/** Lifecycle of the voice listening flow. */
enum class VoiceListenPhase {
    Idle,
    /** Awaiting runtime [android.Manifest.permission.RECORD_AUDIO]. */
    AwaitingPermission,
    /**
     * Followed by Finishing once listening stops.
     */
    Listening,
    /** Listening has stopped and the session is being wrapped up. */
    Finishing,
}
