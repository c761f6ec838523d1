/*
 * Wraps Android's SpeechRecognizer, bound to one recognition service component, and forwards its
 * callbacks to onEvent as VoiceListenEvent values. start binds to the pinned component or the
 * first installed RecognitionService that isUnusableOemRecognitionService does not reject. It
 * keeps the bound recognizer across sessions and rebuilds it only when the target changes. stop
 * and cancel act on the current session and destroy unbinds it. Lookup and start failures are
 * reported as Failed(Unavailable) rather than thrown. The companion answers availability questions
 * through PackageManager service queries.
 */
package com.galvono.app.voice

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import java.util.Locale

class SystemSpeechRecognizer(
    context: Context,
    private val onEvent: (VoiceListenEvent) -> Unit,
) {
    private val appContext = context.applicationContext
    private var recognizer: SpeechRecognizer? = null
    private var lastComponent: ComponentName? = null

    fun start(pinned: ComponentName? = null) {
        try {
            // A pinned component skips discovery and the OEM filter entirely.
            val target = pinned ?: bindableComponent(appContext)
            if (target == null) {
                Log.w(TAG, "no bindable recognizer")
                onEvent(VoiceListenEvent.Failed(VoiceError.Unavailable))
                return
            }
            // Switching to a different component tears down the old binding, while the same target
            // reuses it.
            if (lastComponent != null && lastComponent != target) {
                destroy()
            }
            // Created lazily; the listener and lastComponent are set only when a new recognizer is
            // built.
            val sr = recognizer ?: SpeechRecognizer.createSpeechRecognizer(appContext, target).also { created ->
                Log.i(TAG, "bind recognizer ${target.flattenToShortString()}")
                created.setRecognitionListener(listener)
                recognizer = created
                lastComponent = target
            }
            sr.startListening(recognizeIntent())
        } catch (_: Exception) {
            onEvent(VoiceListenEvent.Failed(VoiceError.Unavailable))
        }
    }

    fun stop() {
        // Does nothing before the first start or after destroy.
        val sr = recognizer ?: return
        sr.stopListening()
    }

    fun cancel() {
        val sr = recognizer ?: return
        sr.cancel()
    }

    fun destroy() {
        // Detached first so events arriving during teardown are not forwarded to onEvent.
        recognizer?.setRecognitionListener(null)
        // Each teardown step is guarded separately, so a failing cancel still lets destroy run and
        // the fields always get cleared.
        try {
            recognizer?.cancel()
        } catch (_: Exception) {
        }
        try {
            recognizer?.destroy()
        } catch (_: Exception) {
        }
        recognizer = null
        lastComponent = null
    }

    /** True while a system engine is bound (listening or idle). */
    fun hasActiveEngine(): Boolean = recognizer != null

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) = Unit

        override fun onBeginningOfSpeech() = Unit

        // The raw dB level passes through normalizeRms before it is emitted.
        override fun onRmsChanged(rmsdB: Float) {
            this@SystemSpeechRecognizer.onEvent(VoiceListenEvent.Rms(normalizeRms(rmsdB)))
        }

        override fun onBufferReceived(buffer: ByteArray?) = Unit

        override fun onEndOfSpeech() = Unit

        override fun onError(error: Int) {
            Log.w(TAG, "recognizer error=$error")
            // The platform error code is translated by mapRecognizerError.
            this@SystemSpeechRecognizer.onEvent(VoiceListenEvent.Failed(mapRecognizerError(error)))
        }

        override fun onResults(results: Bundle?) {
            // Final results are emitted even when blank, unlike partial ones.
            this@SystemSpeechRecognizer.onEvent(VoiceListenEvent.FinalText(firstResult(results)))
        }

        override fun onPartialResults(partialResults: Bundle?) {
            val text = firstResult(partialResults)
            // Blank partials are dropped so listeners never receive empty interim text.
            if (text.isBlank()) return
            this@SystemSpeechRecognizer.onEvent(VoiceListenEvent.PartialText(text))
        }

        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

    private fun recognizeIntent(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        )
        // The language is fixed to Simplified Chinese, which the preference extra below repeats as
        // "zh-CN".
        putExtra(
            RecognizerIntent.EXTRA_LANGUAGE,
            Locale.SIMPLIFIED_CHINESE.toLanguageTag()
        )
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-CN")
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        // Only the single best hypothesis is requested.
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        putExtra("calling_package", appContext.packageName)
    }

    /**
     * Both lists may be null; firstSpeechTranscript picks the text from the stable results and the
     * unstable extra.
     */
    private fun firstResult(bundle: Bundle?): String = firstSpeechTranscript(
        bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION),
        bundle?.getStringArrayList(UNSTABLE_TEXT_EXTRA),
    )

    companion object {
        private const val TAG = "YimuVoice"
        private const val UNSTABLE_TEXT_EXTRA = "android.speech.extra.UNSTABLE_TEXT"

        fun isAvailable(context: Context): Boolean {
            // The manufacturer/brand check comes first, so isAvailable is false on those devices
            // even when a service exists. bindableComponent itself does not apply this check.
            if (isHuaweiFamilyDevice(Build.MANUFACTURER, Build.BRAND)) return false
            return bindableComponent(context) != null
        }

        fun isComponentInstalled(context: Context, flatten: String): Boolean {
            // A string that cannot be parsed into a component counts as not installed.
            val component = ComponentName.unflattenFromString(flatten) ?: return false
            val services = context.packageManager.queryIntentServices(Intent(RecognitionService.SERVICE_INTERFACE), 0)
                .mapNotNull { it.serviceInfo }
            // Both the package and the class name must match an installed recognition service.
            return services.any { it.packageName == component.packageName && it.name == component.className }
        }

        fun bindableComponent(context: Context): ComponentName? {
            val services = context.packageManager.queryIntentServices(Intent(RecognitionService.SERVICE_INTERFACE), 0)
                .mapNotNull { it.serviceInfo }
            // Returns the first service in PackageManager's order that is not rejected, or null
            // when every one is rejected or none exists.
            return services
                .firstNotNullOfOrNull { info ->
                    if (isUnusableOemRecognitionService(info.packageName, info.name)) {
                        null
                    } else {
                        ComponentName(info.packageName, info.name)
                    }
                }
        }
    }
}
