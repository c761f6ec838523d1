/*
 * Renders an in-app update card from an AppUpdateUiState and, while a release is available, a
 * confirmation dialog with its details. AppUpdateBanner draws nothing for Hidden, Checking or any
 * state without a release. Otherwise it derives a message, an optional action label and collapsed
 * notes from the state, and routes taps to the caller's onUpdate, onInstall or onIgnore callbacks.
 * The only local state is showDetails: tapping the text or action in Available opens
 * UpdateDetailsDialog, and confirming or dismissing it closes it again, with confirm then calling
 * onUpdate. formatSize turns byte counts into the size text used by both views.
 */
package com.galvono.app.ui.update

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galvono.app.ui.components.IosCard
import com.galvono.app.ui.components.IosTextButton
import com.galvono.app.ui.theme.YimuColors
import com.galvono.app.ui.theme.YimuGradients
import com.galvono.app.ui.theme.YimuShapes
import com.galvono.app.ui.theme.YimuText
import com.galvono.app.update.AppReleaseUpdate
import com.galvono.app.update.AppUpdateUiState
import com.galvono.app.update.collapsedReleaseNotes
import com.galvono.app.update.releaseOrNull

@Composable
fun AppUpdateBanner(
    state: AppUpdateUiState,
    onUpdate: () -> Unit,
    onIgnore: () -> Unit,
    onInstall: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Hidden and Checking render nothing; the releaseOrNull check on the next line also drops any
    // other state that carries no release.
    if (state is AppUpdateUiState.Hidden || state is AppUpdateUiState.Checking) return
    val release = state.releaseOrNull() ?: return
    // Keyed on versionCode so the dialog flag starts closed again when a different release
    // arrives, while surviving state changes for the same release.
    var showDetails by remember(release.versionCode) { mutableStateOf(false) }
    val isAvailable = state is AppUpdateUiState.Available
    val isError = state is AppUpdateUiState.Error

    // The else branch gives empty text to any state not listed here, since the early returns
    // already removed Hidden and Checking.
    val message = when (state) {
        is AppUpdateUiState.Available ->
            "发现新版本 ${release.versionName} · ${formatSize(release.fileSize)}"

        is AppUpdateUiState.Downloading ->
            "正在下载 ${release.versionName} · ${state.progress}%"

        is AppUpdateUiState.Verifying ->
            "正在校验安装包"

        is AppUpdateUiState.ReadyToInstall ->
            "新版本 ${release.versionName} 已下载"

        is AppUpdateUiState.AwaitingInstallPermission ->
            "请允许安装未知应用后继续"

        is AppUpdateUiState.Error -> state.message
        else -> ""
    }

    // Null means no action button is drawn, as in Downloading and Verifying; in Error the button
    // reuses onUpdate to try again.
    val actionText = when {
        isAvailable -> "更新"
        state is AppUpdateUiState.ReadyToInstall -> "安装"
        state is AppUpdateUiState.AwaitingInstallPermission -> "去设置"
        isError -> "重试"
        else -> null
    }
    // Notes appear only while Available. In every other state the caption is hidden and the
    // accessibility text is the message alone.
    val notesText = if (isAvailable) collapsedReleaseNotes(release.releaseNotes) else null
    // Joins message and notes with a full-width full stop so the merged column is read aloud as
    // one passage.
    val accessibilityText = if (notesText.isNullOrBlank()) message else "$message。$notesText"

    // Available never starts the download directly; it opens the details dialog so onUpdate runs
    // only after confirmation. ReadyToInstall and AwaitingInstallPermission both call onInstall.
    val action: () -> Unit = {
        when {
            isAvailable -> showDetails = true
            state is AppUpdateUiState.ReadyToInstall -> onInstall()
            state is AppUpdateUiState.AwaitingInstallPermission -> onInstall()
            isError -> onUpdate()
        }
    }

    IosCard(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        radius = YimuShapes.result,
        containerColor = YimuColors.accentSoft,
        shadowElevation = 0.dp
    ) {
        Column(modifier = Modifier.padding(start = 12.dp, top = 9.dp, end = 6.dp, bottom = 9.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .background(YimuGradients.green, YimuShapes.iconTile),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.SystemUpdate,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Color.White
                    )
                }
                Spacer(Modifier.width(10.dp))
                // Merging descendants with an explicit contentDescription makes the two texts a
                // single accessibility node. The 48dp minimum height keeps a usable touch target
                // when the column is clickable, which happens only in Available.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .semantics(mergeDescendants = true) {
                            contentDescription = accessibilityText
                        }
                        .then(if (isAvailable) Modifier.clickable { showDetails = true } else Modifier),
                    verticalArrangement = Arrangement.Center
                ) {
                    // Error text uses the down colour, matching the action button, so the failure
                    // stands out from the normal accent.
                    Text(
                        message,
                        style = YimuText.footnote.copy(
                            color = if (isError) YimuColors.down else YimuColors.accentStrong,
                            fontWeight = FontWeight.Medium
                        ),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    if (!notesText.isNullOrBlank()) {
                        Spacer(Modifier.height(2.dp))
                        Text(
                            notesText,
                            style = YimuText.caption.copy(color = YimuColors.textSecondary),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                if (actionText != null) {
                    IosTextButton(
                        text = actionText,
                        onClick = action,
                        color = if (isError) YimuColors.down else YimuColors.accentStrong
                    )
                }
                // Ignore is offered in every rendered state except Verifying.
                if (state !is AppUpdateUiState.Verifying) {
                    IosTextButton(
                        text = "忽略",
                        onClick = onIgnore,
                        color = YimuColors.textSecondary
                    )
                }
            }
            // progress is read as a percentage from 0 to 100; for example, 45 fills 0.45 of the
            // bar.
            if (state is AppUpdateUiState.Downloading) {
                Spacer(Modifier.height(4.dp))
                LinearProgressIndicator(
                    progress = { state.progress / 100f },
                    modifier = Modifier.fillMaxWidth().height(3.dp),
                    color = YimuColors.accentStrong,
                    trackColor = YimuColors.fillStrong
                )
            }
        }
    }

    // Also requires Available, so the dialog vanishes if the state moves on. showDetails itself
    // stays true, so a return to Available with the same versionCode reopens the dialog.
    if (showDetails && state is AppUpdateUiState.Available) {
        UpdateDetailsDialog(
            release = release,
            meteredNetwork = state.meteredNetwork,
            onConfirm = {
                showDetails = false
                onUpdate()
            },
            onDismiss = { showDetails = false }
        )
    }
}

/**
 * Shows the target version, the release notes, the package size and, on a metered network, a
 * data-usage warning. onConfirm and onDismiss come from the banner, which resets showDetails in
 * both cases and also calls onUpdate on confirm. The scrollable body is capped at 280dp, so long
 * notes scroll instead of pushing the buttons out of view.
 */
@Composable
private fun UpdateDetailsDialog(
    release: AppReleaseUpdate,
    meteredNetwork: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, content = UpdateDialogButtons.confirmLabel)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = UpdateDialogButtons.dismissLabel)
        },
        title = {
            Text("更新到 ${release.versionName}", style = YimuText.headline)
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 280.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Trimming before the emptiness check makes whitespace-only notes count as
                // missing, so they fall back to the fixed default sentence.
                Text(
                    text = release.releaseNotes?.trim()?.takeIf { it.isNotEmpty() }
                        ?: "修复已知问题并提升使用体验。",
                    style = YimuText.subheadline
                )
                Text(
                    "安装包大小：${formatSize(release.fileSize)}",
                    style = YimuText.footnote
                )
                // The warning line is added only when the caller reports a metered network;
                // otherwise the dialog shows notes and size alone.
                if (meteredNetwork) {
                    Text(
                        "当前可能使用移动网络，继续将消耗流量。",
                        style = YimuText.footnote.copy(color = YimuColors.weather)
                    )
                }
            }
        },
        containerColor = YimuColors.surface
    )
}

/**
 * Uses 1024-based units with one decimal: 1023 gives "1023 B", 1536 gives "1.5 KB", and 5242880
 * gives "5.0 MB". Negative values fall into the bytes branch, and String.format uses the default
 * locale, so the decimal separator can differ by device.
 */
private fun formatSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    else -> "%.1f MB".format(bytes / 1024.0 / 1024.0)
}
