/*
 * Builds the app's text styles as Compose TextStyle values, each fixing a size, weight, letter
 * spacing, line height and a color role taken from the supplied color tokens. Letter spacing
 * generally grows more negative as size grows, and the card styles form their own 15 sp family
 * with a shared 18 sp line height.
 */
package com.galvono.app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Each style reads its color from colors once, at construction, so switching palettes means
 * building a new instance.
 */
class YimuTextTokens(colors: YimuColorTokens) {
    val largeTitle = TextStyle(
        color = colors.textPrimary,
        fontSize = 34.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = (-0.6).sp,
        lineHeight = 41.sp,
    )
    val title2 = TextStyle(
        color = colors.textPrimary,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = (-0.4).sp,
        lineHeight = 28.sp,
    )
    val title3 = TextStyle(
        color = colors.textPrimary,
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.3).sp,
        lineHeight = 26.sp,
    )
    val headline = TextStyle(
        color = colors.textPrimary,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.2).sp,
        lineHeight = 22.sp,
    )
    val body = TextStyle(
        color = colors.textPrimary,
        fontSize = 17.sp,
        letterSpacing = (-0.2).sp,
        lineHeight = 22.sp,
    )
    val callout = TextStyle(
        color = colors.textPrimary,
        fontSize = 16.sp,
        letterSpacing = (-0.2).sp,
        lineHeight = 21.sp,
    )
    /**
     * From subheadline down, the color role moves to secondary and then muted, so smaller styles
     * read as supporting text.
     */
    val subheadline = TextStyle(
        color = colors.textSecondary,
        fontSize = 15.sp,
        letterSpacing = (-0.1).sp,
        lineHeight = 20.sp,
    )
    val footnote = TextStyle(
        color = colors.textMuted,
        fontSize = 13.sp,
        lineHeight = 18.sp,
    )
    val caption = TextStyle(
        color = colors.textMuted,
        fontSize = 12.sp,
        lineHeight = 16.sp,
    )
    val caption2 = TextStyle(
        color = colors.textMuted,
        fontSize = 11.sp,
        lineHeight = 14.sp,
    )

    /**
     * The tnum feature asks for tabular figures, giving every digit the same width so a changing
     * value does not shift sideways; this is the only style that sets a font family.
     */
    val bigNumber = TextStyle(
        color = colors.textPrimary,
        fontSize = 44.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.SansSerif,
        fontFeatureSettings = "tnum",
        letterSpacing = (-1.4).sp,
        lineHeight = 50.sp,
    )

    val cardTitle = TextStyle(
        color = colors.textPrimary,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.15).sp,
        lineHeight = 18.sp,
    )

    /**
     * cardProse, cardProseSecondary and cardProseAccent differ only in color, so a size or spacing
     * change must go into all three to keep them aligned.
     */
    val cardProse = TextStyle(
        color = colors.textPrimary,
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
        letterSpacing = (-0.1).sp,
        lineHeight = 18.sp,
    )

    val cardProseSecondary = TextStyle(
        color = colors.textSecondary,
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
        letterSpacing = (-0.1).sp,
        lineHeight = 18.sp,
    )

    val cardProseAccent = TextStyle(
        color = colors.accentStrong,
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
        letterSpacing = (-0.1).sp,
        lineHeight = 18.sp,
    )

    /**
     * Same size, line height and color as caption, but kept as a separate token.
     */
    val cardStatus = TextStyle(
        color = colors.textMuted,
        fontSize = 12.sp,
        lineHeight = 16.sp,
    )
}
