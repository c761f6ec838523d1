/*
 * Builds the alarm notifications and the channels they post to. Each notification builder calls
 * ensureChannels first, so the channels exist however the process was started. The keeper
 * notification is returned to AlarmKeeperService for startForeground, while the missed-alarm and
 * fallback ringing notices are posted here, and only when notifications are enabled. The keeper
 * and missed notices both open MainActivity through the shared openAlarmsIntent.
 */
package com.galvono.app.alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.galvono.app.MainActivity

// 三个渠道：响铃（渠道本身静音，铃声由应用播放）、错过的闹钟、闹钟守护。
// 建渠道前先删掉旧的响铃渠道。
object AlarmNotifier {

    private const val CHANNEL_RINGING = "yimu_alarm_ringing_v2"
    private const val CHANNEL_LEGACY_RINGING = "yimu_alarm_ringing"
    private const val CHANNEL_MISSED = "yimu_alarm_missed"
    private const val CHANNEL_KEEPER = "yimu_alarm_keeper"

    fun ensureChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Settings such as sound stay tied to a channel id once it is created, so the silent
        // ringing setup lives under a new id; deleting the old id again is harmless once it is
        // gone.
        manager.deleteNotificationChannel(CHANNEL_LEGACY_RINGING)

        val ringing = NotificationChannel(
            CHANNEL_RINGING,
            "闹钟与提醒响铃",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "到点响铃；铃声由应用播放，渠道本身静音，避免叠两层声音"
            setSound(null, null)
            enableVibration(false)
            setBypassDnd(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        val missed = NotificationChannel(
            CHANNEL_MISSED,
            "错过的闹钟",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "关机、强行停止或系统限制导致没有按时响的闹钟"
        }

        val keeper = NotificationChannel(
            CHANNEL_KEEPER,
            "闹钟守护",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "有闹钟时显示下一次时间。划掉最近任务后靠它把闹钟重新登记回系统"
            setSound(null, null)
            enableVibration(false)
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        // Creating a channel whose id already exists does not reset the user's changes to it, so
        // repeated calls keep the user's choices.
        manager.createNotificationChannel(ringing)
        manager.createNotificationChannel(missed)
        manager.createNotificationChannel(keeper)
    }

    fun keeperNotification(context: Context, text: String): Notification {
        ensureChannels(context)
        return NotificationCompat.Builder(context, CHANNEL_KEEPER)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("下一个闹钟")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(openAlarmsIntent(context))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }

    fun postMissed(context: Context, items: List<AlarmItem>) {
        if (items.isEmpty()) return
        ensureChannels(context)
        val body = AlarmFormat.missedBody(items)
        val notification = NotificationCompat.Builder(context, CHANNEL_MISSED)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("有闹钟没有按时响")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(openAlarmsIntent(context))
            .setAutoCancel(true)
            .build()
        // When notifications are disabled the notice is built but dropped; the fixed id 71001
        // means a newer missed notice replaces an older one.
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_MISSED, notification)
        }
    }

    fun postFallback(context: Context, item: AlarmItem) {
        ensureChannels(context)
        // The request code is the item id, so each alarm gets its own PendingIntent; for example,
        // item 5 uses request 5 and notification 72005, while item 6 uses 6 and 72006.
        val fullScreen = PendingIntent.getActivity(
            context,
            item.id.toInt(),
            AlarmRingingActivity.intent(context),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_RINGING)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("${AlarmFormat.typeName(item.type)} ${AlarmFormat.hm(item.hour, item.minute)}")
            .setContentText(item.label)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setFullScreenIntent(fullScreen, true)
            .setContentIntent(fullScreen)
            .setAutoCancel(true)
            .build()
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            NotificationManagerCompat.from(context)
                .notify(NOTIFICATION_FALLBACK_BASE + item.id.toInt(), notification)
        }
    }

    fun openAlarmsIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .putExtra(AlarmIntents.EXTRA_OPEN_ALARMS, true)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(
            context,
            REQUEST_OPEN,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private const val NOTIFICATION_MISSED = 71001
    private const val NOTIFICATION_FALLBACK_BASE = 72000
    private const val REQUEST_OPEN = 2
}
