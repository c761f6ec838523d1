package com.galvono.app.ui.alarm

import com.galvono.app.alarm.AlarmSoundFiles

/** 绑定到某个 [AlarmSoundFiles] 的 [AlarmSoundFiles.nameOf] 引用。 */
internal class AlarmSoundNameForOwn(
    private val receiver: AlarmSoundFiles,
) : Function1<String, String> {
    /**
     * Calls nameOf on the bound receiver.
     */
    override fun invoke(fileName: String): String = receiver.nameOf(fileName)
}
