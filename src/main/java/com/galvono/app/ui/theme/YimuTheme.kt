package com.galvono.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState

/**
 * The bundle every YimuColors / YimuText / YimuGradients read goes to. It is snapshot state, so
 * composables that read a token recompose when another bundle is set.
 */
private val activeBundleState = mutableStateOf(themeBundleOf(ThemePreset.Emerald))

val activeThemeBundle: YimuThemeBundle
    get() = activeBundleState.value

fun setActiveThemeBundle(bundle: YimuThemeBundle) {
    activeBundleState.value = bundle
}

/**
 * The preset in force: the chosen preset, or while following the system, the dark preset at night
 * and the chosen light preset (Emerald if the chosen one is dark) by day.
 */
fun resolveEffectiveTheme(preference: ThemePreference, isSystemDark: Boolean): ThemePreset {
    if (!preference.followSystem) return preference.preset
    return if (isSystemDark) {
        if (preference.preset.isDark) preference.preset else ThemePreset.Obsidian
    } else {
        if (preference.preset.isDark) ThemePreset.Emerald else preference.preset
    }
}

/**
 * App theme: applies the active bundle's Material colour scheme and typography, and tells
 * [onDark] whether the theme in force is dark (for the system bar icons). While the preference
 * follows the system, the bundle is switched here whenever the system mode changes.
 */
@Composable
fun YimuTheme(
    onDark: (Boolean) -> Unit = {},
    content: @Composable () -> Unit,
) {
    val isSystemDark = isSystemInDarkTheme()
    val preference = ThemeStore.preference
    if (preference.followSystem) {
        val effective = resolveEffectiveTheme(preference, isSystemDark)
        if (activeThemeBundle.preset != effective) setActiveThemeBundle(themeBundleOf(effective))
    }
    val bundle = activeThemeBundle
    val isDark = bundle.colors.isDark
    val currentOnDark by rememberUpdatedState(onDark)
    LaunchedEffect(isDark) { currentOnDark(isDark) }
    MaterialTheme(
        colorScheme = bundle.materialColorScheme,
        typography = bundle.materialTypography,
        content = content,
    )
}
