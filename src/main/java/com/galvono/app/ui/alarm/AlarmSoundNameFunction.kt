/*
 * Adapts AlarmSoundFiles.nameOf into a plain String-to-String function for callers.
 */
package com.galvono.app.ui.alarm

import com.galvono.app.alarm.AlarmSoundFiles

internal class AlarmSoundNameFunction(private val receiver: AlarmSoundFiles) : (String) -> String {
    override fun invoke(sound: String) = receiver.nameOf(sound)
}
