/*
 * Builds the permission checks and settings screens an alarm needs to ring on time. `missing`
 * reports the first unmet requirement, and `settingsIntent` turns that result into the screen that
 * fixes it. The other checks each pair with an intent builder for their own settings page. When a
 * dedicated page is absent on older API levels or cannot be started, the builders and `open` fall
 * back to the app details screen. `vendorGuideFor` picks a fixed text from device brand tokens.
 */
package com.galvono.app.alarm

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

object AlarmPermissions {

    /**
     * The first of the two required permissions that is missing, or null when both are granted.
     */
    fun missing(context: Context): AlarmPermission? {
        // Exact alarms are checked first, so when both are missing only EXACT_ALARM comes back,
        // and the caller has to call again after a grant to learn of the next one.
        if (!canScheduleExact(context)) return AlarmPermission.EXACT_ALARM
        if (!notificationsEnabled(context)) return AlarmPermission.NOTIFICATIONS
        return null
    }

    fun notificationsEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * Below API 31 no grant is needed, so this is true. On newer releases a missing AlarmManager
     * gives null, and null == true is false, so it counts as not granted.
     */
    fun canScheduleExact(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() == true

    /**
     * This has the same shape as canScheduleExact, with 34 as the threshold. A missing
     * NotificationManager reads as not allowed.
     */
    fun canUseFullScreen(context: Context): Boolean =
        Build.VERSION.SDK_INT < 34 ||
            context.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() == true

    /**
     * STREAM_ALARM ignores the ring mode, so only a volume of zero silences it.
     */
    fun alarmVolumeIsZero(context: Context): Boolean =
        context.getSystemService(AudioManager::class.java)
            ?.getStreamVolume(AudioManager.STREAM_ALARM) == 0

    /**
     * The when has no else branch, so it must cover every value that missing() can return.
     */
    fun settingsIntent(context: Context, permission: AlarmPermission): Intent = when (permission) {
        AlarmPermission.EXACT_ALARM -> exactAlarmSettings(context)
        AlarmPermission.NOTIFICATIONS -> notificationSettings(context)
    }

    /** Below API 31 there is no dedicated screen, so app details stands in. */
    fun exactAlarmSettings(context: Context): Intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The package: data URI limits the screen to this app. The flag added after the if
            // covers both branches, so callers can start it from a non-activity context.
            Intent(
                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:${context.packageName}"),
            )
        } else {
            appDetails(context)
        }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * The app is picked by the EXTRA_APP_PACKAGE extra rather than by a data URI.
     */
    fun notificationSettings(context: Context): Intent =
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

    fun overlaySettings(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Below API 34 there is no dedicated page, so app details stands in. */
    fun fullScreenSettings(context: Context): Intent =
        if (Build.VERSION.SDK_INT >= 34) {
            Intent(
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:${context.packageName}"),
            )
        } else {
            appDetails(context)
        }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * A null PowerManager counts as not exempt, so callers will keep offering the request.
     */
    fun isIgnoringBatteryOptimizations(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(context.packageName) == true

    /**
     * Shows the system prompt; if it cannot be started, opens the battery optimization list instead.
     */
    fun requestIgnoreBatteryOptimizations(context: Context) {
        val prompt =
            Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // runCatching absorbs any exception from startActivity, such as the prompt having no
        // handler. In that case open tries the optimization list and then app details. The Boolean
        // that open returns is ignored here.
        if (runCatching { context.startActivity(prompt) }.isSuccess) return
        open(context, batterySettings())
    }

    fun batterySettings(): Intent =
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * This is the shared last fallback for exactAlarmSettings, fullScreenSettings and open.
     */
    fun appDetails(context: Context): Intent =
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Tries [intent], then app details. Returns false only when neither can be started.
     */
    fun open(context: Context, intent: Intent): Boolean {
        // Only a failure to start the given intent moves on to app details. A screen that opens
        // but does nothing is still counted as success.
        if (runCatching { context.startActivity(intent) }.isSuccess) return true
        return runCatching { context.startActivity(appDetails(context)) }.isSuccess
    }

    /**
     * Manufacturer and brand are joined with a space, so a token found in either field is a match.
     */
    fun vendorGuide(): String? = vendorGuideFor("${Build.MANUFACTURER} ${Build.BRAND}")

    /** Null when the brand has no known guide. */
    internal fun vendorGuideFor(brand: String): String? {
        // Lowercasing makes each test a case-insensitive substring match.
        val key = brand.lowercase()
        // The first branch whose token occurs wins. Narrower tokens sit above broader groups that
        // share the same steps, so a key that holds tokens from two branches takes the earlier
        // one.
        return when {
            "honor" in key -> guide(
                "荣耀",
                "设置 → 应用和服务 → 应用启动管理 → 掌知天下，关闭「自动管理」，打开「允许自启动」和「允许后台活动」",
            )
            "huawei" in key -> guide(
                "华为",
                "设置 → 应用和服务 → 应用启动管理 → 掌知天下，关闭「自动管理」，打开「允许自启动」和「允许后台活动」",
            )
            "redmi" in key -> guide(
                "红米",
                "设置 → 应用设置 → 应用管理 → 掌知天下，打开自启动，省电策略选「无限制」",
            )
            "poco" in key || "blackshark" in key || "xiaomi" in key -> guide(
                "小米",
                "设置 → 应用设置 → 应用管理 → 掌知天下，打开自启动，省电策略选「无限制」",
            )
            "realme" in key -> guide(
                "realme",
                "设置 → 电池 → 应用耗电管理 → 掌知天下，打开「允许后台运行」和「自启动」",
            )
            "oneplus" in key -> guide(
                "一加",
                "设置 → 电池 → 应用耗电管理 → 掌知天下，打开「允许后台运行」和「自启动」",
            )
            "oppo" in key || "oplus" in key -> guide(
                "OPPO",
                "设置 → 电池 → 应用耗电管理 → 掌知天下，打开「允许后台运行」和「自启动」",
            )
            "iqoo" in key -> guide(
                "iQOO",
                "设置 → 电池 → 后台耗电管理 → 掌知天下，允许后台高耗电；再打开 i管家 里的自启动",
            )
            "vivo" in key -> guide(
                "vivo",
                "设置 → 电池 → 后台耗电管理 → 掌知天下，允许后台高耗电；再打开 i管家 里的自启动",
            )
            else -> null
        }
    }

    /**
     * Places the brand label and the steps into one fixed sentence and returns it unchanged.
     */
    private fun guide(brand: String, steps: String): String =
        "这台是${brand}，后台运行入口和别的品牌不同。步骤：${steps}。"
}
