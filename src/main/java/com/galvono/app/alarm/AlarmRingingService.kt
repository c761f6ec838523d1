/*
 * Keeps alarms ringing as a foreground service for as long as any are registered. ring() packs an
 * AlarmItem and its playback into an ACTION_RING intent. onRing adds the alarm to RingingRegistry,
 * re-posts the foreground notice and replaces whatever sound is playing. The other commands, sent
 * by the notice actions, by send() or by the screen-off receiver, take alarms out of the registry
 * at once and leave the scheduler's follow-up work to AlarmScheduler.backgroundScope. The registry
 * is the state every path checks afterwards: when it is empty the sound stops, the notice goes and
 * the service stops itself.
 */
package com.galvono.app.alarm

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch

/**
 * 响铃前台服务：登记正在响的闹钟（[RingingRegistry]），挂响铃通知（全屏拉起 [AlarmRingingActivity]），
 * 播放铃声；处理关闭、延后、关闭整组重复、语音暂停/恢复，以及息屏（电源键）关闭。
 * 最后一个闹钟停下时收起前台、关掉响铃页并结束自己。
 */
class AlarmRingingService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    /** Ringing is paused while the user speaks on the ringing page. */
    private var voicePaused = false
    private var inForeground = false
    /** Elapsed time the full page was last seen hidden; see [onScreenOff]. */
    private var pageHiddenAt = 0L
    private var screenOff: BroadcastReceiver? = null
    /**
     * Posted by the completion listener in gap mode. If voice pause is on when it runs, nothing
     * plays, and resuming starts the player directly instead.
     */
    private val replay = Runnable { player?.takeIf { !voicePaused }?.start() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // ACTION_SCREEN_OFF is only delivered to receivers registered at runtime, so this receiver
        // lives from onCreate until onDestroy.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == Intent.ACTION_SCREEN_OFF) onScreenOff()
            }
        }
        ContextCompat.registerReceiver(
            this, receiver, IntentFilter(Intent.ACTION_SCREEN_OFF), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        screenOff = receiver
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent and a missing id both become ALL_IDS, so a bare command acts on every
        // ringing alarm.
        val id = intent?.getLongExtra(AlarmIntents.EXTRA_ALARM_ID, AlarmIntents.ALL_IDS) ?: AlarmIntents.ALL_IDS
        when (intent?.action) {
            AlarmIntents.ACTION_RING -> onRing(intent)
            AlarmIntents.ACTION_DISMISS -> dismiss(id)
            // The snooze length is 5 minutes when the extra is absent.
            AlarmIntents.ACTION_SNOOZE -> snooze(id, intent.getIntExtra(AlarmIntents.EXTRA_SNOOZE_MINUTES, 5))
            AlarmIntents.ACTION_STOP_SERIES -> stopSeries(id)
            AlarmIntents.ACTION_SURFACE -> onSurface()
            AlarmIntents.ACTION_VOICE_PAUSE -> setVoicePaused(true)
            AlarmIntents.ACTION_VOICE_RESUME -> setVoicePaused(false)
        }
        // Any command that finds nothing ringing ends the service, e.g. a resume sent by a
        // ringing page that closes after the last alarm.
        if (!RingingRegistry.isRinging()) finishRinging()
        // After the process is killed, the system does not recreate the service with a null
        // intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // runCatching covers unregisterReceiver throwing when the receiver is not registered.
        screenOff?.let { runCatching { unregisterReceiver(it) } }
        screenOff = null
        stopSound()
        super.onDestroy()
    }

    private fun onRing(intent: Intent) {
        val alarm = RingingAlarm(
            alarmId = intent.getLongExtra(AlarmIntents.EXTRA_ALARM_ID, -1L),
            label = intent.getStringExtra(AlarmIntents.EXTRA_ALARM_LABEL).orEmpty(),
            type = AlarmType.fromStorage(intent.getStringExtra(AlarmIntents.EXTRA_ALARM_TYPE).orEmpty()),
            hour = intent.getIntExtra(EXTRA_HOUR, 0),
            minute = intent.getIntExtra(EXTRA_MINUTE, 0),
            repeating = intent.getBooleanExtra(EXTRA_REPEATING, false),
            isSnooze = intent.getBooleanExtra(AlarmIntents.EXTRA_IS_SNOOZE, false),
            firedAtMillis = System.currentTimeMillis(),
            soundCaption = intent.getStringExtra(EXTRA_CAPTION).orEmpty(),
        )
        // The alarm is registered before the notice is built, so the notice's title and snooze
        // action already include it.
        RingingRegistry.add(alarm)
        if (!enterForeground(ringingNotification())) {
            // Without the foreground notice the ringing page is still offered through a plain
            // full-screen notification.
            AlarmNotifier.postFallback(this, alarm.toItem())
        }
        // Playback starts only after the foreground attempt, whichever way that attempt went.
        play(
            AlarmSoundFiles.Playback(
                source = intent.getStringExtra(EXTRA_SOURCE).orEmpty(),
                gapMs = intent.getLongExtra(EXTRA_GAP_MS, 0L),
                caption = alarm.soundCaption,
            ),
        )
    }

    /** [id] -1 stops every ringing alarm. */
    private fun dismiss(id: Long) {
        val removed = RingingRegistry.remove(idsOf(id))
        // When nothing matched, there is no scheduler work and no refresh. onStartCommand still
        // finishes the service if nothing is ringing.
        if (removed.isEmpty()) return
        val app = applicationContext
        // The applicationContext stays valid after this service stops, and the service may stop
        // before this background work ends.
        AlarmScheduler.backgroundScope.launch {
            val scheduler = AlarmScheduler.get(app)
            for (alarm in removed) {
                // Each alarm has its own runCatching, so one failure does not skip the others. The
                // one-shot discard runs before the daily snooze is cleared.
                runCatching {
                    scheduler.discardIfOneShot(alarm.alarmId)
                    scheduler.clearDailySnooze(alarm.alarmId)
                }.onFailure { Log.e(TAG, "dismiss bookkeeping failed id=${alarm.alarmId}", it) }
            }
        }
        afterRemoval()
    }

    /** [id] -1 snoozes every ringing alarm. */
    private fun snooze(id: Long, minutes: Int) {
        val removed = RingingRegistry.remove(idsOf(id))
        if (removed.isEmpty()) return
        val app = applicationContext
        AlarmScheduler.backgroundScope.launch {
            for (alarm in removed) {
                val result = runCatching { AlarmScheduler.get(app).snooze(alarm.alarmId, minutes) }
                // The log shows the scheduler's result on success or the exception on failure.
                Log.i(TAG, "snooze id=${alarm.alarmId} minutes=$minutes -> ${result.getOrNull() ?: result.exceptionOrNull()}")
            }
        }
        afterRemoval()
    }

    /** 以后不再响：把这组重复闹钟关掉（-1 为全部在响的）。 */
    private fun stopSeries(id: Long) {
        val removed = RingingRegistry.remove(idsOf(id))
        if (removed.isEmpty()) return
        val app = applicationContext
        AlarmScheduler.backgroundScope.launch {
            for (alarm in removed) {
                // This turns the whole alarm off, so its repeats stop as well, unlike dismiss.
                runCatching { AlarmScheduler.get(app).setEnabled(alarm.alarmId, false) }
                    .onFailure { Log.e(TAG, "stop series failed id=${alarm.alarmId}", it) }
            }
        }
        afterRemoval()
    }

    /**
     * ALL_IDS becomes an empty list, and any other id becomes a one-item list.
     */
    private fun idsOf(id: Long): List<Long> = if (id == AlarmIntents.ALL_IDS) emptyList() else listOf(id)

    private fun afterRemoval() {
        if (RingingRegistry.isRinging()) {
            // Re-posting updates the title, count and snooze target for the alarms that remain.
            enterForeground(ringingNotification())
        } else {
            finishRinging()
            // Closes a ringing page that is still open.
            runCatching { startActivity(AlarmRingingActivity.closeIntent(this)) }
                .onFailure { Log.w(TAG, "close ringing page failed", it) }
        }
    }

    /** The page's visibility changed: a hidden page leaves the full-screen notice to bring it back. */
    private fun onSurface() {
        // This time stamp feeds the grace check in onScreenOff. Before any hide it stays 0, so
        // only a visible page counts as lit.
        if (!RingingRegistry.fullPageVisible) pageHiddenAt = SystemClock.elapsedRealtime()
        // The notice is re-posted so that its full-screen intent can bring back a hidden page.
        if (RingingRegistry.isRinging()) enterForeground(ringingNotification())
    }

    /**
     * The power key turns the screen off, and the ringing page pauses right then, so a page hidden
     * within [SCREEN_OFF_GRACE_MS] before the screen-off still counts as lit.
     */
    private fun onScreenOff() {
        // For example, a page hidden at elapsed 10_000 with the screen off at 11_200 gives 1_200 ≤
        // 1_500, which counts as lit. A screen-off at 12_000 gives 2_000, which does not.
        val lit = RingingRegistry.fullPageVisible ||
            SystemClock.elapsedRealtime() - pageHiddenAt <= SCREEN_OFF_GRACE_MS
        val dismiss = AlarmHardwareButtons.shouldDismissOnScreenOff(
            AlarmHardwareButtonsStore.powerDismisses(this),
            RingingRegistry.isRinging(),
            lit,
        )
        // This call comes from the receiver, not from onStartCommand, so dismiss's afterRemoval is
        // what finishes the service when nothing is left.
        if (dismiss) dismiss(AlarmIntents.ALL_IDS)
    }

    private fun setVoicePaused(paused: Boolean) {
        // A repeated pause or resume changes nothing.
        if (voicePaused == paused) return
        voicePaused = paused
        val current = player ?: return
        if (paused) {
            // A queued gap replay is dropped while paused, and resuming calls start() itself.
            handler.removeCallbacks(replay)
            runCatching { if (current.isPlaying) current.pause() }
        } else {
            // start() continues a paused player, and it also plays again a gap-mode player that
            // had reached completion.
            runCatching { current.start() }
        }
    }

    private fun finishRinging() {
        stopSound()
        // stopForeground runs only if the service got into the foreground. The cancel below
        // removes the ringing notice either way.
        if (inForeground) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            inForeground = false
        }
        NotificationManagerCompat.from(this).cancel(AlarmIntents.RINGING_NOTIFICATION_ID)
        stopSelf()
    }

    /**
     * Plays [sound]: an android.resource:// URI, a file path, or, when empty, the system alarm
     * tone. With a gap the sound restarts gapMs after each play; without one it loops.
     */
    private fun play(sound: AlarmSoundFiles.Playback) {
        // The latest fired alarm's sound replaces the one playing.
        stopSound()
        // If the chosen source fails, the system tone is tried once in loop mode. An empty source
        // that fails is not tried again, so a missing file falls back but a missing system tone
        // plays nothing.
        val started = start(sound.source, sound.gapMs) ||
            (sound.source.isNotEmpty() && start("", 0L))
        if (!started) Log.e(TAG, "no sound could be played")
    }

    private fun start(source: String, gapMs: Long): Boolean {
        val mp = MediaPlayer()
        return try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            when {
                // When no default tone exists, error() throws, and the catch below returns false.
                source.isEmpty() -> mp.setDataSource(this, defaultTone() ?: error("no system alarm tone"))
                source.contains("://") -> mp.setDataSource(this, Uri.parse(source))
                else -> mp.setDataSource(source)
            }
            if (gapMs > 0L) {
                // With gapMs 2000, each play is followed by 2 s of silence before replay runs.
                mp.setOnCompletionListener { handler.postDelayed(replay, gapMs) }
            } else {
                mp.isLooping = true
            }
            mp.prepare()
            // player is set only after prepare succeeds, so stopSound only sees a prepared player
            // or null.
            player = mp
            // While voice pause is on, the prepared player waits until setVoicePaused(false)
            // starts it.
            if (!voicePaused) mp.start()
            true
        } catch (e: Exception) {
            Log.e(TAG, "play failed source=$source", e)
            // A failed player is released here, and player stays null, as stopSound in play left
            // it.
            runCatching { mp.release() }
            false
        }
    }

    private fun defaultTone(): Uri? =
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)

    private fun stopSound() {
        // The queued replay is removed first, so a gap replay cannot reach a released player.
        handler.removeCallbacks(replay)
        // stop and release each have their own runCatching, so a stop that throws in the wrong
        // state still releases the player.
        player?.let { runCatching { it.stop() }; runCatching { it.release() } }
        player = null
    }

    private fun enterForeground(notification: Notification): Boolean = try {
        // From Q on, the overload that takes a type declares media playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                AlarmIntents.RINGING_NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
            )
        } else {
            startForeground(AlarmIntents.RINGING_NOTIFICATION_ID, notification)
        }
        // The flag is set only when startForeground returned without throwing, and finishRinging
        // relies on it.
        inForeground = true
        true
    } catch (e: Exception) {
        Log.e(TAG, "startForeground failed", e)
        false
    }

    private fun ringingNotification(): Notification {
        AlarmNotifier.ensureChannels(this)
        val list = RingingRegistry.alarms.value
        val main = list.firstOrNull()
        // With no alarm the title is "闹钟", with two or more it is a count such as "3 个闹钟在响", and
        // with exactly one it shows the type and time.
        val title = when {
            main == null -> "闹钟"
            list.size > 1 -> "${list.size} 个闹钟在响"
            else -> "${AlarmFormat.typeName(main.type)} ${AlarmFormat.hm(main.hour, main.minute)}"
        }
        // Distinct request codes keep the page, dismiss and snooze PendingIntents apart, and
        // FLAG_UPDATE_CURRENT refreshes their extras on each re-post.
        val page = PendingIntent.getActivity(
            this,
            REQUEST_PAGE,
            AlarmRingingActivity.intent(this),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = NotificationCompat.Builder(this, AlarmIntents.RINGING_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText(main?.label.orEmpty())
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setContentIntent(page)
            .setFullScreenIntent(page, true)
            .addAction(0, "关闭", serviceIntent(AlarmIntents.ACTION_DISMISS, AlarmIntents.ALL_IDS, REQUEST_DISMISS))
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        if (main != null) {
            // The notice's snooze acts on the first alarm only, for 5 minutes, while its dismiss
            // action covers all alarms.
            builder.addAction(0, "延后 5 分钟", serviceIntent(AlarmIntents.ACTION_SNOOZE, main.alarmId, REQUEST_SNOOZE))
        }
        return builder.build()
    }

    private fun serviceIntent(action: String, alarmId: Long, request: Int): PendingIntent =
        PendingIntent.getService(
            this,
            request,
            commandIntent(this, action, alarmId, 5),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * This builds a minimal item for the fallback notice, using the firing time as the trigger
     * time.
     */
    private fun RingingAlarm.toItem() = AlarmItem(
        id = alarmId, triggerAtMillis = firedAtMillis, hour = hour, minute = minute, label = label, type = type,
    )

    companion object {
        private const val TAG = "AlarmRinging"
        private const val EXTRA_HOUR = "com.galvono.app.alarm.EXTRA_HOUR"
        private const val EXTRA_MINUTE = "com.galvono.app.alarm.EXTRA_MINUTE"
        private const val EXTRA_REPEATING = "com.galvono.app.alarm.EXTRA_REPEATING"
        private const val EXTRA_SOURCE = "com.galvono.app.alarm.EXTRA_SOUND_SOURCE"
        private const val EXTRA_GAP_MS = "com.galvono.app.alarm.EXTRA_SOUND_GAP_MS"
        private const val EXTRA_CAPTION = "com.galvono.app.alarm.EXTRA_SOUND_CAPTION"
        private const val REQUEST_PAGE = 0
        private const val REQUEST_DISMISS = 1
        private const val REQUEST_SNOOZE = 2
        private const val SCREEN_OFF_GRACE_MS = 1_500L

        /** Starts ringing [item] in the foreground service; when the service can't start, only the fallback notice is posted. */
        fun ring(context: Context, item: AlarmItem, isSnooze: Boolean, playback: AlarmSoundFiles.Playback) {
            val intent = Intent(context, AlarmRingingService::class.java)
                .setAction(AlarmIntents.ACTION_RING)
                .putExtra(AlarmIntents.EXTRA_ALARM_ID, item.id)
                .putExtra(AlarmIntents.EXTRA_ALARM_LABEL, item.label)
                .putExtra(AlarmIntents.EXTRA_ALARM_TYPE, item.type.name)
                .putExtra(AlarmIntents.EXTRA_IS_SNOOZE, isSnooze)
                .putExtra(EXTRA_HOUR, item.hour)
                .putExtra(EXTRA_MINUTE, item.minute)
                .putExtra(EXTRA_REPEATING, item.repeating)
                .putExtra(EXTRA_SOURCE, playback.source)
                .putExtra(EXTRA_GAP_MS, playback.gapMs)
                .putExtra(EXTRA_CAPTION, playback.caption)
            // If the service cannot be started, the same item still gets the fallback notice.
            runCatching { ContextCompat.startForegroundService(context, intent) }
                .onFailure {
                    Log.e(TAG, "start ringing service failed id=${item.id}", it)
                    AlarmNotifier.postFallback(context, item)
                }
        }

        /** Sends [action] to the running service; [alarmId] -1 means every ringing alarm. */
        fun send(context: Context, action: String, alarmId: Long = AlarmIntents.ALL_IDS, minutes: Int = 5) {
            // This uses plain startService, for a service that is already running, and a failure
            // is only logged.
            runCatching { context.startService(commandIntent(context, action, alarmId, minutes)) }
                .onFailure { Log.e(TAG, "send $action failed", it) }
        }

        // Shared by the notice actions and send(), so both carry the same id and minutes extras
        // that onStartCommand reads.
        private fun commandIntent(context: Context, action: String, alarmId: Long, minutes: Int): Intent =
            Intent(context, AlarmRingingService::class.java)
                .setAction(action)
                .putExtra(AlarmIntents.EXTRA_ALARM_ID, alarmId)
                .putExtra(AlarmIntents.EXTRA_SNOOZE_MINUTES, minutes)
    }
}
