/*
 * Immutable set of named colours for one theme, plus a dark flag. Its constructor is internal, so
 * only code in the same module can create one.
 */
package com.galvono.app.ui.theme

import androidx.compose.ui.graphics.Color

class YimuColorTokens internal constructor(
    val isDark: Boolean,
    background: Color,
    surface: Color,
    val surfaceElevated: Color,
    val surfaceMuted: Color,
    val fill: Color,
    val fillStrong: Color,
    val separator: Color,
    val divider: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val textPlaceholder: Color,
    accent: Color,
    accentStrong: Color,
    accentSoft: Color,
    accentGlow: Color,
    val blue: Color,
    val cyan: Color,
    val teal: Color,
    val indigo: Color,
    val purple: Color,
    val orange: Color,
    val yellow: Color,
    val gray: Color,
    up: Color,
    down: Color,
    upSoft: Color,
    downSoft: Color,
    val red: Color,
    val weather: Color,
    val navGlass: Color,
    cardShadowAmbient: Color,
    cardShadowSpot: Color,
    val tableDiffBg: Color,
    val tableDiffText: Color,
    val almanacSelectedBg: Color
) {
    /**
     * These properties are copied from plain constructor parameters, which gives callers the same
     * public vals as the other parameters.
     */
    val background = background
    val surface = surface
    val accent = accent
    val accentStrong = accentStrong
    val accentSoft = accentSoft
    val accentGlow = accentGlow
    val up = up
    val upSoft = upSoft
    val down = down
    val downSoft = downSoft
    val cardShadowAmbient = cardShadowAmbient
    val cardShadowSpot = cardShadowSpot
    /**
     * cardShadow returns the same color as cardShadowAmbient. cardShadowSpot plays no part in it.
     */
    val cardShadow get() = cardShadowAmbient
}
