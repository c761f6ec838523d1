/*
 * Suspend helpers that delete or import sound clips through AlarmSoundFiles and then reload the
 * clip list into Compose state. Each posts a notice for the UI. Deletion also repairs the editor's
 * sound choice when it pointed at the removed clip.
 */
package com.galvono.app.ui.alarm

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.galvono.app.alarm.AlarmSound
import com.galvono.app.alarm.AlarmSoundFiles
import com.galvono.app.alarm.AlarmSoundRules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteSoundFile(
    files: AlarmSoundFiles,
    onLibraryChanged: () -> Unit,
    clipId: String,
    editor: AlarmEditorState,
    today: String,
    clips: MutableState<List<AlarmSoundFiles.Clip>>,
    notice: MutableState<String?>,
    pendingDelete: MutableState<String?>,
) {
    // Only the delete itself runs on the IO dispatcher; the reload and every state write below run
    // on the caller's context.
    val result = withContext(Dispatchers.IO) { files.delete(clipId) }
    clips.value = files.list()
    onLibraryChanged()

    // Clip sounds are keyed as "file:" plus the clip id, so id abc gives file:abc.
    val key = "file:$clipId"
    // 被删的文件若正被选中，改回默认铃声；若是今日抽中的，重新抽一次
    val wasSelected = editor.sound.kind == "file" && editor.sound.soundKey == key
    editor.sound = when {
        wasSelected -> AlarmSound()
        // A daily sound whose current pick is the deleted clip has that pick cleared and is
        // redrawn from pool(false, emptyList()) with the editor's seed and today.
        editor.sound.kind == "daily" &&
            editor.sound.dailyPickKey == key -> AlarmSoundRules.refreshDaily(
            editor.sound.copy(dailyPickKey = ""),
            editor.pickSeed,
            today,
            AlarmSoundRules.pool(false, emptyList()),
        )
        else -> editor.sound
    }
    // Falling back to AlarmSound() also makes a non-default alarm follow the default again.
    if (wasSelected && !editor.editingDefault) {
        editor.followsDefault = true
    }

    val cleanupTips = buildList {
        if (result.alarms > 0) add("已改回默认铃声的闹钟：${result.alarms} 个")
        if (result.resetDefault) add("默认铃声已改回手机闹钟声")
    }
    // Tips are joined with "。", so two alarms reset plus a default reset give two sentences. With
    // no tips the empty string becomes null, which clears the notice.
    notice.value = cleanupTips.joinToString("。").ifBlank { null }
    pendingDelete.value = null
}

internal suspend fun importSoundFile(
    files: AlarmSoundFiles,
    uri: Uri,
    clips: MutableState<List<AlarmSoundFiles.Clip>>,
    notice: MutableState<String?>,
) {
    // Whatever message importClip returns is shown unchanged after the list reload.
    val message = withContext(Dispatchers.IO) { files.importClip(uri) }
    clips.value = files.list()
    notice.value = message
}
