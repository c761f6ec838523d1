/*
 * Stores one flag recording that the user confirmed the phone's background setting; it reads false
 * until confirm() runs, and nothing here clears it.
 */
package com.galvono.app.alarm

import android.content.Context

object AlarmAutostartStore {
    private const val PREFS = "alarm_setup"
    private const val CONFIRMED = "phone_background_confirmed"

    fun isOpened(context: Context): Boolean {
        return prefs(context).getBoolean(CONFIRMED, false)
    }

    fun confirm(context: Context) {
        prefs(context).edit().putBoolean(CONFIRMED, true).apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
