/*
 * Keeps the user's choices about whether volume and power keys dismiss alarms, each its own
 * boolean preference.
 */
package com.galvono.app.alarm

import android.content.Context

object AlarmHardwareButtonsStore {
    private const val PREFS = "alarm_hardware_buttons"
    private const val KEY_VOLUME = "volume_dismiss"
    private const val KEY_POWER = "power_dismiss"

    fun volumeDismisses(context: Context): Boolean {
        // Both settings default to true until the user changes them.
        return prefs(context).getBoolean(KEY_VOLUME, true)
    }

    fun powerDismisses(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_POWER, true)
    }

    fun setVolumeDismisses(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_VOLUME, enabled).apply()
    }

    fun setPowerDismisses(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_POWER, enabled).apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
