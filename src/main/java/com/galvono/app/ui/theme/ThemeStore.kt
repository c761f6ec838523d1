/*
 * Holds the app-wide theme preference in Compose state, so composables that read it recompose when
 * it changes, and keeps it in SharedPreferences. Until ensureInitialized runs, preference holds
 * the defaults. That method loads the saved values once and activates the stored preset's bundle.
 * update and setFollowSystem change the state, activate a bundle and save through apply, which
 * writes asynchronously.
 */
package com.galvono.app.ui.theme

import android.content.Context
import androidx.compose.runtime.mutableStateOf

object ThemeStore {

    private const val PREFS_NAME = "yimu_theme_prefs"
    private const val KEY_PRESET = "preset"
    private const val KEY_FOLLOW_SYSTEM = "follow_system"

    /**
     * Volatile lets the unlocked first check see a write made inside the lock on another thread.
     */
    @Volatile
    private var initialized = false

    private val preferenceState = mutableStateOf(ThemePreference())

    /** 当前用户主题偏好（含是否跟随系统）。 */
    var preference: ThemePreference
        get() = preferenceState.value
        private set(value) { preferenceState.value = value }

    fun ensureInitialized(context: Context) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val presetId = prefs.getString(KEY_PRESET, ThemePreset.Emerald.id)
            val followSystem = prefs.getBoolean(KEY_FOLLOW_SYSTEM, false)
            preference = ThemePreference(
                preset = ThemePreset.fromId(presetId),
                followSystem = followSystem
            )
            // The stored preset's bundle is activated here even when followSystem is true.
            setActiveThemeBundle(themeBundleOf(preference.preset))
            initialized = true
        }
    }

    fun update(context: Context, next: ThemePreference) {
        // Equal preferences, under data-class equality, skip both the state change and the disk
        // write.
        if (preference == next) return
        preference = next
        // While following the system, the active bundle is left unchanged here.
        if (!next.followSystem) {
            setActiveThemeBundle(themeBundleOf(next.preset))
        }
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PRESET, next.preset.id)
            .putBoolean(KEY_FOLLOW_SYSTEM, next.followSystem)
            .apply()
    }

    fun selectPreset(context: Context, preset: ThemePreset) {
        update(context, preference.selectPreset(preset))
    }

    /**
     * Unlike update, this always writes the state, and only the follow flag is saved. systemDark
     * goes to resolveEffectiveTheme to choose the bundle.
     */
    fun setFollowSystem(context: Context, followSystem: Boolean, systemDark: Boolean) {
        val next = preference.copy(followSystem = followSystem)
        preference = next
        val effective = resolveEffectiveTheme(next, systemDark)
        setActiveThemeBundle(themeBundleOf(effective))
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_FOLLOW_SYSTEM, followSystem)
            .apply()
    }
}
