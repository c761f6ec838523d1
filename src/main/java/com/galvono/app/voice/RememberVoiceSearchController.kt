/*
 * Builds a VoiceSearchController for a composable, with permission and engine checks, a preference
 * store and an engine detector. The controller is remembered once per repository, and its
 * callbacks read the latest lambdas passed in. After creation, a LaunchedEffect refreshes the
 * engine preference. A DisposableEffect then attaches a SystemSpeechRecognizer whose events go
 * back to the controller, and detaches it on dispose.
 */
package com.galvono.app.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.galvono.core.repository.YimuRepository

@Composable
internal fun rememberVoiceSearchController(
    onSubmit: (String) -> Unit,
    onRequestPermission: () -> Unit,
    repository: YimuRepository? = null,
): VoiceSearchController {
    val context = LocalContext.current
    // The remembered controller is not re-created when these lambdas change, so it calls them
    // through this state to reach the newest ones.
    val latestOnSubmit by rememberUpdatedState(onSubmit)
    val latestOnRequestPermission by rememberUpdatedState(onRequestPermission)
    val appContext = context.applicationContext

    // Keyed on the repository: the controller survives recomposition, and a new repository gets a
    // controller and detector that use it.
    val controller = remember(repository) {
        val prefs = VoiceEnginePreferenceStore(appContext)
        val detector = VoiceEngineDetector(appContext, repository)
        VoiceSearchController(
            appContext = appContext,
            hasPermission = { hasRecordAudioPermission(context) },
            isEngineAvailable = { SystemSpeechRecognizer.isAvailable(context) },
            isPinnedEngineInstalled = { it != null && SystemSpeechRecognizer.isComponentInstalled(context, it) },
            requestPermission = { latestOnRequestPermission() },
            onSubmit = { latestOnSubmit(it) },
            asrRepository = repository,
            preferenceStore = prefs,
            detector = detector,
        )
    }

    // Re-detect the preferred engine whenever the repository changes.
    LaunchedEffect(repository) {
        controller.refreshEnginePreference()
    }

    // When a new repository yields a new controller, the old one is detached and a fresh
    // recognizer is attached to the new one.
    DisposableEffect(controller) {
        val recognizer = SystemSpeechRecognizer(
            context = context,
            onEvent = controller::onEngineEvent,
        )
        controller.attach(recognizer)
        onDispose { controller.detach() }
    }

    return controller
}

/**
 * Any result other than PERMISSION_GRANTED counts as not granted.
 */
fun hasRecordAudioPermission(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED
}
