/*
 * Tests the ringing screen with Compose under Robolectric. Entries put into RingingRegistry are
 * what the page shows. Each user action is observed as a service start intent carrying an
 * AlarmIntents action and extras. Clearing the registry from the test plays the service's part and
 * should make the activity finish. The voice test installs a recognizer service and the
 * RECORD_AUDIO grant so the hold-to-talk bar can run, then checks the pause, snooze and resume
 * intents in that order.
 */
package com.galvono.app.alarm

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvono.testing.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import com.galvono.testing.mainThreadEmptyComposeRule

/** The ringing screen: snooze and dismiss buttons, the volume key and voice. */
@RunWith(AndroidJUnit4::class)
class AlarmRingingActivityTest {
    /**
     * Nodes are looked up through this rule while ActivityScenario owns the activity.
     */
    @get:Rule
    val compose = mainThreadEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * reset also clears RingingRegistry and fullPageVisible, which the page reads when it
     * launches.
     */
    @Before
    fun setUp() = AlarmTestSupport.reset()

    /**
     * On each try this waits for Compose to go idle, then drains started services until one has
     * the action. Intents ahead of it are consumed, so calls must follow the order in which
     * actions were sent.
     */
    private fun sent(action: String): Intent = AlarmTestSupport.await {
        compose.waitForIdle()
        generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.action == action }
    }

    @Test
    fun buttonsAndVolumeKeySendTheirActionsAndPageClosesWhenNothingRings() {
        // Two entries, ids 7 and 8. The page shows the first and counts the second as one more
        // ringing.
        RingingRegistry.add(RingingAlarm(7L, "起床", AlarmType.ALARM, 7, 30, repeating = true, isSnooze = false, firedAtMillis = 0L))
        RingingRegistry.add(RingingAlarm(8L, "吃药", AlarmType.REMINDER, 7, 31, repeating = false, isSnooze = false, firedAtMillis = 0L))
        ActivityScenario.launch(AlarmRingingActivity::class.java).use { scenario ->
            assertTrue(RingingRegistry.fullPageVisible)
            compose.onNodeWithText("还有 1 个也在响").assertExists()

            // The 10-minute snooze button acts on the first ringing alarm, so its intent carries
            // id 7.
            compose.onNodeWithText("延后 10 分钟").performClick()
            sent(AlarmIntents.ACTION_SNOOZE).let {
                assertEquals(7L, it.getLongExtra(AlarmIntents.EXTRA_ALARM_ID, 0))
                assertEquals(10, it.getIntExtra(AlarmIntents.EXTRA_SNOOZE_MINUTES, 0))
            }

            // Its confirm dialog (material3 AlertDialog) reads a library string by id, which this build can't
            // resolve; the service side of stop-series is in AlarmRingingServiceTest.
            compose.onNodeWithText("以后不再响（关闭这组重复）").assertExists()

            // performScrollTo brings the button on screen before the click. Dismiss-all sends id
            // -1.
            compose.onNodeWithText("全部关闭").performScrollTo().performClick()
            assertEquals(-1L, sent(AlarmIntents.ACTION_DISMISS).getLongExtra(AlarmIntents.EXTRA_ALARM_ID, 0))

            lateinit var page: AlarmRingingActivity
            scenario.onActivity { activity ->
                page = activity
                // onKeyDown returning true shows the page consumes volume-down, and it sends the
                // same dismiss as the button.
                assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
            }
            assertEquals(-1L, sent(AlarmIntents.ACTION_DISMISS).getLongExtra(AlarmIntents.EXTRA_ALARM_ID, 0))

            // The service empties the registry; the page closes itself.
            RingingRegistry.clear()
            // Compose must recompose after the registry change before the page can react and call
            // finish.
            compose.waitForIdle()
            // takeIf turns false into null, so await keeps polling until the activity is
            // finishing.
            AlarmTestSupport.await { page.isFinishing.takeIf { it } }
        }
    }

    @Test
    fun holdToTalkPausesTheSoundAndASpokenSnoozeReachesTheService() {
        // The voice turn is also offered as a training sample to the backend.
        StubBackend.ensureRunning()
        // A system recognizer on the device, and the microphone granted.
        val asr = ComponentName("com.example.asr", "com.example.asr.AsrService")
        // A service answering the RecognitionService interface lets SpeechRecognizer find a
        // recognizer on the device.
        shadowOf(app.packageManager).addServiceIfNotPresent(asr)
        shadowOf(app.packageManager).addIntentFilterForService(asr, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        RingingRegistry.add(RingingAlarm(7L, "起床", AlarmType.ALARM, 7, 30, repeating = false, isSnooze = false, firedAtMillis = 0L))
        ActivityScenario.launch(AlarmRingingActivity::class.java).use {
            val bar = compose.onNodeWithContentDescription("按住说话，松开完成，上滑取消")
            // Only the press is sent, so the bar stays held while the partial result arrives.
            bar.performTouchInput { down(center) }
            compose.onNodeWithText("松开即可").assertExists()
            // The sound is paused as soon as the hold starts, before any speech is recognised.
            sent(AlarmIntents.ACTION_VOICE_PAUSE)
            // The partial result goes to the newest recognizer, the one the bar created on press.
            Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                .triggerOnPartialResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("再睡十分钟")) })
            // Releasing ends the turn. The spoken 10-minute snooze reaches the service with id -1
            // rather than the alarm's id.
            bar.performTouchInput { up() }
            compose.waitForIdle()
            sent(AlarmIntents.ACTION_SNOOZE).let {
                assertEquals(-1L, it.getLongExtra(AlarmIntents.EXTRA_ALARM_ID, 0))
                assertEquals(10, it.getIntExtra(AlarmIntents.EXTRA_SNOOZE_MINUTES, 0))
            }
            // Resume follows the snooze in the queue, so it is read after it.
            sent(AlarmIntents.ACTION_VOICE_RESUME)
        }
    }
}
