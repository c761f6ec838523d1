/*
 * Suspending startup routine that publishes the current sound clips into Compose state and, when
 * allowed, re-registers every stored alarm.
 */
package com.galvono.app.ui.alarm

import android.content.Context
import androidx.compose.runtime.MutableState
import com.galvono.app.alarm.AlarmPermissions
import com.galvono.app.alarm.AlarmScheduler
import com.galvono.app.alarm.AlarmSoundFiles
import com.galvono.app.alarm.AlarmStore

/** 装入闹钟：读存储 → 刷新闹钟声清单 → 权限齐全时重挂全部闹钟。 */
internal suspend fun loadAlarms(
    store: AlarmStore,
    soundFiles: AlarmSoundFiles,
    context: Context,
    scheduler: AlarmScheduler,
    clips: MutableState<List<AlarmSoundFiles.Clip>>,
) {
    store.ensureLoaded()
    clips.value = soundFiles.list()
    // Only a null result from missing, meaning no permission is lacking, triggers rescheduling.
    if (AlarmPermissions.missing(context) == null) scheduler.rescheduleAll()
}
