package com.galvono.app.alarm

/**
 * In-memory shadow of an alarm that is currently ringing.
 */
data class RingingAlarm(
    val alarmId: Long,
    val label: String,
    val type: AlarmType,
    val hour: Int,
    val minute: Int,
    val repeating: Boolean,
    val isSnooze: Boolean,
    val firedAtMillis: Long,
    /** Caption describing the alarm's sound. */
    val soundCaption: String = "",
)
