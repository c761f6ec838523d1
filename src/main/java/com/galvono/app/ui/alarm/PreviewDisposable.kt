/*
 * Stops the held sound preview when Compose disposes this effect.
 */
package com.galvono.app.ui.alarm

import androidx.compose.runtime.DisposableEffectResult

internal class PreviewDisposable(private val preview: SoundPreview) : DisposableEffectResult {

    override fun dispose() {
        preview.stop()
    }
}
