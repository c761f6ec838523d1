/*
 * Saves an edited alarm draft with a resolved time, reports the outcome through shared UI states,
 * then reloads the sound clips.
 */
package com.galvono.app.ui.alarm

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.galvono.app.alarm.AlarmFormat
import com.galvono.app.alarm.AlarmPermission
import com.galvono.app.alarm.AlarmScheduler
import com.galvono.app.alarm.AlarmSetupStatus
import com.galvono.app.alarm.AlarmSoundFiles
import com.galvono.app.alarm.AlarmTimeCalculator
import com.galvono.app.dialogue.AlarmDraft
import java.time.ZoneId

internal suspend fun saveAlarmDraft(draft: AlarmDraft, res: AlarmTimeCalculator.Resolution.Ok, editing: AlarmEditorState, scheduler: AlarmScheduler, soundFiles: AlarmSoundFiles, t: Long, zone: ZoneId, notice: MutableState<String?>, context: Context, missing: MutableState<AlarmPermission?>, fullScreenOk: MutableState<Boolean>, volumeZero: MutableState<Boolean>, setup: MutableState<AlarmSetupStatus>, now: MutableLongState, showSetupReminder: MutableState<Boolean>, clips: MutableState<List<AlarmSoundFiles.Clip>>) {
    // A null or blank label falls back to the type's default label; following the default sound
    // stores a null sound with soundOwn false.
    val alarm = AlarmScheduler.NewAlarm(res, draft.type, draft.label?.takeIf { it.isNotBlank() } ?: AlarmFormat.defaultLabel(draft.type), if (editing.followsDefault) null else editing.sound, soundOwn = !editing.followsDefault)
    // An existing id replaces that alarm; a null id, or a null result from replace, creates a new
    // one.
    val result = editing.id?.let { scheduler.replace(it, alarm) } ?: scheduler.create(alarm)
    reportResult(notice, context, missing, fullScreenOk, volumeZero, setup, now, showSetupReminder, result, true) { AlarmFormat.confirmText(it, t, zone) }
    // Clips are read again after saving so that the list matches the current sound files.
    clips.value = soundFiles.list()
}
