/*
 * Builds one theme bundle per preset: the preset's preview colours become colour tokens, the text
 * tokens and gradient brushes are made from those tokens, and the Material colour scheme and
 * typography are mapped from the tokens and text styles. Bundles are cached, and each is handed
 * out by preset through themeBundleOf.
 */
package com.galvono.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextStyle

/**
 * One bundle per preset, built on first use and then reused, so a preset always gives the same
 * bundle instance.
 */
private val bundles: Map<ThemePreset, YimuThemeBundle> by lazy {
    // The first access builds the bundle for every preset in ThemePreset.entries at once, not just
    // the one requested.
    ThemePreset.entries.associateWith { buildBundle(it) }
}

/**
 * Because the map is keyed by every entry of ThemePreset, getValue finds a bundle for any preset
 * passed in.
 */
fun themeBundleOf(preset: ThemePreset): YimuThemeBundle = bundles.getValue(preset)

private fun buildBundle(preset: ThemePreset): YimuThemeBundle {
    // The colour tokens come first because the text tokens, the gradients and the Material scheme
    // are all derived from them.
    val colors = colorTokensOf(preset)
    val text = YimuTextTokens(colors)
    return YimuThemeBundle(
        preset = preset,
        colors = colors,
        text = text,
        gradients = gradientTokensOf(colors),
        materialColorScheme = colorSchemeOf(colors),
        materialTypography = typographyOf(text),
    )
}

/**
 * Background, card, accent and text come from the preset's preview colours; the rest is mixed from
 * them, with the usual iOS system hues (light or dark variant) for the palette colours.
 */
private fun colorTokensOf(preset: ThemePreset): YimuColorTokens {
    val dark = preset.isDark
    val bg = preset.previewBg
    val card = preset.previewCard
    val accent = preset.previewAccent
    val text = preset.previewText
    // A 0.12 lerp keeps 88% of the accent and mixes in 12% white on dark presets or 12% black on
    // light ones.
    val accentStrong = if (dark) lerp(accent, Color.White, 0.12f) else lerp(accent, Color.Black, 0.12f)
    // Red, green and orange are kept in locals because each feeds several tokens: red goes to
    // down, downSoft and red; green to up and upSoft; orange to orange and both table-diff
    // colours.
    val red = if (dark) Color(0xFFFF453A) else Color(0xFFE5352B)
    val green = if (dark) Color(0xFF30D158) else Color(0xFF248A3D)
    val orange = if (dark) Color(0xFFFF9F0A) else Color(0xFFE8810C)
    // Dark presets get higher alphas for fills, separators and soft accents. Secondary, muted and
    // placeholder text are mixed 30%, 48% and 62% of the way toward the card colour, so each step
    // has less contrast. Only dark presets lift surfaceElevated above the card colour.
    return YimuColorTokens(
        isDark = dark,
        background = bg,
        surface = card,
        surfaceElevated = if (dark) lerp(card, Color.White, 0.06f) else card,
        surfaceMuted = lerp(card, bg, 0.6f),
        fill = text.copy(alpha = if (dark) 0.10f else 0.06f),
        fillStrong = text.copy(alpha = if (dark) 0.18f else 0.12f),
        separator = text.copy(alpha = if (dark) 0.14f else 0.10f),
        divider = text.copy(alpha = if (dark) 0.10f else 0.07f),
        textPrimary = text,
        textSecondary = lerp(text, card, 0.30f),
        textMuted = lerp(text, card, 0.48f),
        textPlaceholder = lerp(text, card, 0.62f),
        accent = accent,
        accentStrong = accentStrong,
        accentSoft = accent.copy(alpha = if (dark) 0.18f else 0.12f),
        accentGlow = accent.copy(alpha = 0.32f),
        blue = if (dark) Color(0xFF0A84FF) else Color(0xFF007AFF),
        cyan = if (dark) Color(0xFF64D2FF) else Color(0xFF32ADE6),
        teal = if (dark) Color(0xFF40C8E0) else Color(0xFF30B0C7),
        indigo = if (dark) Color(0xFF5E5CE6) else Color(0xFF5856D6),
        purple = if (dark) Color(0xFFBF5AF2) else Color(0xFFAF52DE),
        orange = orange,
        yellow = if (dark) Color(0xFFFFD60A) else Color(0xFFFFCC00),
        gray = if (dark) Color(0xFF8E8E93) else Color(0xFF8E8E93),
        up = green,
        down = red,
        upSoft = green.copy(alpha = if (dark) 0.18f else 0.12f),
        downSoft = red.copy(alpha = if (dark) 0.18f else 0.12f),
        red = red,
        weather = if (dark) Color(0xFF64D2FF) else Color(0xFF0A84FF),
        navGlass = card.copy(alpha = 0.86f),
        cardShadowAmbient = if (dark) Color.Black.copy(alpha = 0.45f) else text.copy(alpha = 0.06f),
        cardShadowSpot = if (dark) Color.Black.copy(alpha = 0.55f) else text.copy(alpha = 0.10f),
        tableDiffBg = orange.copy(alpha = if (dark) 0.20f else 0.12f),
        tableDiffText = if (dark) lerp(orange, Color.White, 0.2f) else lerp(orange, Color.Black, 0.3f),
        almanacSelectedBg = accent.copy(alpha = if (dark) 0.24f else 0.16f),
    )
}

/**
 * Offset.Infinite as the end point stretches the gradient to the far corner of whatever area it
 * fills, so it runs top-left to bottom-right at any size.
 */
private fun diagonal(from: Color, to: Color): Brush =
    Brush.linearGradient(listOf(from, to), start = Offset.Zero, end = Offset.Infinite)

private fun gradientTokensOf(c: YimuColorTokens): YimuGradientTokens {
    val shade = if (c.isDark) Color.White else Color.Black
    // The tile starts 18% toward white and ends 12% toward shade. On a light preset the end
    // darkens toward black. On a dark preset shade is white, so both ends lighten and the second
    // end is only slightly lighter than the base.
    fun tile(base: Color) = diagonal(lerp(base, Color.White, 0.18f), lerp(base, shade, 0.12f))
    // CardCrystalSheen fades to transparent by 45% of the height.
    return YimuGradientTokens(
        Green = tile(c.up),
        Red = tile(c.red),
        Blue = tile(c.blue),
        Cyan = tile(c.cyan),
        Orange = tile(c.orange),
        Indigo = tile(c.indigo),
        Slate = tile(c.gray),
        HeaderGlow = Brush.verticalGradient(listOf(c.accent.copy(alpha = 0.16f), Color.Transparent)),
        CardCrystal = Brush.verticalGradient(listOf(c.surface, lerp(c.surface, c.background, 0.35f))),
        CardCrystalRim = if (c.isDark) {
            // On dark presets the rim is a faint white fading further out.
            Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.12f), Color.White.copy(alpha = 0.03f)))
        } else {
            // On light presets the rim runs from near-opaque white to a faint tint of the primary
            // text colour.
            Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.9f), c.textPrimary.copy(alpha = 0.06f)))
        },
        CardTintRim = Brush.verticalGradient(
            listOf(
                Color.White.copy(alpha = if (c.isDark) 0.10f else 0.45f),
                Color.White.copy(alpha = if (c.isDark) 0.02f else 0.08f),
            )
        ),
        CardCrystalSheen = Brush.verticalGradient(
            0f to Color.White.copy(alpha = if (c.isDark) 0.05f else 0.55f),
            0.45f to Color.Transparent,
        ),
    )
}

private fun colorSchemeOf(c: YimuColorTokens): ColorScheme {
    // Starting from Material's default light or dark scheme means any role not overridden below
    // keeps the default for that mode.
    val scheme = if (c.isDark) darkColorScheme() else lightColorScheme()
    // Primary uses the strengthened accent, error roles use the down colour, and every surface
    // container maps to either surface or surfaceElevated.
    return scheme.copy(
        primary = c.accentStrong,
        onPrimary = Color.White,
        primaryContainer = c.accentSoft,
        onPrimaryContainer = c.accentStrong,
        secondary = c.accent,
        onSecondary = Color.White,
        secondaryContainer = c.accentSoft,
        onSecondaryContainer = c.textPrimary,
        tertiary = c.blue,
        background = c.background,
        onBackground = c.textPrimary,
        surface = c.surface,
        onSurface = c.textPrimary,
        surfaceVariant = c.surfaceMuted,
        onSurfaceVariant = c.textSecondary,
        surfaceTint = c.accent,
        outline = c.separator,
        outlineVariant = c.divider,
        error = c.down,
        onError = Color.White,
        errorContainer = c.downSoft,
        onErrorContainer = c.down,
        surfaceBright = c.surfaceElevated,
        surfaceDim = c.background,
        surfaceContainerLowest = c.surface,
        surfaceContainerLow = c.surface,
        surfaceContainer = c.surfaceElevated,
        surfaceContainerHigh = c.surfaceElevated,
        surfaceContainerHighest = c.surfaceElevated,
    )
}

/**
 * Material components set their own content colour, so the styles go in without the tokens' colour.
 */
private fun typographyOf(t: YimuTextTokens): Typography {
    fun m(style: TextStyle) = style.copy(color = Color.Unspecified)
    // The display styles are not passed, so they keep Material's defaults. title2 serves both
    // headlineMedium and titleLarge, and subheadline serves both titleSmall and labelLarge.
    return Typography(
        headlineLarge = m(t.largeTitle),
        headlineMedium = m(t.title2),
        headlineSmall = m(t.title3),
        titleLarge = m(t.title2),
        titleMedium = m(t.headline),
        titleSmall = m(t.subheadline),
        bodyLarge = m(t.body),
        bodyMedium = m(t.callout),
        bodySmall = m(t.footnote),
        labelLarge = m(t.subheadline),
        labelMedium = m(t.caption),
        labelSmall = m(t.caption2),
    )
}
