/*
 * Renders the ringtone picker, either for one alarm or for the shared default sound. From top to
 * bottom it lists an optional follow-default row, the daily-random card, the built-in sounds, the
 * user's imported clips and the system sound. Each tap goes through a pick helper that builds a
 * new AlarmSound and passes it to choose, which stores it on the editor state and persists it only
 * when editing the default; play then previews its key. Imported clips live in the remembered
 * clipsState, which is reloaded from files after an import, rename or delete, while notice holds
 * the last error string. A row shows its check mark only through chosen, so nothing is marked
 * while the alarm follows the default.
 */
package com.galvono.app.ui.alarm

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galvono.app.alarm.AlarmDefaultSoundStore
import com.galvono.app.alarm.AlarmSound
import com.galvono.app.alarm.AlarmSoundFiles
import com.galvono.app.alarm.AlarmSoundRules
import com.galvono.app.ui.components.IosSectionHeader
import com.galvono.app.ui.components.iosPressable
import com.galvono.app.ui.theme.YimuColors
import com.galvono.app.ui.theme.YimuText
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 铃声总库。每种一行，点中就选中并试听。

/** 内置铃声按 id 给图标，认不出的用铃铛。 */
private fun builtinIcon(id: String): ImageVector = when (id) {
    "baobao" -> Icons.Filled.Star
    "doudou" -> Icons.Filled.Home
    "parcel" -> Icons.Filled.Email
    "tainan" -> Icons.Filled.Email
    "xiaosheng" -> Icons.Filled.Notifications
    "boss" -> Icons.Filled.Call
    "moji" -> Icons.Filled.Call
    "yibu" -> Icons.Filled.Star
    "prize" -> Icons.Filled.Star
    "quest" -> Icons.Filled.Place
    "shile" -> Icons.Filled.Place
    "qichuang" -> Icons.Filled.Notifications
    "morning" -> Icons.Filled.Home
    "daozhang" -> Icons.Filled.Star
    else -> Icons.Filled.Notifications
}

/** 接进 UI 事件。状态只活在这一个界面里。 */
@Composable
fun AlarmSoundScreen(
    state: AlarmEditorState,
    files: AlarmSoundFiles,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    /** “默认铃声”那一行用它说现在手机上的闹钟声。 */
    phoneSoundName: String = "手机闹钟声",
    /** 我的音频删过一段之后调用。 */
    onLibraryChanged: () -> Unit = {},
) {
    // The context is used both to build the preview player and to persist the default sound
    // through AlarmDefaultSoundStore.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered without keys, so one player serves the whole time this screen is in composition;
    // the DisposableEffect below is what releases it.
    val preview = remember { SoundPreview(context) }
    // files.list() is read only on first composition. Later changes appear only when code assigns
    // clipsState, as after import, rename and delete. The raw MutableState is kept so the
    // non-composable helpers can write it.
    val clipsState = remember { mutableStateOf(files.list()) }
    var clips by clipsState
    // A null notice hides the message line at the top. The state object, not just the delegate, is
    // handed to the import and delete helpers.
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState
    // Holds the id of the clip whose More menu is open. Each DropdownMenu compares it to its own
    // clip id, so at most one menu is expanded at a time.
    var menuFor by remember { mutableStateOf<String?>(null) }
    // 正在改名的那段，以及输入框里的字
    var renameId by remember { mutableStateOf<String?>(null) }
    // Seeded with the clip's current name when Rename is chosen from the menu, so the dialog opens
    // prefilled.
    var renameText by remember { mutableStateOf("") }
    // 哪段要删，对话框开着它就记着，null 是没在删。
    val deleteIdState = remember { mutableStateOf<String?>(null) }
    // The composable reads and writes deleteId, while the raw deleteIdState goes to
    // deleteSoundFile so it can close the dialog from inside the coroutine.
    var deleteId by deleteIdState
    // 今天的日期，每天随机按它挑
    val today = remember { LocalDate.now().toString() }

    // PreviewDisposable supplies the dispose result for the remembered player. It runs when the
    // screen leaves composition or when preview would change.
    DisposableEffect(preview) {
        PreviewDisposable(preview)
    }

    // 编辑默认铃声时，铃声一变就存下来
    LaunchedEffect(state.sound.kind, state.sound.soundKey, state.sound.dailyIncludeCustom) {
        // Keyed only on kind, soundKey and dailyIncludeCustom, so other changes to state.sound do
        // not trigger a save. When editing a single alarm, nothing is stored here.
        if (state.editingDefault) AlarmDefaultSoundStore.set(context, state.sound)
    }

    // 从手机挑一段音频导入
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onPicked(scope, files, uri, clipsState, noticeState)
    }

    Column(modifier.fillMaxSize()) {
        // The title depends on editingDefault; onBack is passed straight through to the bar.
        AlarmTopBar(if (state.editingDefault) "闹钟铃声" else "铃声", onBack = onBack)

        // weight(1f) gives the scrolling list the height left under the top bar, so the bar stays
        // put while the rows scroll.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp)
        ) {
            // The message stays until something overwrites notice. A successful rename writes
            // null, which removes it.
            notice?.let {
                Text(
                    it,
                    style = YimuText.footnote.copy(color = YimuColors.down),
                    modifier = Modifier.padding(bottom = 8.dp)
                )
            }

            // 编辑默认铃声时没有“默认铃声”这一行，不然它会指回自己。
            if (!state.editingDefault) {
                // Tapping stops any preview and sets followsDefault without touching state.sound.
                // chosen then reports false for every other row until one is picked again.
                SoundRow(
                    title = "默认铃声",
                    subtitle = "跟闹钟页的设置，现在是${phoneSoundName}",
                    icon = Icons.Filled.Notifications,
                    selected = state.followsDefault,
                    playing = false,
                    onClick = {
                        preview.stop()
                        state.followsDefault = true
                    },
                )
                Spacer(Modifier.height(8.dp))
            }

            // 每天随机排在搞怪前面；“也包括我的音频”只在这一张卡里改。
            val dailySelected = chosen(state, state.sound.kind == "daily")
            // When editing the default, the title is empty, so the card's subtitle falls through
            // to the shared-daily text. playing is true only while the preview key equals today's
            // pick and daily is the chosen kind.
            DailyCard(
                selected = dailySelected,
                title = if (state.editingDefault) "" else state.todayTitle(files),
                includeCustom = state.sound.dailyIncludeCustom,
                playing = preview.playingKey == state.sound.dailyPickKey && chosen(state, state.sound.kind == "daily"),
                onClick = { pickDaily(state, today, clips, context, files, preview) },
                onInclude = {
                    state.sound = AlarmSoundRules.withIncludeCustom(state.sound, it, state.pickSeed, today)
                    if (state.editingDefault) AlarmDefaultSoundStore.set(context, state.sound)
                },
                sharedDaily = state.editingDefault,
            )

            // —— 内置 ——
            IosSectionHeader("搞怪", Modifier.padding(start = 4.dp, top = 16.dp, bottom = 6.dp))
            Column {
                // The key from builtinKey is used for the selection test, the playing test and
                // pickBuiltin alike, so the check mark and the sound bars line up with what was
                // picked.
                AlarmSoundRules.builtins.forEach { s ->
                    val key = AlarmSoundRules.builtinKey(s.id)
                    SoundRow(
                        title = s.name,
                        subtitle = s.line,
                        icon = builtinIcon(s.id),
                        selected = chosen(state, state.sound.kind == "builtin" && state.sound.soundKey == key),
                        playing = preview.playingKey == key,
                        onClick = { pickBuiltin(state, key, context, files, preview) },
                    )
                    Spacer(Modifier.height(8.dp))
                }
            }

            // —— 我的音频 ——
            IosSectionHeader("我的音频", Modifier.padding(start = 4.dp, top = 8.dp, bottom = 6.dp))
            // 满 20 段就不能再加
            SoundRow(
                title = "从手机选择一段音频",
                subtitle = if (clips.isEmpty()) "还没有自己的音频" else "mp3、m4a，3 分钟以内",
                icon = Icons.Filled.Add,
                selected = false,
                playing = false,
                onClick = { openPicker(picker, clips) { notice = it } },
                enabled = clips.size < AlarmSoundRules.MAX_FILES,
            )
            // Each clip key is "file:" followed by the clip id; for id "a1" the key is "file:a1".
            // It is the same string that pickFile stores as soundKey and compares against.
            for (clip in clips) {
                // 右边的“更多”打开改名、删除菜单
                val key = "file:${clip.id}"
                Spacer(Modifier.height(8.dp))
                // The Box wraps the row together with its DropdownMenu, so the menu anchors to
                // this row.
                Box {
                    // Passing onTrailing makes SoundRow leave the panel itself unclickable. Only
                    // the left part picks the clip, and the More button opens the menu.
                    SoundRow(
                        title = clip.name,
                        subtitle = "自己的音频",
                        icon = Icons.Filled.Star,
                        selected = chosen(state, state.sound.kind == "file" && state.sound.soundKey == key),
                        playing = preview.playingKey == key,
                        onClick = { pickFile(state, key, context, files, preview) },
                        trailing = { Icon(Icons.Filled.MoreVert, "更多", tint = YimuColors.textMuted) },
                        onTrailing = { menuFor = clip.id },
                    )
                    // Expanded only for the clip whose id is in menuFor; dismissing clears it.
                    DropdownMenu(expanded = menuFor == clip.id, onDismissRequest = { menuFor = null }) {
                        // The menu is closed before the rename dialog opens, because renameId
                        // turns non-null in the same click.
                        DropdownMenuItem(
                            text = { Text("重命名") },
                            onClick = { menuFor = null; renameId = clip.id; renameText = clip.name }
                        )
                        // This only records which clip to delete. The file is removed only after
                        // the confirm button in the dialog below.
                        DropdownMenuItem(
                            text = { Text("删除") },
                            onClick = { menuFor = null; deleteId = clip.id }
                        )
                    }
                }
            }

            // —— 系统 ——
            IosSectionHeader("系统", Modifier.padding(start = 4.dp, top = 8.dp, bottom = 6.dp))
            // Selecting the system sound stores kind "system" with an empty soundKey. No preview
            // is played: the row passes playing = false and never calls play.
            SoundRow(
                title = "系统默认",
                subtitle = "手机现在的闹钟铃声",
                icon = Icons.Filled.Notifications,
                selected = chosen(state, state.sound.kind == "system"),
                playing = false,
                onClick = {
                    preview.stop()
                    choose(state, context, state.sound.copy(kind = "system", soundKey = ""))
                },
            )

            // 说明这一页怎么生效
            Text(
                if (state.editingDefault)
                    "这里是默认铃声。没单独设置的闹钟都用它，以后改这里，那些闹钟跟着改。某个闹钟自己选过铃声的不变。试听按媒体音量，到点按闹钟音量。"
                else
                    "选「默认铃声」就跟闹钟页上的设置走。在这里点中的只给这个闹钟。试听按媒体音量，到点按闹钟音量。",
                style = YimuText.caption.copy(color = YimuColors.textMuted),
                modifier = Modifier.padding(start = 4.dp, top = 14.dp, end = 4.dp)
            )
        }

        // 重命名，弹一个小窗让人打字
        renameId?.let { id ->
            AlertDialog(
                onDismissRequest = { renameId = null },
                containerColor = YimuColors.surface,
                title = { Text("改名") },
                text = {
                    // 名字最多 12 个字
                    OutlinedTextField(
                        value = renameText,
                        onValueChange = { renameText = it.take(12) },
                        singleLine = true,
                        placeholder = { Text("写上你要的名字") },
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        val error = files.rename(id, renameText)
                        if (error == null) clips = files.list()
                        notice = error
                        renameId = null
                    }) { Text("存") }
                },
                dismissButton = {
                    TextButton(onClick = { renameId = null }) { Text("算了") }
                }
            )
        }

        // 删除前确认一次
        deleteId?.let { id ->
            val name = clips.firstOrNull { it.id == id }?.name ?: "这段音频"
            // If the clip is no longer in the list, the title uses a generic label instead of a
            // name.
            AlertDialog(
                onDismissRequest = { deleteId = null },
                containerColor = YimuColors.surface,
                title = { Text("删除「${name}」？", style = YimuText.headline) },
                text = {
                    Text(
                        "删了就真没了。用它的闹钟会自动回到默认铃声。",
                        style = YimuText.caption.copy(color = YimuColors.textMuted),
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        scope.launch {
                            // Re-reads the list, calls onLibraryChanged, moves a selection of the
                            // deleted clip back to the default, tells which alarms fell back, and
                            // closes the dialog at the end (it stays open until the delete returns).
                            deleteSoundFile(files, onLibraryChanged, id, state, today, clipsState, noticeState, deleteIdState)
                        }
                    }) { Text("删掉") }
                },
                dismissButton = {
                    TextButton(onClick = { deleteId = null }) { Text("留着") }
                }
            )
        }
    }
}

/** 选中一种铃声；编辑单个闹钟时不再跟默认走，编辑默认时直接存。 */
private fun choose(state: AlarmEditorState, context: Context, sound: AlarmSound) {
    // followsDefault is cleared before the sound is set, so chosen marks the new row. When editing
    // the default, followsDefault is never touched.
    if (!state.editingDefault) state.followsDefault = false
    state.sound = sound
    // Only the default sound is persisted here; for a single alarm the choice stays on state.
    if (state.editingDefault) AlarmDefaultSoundStore.set(context, sound)
}

/** 跟默认走的时候，哪一行都不算选中。 */
private fun chosen(state: AlarmEditorState, kindMatch: Boolean): Boolean =
    !state.followsDefault && kindMatch

/** 导入从手机挑的音频，取消时什么都不做。 */
private fun onPicked(
    scope: CoroutineScope,
    files: AlarmSoundFiles,
    uri: Uri?,
    clips: MutableState<List<AlarmSoundFiles.Clip>>,
    notice: MutableState<String?>,
) {
    // The picker yields null when the user cancels. Returning here leaves clips and any existing
    // notice untouched.
    if (uri == null) return
    // The import runs in the screen's coroutine scope, which Compose cancels when this screen
    // leaves composition.
    scope.launch {
        // The notice is set either way, so success clears an old error.
        importSoundFile(files, uri, clips, notice)
    }
}

/** 找不到来源就不放。 */
private fun play(files: AlarmSoundFiles, preview: SoundPreview, key: String) {
    // When the key has no source, nothing is played and preview is not called at all.
    val src = files.sourceOfKey(key) ?: return
    preview.play(key, src)
}

/** 按今天重新挑一条并试听。 */
private fun pickDaily(
    state: AlarmEditorState,
    today: String,
    clips: List<AlarmSoundFiles.Clip>,
    context: Context,
    files: AlarmSoundFiles,
    preview: SoundPreview,
) {
    // refreshDaily receives the sound with kind forced to "daily", the editor's seed and today's
    // LocalDate string. The pool comes from the include-custom flag and the ids of the clips
    // currently listed.
    val sound = AlarmSoundRules.refreshDaily(
        state.sound.copy(kind = "daily"),
        state.pickSeed,
        today,
        AlarmSoundRules.pool(state.sound.dailyIncludeCustom, clips.map { it.id }),
    )
    // choose runs first so the state holds the refreshed pick. play then previews its
    // dailyPickKey, which is the key the daily card compares for its sound bars.
    choose(state, context, sound)
    play(files, preview, sound.dailyPickKey)
}

/** 选中内置铃声并试听。 */
private fun pickBuiltin(
    state: AlarmEditorState,
    key: String,
    context: Context,
    files: AlarmSoundFiles,
    preview: SoundPreview,
) {
    // copy keeps the other fields, such as dailyIncludeCustom, so returning to daily later keeps
    // the switch setting.
    choose(state, context, state.sound.copy(kind = "builtin", soundKey = key))
    play(files, preview, key)
}

/**
 * report lets the caller set the notice without handing over the state object.
 */
private fun openPicker(
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    clips: List<AlarmSoundFiles.Clip>,
    report: (String?) -> Unit,
) {
    // The row is already disabled at this count, so this guard matters only if openPicker is
    // reached while clips is at or above MAX_FILES.
    if (clips.size >= AlarmSoundRules.MAX_FILES) {
        report("已有 20 条，删一条再加")
    } else {
        // Offers any audio MIME type. Whether a file is accepted is decided in files.importClip, and its
        // error string is shown as the notice.
        picker.launch(arrayOf("audio/*"))
    }
}

/** 选中这一条，也放一遍让用户听。 */
private fun pickFile(
    state: AlarmEditorState,
    key: String,
    context: Context,
    files: AlarmSoundFiles,
    preview: SoundPreview,
) {
    // Works like pickBuiltin but stores kind "file", so both the "file" test in the clip rows and
    // the preview key match this clip.
    choose(state, context, state.sound.copy(kind = "file", soundKey = key))
    play(files, preview, key)
}

// —— 每天随机卡 ——

/** 整块点下去选中每天随机，下面的开关管要不要算上我的音频。 */
@Composable
private fun DailyCard(
    selected: Boolean,
    title: String,
    includeCustom: Boolean,
    playing: Boolean,
    onClick: () -> Unit,
    onInclude: (Boolean) -> Unit,
    // 编辑默认铃声时为 true，选中后说明各闹钟当天各用一条
    sharedDaily: Boolean = false,
) {
    // The whole card is passed onClick, so tapping anywhere on it except the switch picks daily
    // and refreshes today's sound.
    AlarmPanel(Modifier, selected, onClick, "每天随机") {
        Column {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.Refresh, null, tint = YimuColors.accentStrong)
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text("每天随机", style = YimuText.headline)
                    // The first matching branch wins. When selected and shared, the shared text
                    // shows even if a title exists. When selected with title "X", the line reads
                    // today is X. When not selected, or when the title is blank, the generic line
                    // shows.
                    val sub = when {
                        selected && sharedDaily -> "每个没单独设置的闹钟，当天各用一条"
                        selected && title.isNotBlank() -> "今天是「${title}」"
                        else -> "每天换一条搞怪"
                    }
                    Text(
                        sub,
                        style = YimuText.caption.copy(
                            color = if (selected) YimuColors.accentStrong else YimuColors.textMuted
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // While playing, the sound bars replace the check mark, so a row never shows both.
                if (playing) SoundBars() else if (selected) CheckMark()
            }
            Row(
                Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("也包括我的音频", style = YimuText.body)
                    Text(
                        if (selected) "打开后，你导入的也会进来" else "先选中每天随机",
                        style = YimuText.caption.copy(color = YimuColors.textMuted)
                    )
                }
                // The switch is disabled unless daily is selected. The callback checks selected
                // again, so no change reaches onInclude while daily is unselected.
                Switch(
                    checked = includeCustom,
                    enabled = selected,
                    onCheckedChange = { if (selected) onInclude(it) },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = YimuColors.accentStrong,
                        uncheckedThumbColor = Color.White,
                        uncheckedTrackColor = YimuColors.fillStrong,
                        uncheckedBorderColor = Color.Transparent,
                        disabledCheckedThumbColor = Color.White,
                        disabledCheckedTrackColor = YimuColors.accentStrong.copy(alpha = 0.4f),
                    )
                )
            }
        }
    }
}

/**
 * Chooses among three click layouts. With no onTrailing, the whole panel takes the click. With
 * onTrailing, the panel takes none: the left row and the trailing box each get their own press. A
 * disabled row takes no click in either layout.
 */
@Composable
private fun SoundRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    selected: Boolean,
    playing: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    trailing: (@Composable () -> Unit)? = null,
    /** 有右边按钮的行，左半边单独可点；没有的整行可点。 */
    onTrailing: (() -> Unit)? = null,
) {
    // 不可用时整块不能点
    val surface = if (enabled) onClick else null
    // The panel gets surface only for rows without a trailing button. For clip rows it gets null,
    // so a tap on More never also selects the clip.
    AlarmPanel(Modifier, selected, if (onTrailing == null) surface else null, title) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 左半边单独可点
            Row(
                Modifier.weight(1f).then(
                    if (onTrailing != null && enabled)
                        Modifier.iosPressable(semantics = title, onClick = onClick)
                    else Modifier
                ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A muted tint is the only visual sign on the icon that the row is disabled, as
                // with the full-library picker row.
                Icon(
                    icon, null,
                    tint = if (enabled) YimuColors.accentStrong else YimuColors.textMuted
                )
                // weight(1f) gives the texts the width left beside the icon and marks. One line
                // each with ellipsis keeps every row the same height.
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(
                        title, style = YimuText.body,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        subtitle, style = YimuText.caption.copy(color = YimuColors.textMuted),
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
                // 正在试听画音柱，否则选中画勾
                if (playing) SoundBars() else if (selected) CheckMark()
            }

            // 右按钮是独立一次点击，自己就是按钮
            if (trailing != null && onTrailing != null) {
                // The trailing box is shown only when both the content and its handler are given.
                // Its fixed 40dp square is the touch area for More.
                Box(
                    Modifier.size(40.dp).iosPressable(semantics = "更多", onClick = onTrailing),
                    contentAlignment = Alignment.Center
                ) { trailing() }
            }
        }
    }
}

/**
 * The content description "已选择" gives screen readers a word for the check.
 */
@Composable
private fun CheckMark() {
    Icon(Icons.Filled.Check, "已选择", tint = YimuColors.accentStrong, modifier = Modifier.size(18.dp))
}

/** 播放中的三根音柱，高度错开。 */
@Composable
private fun SoundBars() {
    // The bars do not move. Their heights come from the fixed list below, and each is 3dp wide
    // with 1dp on either side, so the group is 15dp wide.
    Row(verticalAlignment = Alignment.CenterVertically) {
        for (h in listOf(10, 16, 8)) {
            Box(
                Modifier
                    .padding(horizontal = 1.dp)
                    .width(3.dp)
                    .height(h.dp)
                    .background(YimuColors.accentStrong)
            )
        }
    }
}
