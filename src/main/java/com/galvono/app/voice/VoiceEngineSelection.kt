/*
 * Turns recognizer service triples and backend ASR status into engine entries, then checks a
 * stored preference against them. System services are labelled and rated for binding, backend
 * status becomes two cloud entries, and a stored choice that is not currently selectable falls
 * back to the default preference.
 */
package com.galvono.app.voice

/**
 * Produces "package/class", the form that bindableComponents and stored system components are
 * compared in.
 */
fun flattenRecognitionComponent(packageName: String, className: String): String = "$packageName/$className"

/** 标签为空时用类名；同名标签不止一个时在后面附上类名以区分。 */
fun recognitionServiceDisplayName(label: String, className: String, siblingLabels: List<String>): String {
    val base = if (label.isNotBlank()) label else className.substringAfterLast('.')
    // The sibling list includes this entry's own label, so a count above one means a clash; e.g.
    // two services labelled "Voice" with classes a.A and b.B become "Voice (A)" and "Voice (B)".
    val sameName = siblingLabels.count { it == base } > 1
    return if (sameName) "$base (${className.substringAfterLast('.')})" else base
}

/**
 * Returns (selectable, status note); the checks run in order, so a service matching both gets the
 * first note.
 */
fun recognitionServiceAvailability(packageName: String, className: String): Pair<Boolean, String> {
    if (isFakeRecognitionService(packageName, className)) {
        return false to "无法绑定（华为小艺假服务）"
    }
    if (isUnusableOemRecognitionService(packageName, className)) {
        return false to "对第三方常不可用"
    }
    return true to "可绑定"
}

fun mapDetectedSystemEngines(
    services: List<Triple<String, String, String>>,
): List<DetectedSystemEngine> {
    // Labels get the class-name fallback first, so duplicate detection compares the names actually
    // shown.
    val rawLabels = services.map { (pkg, cls, label) ->
        if (label.isNotBlank()) label else cls.substringAfterLast('.')
    }
    return services.mapIndexed { i, (pkg, cls, _) ->
        val (selectable, note) = recognitionServiceAvailability(pkg, cls)
        DetectedSystemEngine(
            component = flattenRecognitionComponent(pkg, cls),
            packageName = pkg,
            className = cls,
            label = recognitionServiceDisplayName(rawLabels[i], cls, rawLabels),
            selectable = selectable,
            statusText = note,
        )
    }
}

/** 拉取失败时沿用上次结果并标为「状态未知」；否则按后台开关与厂商列表生成讯飞、腾讯两项。 */
fun cloudEngineOptions(
    enabled: Boolean,
    providers: List<String>?,
    fetchFailed: Boolean,
    lastSuccessful: List<CloudEngineOption>? = null,
): List<CloudEngineOption> {
    if (fetchFailed) {
        // With no previous result, both entries are unselectable; a previous result keeps its
        // selectable flags, but every status becomes unknown.
        val base = lastSuccessful ?: listOf(
            CloudEngineOption(VoiceAsrChoice.Iflytek, false, "状态未知"),
            CloudEngineOption(VoiceAsrChoice.Tencent, false, "状态未知"),
        )
        return base.map { it.copy(statusText = "状态未知") }
    }
    // Provider names are compared case-insensitively, and a null list is treated like an empty
    // one.
    val list = (providers ?: emptyList()).map { it.lowercase() }.toSet()
    if (!enabled) {
        return listOf(
            CloudEngineOption(VoiceAsrChoice.Iflytek, false, "后台未开启"),
            CloudEngineOption(VoiceAsrChoice.Tencent, false, "后台未开启"),
        )
    }
    if (list.isEmpty()) {
        return listOf(
            CloudEngineOption(VoiceAsrChoice.Iflytek, false, "已开启（未列出厂商）"),
            CloudEngineOption(VoiceAsrChoice.Tencent, false, "已开启（未列出厂商）"),
        )
    }
    return listOf(
        cloudOption(list, VoiceAsrChoice.Iflytek, "iflytek"),
        cloudOption(list, VoiceAsrChoice.Tencent, "tencent"),
    )
}

private fun cloudOption(set: Set<String>, choice: VoiceAsrChoice, key: String): CloudEngineOption {
    // Exact match on the lowercase key, e.g. providers ["IFLYTEK"] make Iflytek selectable and
    // Tencent not.
    val on = set.contains(key)
    return CloudEngineOption(
        choice = choice,
        selectable = on,
        statusText = if (on) "可用" else "后台未开启",
    )
}

/** 解析存储的引擎模式，无法识别时回退自动。 */
fun parseVoiceEnginePreference(mode: String?, systemComponent: String?): VoiceEnginePreference =
    when (mode?.lowercase()) {
        "iflytek" -> VoiceEnginePreference(VoiceAsrChoice.Iflytek)
        "tencent" -> VoiceEnginePreference(VoiceAsrChoice.Tencent)
        "system" -> {
            // A system mode with a null or blank component cannot be bound, so it becomes the
            // no-argument preference.
            if (systemComponent.isNullOrBlank()) {
                VoiceEnginePreference()
            } else {
                VoiceEnginePreference(VoiceAsrChoice.System, systemComponent)
            }
        }
        else -> VoiceEnginePreference()
    }

/**
 * 若已选条目当前在设备上不可用（云端关、系统组件不可绑），回退为自动（系统 → 云端）。
 */
fun resolveVoiceEnginePreference(stored: VoiceEnginePreference, catalog: VoiceEngineCatalog): ResolvedVoicePreference {
    val fell = ResolvedVoicePreference(VoiceEnginePreference(), true)
    val good = when (stored.choice) {
        VoiceAsrChoice.Auto -> true
        VoiceAsrChoice.System -> {
            val c = stored.systemComponent
            // Only a component that is currently detected and selectable passes.
            c != null && c in catalog.bindableComponents
        }
        VoiceAsrChoice.Iflytek -> {
            // A cloud choice passes only while its entry is selectable, which a failed fetch may
            // carry over from the last result.
            catalog.cloudOptions.any { it.choice == VoiceAsrChoice.Iflytek && it.selectable }
        }
        VoiceAsrChoice.Tencent -> {
            catalog.cloudOptions.any { it.choice == VoiceAsrChoice.Tencent && it.selectable }
        }
    }
    return if (good) ResolvedVoicePreference(stored) else fell
}

fun currentEngineDescription(
    preference: VoiceEnginePreference,
    catalog: VoiceEngineCatalog,
): String = when (preference.choice) {
    VoiceAsrChoice.Auto -> "自动（系统 → 云端）"
    // Shows the detected label, or a generic name once the component is no longer listed.
    VoiceAsrChoice.System -> catalog.systemEngines
        .firstOrNull { it.component == preference.systemComponent }
        ?.label
        ?: "系统听写"
    VoiceAsrChoice.Iflytek -> "讯飞听写"
    VoiceAsrChoice.Tencent -> "腾讯云听写"
}
