/*
 * Checks that choosing a theme preset, or following the system mode, changes several things
 * together: the colour, text and gradient tokens, the Material colour scheme, the section's label,
 * and the stored preferences. ThemeStore is a process-wide object whose preference is written to
 * the "yimu_theme_prefs" shared preferences. The first test composes YimuTheme with a probe text
 * that prints background colours in hex. It clicks presets in ThemeAppearanceSection and compares
 * the tokens with each preset's preview colours. The second test checks resolveEffectiveTheme
 * directly, then ThemeStore, then YimuTheme under the night qualifier.
 */
package com.galvono.app.ui.theme

import android.app.Application
import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.galvono.testing.mainThreadAndroidComposeRule

/** A preset or "follow system" chosen in Settings (ThemeAppearanceSection) or ThemeStore recolours the tokens. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ThemeSwitchTest {
    /** The aapt-built package lacks the test host activity, so it is registered before launch. */
    @get:Rule(order = 0) val host = object : ExternalResource() {
        // order = 0 makes this run before the compose rule at order = 1, so the activity is
        // registered by the time that rule launches it.
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1) val rule = mainThreadAndroidComposeRule<ComponentActivity>()

    /**
     * A getter, so each use asks ApplicationProvider for the context afresh.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = context.getSharedPreferences("yimu_theme_prefs", Context.MODE_PRIVATE)

    /**
     * Resets both the stored preference and the active bundle, because the tests assert on each of
     * them separately.
     */
    @Before
    fun resetToEmerald() {
        // ThemeStore is a process-wide object: start every test from the default preset.
        ThemeStore.ensureInitialized(context)
        ThemeStore.update(context, ThemePreference(ThemePreset.Emerald, followSystem = false))
        setActiveThemeBundle(themeBundleOf(ThemePreset.Emerald))
    }

    /**
     * Formats ARGB as eight upper-case hex digits, for example opaque white 0xFFFFFFFF gives
     * "#FFFFFFFF". This makes the probe's text exact and comparable.
     */
    private fun hex(argb: Int) = "#%08X".format(argb)

    @Test
    fun presetChosenInSettingsRecoloursEveryToken() {
        // Captured while Emerald is active, so it can later be shown to have changed.
        val emeraldCrystal = YimuGradients.cardCrystal
        rule.setContent {
            YimuTheme {
                Column {
                    // Stands in for any screen: it reads the tokens while composing.
                    Text("probe bg=${hex(YimuColors.background.toArgb())} m=${hex(MaterialTheme.colorScheme.background.toArgb())}")
                    ThemeAppearanceSection()
                }
            }
        }
        val emerald = ThemePreset.Emerald
        // A substring match, since the probe also prints the Material background after "m=".
        rule.onNodeWithText("probe bg=${hex(emerald.previewBg.toArgb())}", substring = true).assertExists()
        rule.onNodeWithText("当前：经典翡翠").assertExists()

        rule.onNodeWithContentDescription("切换主题为曜石暗黑").performClick()
        rule.waitForIdle()

        val dark = ThemePreset.Obsidian
        assertEquals(dark, ThemeStore.preference.preset)
        assertEquals(dark, activeThemeBundle.preset)
        assertTrue(YimuColors.isDark)
        assertEquals(dark.previewBg, YimuColors.background)
        assertEquals(dark.previewCard, YimuColors.surface)
        assertEquals(dark.previewAccent, YimuColors.accent)
        assertEquals(dark.previewText, YimuColors.textPrimary)
        assertEquals(dark.previewText, YimuText.body.color)
        assertEquals(dark.previewText, YimuText.Title2.color) // the ringing screen's spelling
        // Captions use the muted colour, not the primary text colour.
        assertEquals(YimuColors.textMuted, YimuText.caption.color)
        assertNotEquals(emeraldCrystal, YimuGradients.cardCrystal)
        // Gradients come from the dark preset's own bundle, not just a recoloured copy of
        // Emerald's.
        assertEquals(themeBundleOf(dark).gradients.Green, YimuGradients.green)
        // The screen recomposed with the new colours, Material's scheme included.
        rule.onNodeWithText(
            "probe bg=${hex(dark.previewBg.toArgb())} m=${hex(dark.previewBg.toArgb())}",
        ).assertExists()
        rule.onNodeWithText("当前：曜石暗黑").assertExists()
        assertEquals("obsidian", prefs.getString("preset", null))
        // The default passed is true, so this only passes if "follow_system" was actually written
        // as false.
        assertFalse(prefs.getBoolean("follow_system", true))

        // And back to a light preset.
        rule.onNodeWithContentDescription("切换主题为深海金融").performClick()
        rule.waitForIdle()
        assertFalse(YimuColors.isDark)
        assertEquals(ThemePreset.Ocean.previewAccent, YimuColors.accent)
        assertEquals(ThemePreset.Ocean.previewText, YimuText.headline.color)
        assertEquals("ocean", prefs.getString("preset", null))
        rule.onNodeWithText("probe bg=${hex(ThemePreset.Ocean.previewBg.toArgb())}", substring = true).assertExists()
    }

    @Test
    @Config(qualifiers = "night")
    fun followSystemPicksDarkAtNightAndTheChosenLightPresetByDay() {
        // The rule itself: a chosen preset wins unless following the system.
        val paper = ThemePreference(ThemePreset.Paper)
        // Worked cases: Paper not following gives Paper even at night. Paper following gives
        // Obsidian at night and Paper by day. Obsidian following by day gives Emerald, because a
        // dark preset can't be the day theme.
        assertEquals(ThemePreset.Paper, resolveEffectiveTheme(paper, isSystemDark = true))
        val followPaper = paper.copy(followSystem = true)
        assertEquals(ThemePreset.Obsidian, resolveEffectiveTheme(followPaper, isSystemDark = true))
        assertEquals(ThemePreset.Paper, resolveEffectiveTheme(followPaper, isSystemDark = false))
        val followObsidian = ThemePreference(ThemePreset.Obsidian, followSystem = true)
        assertEquals(ThemePreset.Emerald, resolveEffectiveTheme(followObsidian, isSystemDark = false))
        // Picking a preset turns following off again.
        assertFalse(followPaper.selectPreset(ThemePreset.Ocean).followSystem)

        // Through ThemeStore: the preset is kept, the active bundle follows the system mode.
        ThemeStore.selectPreset(context, ThemePreset.Paper)
        // systemDark is passed explicitly. The active bundle becomes Obsidian, while the kept
        // preset stays Paper.
        ThemeStore.setFollowSystem(context, true, systemDark = true)
        assertEquals(ThemePreset.Obsidian, activeThemeBundle.preset)
        assertEquals(ThemePreset.Paper, ThemeStore.preference.preset)
        // The default passed is false, so the key must really hold true.
        assertTrue(prefs.getBoolean("follow_system", false))
        assertEquals("paper", prefs.getString("preset", null))

        // YimuTheme under the night-mode system (this test's qualifiers) switches the bundle itself and reports dark;
        // turning following off in Settings goes back to the kept preset.
        ThemeStore.setFollowSystem(context, true, systemDark = false)
        assertEquals(ThemePreset.Paper, activeThemeBundle.preset)
        // Collects every onDark value; the last entry is the current mode.
        val reported = mutableListOf<Boolean>()
        rule.setContent {
            YimuTheme(onDark = { reported += it }) {
                Column {
                    Text("probe bg=${hex(YimuColors.background.toArgb())}")
                    ThemeAppearanceSection()
                }
            }
        }
        rule.waitForIdle()
        assertEquals(ThemePreset.Obsidian, activeThemeBundle.preset)
        assertEquals(true, reported.last())
        rule.onNodeWithText("当前：跟随系统（曜石暗黑）").assertExists()
        rule.onNodeWithText("probe bg=${hex(ThemePreset.Obsidian.previewBg.toArgb())}").assertExists()

        // Clicking the follow toggle turns following off. The bundle returns to the kept Paper,
        // and onDark then reports false.
        rule.onNodeWithContentDescription("跟随系统深浅色").performClick()
        rule.waitForIdle()
        assertFalse(ThemeStore.preference.followSystem)
        assertEquals(ThemePreset.Paper, activeThemeBundle.preset)
        assertEquals(false, reported.last())
        rule.onNodeWithText("probe bg=${hex(ThemePreset.Paper.previewBg.toArgb())}").assertExists()
    }
}
