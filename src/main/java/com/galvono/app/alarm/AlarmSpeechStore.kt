/*
 * Stores the alarm speech switch in private SharedPreferences, and it reads as on until it is
 * first set.
 */
package com.galvono.app.alarm

import android.content.Context
import android.content.SharedPreferences

object AlarmSpeechStore {

    private const val PREFS = "alarm_speech"
    private const val KEY_SPEAK = "speak"

    fun speaks(context: Context): Boolean = prefs(context).getBoolean(KEY_SPEAK, true)

    fun setSpeaks(context: Context, enabled: Boolean) {
        // apply updates the in-memory value at once and writes to disk later.
        prefs(context).edit().putBoolean(KEY_SPEAK, enabled).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
