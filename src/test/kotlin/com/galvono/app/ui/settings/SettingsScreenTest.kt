/*
 * Checks the voice-engine and alarm settings of SettingsScreen across a first opening and a
 * reopening. On the first opening, a saved system engine that the package manager doesn't list is
 * reverted to the default preference. The test then picks a cloud engine and records through the
 * dock with the fed microphone. Next it flips two alarm switches and opens the alarms screen. The
 * screen is wrapped in key(generation), so bumping generation throws away its composition state
 * and builds it anew. That proves the choices come back from the stores, not from remembered UI
 * state.
 */
package com.galvono.app.ui.settings

import android.Manifest
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.galvono.app.alarm.AlarmHardwareButtonsStore
import com.galvono.app.alarm.AlarmSpeechStore
import com.galvono.app.ui.voice.feedMicrophone
import com.galvono.app.voice.VoiceAsrChoice
import com.galvono.app.voice.VoiceEnginePreference
import com.galvono.app.voice.VoiceEnginePreferenceStore
import com.galvono.core.device.DeviceIdStore
import com.galvono.core.network.ApiClient
import com.galvono.core.network.BackendAddress
import com.galvono.core.repository.YimuRepository
import com.galvono.testing.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.galvono.testing.mainThreadAndroidComposeRule

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = mainThreadAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The same preference store the screen uses through the application context, so the test can
     * save to it and read from it directly.
     */
    private val store = VoiceEnginePreferenceStore(app)

    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun engineChoiceAndSwitchesAreKeptAndAGoneEngineRevertsToAuto() {
        StubBackend.ensureRunning()
        val repo = YimuRepository(ApiClient(app, BackendAddress.baseUrl, DeviceIdStore(app)).api)
        // A system engine that is no longer installed was chosen before.
        runBlocking { store.save(VoiceEnginePreference(VoiceAsrChoice.System, "com.gone/.Recognizer")) }
        // Counts onOpenAlarms calls; exactly one is expected after one click.
        var alarmsOpened = 0
        // Compose state, so changing it from the test makes the key change and the screen
        // recompose from scratch.
        var generation by mutableIntStateOf(0)
        rule.setContent {
            key(generation) { SettingsScreen(repo, onBack = {}, onOpenAlarms = { alarmsOpened++ }) }
        }
        waitForText("原引擎不可用，已改回自动")
        // The revert is stored as well as shown: the stored value equals a default-constructed
        // preference.
        assertEquals(VoiceEnginePreference(), runBlocking { store.current() })
        // Cloud detection through asr/status: both providers are offered.
        waitForText("可用")
        rule.onNodeWithText("正在用：自动（系统 → 云端）").assertExists()
        // No recognition service is registered in this test, so the screen reports no system
        // engine.
        rule.onNodeWithText("未发现系统识别引擎，可改用云端或打字").assertExists()

        rule.onNodeWithText("讯飞听写").performScrollTo().performClick()
        // The save from the click is awaited by polling the store, for up to five seconds.
        rule.waitUntil(5_000) { runBlocking { store.current() }.choice == VoiceAsrChoice.Iflytek }
        rule.onNodeWithText("原引擎不可用，已改回自动").assertDoesNotExist()
        rule.onNodeWithText("正在用：讯飞听写").assertExists()

        // The test dock now records for 讯飞听写; the stand-in's asr/iflytek answers an empty transcript
        // (YIMU_STUB_ASR_TEXT unset), which the dock reports as not heard.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Gives AudioRecord a synthetic source before the bar is pressed. The sleep and idle let
        // work started elsewhere post back to the main thread.
        feedMicrophone()
        Thread.sleep(200)
        rule.waitForIdle()
        val bar = rule.onNodeWithContentDescription("按住说话，松开完成，上滑取消")
        bar.performTouchInput { down(center) }
        rule.onNodeWithText("正在听…").assertExists()
        // Two nodes carry the engine name while listening: its row in the list and the caption in
        // the overlay.
        rule.onAllNodesWithText("讯飞听写", useUnmergedTree = true).assertCountEquals(2) // the row and the overlay caption
        // The hold lasts 300 ms so the recorder reads some audio before release. With 10 ms per
        // read, that is roughly thirty reads.
        Thread.sleep(300)
        bar.performTouchInput { up() }
        waitForText("没听清，请再说一次或改用打字")

        // Each click flips one switch. Afterwards volume dismissal and speech are off, while power
        // dismissal, untouched, is still on.
        rule.onNodeWithText("音量键关闭闹钟").performScrollTo().performClick()
        rule.onNodeWithText("语音播报").performScrollTo().performClick()
        rule.waitForIdle()
        assertFalse(AlarmHardwareButtonsStore.volumeDismisses(app))
        assertTrue(AlarmHardwareButtonsStore.powerDismisses(app))
        assertFalse(AlarmSpeechStore.speaks(app))

        rule.onNodeWithText("查看和添加闹钟").performScrollTo().performClick()
        // One click opens alarms once.
        assertEquals(1, alarmsOpened)

        // Opened again: the stored choice and switches come back.
        generation++
        rule.waitForIdle()
        waitForText("可用")
        rule.onNodeWithText("正在用：讯飞听写").assertExists()
        rule.onNodeWithContentDescription("已选择", useUnmergedTree = true)
            .assert(hasAnySibling(hasText("讯飞听写")))
        // After reopening, volume dismissal is still off, showing it was stored. Turning power off
        // now leaves both switches off.
        rule.onNodeWithText("关机键关闭闹钟").performScrollTo().performClick()
        rule.waitForIdle()
        assertFalse(AlarmHardwareButtonsStore.volumeDismisses(app))
        assertFalse(AlarmHardwareButtonsStore.powerDismisses(app))
    }
}
