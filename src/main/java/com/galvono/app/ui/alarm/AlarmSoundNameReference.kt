/*
 * Exposes AlarmSoundFiles.nameOf as a function object mapping sounds to names.
 */
package com.galvono.app.ui.alarm

import com.galvono.app.alarm.AlarmSoundFiles

internal class AlarmSoundNameReference(private val receiver: AlarmSoundFiles) : (String) -> String {
    override fun invoke(sound: String) = receiver.nameOf(sound)
}
