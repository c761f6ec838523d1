/*
 * Groups one preset's color, text and gradient tokens with the matching Material color scheme and
 * typography.
 */
package com.galvono.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Typography

class YimuThemeBundle(
    val preset: ThemePreset,
    val colors: YimuColorTokens,
    val text: YimuTextTokens,
    val gradients: YimuGradientTokens,
    val materialColorScheme: ColorScheme,
    val materialTypography: Typography,
)
