/*
 * Exposes every color token as a read-only property whose getter reads activeThemeBundle.colors on
 * each access. Nothing is cached here, so a change to the active bundle shows up on the next read.
 * The object holds no state of its own, and callers may read tokens in any order. The capitalized
 * members at the end are plain aliases that forward to the lowercase getters, so both spellings
 * always agree.
 */
package com.galvono.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 配色令牌：每次读取都取自当前生效的主题。
 */
object YimuColors {
    /**
     * The dark-mode flag is resolved the same way as the colors, so code that branches on it sees
     * the flag of whichever bundle is active at the moment of the read, not when the object was
     * created.
     */
    val isDark: Boolean
        get() = activeThemeBundle.colors.isDark

    val background: Color
        get() = activeThemeBundle.colors.background

    val surface: Color
        get() = activeThemeBundle.colors.surface

    val surfaceElevated: Color
        get() = activeThemeBundle.colors.surfaceElevated

    val surfaceMuted: Color
        get() = activeThemeBundle.colors.surfaceMuted

    val fill: Color
        get() = activeThemeBundle.colors.fill

    val fillStrong: Color
        get() = activeThemeBundle.colors.fillStrong

    val separator: Color
        get() = activeThemeBundle.colors.separator

    val divider: Color
        get() = activeThemeBundle.colors.divider

  // —— 文字 ——
    val textPrimary: Color
        get() = activeThemeBundle.colors.textPrimary

    val textSecondary: Color
        get() = activeThemeBundle.colors.textSecondary

    val textMuted: Color
        get() = activeThemeBundle.colors.textMuted

    val textPlaceholder: Color
        get() = activeThemeBundle.colors.textPlaceholder

  // —— 主强调色 ——
    val accent: Color
        get() = activeThemeBundle.colors.accent

    val accentStrong: Color
        get() = activeThemeBundle.colors.accentStrong

    val accentSoft: Color
        get() = activeThemeBundle.colors.accentSoft

    val accentGlow: Color
        get() = activeThemeBundle.colors.accentGlow

  // —— 大盘配色 ——
    val blue: Color
        get() = activeThemeBundle.colors.blue

    val cyan: Color
        get() = activeThemeBundle.colors.cyan

    val teal: Color
        get() = activeThemeBundle.colors.teal

    val indigo: Color
        get() = activeThemeBundle.colors.indigo

    val purple: Color
        get() = activeThemeBundle.colors.purple

    val orange: Color
        get() = activeThemeBundle.colors.orange

    val yellow: Color
        get() = activeThemeBundle.colors.yellow

    val gray: Color
        get() = activeThemeBundle.colors.gray

  // —— 语义色（涨/跌）——
    val up: Color
        get() = activeThemeBundle.colors.up

    val down: Color
        get() = activeThemeBundle.colors.down

    val upSoft: Color
        get() = activeThemeBundle.colors.upSoft

    val downSoft: Color
        get() = activeThemeBundle.colors.downSoft

    val red: Color
        get() = activeThemeBundle.colors.red

    val weather: Color
        get() = activeThemeBundle.colors.weather

    val navGlass: Color
        get() = activeThemeBundle.colors.navGlass

    val cardShadowAmbient: Color
        get() = activeThemeBundle.colors.cardShadowAmbient

    val cardShadowSpot: Color
        get() = activeThemeBundle.colors.cardShadowSpot

    val cardShadow: Color
        get() = activeThemeBundle.colors.cardShadow

  // —— 表格差异对比 ——
    val tableDiffBg: Color
        get() = activeThemeBundle.colors.tableDiffBg

    val tableDiffText: Color
        get() = activeThemeBundle.colors.tableDiffText

    val almanacSelectedBg: Color
        get() = activeThemeBundle.colors.almanacSelectedBg

  // —— 大写别名（响铃页沿用的写法），取同名小写令牌 ——
    @get:JvmName("getBackgroundAlias") val Background: Color get() = background
    @get:JvmName("getTextSecondaryAlias") val TextSecondary: Color get() = textSecondary
    @get:JvmName("getTextMutedAlias") val TextMuted: Color get() = textMuted
    @get:JvmName("getAccentSoftAlias") val AccentSoft: Color get() = accentSoft
    @get:JvmName("getAccentStrongAlias") val AccentStrong: Color get() = accentStrong
    @get:JvmName("getOrangeAlias") val Orange: Color get() = orange
    @get:JvmName("getDownAlias") val Down: Color get() = down
}
