/*
 * Plays at most one sound preview at a time and exposes the playing key as Compose state so the UI
 * can mark it. play always calls stop first, then builds and starts a fresh MediaPlayer. stop and
 * the completion listener both release the player and clear playingKey.
 */
package com.galvono.app.ui.alarm

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class SoundPreview(context: Context) {

    private val app = context.applicationContext
    private var player: MediaPlayer? = null
    /**
     * The key stays null after stop, after completion, or when play fails.
     */
    var playingKey by mutableStateOf<String?>(null)

    fun play(key: String, source: String) {
        stop()
        val candidate = MediaPlayer()
        val ready = runCatching {
            candidate.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            // android.resource URIs need the app context to resolve; any other source is passed as
            // a plain path string.
            if (source.startsWith("android.resource://")) {
                candidate.setDataSource(app, Uri.parse(source))
            } else {
                candidate.setDataSource(source)
            }
            candidate.setOnCompletionListener { mp ->
                playingKey = null
                mp.release()
                // The identity check keeps a finished player from clearing a newer one started
                // later.
                if (player === mp) player = null
            }
            candidate.prepare()
            candidate.start()
        }
        // If setup, prepare or start throws, the half-built player is released. playingKey then
        // stays null from the earlier stop.
        if (ready.isFailure) {
            candidate.release()
            return
        }
        player = candidate
        playingKey = key
    }

    fun stop() {
        // Each call is wrapped separately so that a throw from stop still lets release and the
        // resets run.
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
        playingKey = null
    }
}
