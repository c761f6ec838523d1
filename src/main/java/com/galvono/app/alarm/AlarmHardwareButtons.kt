/*
 * Decides whether hardware keys dismiss a ringing alarm: volume keys only on their first press,
 * and screen-off only when the full page is lit.
 */
package com.galvono.app.alarm

import android.view.KeyEvent

object AlarmHardwareButtons {
    const val VOLUME_UP = KeyEvent.KEYCODE_VOLUME_UP
    const val VOLUME_DOWN = KeyEvent.KEYCODE_VOLUME_DOWN
    const val VOLUME_MUTE = KeyEvent.KEYCODE_VOLUME_MUTE

    fun isVolumeKey(keyCode: Int): Boolean {
        return keyCode == VOLUME_UP || keyCode == VOLUME_DOWN || keyCode == VOLUME_MUTE
    }

    fun shouldDismissOnVolume(enabled: Boolean, ringing: Boolean, repeatCount: Int): Boolean {
        // Requiring repeatCount 0 means only the initial press counts, not the auto-repeat events
        // from a held key.
        return enabled && ringing && repeatCount == 0
    }

    fun shouldDismissOnScreenOff(enabled: Boolean, ringing: Boolean, fullPageLit: Boolean): Boolean {
        return enabled && ringing && fullPageLit
    }
}
