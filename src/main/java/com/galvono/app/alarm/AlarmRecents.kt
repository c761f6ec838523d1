package com.galvono.app.alarm

import android.app.ActivityManager
import android.content.Context

/**
 * Keeps the app's tasks out of recents while an alarm is active, unless reliability is set to handoff.
 */
object AlarmRecents {

    fun sync(context: Context) {
        val now = System.currentTimeMillis()
        // When there is no snapshot, the tasks are left as they are.
        val alarms = AlarmStore.get(context).snapshot() ?: return
        // Tasks are excluded only outside HANDOFF and while at least one alarm is active at now.
        val exclude = AlarmReliabilityStore.get(context) != AlarmReliability.HANDOFF &&
            AlarmKeeper.active(alarms, now).isNotEmpty()
        val activityManager = context.getSystemService(ActivityManager::class.java) ?: return

        for (task in activityManager.appTasks) {
            // A failure on one task does not stop the others from being updated.
            runCatching { task.setExcludeFromRecents(exclude) }
        }
    }
}
