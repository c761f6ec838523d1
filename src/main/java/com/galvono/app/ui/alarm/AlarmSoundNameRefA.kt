package com.galvono.app.ui.alarm

import com.galvono.app.alarm.AlarmSoundFiles

/** 绑定到某个 [AlarmSoundFiles] 的 [AlarmSoundFiles.nameOf] 引用。 */
internal class AlarmSoundNameRefA(
    private val receiver: Any?,
) : Function1<String, String> {
    /**
     * Takes one String argument, like nameOf. A receiver that is not AlarmSoundFiles throws
     * ClassCastException.
     */
    override fun invoke(fileName: String): String = (receiver as AlarmSoundFiles).nameOf(fileName)
}
