/*
 * Keeps a foreground service running while a readable alarm store still holds active alarms, and
 * shows the next alarm's status text in an ongoing notification. onStartCommand enters the
 * foreground, rearms alarms, arms a one-minute heartbeat and starts a five-second watch loop on
 * the main looper. Each watch tick rereads the store, rearms, refreshes the text and keeps the
 * heartbeat armed. The heartbeat and the post-swipe restart both fire AlarmKeeperReceiver, which
 * rearms and calls sync, so a killed service can be brought back.
 */
package com.galvono.app.alarm

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import java.time.ZoneId

// 有闹钟时常驻前台：通知里显示下一个闹钟，定时重新登记闹钟并排心跳；清单里没有闹钟就自行收场。
class AlarmKeeperService : Service() {

    /**
     * Wall-clock time the armed heartbeat is due; zero means none is armed, so the next
     * ensureHeartbeat call always schedules one.
     */
    private var heartbeatAt = 0L
    private val handler = Handler(Looper.getMainLooper())
    private val watch = Runnable { onWatch() }
    /**
     * Last text put in the notification; onWatch compares against it so the notification is
     * rebuilt only when the text changes.
     */
    private var shownText: String? = null
    /**
     * Set only after startForeground succeeds, so shutdown calls stopForeground only when the
     * service really is in the foreground.
     */
    private var inForeground = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            shutdown()
            return START_NOT_STICKY
        }
        val now = System.currentTimeMillis()
        val active = AlarmStore.get(this).snapshot()
            ?.let { AlarmKeeper.active(it, now) }
        val text = if (!active.isNullOrEmpty()) {
            AlarmKeeper.statusText(active, now, ZoneId.systemDefault())
        } else {
            "正在登记闹钟"
        }

        // Foreground is entered before the empty-list check because a service launched with
        // startForegroundService must call startForeground promptly, even when it is about to
        // stop.
        if (!enterForeground(AlarmNotifier.keeperNotification(this, text))) {
            // 起不了前台就不常驻，只把闹钟重新登记一遍。
            AlarmScheduler.get(this).rearmActive()
            stopSelf()
            return START_NOT_STICKY
        }
        shownText = text
        // 清单读不出时不据此收场。
        if (active != null && active.isEmpty()) {
            shutdown()
            return START_NOT_STICKY
        }

        AlarmScheduler.get(this).rearmActive()
        ensureHeartbeat(HEARTBEAT_MS, force = false)
        // Removing any pending tick first keeps repeated start commands from running several watch
        // loops at once.
        handler.removeCallbacks(watch)
        handler.postDelayed(watch, WATCH_MS)
        // START_STICKY lets the system recreate the service after a kill; the stop and failure
        // paths return START_NOT_STICKY so they stay stopped.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTaskRemoved(rootIntent: Intent?) {
        // 任务被划掉：重新登记闹钟并交给系统闹钟，再排一次延迟重启和一次强制心跳。
        val scheduler = AlarmScheduler.get(this)
        scheduler.rearmActive()
        scheduler.handOffToSystemClock()
        scheduleLooseRestart()
        // Forcing moves the armed heartbeat to two seconds from now; every heartbeat uses the same
        // PendingIntent, so AlarmManager replaces the earlier alarm instead of adding a second
        // one.
        ensureHeartbeat(RESTORE_MS, force = true)
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        handler.removeCallbacks(watch)
        super.onDestroy()
    }

    /**
     * Every path either reposts this runnable or shuts down, so the loop keeps going until
     * shutdown.
     */
    private fun onWatch() {
        val now = System.currentTimeMillis()
        val all = AlarmStore.get(this).snapshot()
        if (all == null) {
            // 存储读不出，绝不据此拆服务——清单未必没闹钟，只是此刻打不开。
            handler.postDelayed(watch, WATCH_MS)
            return
        }
        val active = AlarmKeeper.active(all, now)
        if (active.isEmpty()) {
            shutdown()
            return
        }
        // 每一拍都重新登记一遍。
        AlarmScheduler.get(this).rearmActive()

        val text = AlarmKeeper.statusText(active, now, ZoneId.systemDefault())
        if (text != shownText) {
            shownText = text
            enterForeground(AlarmNotifier.keeperNotification(this, text))
        }
        ensureHeartbeat(HEARTBEAT_MS, force = false)
        handler.postDelayed(watch, WATCH_MS)
    }

    private fun shutdown() {
        handler.removeCallbacks(watch)
        cancelHeartbeat()
        if (inForeground) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            inForeground = false
        }
        stopSelf()
    }

    /** 起前台。systemExempted 被拒就降级 specialUse，不能让这里崩。 */
    private fun enterForeground(notification: Notification): Boolean {
        // The outer catch turns any failure, including a failed specialUse fallback, into false so
        // callers can stop instead of crashing.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                try {
                    startForeground(
                        NOTIFICATION_KEEPER,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED,
                    )
                } catch (t: Exception) {
                    Log.e(TAG, "systemExempted rejected, fallback specialUse", t)
                    startForeground(
                        NOTIFICATION_KEEPER,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                    )
                }
            } else {
                startForeground(NOTIFICATION_KEEPER, notification)
            }
            inForeground = true
            true
        } catch (t: Exception) {
            Log.e(TAG, "startForeground failed", t)
            false
        }
    }

    /** 任务被划掉后约 2 秒，经接收器再走一遍登记与守护。 */
    private fun scheduleLooseRestart() {
        val alarm = getSystemService(AlarmManager::class.java) ?: return
        val at = SystemClock.elapsedRealtime() + RESTORE_MS
        runCatching {
            alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, looseRestartIntent())
        }.onFailure { Log.e(TAG, "loose restart rejected", it) }
    }

    private fun looseRestartIntent(): PendingIntent {
        val intent = Intent(this, AlarmKeeperReceiver::class.java)
            .setAction(AlarmKeeperService.ACTION_KEEP)
            .setData(Uri.parse("yimu-alarm://keeper/loose"))
        // LOOSE_CODE and the data URI keep this PendingIntent distinct from the heartbeat's, so
        // neither alarm cancels or replaces the other.
        return PendingIntent.getBroadcast(
            this,
            LOOSE_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** 经接收器定时重新登记闹钟、照料守护服务。 */
    private fun ensureHeartbeat(delayMs: Long, force: Boolean) {
        val now = System.currentTimeMillis()
        // 已排的心跳还没到就不重排，除非强制。
        if (!force && heartbeatAt > now) return
        // Example: a heartbeat armed at t=0 is due at 60000; watch ticks at 5000, 10000 and so on
        // return early, and the first call at or after 60000 arms the next one for 120000.
        val at = now + delayMs
        heartbeatAt = at
        val alarm = getSystemService(AlarmManager::class.java) ?: return
        val pending = heartbeatIntent()
        try {
            // On Android 12 and later without exact-alarm permission, the inexact idle-allowed
            // call is used so a heartbeat is still scheduled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarm.canScheduleExactAlarms()) {
                alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            } else {
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            }
        } catch (security: SecurityException) {
            // 没有闹钟权限时会抛，只记日志。
            Log.e(TAG, "heartbeat rejected", security)
        }
    }

    /**
     * Rebuilds the identical PendingIntent so AlarmManager can match and cancel the armed
     * heartbeat, and zeroes heartbeatAt so a later start arms a fresh one.
     */
    private fun cancelHeartbeat() {
        heartbeatAt = 0L
        val alarm = getSystemService(AlarmManager::class.java) ?: return
        alarm.cancel(heartbeatIntent())
    }

    private fun heartbeatIntent(): PendingIntent {
        val intent = Intent(this, AlarmKeeperReceiver::class.java)
            .setAction(AlarmKeeperService.ACTION_KEEP)
        return PendingIntent.getBroadcast(
            this,
            KEEP_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    companion object {
        private const val ACTION_KEEP = "com.galvono.app.alarm.ACTION_KEEP"
        private const val ACTION_STOP = "com.galvono.app.alarm.ACTION_KEEP_STOP"
        /**
         * AlarmNotifier uses 71001 for missed alarms and 72000 plus the item id for fallbacks, so
         * these ids do not collide.
         */
        private const val NOTIFICATION_KEEPER = 71002
        private const val KEEP_CODE = 7
        private const val LOOSE_CODE = 8
        /**
         * RESTORE_MS is the short delay used by both post-swipe paths; WATCH_MS is the in-process
         * check interval.
         */
        private const val HEARTBEAT_MS = 60_000L
        private const val RESTORE_MS = 2_000L

        private const val TAG = "AlarmKeeper"

        private const val WATCH_MS = 5_000L

        /** 按当前清单决定守护服务去留。拉起失败只记日志不上抛。 */
        fun sync(context: Context) {
            val app = context.applicationContext
            val now = System.currentTimeMillis()
            val all = AlarmStore.get(app).snapshot()
            val action = AlarmKeeper.serviceAction(all, now)
            when (action) {
                AlarmKeeper.ServiceAction.START -> {
                    val intent = Intent(app, AlarmKeeperService::class.java)
                    runCatching {
                        ContextCompat.startForegroundService(app, intent)
                    }.onFailure { Log.e(TAG, "start keeper failed", it) }
                }
                AlarmKeeper.ServiceAction.STOP -> {
                    // Stopping goes through onStartCommand with ACTION_STOP, so the running
                    // instance also cancels its heartbeat and watch loop.
                    val intent = Intent(app, AlarmKeeperService::class.java).setAction(ACTION_STOP)
                    runCatching { app.startService(intent) }
                        .onFailure { Log.e(TAG, "stop keeper failed", it) }
                }
                null -> Unit
            }
        }
    }
}
