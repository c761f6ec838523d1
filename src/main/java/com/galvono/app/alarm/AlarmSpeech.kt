/*
 * Decides whether an alarm speaks by returning the enabled flag unchanged.
 */
package com.galvono.app.alarm

object AlarmSpeech {

    fun shouldSpeak(enabled: Boolean): Boolean {
        return enabled
    }
}
