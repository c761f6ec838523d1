/*
 * Holds the chosen preset and the follow-system flag, and picking a preset always turns following
 * the system off.
 */
package com.galvono.app.ui.theme

data class ThemePreference(
    val preset: ThemePreset = ThemePreset.Emerald,
    val followSystem: Boolean = false
) {
    fun selectPreset(target: ThemePreset): ThemePreference = copy(
        preset = target,
        followSystem = false
    )
}
