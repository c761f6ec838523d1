package com.galvono.app.ui.alarm

import com.galvono.app.alarm.AlarmSoundFiles

/** 绑定到某个 [AlarmSoundFiles] 的 [AlarmSoundFiles.nameOf] 引用。 */
internal class AlarmSoundNameRefB(
    private val receiver: Any?,
) : Function1<String, String> {
    /**
     * Calls nameOf on the bound receiver. The cast fails at call time if the receiver has another
     * type.
     */
    override fun invoke(fileName: String): String = (receiver as AlarmSoundFiles).nameOf(fileName)
}
