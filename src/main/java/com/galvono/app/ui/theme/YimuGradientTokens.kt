/*
 * Plain immutable holder of one Brush per gradient slot. YimuGradients reads these fields from
 * activeThemeBundle.gradients and re-exposes them under lowercase names.
 */
package com.galvono.app.ui.theme

import androidx.compose.ui.graphics.Brush

class YimuGradientTokens(
    val Green: Brush,
    val Red: Brush,
    val Blue: Brush,
    val Cyan: Brush,
    val Orange: Brush,
    val Indigo: Brush,
    val Slate: Brush,
    val HeaderGlow: Brush,
    val CardCrystal: Brush,
    val CardCrystalRim: Brush,
    val CardTintRim: Brush,
    val CardCrystalSheen: Brush,
)
