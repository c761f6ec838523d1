/*
 * Saves and loads the default alarm sound as three preference fields, writing them together so
 * get() can rebuild an AlarmSound.
 */
package com.galvono.app.alarm

import android.content.Context

/** Stored default alarm sound. */
object AlarmDefaultSoundStore {
    private const val PREFS = "alarm_default_sound"
    private const val KIND = "kind"
    private const val KEY = "key"
    private const val INCLUDE = "include"

    fun get(context: Context): AlarmSound {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing kind means set() has never run, so the AlarmSound defaults are returned
        // instead of the per-field fallbacks below.
        if (!prefs.contains(KIND)) return AlarmSound()
        // A stored blank kind falls back to "system", the same substitution set() makes when
        // writing.
        return AlarmSound(
            kind = prefs.getString(KIND, "system")
                .orEmpty()
                .ifBlank { "system" },
            soundKey = prefs.getString(KEY, "").orEmpty(),
            dailyIncludeCustom = prefs.getBoolean(INCLUDE, false),
        )
    }

    fun set(context: Context, sound: AlarmSound) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KIND, sound.kind.ifBlank { "system" })
            .putString(KEY, sound.soundKey)
            .putBoolean(INCLUDE, sound.dailyIncludeCustom)
            .apply()
    }
}
