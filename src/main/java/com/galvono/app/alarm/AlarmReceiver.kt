package com.galvono.app.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.launch

/**
 * Starts the ringing rather than running it: a fired alarm is handed over to [AlarmRingingService].
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Null intents and any other action are ignored.
        if (intent == null || intent.action != AlarmIntents.ACTION_RING) return

        val id = intent.getLongExtra(AlarmIntents.EXTRA_ALARM_ID, -1L)
        // A missing extra reads as -1, so only positive ids are handled. Zero and negative ids are
        // dropped.
        if (id <= 0L) return
        val snooze = intent.getBooleanExtra(AlarmIntents.EXTRA_IS_SNOOZE, false)
        // The application context stays valid after onReceive returns, which the coroutine needs.
        val app = context.applicationContext

        // Keeps the broadcast alive while the store is read off the main thread.
        val pending = goAsync()
        AlarmScheduler.backgroundScope.launch {
            try {
                val item = AlarmScheduler.get(app).onFired(id, snooze)
                if (item == null) {
                    // Deleted or disabled since it was scheduled.
                    Log.i(TAG, "skip id=$id snooze=$snooze (deleted or disabled)")
                    return@launch
                }
                val files = AlarmSoundFiles(app)
                // The sound is prepared before ringing starts, so the service receives it ready to
                // play.
                val prepared = files.prepare(item, isSnooze = snooze)
                AlarmRingingService.ring(app, item, isSnooze = snooze, playback = prepared)
            } catch (e: Throwable) {
                // Any failure, errors included, is only logged, and the alarm does not ring.
                Log.e(TAG, "fire failed id=$id", e)
            } finally {
                // Releases the broadcast whatever happened above.
                pending.finish()
            }
        }
    }

    companion object {
        private const val TAG = "AlarmReceiver"
    }
}
