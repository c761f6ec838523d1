/*
 * Works out which alarm setup steps this phone still lacks. current reads each system permission
 * and flag and hands them to assess, which splits the steps into pending and done. reminder and
 * reminderWithSteps turn the pending list into a message, and open sends a tapped step to its
 * system page or request.
 */
package com.galvono.app.alarm

import android.content.Context

/**
 * 这台机子离"能把人闹醒"还差什么：[assess] 是纯逻辑；[current] 从系统查一遍。
 */
object AlarmSetup {

    const val READY = "这台手机已按能响来设置"

    const val OVERLAY_HINT = "允许「显示在其他应用上层」后，手机亮着、人在别的应用里时，屏幕下方会出一条，可以延后或关闭。"

    /** 纯函数：六个布尔进，要做的事出；同样的入参永远同样的出参。 */
    fun assess(
        exact: Boolean,
        notifications: Boolean,
        background: Boolean,
        overlay: Boolean,
        autostartRequired: Boolean,
        autostartOpened: Boolean,
    ): AlarmSetupStatus {
        // The order added here fixes the order of both output lists and of the names in the
        // reminder. AUTOSTART, when present, is always last.
        val steps = buildList {
            add(AlarmSetupStep.EXACT_ALARM to exact)
            add(AlarmSetupStep.NOTIFICATIONS to notifications)
            add(AlarmSetupStep.BACKGROUND to background)
            add(AlarmSetupStep.OVERLAY to overlay)
            // 只有需要的机型才加入后台运行这一步。
            if (autostartRequired) add(AlarmSetupStep.AUTOSTART to autostartOpened)
        }
        // Example: with exact true, notifications false, background and overlay true, and
        // autostartRequired false, pending is [NOTIFICATIONS] and done is [EXACT_ALARM,
        // BACKGROUND, OVERLAY].
        return AlarmSetupStatus(
            pending = steps.filter { !it.second }.map { it.first },
            done = steps.filter { it.second }.map { it.first },
        )
    }

    /** 没有待办就返回 null，否则列出还没设置的步骤。 */
    fun reminder(status: AlarmSetupStatus): String? =
        if (status.pending.isEmpty()) null
        else "还有这些没设置：" + status.pending.joinToString("、") { it.button }

    /** 待办里有后台运行这一步且给了步骤说明时，把说明接在提醒后面。 */
    fun reminderWithSteps(status: AlarmSetupStatus, steps: String?): String? {
        // A null reminder means nothing is pending, so a complete setup never shows the guide
        // text.
        val line = reminder(status) ?: return null
        // The guide is appended only while AUTOSTART is still pending. A null or blank guide
        // leaves the line unchanged.
        return if (AlarmSetupStep.AUTOSTART in status.pending && !steps.isNullOrBlank()) "$line。$steps" else line
    }

    /** 读系统取当下状态。 */
    fun current(context: Context): AlarmSetupStatus = assess(
        exact = AlarmPermissions.canScheduleExact(context),
        notifications = AlarmPermissions.notificationsEnabled(context),
        background = AlarmPermissions.isIgnoringBatteryOptimizations(context),
        overlay = AlarmPermissions.canDrawOverlays(context),
        autostartRequired = AlarmPermissions.vendorGuide() != null,
        autostartOpened = AlarmAutostartStore.isOpened(context),
    )

    /** 点按钮的去处。电池优化直接发起请求并返回 true，另几样打开对应的系统页。 */
    fun open(context: Context, step: AlarmSetupStep): Boolean = when (step) {
        AlarmSetupStep.EXACT_ALARM ->
            AlarmPermissions.open(context, AlarmPermissions.exactAlarmSettings(context))
        AlarmSetupStep.NOTIFICATIONS ->
            AlarmPermissions.open(context, AlarmPermissions.notificationSettings(context))
        // Battery optimization sends its request directly and reports true without checking
        // whether the request started.
        AlarmSetupStep.BACKGROUND -> {
            AlarmPermissions.requestIgnoreBatteryOptimizations(context)
            true
        }
        AlarmSetupStep.OVERLAY ->
            AlarmPermissions.open(context, AlarmPermissions.overlaySettings(context))
        AlarmSetupStep.AUTOSTART ->
            AlarmPermissions.open(context, AlarmPermissions.appDetails(context))
    }
}
