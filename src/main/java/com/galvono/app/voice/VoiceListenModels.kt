package com.galvono.app.voice

import android.speech.SpeechRecognizer
import com.galvono.app.dialogue.IntentParser

fun VoiceAsrChoice.label(): String = when (this) {
    VoiceAsrChoice.Auto -> "自动"
    VoiceAsrChoice.System -> "系统听写"
    VoiceAsrChoice.Iflytek -> "讯飞听写"
    VoiceAsrChoice.Tencent -> "腾讯云听写"
}

/** Cloud backend id for this choice, or null for automatic / system recognition. */
fun VoiceAsrChoice.providerId(): String? = when (this) {
    VoiceAsrChoice.Auto, VoiceAsrChoice.System -> null
    VoiceAsrChoice.Iflytek -> "iflytek"
    VoiceAsrChoice.Tencent -> "tencent"
}

fun VoiceAsrChoice.isCloud(): Boolean =
    this == VoiceAsrChoice.Iflytek || this == VoiceAsrChoice.Tencent

/** True only for [VoiceAsrChoice.Auto]. */
fun VoiceAsrChoice.allowsCloudFallback(): Boolean = this == VoiceAsrChoice.Auto

fun voiceEngineCaption(
    engine: VoiceEngine,
    cloudCaption: String = "讯飞听写",
    systemCaption: String = "系统听写",
): String = when (engine) {
    VoiceEngine.Cloud -> cloudCaption
    VoiceEngine.System -> systemCaption
}

/**
 * True for recognition services known to be stubs: classes named like a fake
 * recognition service, or the Huawei vassistant package and its subpackages.
 */
fun isFakeRecognitionService(packageName: String, className: String): Boolean {
    val pkg = packageName.lowercase()
    val cls = className.lowercase()
    // Exact package or a dot-separated subpackage, so "com.huawei.vassistantx" does not match
    // here.
    return "fakerecognition" in cls ||
        pkg == "com.huawei.vassistant" ||
        pkg.startsWith("com.huawei.vassistant.")
}

/**
 * True when the default recognition service is treated as unusable for microphone input
 * (a fake stub, or any service from a Huawei / Honor package).
 */
fun isUnusableOemRecognitionService(packageName: String, className: String): Boolean {
    if (isFakeRecognitionService(packageName, className)) return true
    val pkg = packageName.lowercase()
    return pkg.startsWith("com.huawei.") ||
        pkg.startsWith("com.hihonor.") ||
        pkg.startsWith("com.honor.")
}

/** True when the manufacturer or brand names Huawei / Honor. */
fun isHuaweiFamilyDevice(manufacturer: String, brand: String): Boolean =
    listOf(manufacturer, brand).any {
        val value = it.lowercase()
        "huawei" in value || "honor" in value || "hihonor" in value
    }

/** Caption for the available cloud provider ids. */
fun voiceCloudCaption(providers: List<String>?): String {
    // Matching ignores case and duplicates; null counts as no providers.
    val ids = providers.orEmpty().map { it.lowercase() }.toSet()
    val iflytek = "iflytek" in ids
    val tencent = "tencent" in ids
    return when {
        iflytek && tencent -> "云端听写"
        // With neither id, or only unknown ids, the iFlytek caption is used.
        tencent && !iflytek -> "腾讯云听写"
        else -> "讯飞听写"
    }
}

fun VoiceError.userMessage(choice: VoiceAsrChoice = VoiceAsrChoice.Auto): String {
    if (this == VoiceError.PermissionDenied) {
        return "需要麦克风权限才能语音输入，仍可打字搜索"
    }
    if (this == VoiceError.NoMatch) return "没听清，请再说一次或改用打字"
    // Only Auto gets error-specific wording below. An explicit engine choice gets one generic
    // failure message naming the engine, except for permission and no-match errors, which are
    // answered first.
    if (!choice.allowsCloudFallback()) {
        return "${choice.label()}失败，可换一个引擎或改用打字"
    }
    return when (this) {
        VoiceError.Unavailable -> "这台设备暂不支持语音识别，请改用打字"
        VoiceError.Network -> "语音识别需要网络，请检查网络或改用打字"
        VoiceError.Busy -> "语音识别正忙，请稍后再试"
        VoiceError.Unknown -> "语音识别失败，请改用打字"
        // Unreachable because of the early returns; listed only so the when stays exhaustive.
        VoiceError.PermissionDenied, VoiceError.NoMatch -> error("handled above")
    }
}

fun normalizeVoiceQuery(raw: String): String {
    // Clock separators go through IntentParser before punctuation is stripped and are restored
    // after whitespace is collapsed; keep this order.
    val masked = IntentParser.preserveClockSeparators(raw)
    return masked
        .replace(Regex("\\p{P}+"), "")
        .replace(Regex("\\s+"), " ")
        .trim()
        .let { IntentParser.restoreGluedClock(it) }
}

/**
 * Maps roughly -2..12 dB onto 0..1, clamped. For example, 5 dB gives (5+2)/14 = 0.5, and -10 dB
 * gives 0.
 */
fun normalizeRms(rmsdB: Float): Float =
    ((rmsdB + 2f) / 14f).coerceIn(0f, 1f)

/** First non-blank transcript, checking final hypotheses before partials. */
fun firstSpeechTranscript(recognition: List<String>?, unstable: List<String>?): String {
    val finals = recognition.orEmpty()
    val partials = unstable.orEmpty()
    // Any final result wins over every partial. Null or all-blank input yields an empty string.
    return (finals + partials).firstOrNull { it.isNotBlank() }.orEmpty()
}

fun mapRecognizerError(code: Int): VoiceError = when (code) {
    SpeechRecognizer.ERROR_NETWORK,
    SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
    -> VoiceError.Network

    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
        VoiceError.PermissionDenied

    // A speech timeout is reported the same as no match.
    SpeechRecognizer.ERROR_NO_MATCH,
    SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
    -> VoiceError.NoMatch

    SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
    SpeechRecognizer.ERROR_TOO_MANY_REQUESTS,
    -> VoiceError.Busy

    SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
    SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE,
    -> VoiceError.Unavailable

    else -> VoiceError.Unknown
}

/** True when an upward drag while hold-listening should cancel instead of stay armed. */
fun isHoldSwipeUpCancel(upwardPx: Float, thresholdPx: Float): Boolean = upwardPx >= thresholdPx
