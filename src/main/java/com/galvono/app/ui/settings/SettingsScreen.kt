/*
 * Builds the settings page: theme appearance, alarm switches backed by small stores, a radio list
 * of voice recognition engines, and a test area above a voice input dock. When the screen enters
 * composition, a launched effect runs reload. Reload detects the available engines, checks the
 * saved engine preference against them, and publishes three things into state: the catalog, the
 * resolved preference and a revert flag. The engine rows read that state. Each tap on an engine
 * row goes through select, which drops the tap while detection runs, shows the new choice at once
 * and saves it in a coroutine.
 */
package com.galvono.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvono.app.alarm.AlarmHardwareButtonsStore
import com.galvono.app.alarm.AlarmSpeechStore
import com.galvono.app.alarm.TtsHelper
import com.galvono.app.ui.components.iosPressable
import com.galvono.app.ui.components.IosNotice
import com.galvono.app.ui.components.IosSectionHeader
import com.galvono.app.ui.theme.ThemeAppearanceSection
import com.galvono.app.ui.theme.YimuColors
import com.galvono.app.ui.theme.YimuShapes
import com.galvono.app.ui.theme.YimuText
import com.galvono.app.ui.voice.VoiceInputDock
import com.galvono.app.voice.CloudEngineOption
import com.galvono.app.voice.VoiceAsrChoice
import com.galvono.app.voice.VoiceEngineCatalog
import com.galvono.app.voice.VoiceEngineDetector
import com.galvono.app.voice.VoiceEnginePreference
import com.galvono.app.voice.VoiceEnginePreferenceStore
import com.galvono.app.voice.currentEngineDescription
import com.galvono.app.voice.label
import com.galvono.app.voice.resolveVoiceEnginePreference
import com.galvono.core.repository.YimuRepository
import com.galvono.core.usage.UsageLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Settings — one selected voice engine at a time.
 */
@Composable
fun SettingsScreen(repository: YimuRepository, onBack: () -> Unit, onOpenAlarms: () -> Unit = {}) {
    // Taking the application context means the remembered store and detector hold no reference to
    // the hosting activity.
    val context = LocalContext.current.applicationContext
    // Both the store and the detector are built once when the screen first composes and reused on
    // every recomposition; the detector also needs the repository.
    val store = remember { VoiceEnginePreferenceStore(context) }
    val detector = remember { VoiceEngineDetector(context, repository) }
    // select launches preference saves in this scope, so a save still pending when the screen
    // leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()

    // Empty until the first detection finishes. The cloud list falls back to placeholders below,
    // and the system list shows the "no service" tile.
    // Held as states so the re-detect button (SettingsScreenRetryButton) can set them too.
    val catalogState = remember { mutableStateOf(VoiceEngineCatalog()) }
    // reload fills this with the resolved preference, and select also writes it directly, so the
    // check mark moves before the save finishes.
    val preferenceState = remember { mutableStateOf(VoiceEnginePreference()) }
    // reload sets this when the saved choice had to fall back; it drives the notice above the
    // scroll area, and any new selection clears it.
    val revertedState = remember { mutableStateOf(false) }
    // This is true while reload runs; select reads it through a lambda at tap time, so it sees the
    // live value rather than the one from the last composition.
    val detectingState = remember { mutableStateOf(false) }
    var catalog by catalogState
    var preference by preferenceState
    var reverted by revertedState
    var detecting by detectingState
    // Holds the last text submitted from the voice dock; select blanks it, so a result from the
    // previous engine is not left beside a new choice.
    var lastTranscript by remember { mutableStateOf("") }

    // Keyed on Unit, so usage is logged and detection runs once when the screen enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) {
        UsageLog.record("settings_open")
        reload(detector, store, { detecting = it }, { catalog = it }, { preference = it }, { reverted = it })
    }

    // Example: with the initial empty catalog, both cloud rows appear with selectable = false, so
    // EngineChoiceRow gives them no click action until detection replaces them.
    val cloudOptions = catalog.cloudOptions.ifEmpty {
        // Before the first detection, show both cloud engines with an unknown status.
        listOf(
            CloudEngineOption(VoiceAsrChoice.Iflytek, selectable = false, statusText = "状态未知"),
            CloudEngineOption(VoiceAsrChoice.Tencent, selectable = false, statusText = "状态未知"),
        )
    }

    // Each switch reads its stored value once, on first composition; after that the local state
    // drives the UI and every change is written straight back to the store.
    var volumeDismiss by remember { mutableStateOf(AlarmHardwareButtonsStore.volumeDismisses(context)) }
    var powerDismiss by remember { mutableStateOf(AlarmHardwareButtonsStore.powerDismisses(context)) }
    var speakReplies by remember { mutableStateOf(AlarmSpeechStore.speaks(context)) }

    // The scaffold's top inset pads the whole column, while its bottom inset is applied only to
    // the voice dock, below the scrolling list.
    Scaffold(containerColor = YimuColors.background) { pad ->
        Column(Modifier.fillMaxSize().padding(top = pad.calculateTopPadding())) {
            SettingsNavBar(onBack)
            // Shown outside the scroll area, so the fallback notice stays in view while the list
            // scrolls.
            if (reverted) IosNotice("原引擎不可用，已改回自动", Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            // weight(1f) gives the scrolling list whatever height is left, which keeps the nav bar
            // above it and the voice dock below it, neither of them scrolling.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            ) {
                ThemeAppearanceSection()
                IosSectionHeader(
                    "语音闹钟",
                    modifier = Modifier.padding(start = 4.dp, top = 18.dp, bottom = 6.dp),
                )
                SettingsOptionTile(
                    title = "语音闹钟",
                    onClick = onOpenAlarms,
                    content = SettingsTileContents.openAlarmsContent,
                )
                Column(
                    modifier = Modifier.padding(top = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Each switch updates its local state first and then persists through the
                    // matching store setter, so the toggle redraws without waiting on storage.
                    HardwareDismissSwitch(
                        title = "音量键关闭闹钟",
                        subtitle = "锁屏整页响起时，按音量键关掉这一次",
                        checked = volumeDismiss,
                        onCheckedChange = {
                            volumeDismiss = it
                            AlarmHardwareButtonsStore.setVolumeDismisses(context, it)
                        },
                    )
                    HardwareDismissSwitch(
                        title = "关机键关闭闹钟",
                        subtitle = "锁屏整页响起时，按关机键关掉这一次",
                        checked = powerDismiss,
                        onCheckedChange = {
                            powerDismiss = it
                            AlarmHardwareButtonsStore.setPowerDismisses(context, it)
                        },
                    )
                    // Unlike the two key switches, turning this one off also stops speech already
                    // in progress; turning it on only changes the stored flag.
                    HardwareDismissSwitch(
                        title = "语音播报",
                        subtitle = "关掉后，设闹钟的对话不再念出来。屏幕上的字还在。",
                        checked = speakReplies,
                        onCheckedChange = {
                            speakReplies = it
                            AlarmSpeechStore.setSpeaks(context, it)
                            // Stop anything already speaking when the user flips it off.
                            if (!it) TtsHelper.stop()
                        },
                    )
                }

                IosSectionHeader(
                    "选用引擎",
                    modifier = Modifier.padding(start = 4.dp, top = 18.dp, bottom = 6.dp),
                )
                // This row is always enabled, so a choice stays reachable even when no other
                // engine is selectable; tapping it submits a default-constructed
                // VoiceEnginePreference.
                EngineChoiceRow(
                    title = "自动",
                    subtitle = "有系统听写则先用，失败再走云端",
                    selected = preference.choice == VoiceAsrChoice.Auto,
                    enabled = true,
                    onClick = {
                        select(
                            scope, { detecting }, { lastTranscript = it }, { reverted = it },
                            { preference = it }, store, VoiceEnginePreference(),
                        )
                    },
                )

                IosSectionHeader(
                    "本机识别服务",
                    modifier = Modifier.padding(start = 4.dp, top = 18.dp, bottom = 6.dp),
                    trailing = {
                        // Re-runs detection; disabled while a detection is running.
                        SettingsScreenRetryButton(
                            scope, detector, store, detectingState, catalogState, preferenceState, revertedState,
                        )
                    },
                )
                // An empty system list shows one disabled tile with no click action in place of
                // engine rows; this is also what appears before the first detection finishes.
                if (catalog.systemEngines.isEmpty()) {
                    SettingsOptionTile(
                        title = "本机识别服务",
                        enabled = false,
                        content = SettingsTileContents.noSystemEngineContent,
                    )
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        catalog.systemEngines.forEach { engineUi ->
                            val title = engineUi.label
                            val statusText = engineUi.statusText
                            // A system engine counts as selected only when the choice is System
                            // and the saved component matches this engine's, so among several
                            // system services only the saved one gets the check mark.
                            val selected = preference.choice == VoiceAsrChoice.System &&
                                preference.systemComponent == engineUi.component
                            EngineChoiceRow(
                                title = title,
                                subtitle = statusText,
                                selected = selected,
                                enabled = engineUi.selectable,
                                onClick = {
                                    select(
                                        scope, { detecting }, { lastTranscript = it },
                                        { reverted = it }, { preference = it }, store,
                                        VoiceEnginePreference(
                                            choice = VoiceAsrChoice.System,
                                            systemComponent = engineUi.component,
                                        ),
                                    )
                                },
                            )
                        }
                    }
                }

                IosSectionHeader(
                    "云端听写",
                    modifier = Modifier.padding(start = 4.dp, top = 18.dp, bottom = 6.dp),
                )
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    cloudOptions.forEach { engineUi ->
                        val title = engineUi.choice.label()
                        val statusText = engineUi.statusText
                        // Cloud rows match on the choice alone, with no component involved, unlike
                        // the system rows above.
                        val selected = preference.choice == engineUi.choice
                        EngineChoiceRow(
                            title = title,
                            subtitle = statusText,
                            selected = selected,
                            enabled = engineUi.selectable,
                            onClick = {
                                select(
                                    scope, { detecting }, { lastTranscript = it },
                                    { reverted = it }, { preference = it }, store,
                                    VoiceEnginePreference(choice = engineUi.choice),
                                )
                            },
                        )
                    }
                }

                IosSectionHeader(
                    "测试",
                    modifier = Modifier.padding(start = 4.dp, top = 18.dp, bottom = 6.dp),
                )
                // The description is built from both the resolved preference and the detected
                // catalog, so it changes after a reload as well as after a selection.
                Text(
                    text = "正在用：${currentEngineDescription(preference, catalog)}",
                    style = YimuText.footnote.copy(color = YimuColors.textSecondary),
                    modifier = Modifier.padding(start = 4.dp, end = 4.dp, bottom = 8.dp),
                )
                // Shown only after the dock has submitted non-blank text; select resets the text
                // to empty, which hides it again.
                if (lastTranscript.isNotBlank()) {
                    Text(
                        text = lastTranscript,
                        style = YimuText.headline,
                        modifier = Modifier.padding(start = 4.dp, end = 4.dp, bottom = 8.dp),
                    )
                }
                Spacer(Modifier.height(8.dp))
            }
            // The dock sits outside the scroll column, so it stays on screen; each submitted
            // transcript replaces lastTranscript for the test section above.
            VoiceInputDock(
                onSubmit = { lastTranscript = it },
                modifier = Modifier.padding(bottom = pad.calculateBottomPadding()),
                repository = repository,
            )
        }
    }
}

/**
 * Top bar with a circular back control and the screen title; the control calls onBack through
 * iosPressable, using the same label as the icon's content description.
 */
@Composable
private fun SettingsNavBar(onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The outer box reserves at least 48dp each way around the 38dp circle; the press handler
        // is attached only to the inner circle.
        Box(
            modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .background(YimuColors.fill, CircleShape)
                    .iosPressable(actionLabel = "返回", onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回",
                    tint = YimuColors.textPrimary, modifier = Modifier.size(18.dp),
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        Text("设置", style = YimuText.title3)
    }
}

/**
 * Both the whole tile and the Switch toggle the setting: the tile passes !checked, the Switch
 * passes the value it reports, and both reach the same onCheckedChange.
 */
@Composable
private fun HardwareDismissSwitch(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The tile's action label is the title with a prefix chosen by checked, so the announced
    // action follows the current state while the visible text stays the plain title.
    SettingsOptionTile(
        selected = checked,
        role = Role.Switch,
        title = "${if (checked) "关闭" else "打开"}$title",
        onClick = { onCheckedChange(!checked) },
    ) {
        Column(Modifier.weight(1f)) {
            // The title is always styled as enabled, and checked stands in for selected, so a
            // switched-on row gets the accent title colour.
            Text(
                title,
                style = optionTitleStyle(selected = checked, enabled = true),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                subtitle,
                style = YimuText.caption2.copy(color = YimuColors.textSecondary),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(12.dp))
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = YimuColors.accentStrong,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = YimuColors.fillStrong,
                uncheckedBorderColor = Color.Transparent,
            ),
        )
    }
}

/**
 * Radio-style row for one engine choice; a check badge on the right marks the selected one.
 */
@Composable
private fun EngineChoiceRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // A disabled row passes a null onClick, so SettingsOptionTile skips iosPressable and the row
    // takes no taps; the subtitle below also switches to the muted colour.
    SettingsOptionTile(
        selected = selected,
        enabled = enabled,
        role = Role.RadioButton,
        title = title,
        // Disabled choices expose no click action.
        onClick = if (enabled) onClick else null,
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                text = title,
                style = optionTitleStyle(selected = selected, enabled = enabled),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = subtitle,
                style = YimuText.caption2.copy(
                    color = if (enabled) YimuColors.textSecondary else YimuColors.textMuted,
                ),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (selected) {
            Box(
                modifier = Modifier
                    .padding(start = 12.dp)
                    .size(18.dp)
                    .background(YimuColors.accentStrong, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Check, contentDescription = "已选择",
                    tint = Color.White, modifier = Modifier.size(12.dp),
                )
            }
        }
    }
}

/**
 * A setting row. Selection shows as an elevated surface and an accent border.
 */
@Composable
private fun SettingsOptionTile(
    selected: Boolean = false,
    enabled: Boolean = true,
    title: String,
    role: Role? = null,
    // Without a click action the row is not pressable.
    onClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // Selection changes three things together: the elevated background, the accent border colour
    // and a border width of 1.5dp instead of 0.8dp; clip comes first, so all drawing stays within
    // the option shape.
    val tile = Modifier
        .fillMaxWidth()
        .defaultMinSize(minHeight = 56.dp)
        .clip(YimuShapes.option)
        .background(
            if (selected) YimuColors.surfaceElevated else YimuColors.surface,
            YimuShapes.option,
        )
        .border(
            width = if (selected) 1.5.dp else 0.8.dp,
            color = if (selected) YimuColors.accentStrong else YimuColors.separator,
            shape = YimuShapes.option,
        )
    // The tile is pressable only when it is enabled and has a click; the role falls back to Button
    // when none is passed. Example: a disabled EngineChoiceRow lands in the else branch even
    // though it sets RadioButton.
    val actionnableTile = if (enabled && onClick != null) {
        // The whole tile is one pressable element labelled by its title.
        tile.iosPressable(actionLabel = title, role = role ?: Role.Button, onClick = onClick)
    } else {
        tile
    }

    // Padding comes after the pressable modifier, so the inner 12dp and 10dp margins are still
    // part of the tappable area.
    Row(
        modifier = actionnableTile.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
internal fun optionTitleStyle(selected: Boolean, enabled: Boolean): TextStyle {
    return YimuText.callout.copy(
        color = when {
            // Disabled is checked before selected, so selected = true with enabled = false still
            // gives textMuted rather than the accent colour.
            !enabled -> YimuColors.textMuted
            selected -> YimuColors.accentStrong
            else -> YimuColors.textPrimary
        },
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 19.sp,
    )
}

// ---- actions --------------------------------------------------------------

internal suspend fun reload(
    detector: VoiceEngineDetector,
    store: VoiceEnginePreferenceStore,
    detecting: (Boolean) -> Unit,
    catalogReady: (VoiceEngineCatalog) -> Unit,
    current: (VoiceEnginePreference) -> Unit,
    reverted: (Boolean) -> Unit,
) {
    // Detection is flagged first, so select drops every tap for the whole reload.
    detecting(true)
    // The saved preference is read only after detection returns, so the comparison uses what is
    // stored at that moment.
    val fresh = detector.detect()
    val saved = store.current()
    // Example: with saved choice Tencent, a resolution with revertedToAuto = true is written back
    // because Tencent is not Auto; a saved Auto choice is never rewritten here.
    val resolution = resolveVoiceEnginePreference(saved, fresh)
    // If the saved choice is no longer available, persist the Auto fallback.
    if (resolution.revertedToAuto && saved.choice != VoiceAsrChoice.Auto) {
        store.save(resolution.preference)
    }
    // The catalog, preference and revert flag are all published before detecting is cleared, so no
    // tap is handled while the screen shows only part of the new result.
    catalogReady(fresh)
    current(resolution.preference)
    reverted(resolution.revertedToAuto)
    detecting(false)
}

private fun select(
    scope: CoroutineScope,
    isDetecting: () -> Boolean,
    clearTranscript: (String) -> Unit,
    clearReverted: (Boolean) -> Unit,
    current: (VoiceEnginePreference) -> Unit,
    store: VoiceEnginePreferenceStore,
    preference: VoiceEnginePreference,
) {
    // Ignore taps while a detection is running.
    if (isDetecting()) return

    // Clear the previous test transcript and the fallback notice.
    clearTranscript("")
    // The lambdas write straight into the screen's state, so these resets and the preference below
    // take effect on the next frame, before any saving starts.
    clearReverted(false)

    // Update the selection before the save completes.
    current(preference)

    // The save runs in the screen scope and select returns without waiting; a tap during a pending
    // save launches a second, independent save.
    scope.launch {
        store.save(preference)
    }
}
