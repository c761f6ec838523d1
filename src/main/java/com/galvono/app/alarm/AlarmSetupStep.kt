/*
 * Setup steps, each with a button label that reminder joins into its text and a shorter label for
 * the done list.
 */
package com.galvono.app.alarm

enum class AlarmSetupStep(
    val button: String,
    /** 完成列表里用的短叫法。 */
    val doneLabel: String,
) {
    EXACT_ALARM("开启精确闹钟", "精确闹钟"),
    NOTIFICATIONS("允许通知", "通知"),
    BACKGROUND("忽略电池优化", "忽略电池优化"),

    OVERLAY("允许显示在其他应用上层", "显示在其他应用上层"),

    /** 打开本应用的应用信息页。 */
    AUTOSTART("打开手机里的后台运行", "手机后台运行");
}
