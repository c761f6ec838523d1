/*
 * Forwards each gradient brush from the active theme's YimuGradientTokens, resolving
 * activeThemeBundle on every read, so nothing is cached and a theme change is seen on the next
 * access.
 */
package com.galvono.app.ui.theme

import androidx.compose.ui.graphics.Brush

/**
 * 渐变令牌：每次读取都取自当前生效的主题。
 */
object YimuGradients {
    /**
     * These lowercase names differ from the capitalized token fields, which live in another class,
     * so no JvmName is needed here.
     */
    val green: Brush get() = activeThemeBundle.gradients.Green
    val red: Brush get() = activeThemeBundle.gradients.Red
    val blue: Brush get() = activeThemeBundle.gradients.Blue
    val cyan: Brush get() = activeThemeBundle.gradients.Cyan
    val orange: Brush get() = activeThemeBundle.gradients.Orange
    val indigo: Brush get() = activeThemeBundle.gradients.Indigo
    val slate: Brush get() = activeThemeBundle.gradients.Slate
    val headerGlow: Brush get() = activeThemeBundle.gradients.HeaderGlow

  // 玻璃/晶体卡片填充与描边
    val cardCrystal: Brush get() = activeThemeBundle.gradients.CardCrystal
    val cardCrystalRim: Brush get() = activeThemeBundle.gradients.CardCrystalRim
    val cardTintRim: Brush get() = activeThemeBundle.gradients.CardTintRim
    val cardCrystalSheen: Brush get() = activeThemeBundle.gradients.CardCrystalSheen
}
