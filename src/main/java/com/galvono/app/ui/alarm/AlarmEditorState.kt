/*
 * Holds the editable values of the alarm editor as Compose snapshot state, shared by creating an
 * alarm, editing an existing one, and editing the default ringtone. The companion factories build
 * the starting values from an AlarmItem or a default sound, and refresh a daily-rotating sound
 * pick against today's date and the current sound file list. The UI writes the observable fields,
 * then toDraft turns them into an AlarmDraft.
 */
package com.galvono.app.ui.alarm

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.galvono.app.alarm.AlarmFormat
import com.galvono.app.alarm.AlarmItem
import com.galvono.app.alarm.AlarmSound
import com.galvono.app.alarm.AlarmSoundFiles
import com.galvono.app.alarm.AlarmSoundRules
import com.galvono.app.alarm.AlarmTimeCalculator
import com.galvono.app.alarm.AlarmType
import com.galvono.app.alarm.toSound
import com.galvono.app.dialogue.AlarmDraft
import com.galvono.app.dialogue.ClockTime
import com.galvono.app.dialogue.DateSpec
import com.galvono.app.dialogue.Recurrence
import com.galvono.app.dialogue.RepeatRule

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * 闹钟编辑器状态：新建与编辑已有(id != null)共用。
 */
class AlarmEditorState(
    val id: Long?,
    val pickSeed: Long,
    val openedAtMillis: Long,
    initialType: AlarmType,
    initialHour: Int,
    initialMinute: Int,
    initialRule: RepeatRule,
    initialMask: Int,
    initialDay: Int,
    initialDate: LocalDate?,
    initialLabel: String,
    initialSound: AlarmSound,
    initialFollowsDefault: Boolean = true,
    /** true = 编辑「默认响铃」(id 恒 null)；false = 单条闹钟。 */
    val editingDefault: Boolean = false,
) {
    /** 编辑器的错误提示 */
    var error by mutableStateOf<String?>(null)

    /**
     * Each field is backed by Compose state, so writing it recomposes readers, and each starts
     * from the matching constructor value.
     */
    var type by mutableStateOf(initialType)
    var hour by mutableIntStateOf(initialHour)
    var minute by mutableIntStateOf(initialMinute)
    var rule by mutableStateOf(initialRule)
    /**
     * toDraft reads mask only for Weekly.
     */
    var mask by mutableIntStateOf(initialMask)
    /**
     * toDraft reads dayOfMonth only for Monthly.
     */
    var dayOfMonth by mutableIntStateOf(initialDay)
    /**
     * Null means no date was picked, so effectiveDate computes one.
     */
    var date by mutableStateOf(initialDate)
    var label by mutableStateOf(initialLabel)
    var sound by mutableStateOf(initialSound)

    /** true=跟随全局默认铃声，false=独立铃声。 */
    var followsDefault by mutableStateOf(initialFollowsDefault)

    /**
     * With no picked date, takes the date part of nextForClock for the chosen hour and minute,
     * measured from openedAtMillis rather than the current time. The result therefore stays tied
     * to when the editor opened.
     */
    fun effectiveDate(): LocalDate =
        date ?: AlarmTimeCalculator
            .nextForClock(hour, minute, openedAtMillis, ZoneId.systemDefault())
            .second

    /** 每日轮换铃声时今天所选那首的名字，否则为空。 */
    fun todayTitle(files: AlarmSoundFiles): String =
        if (sound.kind == "daily") files.nameOf(sound.dailyPickKey) else ""

    /**
     * Weekdays ignores the user's mask and uses the fixed mask. Once and Daily carry no mask or
     * day.
     */
    fun toDraft(): AlarmDraft {
        val recurrence = when (rule) {
            RepeatRule.Once -> Recurrence.ONCE
            RepeatRule.Daily -> Recurrence(RepeatRule.Daily)
            // 周一至周五的位掩码
            RepeatRule.Weekdays ->
                Recurrence(RepeatRule.Weekdays, Recurrence.WEEKDAYS_MASK)
            RepeatRule.Weekly -> Recurrence(RepeatRule.Weekly, mask)
            RepeatRule.Monthly -> Recurrence(RepeatRule.Monthly, dayOfMonth = dayOfMonth)
        }
        // A date is attached only for Once alarms. A label that is blank after trimming becomes
        // null.
        return AlarmDraft(
            type = type,
            time = ClockTime(hour, minute, periodExplicit = true),
            date = if (rule == RepeatRule.Once) DateSpec.Absolute(effectiveDate()) else null,
            recurrence = recurrence,
            label = label.trim().ifEmpty { null },
        )
    }

    companion object {
        /** 编辑默認響鈴：不是單條鬧鐘，id 恒 null。 */
        fun forDefault(sound: AlarmSound, files: AlarmSoundFiles): AlarmEditorState {
            // The default editor starts at the current hour and minute with today's weekday bit
            // and day of month.
            val zone = ZoneId.systemDefault()
            val now = System.currentTimeMillis()
            // Today's date string is the seed for the daily pick, so the pick can change once per
            // calendar day.
            val seed = LocalDate.now(zone).toString()
            // The candidate pool is the file ids, filtered by the sound's own dailyIncludeCustom
            // flag.
            val pool = AlarmSoundRules.pool(sound.dailyIncludeCustom, files.list().map { it.id })
            // followsDefault is false because the default sound itself is being edited rather than
            // followed.
            return AlarmEditorState(
                id = null,
                pickSeed = 0L,
                openedAtMillis = now,
                initialType = AlarmType.ALARM,
                initialHour = Instant.ofEpochMilli(now).atZone(zone).hour,
                initialMinute = Instant.ofEpochMilli(now).atZone(zone).minute,
                initialRule = RepeatRule.Once,
                initialMask = Recurrence.bit(LocalDate.now(zone).dayOfWeek.value),
                initialDay = LocalDate.now(zone).dayOfMonth,
                initialDate = null,
                initialLabel = "",
                initialSound = AlarmSoundRules.refreshDaily(sound, 0L, seed, pool),
                initialFollowsDefault = false,
                editingDefault = true,
            )
        }

        /** item == null 时为新建；非 null 时预填已有闹钟（编辑）。 */
        fun from(item: AlarmItem?, files: AlarmSoundFiles): AlarmEditorState {
            val zone = ZoneId.systemDefault()
            val now = System.currentTimeMillis()
            // New alarms default to the next hour with minute 0. Opened at 14:20, clockTime is
            // 15:20 and the start time is 15:00. Opened at 23:20, the start hour is 0.
            val clockTime = Instant.ofEpochMilli(now + 60 * 60 * 1000L).atZone(zone)
            val soundOwn = item != null && item.soundOwn
            // An existing alarm seeds its daily pick with its id. A new one uses nanoTime.
            val pickSeed = item?.id ?: System.nanoTime()
            // Only an alarm with its own sound keeps it. Otherwise a fresh AlarmSound is used, and
            // the daily pick is then refreshed for today.
            val sound = (if (item != null && item.soundOwn) item.toSound() else AlarmSound()).let {
                AlarmSoundRules.refreshDaily(
                    it,
                    pickSeed,
                    LocalDate.now(zone).toString(),
                    AlarmSoundRules.pool(it.dailyIncludeCustom, files.list().map { f -> f.id }),
                )
            }
            // Stored values fall back when invalid. A weekday mask of 0 becomes today's bit, and a
            // day outside 1..31 becomes today's day. An unparseable or past onceDate becomes null,
            // so effectiveDate recomputes it. A label equal to the type's default label becomes
            // empty.
            return AlarmEditorState(
                id = item?.id,
                pickSeed = pickSeed,
                openedAtMillis = now,
                initialType = item?.type ?: AlarmType.ALARM,
                initialHour = item?.hour ?: clockTime.hour,
                initialMinute = item?.minute ?: 0,
                initialRule = item?.repeatRule ?: RepeatRule.Once,
                initialMask = item?.weekdaysMask?.takeIf { it != 0 }
                    ?: Recurrence.bit(LocalDate.now(zone).dayOfWeek.value),
                initialDay = item?.dayOfMonth?.takeIf { it in 1..31 }
                    ?: LocalDate.now(zone).dayOfMonth,
                initialDate = item?.onceDate
                    ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                    ?.takeIf { !it.isBefore(LocalDate.now(zone)) },
                initialLabel = item?.label?.takeIf { it != AlarmFormat.defaultLabel(item.type) }.orEmpty(),
                initialSound = sound,
                initialFollowsDefault = !soundOwn,
                editingDefault = false,
            )
        }
    }
}
