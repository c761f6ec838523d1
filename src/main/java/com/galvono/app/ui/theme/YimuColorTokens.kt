package com.galvono.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The constructor is internal, so token sets can only be built inside this module.
 */
class YimuColorTokens internal constructor(
    val isDark: Boolean,
    Background: Color,
    Surface: Color,
    val SurfaceElevated: Color,
    val SurfaceMuted: Color,
    val Fill: Color,
    val FillStrong: Color,
    val Separator: Color,
    val Divider: Color,
    val TextPrimary: Color,
    val TextSecondary: Color,
    val TextMuted: Color,
    val TextPlaceholder: Color,
    Accent: Color,
    AccentStrong: Color,
    AccentSoft: Color,
    AccentGlow: Color,
    val Blue: Color,
    val Cyan: Color,
    val Teal: Color,
    val Indigo: Color,
    val Purple: Color,
    val Orange: Color,
    val Yellow: Color,
    val Gray: Color,
    Up: Color,
    Down: Color,
    UpSoft: Color,
    DownSoft: Color,
    val Red: Color,
    val Weather: Color,
    val NavGlass: Color,
    CardShadowAmbient: Color,
    CardShadowSpot: Color,
    val TableDiffBg: Color,
    val TableDiffText: Color,
    val AlmanacSelectedBg: Color
) {
    /**
     * These are plain properties copied from the same-named constructor parameters, so callers
     * read them like the val parameters.
     */
    val Background = Background
    val Surface = Surface
    val Accent = Accent
    val AccentStrong = AccentStrong
    val AccentSoft = AccentSoft
    val AccentGlow = AccentGlow
    val Up = Up
    val UpSoft = UpSoft
    val Down = Down
    val DownSoft = DownSoft
    val CardShadowAmbient = CardShadowAmbient
    val CardShadowSpot = CardShadowSpot
    /**
     * CardShadow returns the same color as CardShadowAmbient. CardShadowSpot plays no part in it.
     */
    val CardShadow get() = CardShadowAmbient
}
