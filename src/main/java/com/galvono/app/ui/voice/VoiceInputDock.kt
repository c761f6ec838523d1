/*
 * Wires a voice-search controller into a bottom dock that shows an error notice, a listening
 * overlay and a press-and-hold bar, where the bar appears only while idle or during a hold
 * session. Microphone permission goes through an activity-result launcher. Its callback reaches
 * the controller through a mutable reference, because the launcher is created before the
 * controller. Tap mode can start once automatically, while hold sessions start, stop or cancel
 * from the bar. A cancel-armed flag is shared by the bar and the overlay, and the UI is read from
 * controller.state on each recomposition.
 */
package com.galvono.app.ui.voice

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.galvono.app.YimuApp
import com.galvono.app.ui.components.IosNotice
import com.galvono.app.voice.VoiceError
import com.galvono.app.voice.VoiceListenPhase
import com.galvono.app.voice.VoiceSearchController
import com.galvono.app.voice.rememberVoiceSearchController
import com.galvono.app.voice.userMessage
import com.galvono.core.repository.YimuRepository
import com.galvono.core.usage.UsageLog

/**
 * 底部语音输入：识别浮层与按住说话条。
 */
@Composable
fun VoiceInputDock(
    onSubmit: (String) -> Unit,
    modifier: Modifier = Modifier,
    autoStartTapMode: Boolean = false,
    repository: YimuRepository? = null,
    onListeningChange: ((Boolean) -> Unit)? = null,
) {
    val context = LocalContext.current
    // If the application is not YimuApp and no repository is passed, repo is null and is handed on
    // as null.
    val app = context.applicationContext as? YimuApp
    val repo = repository ?: app?.repository
    val autoStarted = remember { mutableStateOf(false) }
    // The launcher callback needs the controller, but the controller is built later from
    // requestPermission, so this reference breaks the cycle.
    val controllerRef = remember { mutableStateOf<VoiceSearchController?>(null) }
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        controllerRef.value?.onPermissionResult(granted)
    }
    // Keyed on the launcher, so the same lambda is reused across recompositions while the launcher
    // stays the same.
    val requestPermission = remember(permLauncher) {
        { permLauncher.launch(Manifest.permission.RECORD_AUDIO) }
    }
    val controller = rememberVoiceSearchController(
        onSubmit = onSubmit,
        onRequestPermission = requestPermission,
        repository = repo,
    )
    // Runs after every successful composition, so the permission callback sees the latest
    // controller.
    SideEffect { controllerRef.value = controller }
    LaunchedEffect(autoStartTapMode) {
        // autoStarted is remembered, so switching autoStartTapMode off and on again in the same
        // composition does not start a second session.
        if (autoStartTapMode && !autoStarted.value) {
            autoStarted.value = true
            // Tap mode (not hold), to set it apart from the press-to-talk start below.
            controller.start(holdMode = false)
        }
    }

    val state = controller.state
    // Any non-Idle phase counts as listening, including AwaitingPermission. The effect fires on
    // entering composition and whenever that boolean flips.
    if (onListeningChange != null) {
        val listening = state.phase != VoiceListenPhase.Idle
        LaunchedEffect(listening) { onListeningChange(listening) }
    }
    // With holdMode true and phase Listening this is true. In a tap-mode Listening session it is
    // false, which hides the bar.
    val holdHighlight =
        state.holdMode && (
            state.phase == VoiceListenPhase.Listening ||
                state.phase == VoiceListenPhase.AwaitingPermission
            )
    val showHoldBar = state.phase == VoiceListenPhase.Idle || holdHighlight
    val cancelGesture = remember { mutableStateOf(false) }

    // Clears a leftover cancel arm when a hold session ends, so the next session does not begin
    // armed.
    LaunchedEffect(holdHighlight) {
        if (!holdHighlight) cancelGesture.value = false
    }

    Column(modifier = modifier.fillMaxWidth()) {
        state.error?.let { err ->
            IosNotice(
                // The error state is a fresh one (its preferredEngine is Auto); the controller keeps
                // the chosen engine.
                message = err.userMessage(controller.preferredEngine),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                actionLabel = if (err == VoiceError.PermissionDenied) "去设置" else null,
                onAction = if (err == VoiceError.PermissionDenied) {
                    { openAppSettings(context) }
                } else {
                    null
                },
            )
        }
        VoiceListenOverlay(
            state = state,
            onComplete = { controller.stop() },
            onCancel = { controller.cancel() },
            cancelArmed = cancelGesture.value,
        )
        // enabled is always true here, because the bar is composed only when showHoldBar holds.
        // Each press callback clears the cancel arm before acting.
        if (showHoldBar) HoldToTalkBar(
            enabled = showHoldBar,
            listening = holdHighlight,
            onPressStart = {
                cancelGesture.value = false
                UsageLog.record("voice_hold")
                controller.start(holdMode = true)
            },
            onPressEnd = {
                cancelGesture.value = false
                controller.stop()
            },
            cancelArmed = cancelGesture.value,
            onCancelArmedChange = { cancelGesture.value = it },
            onPressCancel = {
                cancelGesture.value = false
                controller.cancel()
            },
        )
    }
}

private fun openAppSettings(context: Context) {
    // Opens this app's system details page through a package URI built from the context's package
    // name.
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.fromParts("package", context.packageName, null)
    }
    context.startActivity(intent)
}
