/*
 * Holds the shared string keys, action names, notification channel ids and notification ids for
 * the alarm code, so every sender and receiver uses the same values.
 */
package com.galvono.app.alarm

object AlarmIntents {
    const val ALL_IDS = -1L

    const val EXTRA_ALARM_ID = "com.galvono.app.alarm.EXTRA_ALARM_ID"
    const val EXTRA_ALARM_LABEL = "com.galvono.app.alarm.EXTRA_ALARM_LABEL"
    const val EXTRA_ALARM_TYPE = "com.galvono.app.alarm.EXTRA_ALARM_TYPE"
    const val EXTRA_SNOOZE_MINUTES = "com.galvono.app.alarm.EXTRA_SNOOZE_MINUTES"
    const val EXTRA_IS_SNOOZE = "com.galvono.app.alarm.EXTRA_IS_SNOOZE"
    const val EXTRA_OPEN_ALARMS = "com.galvono.app.alarm.EXTRA_OPEN_ALARMS"

    const val ACTION_RING = "com.galvono.app.alarm.ACTION_RING"
    const val ACTION_SURFACE = "com.galvono.app.alarm.ACTION_SURFACE"
    const val ACTION_DISMISS = "com.galvono.app.alarm.ACTION_DISMISS"
    const val ACTION_SNOOZE = "com.galvono.app.alarm.ACTION_SNOOZE"
    const val ACTION_VOICE_PAUSE = "com.galvono.app.alarm.ACTION_VOICE_PAUSE"
    const val ACTION_VOICE_RESUME = "com.galvono.app.alarm.ACTION_VOICE_RESUME"
    const val ACTION_KEEP_STOP = "com.galvono.app.alarm.ACTION_KEEP_STOP"
    const val ACTION_KEEP = "com.galvono.app.alarm.ACTION_KEEP"
    const val ACTION_STOP_SERIES = "com.galvono.app.alarm.ACTION_STOP_SERIES"

    /**
     * The constant name differs from its value, which ends in ACTION_FIRE; intents match on the
     * string, so changing the value changes which intents match.
     */
    const val ACTION_FIRE_LEGACY = "com.galvono.app.alarm.ACTION_FIRE"

    /**
     * Android tells channels apart by id, so this suffixed id is a separate channel from
     * LEGACY_RINGING_CHANNEL_ID.
     */
    const val RINGING_CHANNEL_ID = "yimu_alarm_ringing_v2"
    const val LEGACY_RINGING_CHANNEL_ID = "yimu_alarm_ringing"
    const val MISSED_CHANNEL_ID = "yimu_alarm_missed"
    const val KEEPER_CHANNEL_ID = "yimu_alarm_keeper"

    /**
     * Each id must stay distinct, because posting under an id already in use replaces that
     * notification.
     */
    const val RINGING_NOTIFICATION_ID = 71_000
    const val MISSED_NOTIFICATION_ID = 71_001
    const val KEEPER_NOTIFICATION_ID = 71_002

    /**
     * This base of 72_000 lies above all three fixed ids, 71_000 to 71_002.
     */
    const val FALLBACK_NOTIFICATION_BASE = 72_000
}
