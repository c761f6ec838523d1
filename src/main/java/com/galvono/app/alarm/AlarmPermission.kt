/*
 * Pairs each permission the alarms need with a title and a message shown to the user.
 */
package com.galvono.app.alarm

enum class AlarmPermission(val title: String, val message: String) {
    EXACT_ALARM(
        title = "闹钟和提醒权限",
        message = "需要在系统设置里允许「闹钟和提醒」，否则到点不会响",
    ),
    NOTIFICATIONS(
        title = "通知权限",
        message = "需要打开通知，否则响铃时看不到关闭和延后按钮",
    ),
}
