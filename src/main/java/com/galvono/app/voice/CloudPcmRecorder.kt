/*
 * Captures microphone audio on a background thread into one in-memory buffer that the public
 * methods and the capture thread both guard with the same lock. start tears down any earlier
 * session, checks the permission, opens the first AudioRecord source that initializes and starts
 * the reader thread. stopAndTake ends capture and hands back the collected bytes, while cancel
 * ends capture and drops them.
 */
package com.galvono.app.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

/**
 * Records 16 kHz mono PCM into a capped buffer (max 15 s).
 */
class CloudPcmRecorder {
    private val lock = Any()
    // Each session gets its own flag, so a capture thread that outlived its stop's join still ends.
    private var running = AtomicBoolean(false)
    private var record: AudioRecord? = null
    private var thread: Thread? = null
    private val buffer = ByteArrayOutputStream()

    fun start(context: Context) {
        synchronized(lock) {
            // Stopping first means a repeated start never leaves a second record or thread open;
            // earlier audio is discarded.
            stopInternal(discard = true)
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                throw SecurityException("RECORD_AUDIO not granted")
            }
            // 64 * 20 = 1280 bytes is the floor, which also replaces a negative error code
            // returned by getMinBufferSize.
            val bufferSize = max(
                AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
                64 * 20
            )
            val audioRecord = openRecorder(bufferSize) ?: error("无法打开录音")
            buffer.reset()
            // A fresh flag captured by this thread's lambda, so stopping this session cannot be
            // undone by a later start.
            val active = AtomicBoolean(true)
            running = active
            record = audioRecord
            audioRecord.startRecording()
            thread = Thread({
                val chunk = ByteArray(bufferSize)
                while (active.get()) {
                    val read = audioRecord.read(chunk, 0, chunk.size)
                    // Zero or negative results, which are error codes, are skipped and the read is
                    // retried.
                    if (read <= 0) continue
                    synchronized(lock) {
                        // Once the cap is hit, later chunks are still read but dropped, so the
                        // thread keeps draining until stopped.
                        if (buffer.size() >= MAX_BYTES) return@synchronized
                        // Example: with 479,000 bytes stored and 1280 read, only 1000 bytes are
                        // taken.
                        val take = min(read, MAX_BYTES - buffer.size())
                        if (take > 0) buffer.write(chunk, 0, take)
                    }
                }
            }, "yimu-cloud-pcm").apply { start() }
        }
    }

    /** Returns PCM16LE mono @16k, then resets. */
    fun stopAndTake(): ByteArray = synchronized(lock) {
        stopInternal(discard = false)
        // The bytes are copied out before the reset so the returned array stays intact.
        val pcm = buffer.toByteArray()
        buffer.reset()
        pcm
    }

    fun cancel() = synchronized(lock) {
        stopInternal(discard = true)
        buffer.reset()
    }

    private fun stopInternal(discard: Boolean) {
        running.set(false)
        try {
            // stop can throw when the record never started recording; it is swallowed so release
            // still runs.
            record?.stop()
        } catch (_: Exception) {
        }
        record?.release()
        record = null
        try {
            // Waits at most 400 ms, then moves on whether or not the thread has finished.
            thread?.join(400)
        } catch (_: InterruptedException) {
            // Restores the interrupt status that the caught exception cleared.
            Thread.currentThread().interrupt()
        }
        thread = null
        // stopAndTake passes false so the buffer survives until it has been copied.
        if (discard) buffer.reset()
    }

    private fun openRecorder(bufferSize: Int): AudioRecord? {
        // Tried in this order, and the first source to reach STATE_INITIALIZED is used; any that
        // fail are released.
        val sources = intArrayOf(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        )
        for (source in sources) {
            try {
                val audioRecord =
                    AudioRecord(source, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
                if (audioRecord.state == AudioRecord.STATE_INITIALIZED) return audioRecord
                audioRecord.release()
            } catch (_: Exception) {
            }
        }
        return null
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        /**
         * 16000 samples × 2 bytes × 15 s = 480,000 bytes.
         */
        private const val MAX_BYTES = SAMPLE_RATE * 2 * 15
    }
}
