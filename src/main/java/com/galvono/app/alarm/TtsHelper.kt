/*
 * Speaks alarm text through one lazily created TextToSpeech engine, doing all engine work on the
 * main looper. The first speak builds the engine and parks its text in pending until the init
 * callback sets ready and plays it. stop clears parked text and halts playback.
 */
package com.galvono.app.alarm

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

/**
 * 闹钟语音播报的轻量封装：在主线程初始化并使用 TextToSpeech，是否播报由 [AlarmSpeechStore] 决定。
 */
object TtsHelper {

    private const val UTTERANCE = "yimu-alarm"

    /** 引擎就绪前暂存的待播文本 */
    private val pending = AtomicReference<String?>(null)

    @Volatile
    private var ready = false

    private val engine = AtomicReference<TextToSpeech?>(null)

    private val main = Handler(Looper.getMainLooper())

    /**
     * 朗读一句话。
     *
     * 静音时直接返回。未初始化时把文本暂存，待 [TextToSpeech.SUCCESS] 回调里再说。
     */
    fun speak(context: Context, text: String) {
        // Blank text is dropped before any thread hop.
        if (text.isBlank()) return
        // Posting to the main looper serializes every access to engine, ready and pending.
        main.post { speakOnMain(context.applicationContext, text) }
    }

    /** 停止当前播报并清空待播文本 */
    fun stop() {
        // Runs on the main looper too, so it is ordered after any speak posted earlier; errors
        // from stop are swallowed.
        main.post {
            pending.set(null)
            runCatching { engine.get()?.stop() }
        }
    }

    /** 必须在主线程调用 */
    private fun speakOnMain(context: Context, text: String) {
        // The speech setting is re-read on every call, and when it is off any parked text is
        // discarded.
        if (!AlarmSpeech.shouldSpeak(AlarmSpeechStore.speaks(context))) {
            pending.set(null)
            return
        }
        val current = engine.get()
        if (current != null) {
            // QUEUE_FLUSH cuts off whatever is playing; before ready, newer text overwrites parked
            // text, so only the latest is spoken.
            if (ready) current.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE)
            else pending.set(text)
            return
        }
        // Parked before construction so the init callback can find it.
        pending.set(text)
        lateinit var tts: TextToSpeech
        // A phone without a working engine reports the failure inside the constructor, before tts
        // is assigned; that engine is shut down once the constructor returns.
        var failed = false
        tts = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts.language = Locale.CHINA
                ready = true
                // getAndSet empties the slot so parked text plays once; the setting is checked
                // again because it can change while the engine starts.
                pending.getAndSet(null)?.let { waiting ->
                    if (AlarmSpeech.shouldSpeak(AlarmSpeechStore.speaks(context))) {
                        tts.speak(waiting, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE)
                    }
                }
            } else {
                Log.w("TtsHelper", "TTS init failed status=$status")
                failed = true
                // Only an engine already published is unpublished here; a failure inside the
                // constructor is handled after it returns.
                if (engine.get() != null) { engine.set(null); tts.shutdown() }
            }
        }
        // After a failure engine stays null, so the next speak builds a new engine.
        if (failed) tts.shutdown() else engine.set(tts)
    }
}
