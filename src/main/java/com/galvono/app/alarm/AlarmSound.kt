package com.galvono.app.alarm

/**
 * 一个提醒的铃声设置：种类、铃声 key，以及“每天随机”的抽取状态。
 *
 * 各处显示铃声的文字都从这里取。所有函数都是纯函数，不碰 UI、不碰 Android API。
 * 文件名靠传参取得（默认返回空串），空白时统一写“我的音频”。
 */
data class AlarmSound(
    /** builtin / file / daily / system。 */
    val kind: String = "system",
    /** builtin 是铃声 key，file 是音频 key。 */
    val soundKey: String = "",
    /** 是否把提醒自己的铃声也放进每天随机的抽取池。 */
    val dailyIncludeCustom: Boolean = false,
    /** 每天随机上次抽取的日期。 */
    val dailyPickDate: String = "",
    /** 每天随机当天抽中的铃声 key。 */
    val dailyPickKey: String = "",
    /** 每天随机贪睡时用的铃声 key。 */
    val dailySnoozeKey: String = "",
) {
    /** 提醒列表上铃声那一行的后缀，以 ` · ` 打头；system 不加后缀。 */
    fun listSuffix(fileName: (String) -> String = { "" }): String = when (kind) {
        "builtin" -> " · " + AlarmSoundRules.titleOf(soundKey)
        "file" -> " · " + (fileName(soundKey).ifBlank { "我的音频" })
        "daily" -> " · 每天随机"
        else -> ""
    }

    /** 编辑器里铃声那一行的文字。daily 带上今天抽中的那首（todayTitle 为空就只写类别）。 */
    fun editorLine(
        todayTitle: String,
        fileName: (String) -> String = { "" },
    ): String = when (kind) {
        "builtin" -> AlarmSoundRules.titleOf(soundKey)
        "file" -> fileName(soundKey).ifBlank { "我的音频" }
        "daily" ->
            if (todayTitle.isBlank()) "每天随机" else "每天随机 · 今天是$todayTitle"
        else -> "系统默认"
    }

    /** 作为默认铃声时的说明，前面加“默认 ·”。 */
    fun defaultLine(fileName: (String) -> String = { "" }): String = when (kind) {
        "builtin" -> "默认 · " + AlarmSoundRules.titleOf(soundKey)
        "file" -> "默认 · " + (fileName(soundKey).ifBlank { "我的音频" })
        "daily" -> "默认 · 每天随机"
        else -> "默认铃声"
    }

    /** 不加“默认 ·”的简称。 */
    fun shortName(fileName: (String) -> String = { "" }): String = when (kind) {
        "builtin" -> AlarmSoundRules.titleOf(soundKey)
        "file" -> fileName(soundKey).ifBlank { "我的音频" }
        "daily" -> "每天随机"
        else -> "手机闹钟声"
    }
}
