package com.galvono.app.ui.alarm

import com.galvono.app.alarm.AlarmSoundFiles

/** 绑定到某个 [AlarmSoundFiles] 的 [AlarmSoundFiles.nameOf] 引用。 */
internal class AlarmSoundNameForDefault(
    private val receiver: AlarmSoundFiles,
) : Function1<String, String> {
    /**
     * Takes one String argument, like nameOf.
     */
    override fun invoke(fileName: String): String = receiver.nameOf(fileName)
}
