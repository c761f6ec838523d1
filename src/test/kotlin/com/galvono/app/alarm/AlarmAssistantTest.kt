/*
 * Drives AlarmAssistant end to end under Robolectric against the stub backend, starting each test
 * from resetAssistant, which clears singletons through reflection. Tests submit sentences, then
 * pass AlarmTestSupport.await blocks that return null until the expected result shows in the
 * assistant's ui state, the AlarmStore list or the shadow AlarmManager. The banner composable is
 * set as content so its buttons can be clicked by their text. Spoken replies are read from the
 * last TextToSpeech shadow after its init is reported by hand. NoSpeechEngine replaces
 * TextToSpeech's init and shutdown for one test to record each engine built and shut down.
 */
package com.galvono.app.alarm

import android.app.AlarmManager
import android.app.Application
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.galvono.app.ui.alarm.AlarmAssistantBanner
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.galvono.testing.StubBackend
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import com.galvono.testing.mainThreadComposeRule

/** A sentence through AlarmAssistant.submit schedules the alarm, shows the banner and speaks the reply. */
@RunWith(RobolectricTestRunner::class)
class AlarmAssistantTest {
    @get:Rule val compose = mainThreadComposeRule()
    /**
     * A getter, so each use reads the current test's application rather than one kept from an
     * earlier test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before fun setUp() {
        StubBackend.ensureRunning()
        // Clearing first stops singletons bound to a previous test's application from being
        // reused.
        resetAssistant()
    }

    private fun alarms() = runBlocking { AlarmStore.get(app).list() }
    private fun ui() = AlarmAssistant.get(app).ui.value

    /** Robolectric's TextToSpeech never reports its init by itself: do it, then read what was spoken. */
    private fun spoken(): List<String> {
        // Waits until some TextToSpeech instance has been built.
        val tts = shadowOf(AlarmTestSupport.await { ShadowTextToSpeech.getLastTextToSpeechInstance() })
        // Init is reported only while TtsHelper is not ready, so a second call does not fire the
        // listener again.
        if (!readyTts()) tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        AlarmTestSupport.await { Unit }
        return tts.spokenTextList
    }

    @Test fun sentenceSetsTheAlarmAndTheBannerOffersListFixAndUndo() {
        var opened = false
        compose.setContent { AlarmAssistantBanner(onOpenAlarms = { opened = true }) }
        val assistant = AlarmAssistant.get(app)
        val searched = mutableListOf<String>()

        assistant.submit("明天早上七点叫我起床") { searched += it }
        AlarmTestSupport.await { ui()?.takeIf { it.tone == AlarmAssistant.Tone.Success } }
        val item = alarms().single()
        assertEquals(listOf(7, 0, "起床"), listOf(item.hour, item.minute, item.label))
        // LocalDate.toString gives the yyyy-MM-dd form that is compared with onceDate.
        assertEquals(LocalDate.now().plusDays(1).toString(), item.onceDate)
        val scheduled = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Ties the stored item to the system: some scheduled alarm fires at exactly the item's
        // trigger time.
        assertTrue(scheduled.any { it.triggerAtTime == item.triggerAtMillis })
        assertTrue(ui()!!.message, ui()!!.message.startsWith("已设闹钟：明天"))
        assertEquals("好的，明天早上7点叫你起床", spoken().last())
        assertTrue(searched.isEmpty())

        compose.onNodeWithText("查看全部").performClick()
        assertTrue(opened)
        // Undo removes the alarm entirely, as the empty list afterwards shows, rather than
        // disabling it.
        compose.onNodeWithText("撤销").performClick()
        AlarmTestSupport.await { ui()?.takeIf { it.message == "已撤销" } }
        assertTrue(alarms().isEmpty())

        // No AM/PM said: the banner offers the other half of the day.
        assistant.submit("明天7点叫我") {}
        AlarmTestSupport.await { ui()?.quickFix }
        assertTrue(ui()!!.message.contains("没说上午还是下午"))
        // The quick fix moves the ambiguous 7 to the other half of the day, 7 + 12 = 19.
        compose.onNodeWithText("改成 19:00").performClick()
        // singleOrNull requires exactly one alarm, so the fix replaces the 7:00 item instead of
        // adding a second one.
        AlarmTestSupport.await { alarms().singleOrNull()?.takeIf { it.hour == 19 } }

        // A question keeps the session open; the answer completes the alarm.
        assistant.submit("提醒我开会") {}
        AlarmTestSupport.await { ui()?.takeIf { it.message == "什么时候提醒你开会？" } }
        compose.onNodeWithText("算了").assertExists()
        // The reply holds only a time; the label comes from the pending question, and the test
        // expects an alarm "开会" at 15.
        assistant.submit("明天下午三点") {}
        AlarmTestSupport.await { alarms().firstOrNull { it.label == "开会" && it.hour == 15 } }
        // contains is used instead of last, since later replies may be spoken after the question.
        assertTrue(spoken().contains("什么时候提醒你开会？"))
    }

    @Test fun missingExactAlarmPermissionWaitsForItAndContinues() {
        compose.setContent { AlarmAssistantBanner(onOpenAlarms = {}) }
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        AlarmAssistant.get(app).submit("每天晚上八点提醒我吃药") {}
        AlarmTestSupport.await { ui()?.permission }
        assertEquals(AlarmPermission.EXACT_ALARM, ui()!!.permission)
        assertTrue(alarms().isEmpty())

        compose.onNodeWithText("去开启闹钟和提醒权限").performClick()
        // nextStartedActivity takes the intent the permission button started from the shadow's
        // queue.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started.action)

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // After the grant, "继续设置" resumes the same request without submitting the sentence again.
        compose.onNodeWithText("继续设置").performClick()
        AlarmTestSupport.await { ui()?.takeIf { it.tone == AlarmAssistant.Tone.Success } }
        val item = alarms().single()
        assertEquals(listOf(20, "吃药", AlarmType.REMINDER), listOf(item.hour, item.label, item.type))
        assertEquals(com.galvono.app.dialogue.RepeatRule.Daily, item.repeatRule)
    }

    @Test fun listCancelAndConfirmBeforeSwitchingAllOff() {
        val assistant = AlarmAssistant.get(app)
        assistant.submit("明天早上七点叫我起床") {}
        assistant.submit("每周一和周五下午三点提醒我开会") {}
        assistant.submit("每月十五号上午九点提醒我还款") {}
        // Waits until all three submits have landed in the store before querying.
        AlarmTestSupport.await { alarms().takeIf { it.size == 3 } }

        assistant.submit("明天有什么提醒") {}
        AlarmTestSupport.await { ui()?.takeIf { it.message.startsWith("共 ") } }
        assertTrue(ui()!!.message, ui()!!.message.contains("起床"))

        assistant.submit("关掉所有闹钟") {}
        AlarmTestSupport.await { ui()?.takeIf { it.message == "要关闭全部 3 个闹钟和提醒吗？" } }
        // Answers by choosing the offered choice whose utterance is "确定", not by submitting text.
        assistant.choose(ui()!!.choices.first { it.utterance == "确定" })
        AlarmTestSupport.await { ui()?.takeIf { it.message == "已关闭 3 个闹钟和提醒" } }
        // Switching all off keeps the three items but disables each one; the later cancel then
        // deletes one, leaving 2.
        assertTrue(alarms().none { it.enabled })

        assistant.submit("取消明天七点的闹钟") {}
        AlarmTestSupport.await { alarms().takeIf { it.size == 2 } }
    }

    /**
     * The shadow applies to this test only, replacing TextToSpeech's init and shutdown.
     */
    @Test @Config(shadows = [NoSpeechEngine::class])
    fun aPhoneWithoutASpeechEngineStaysQuietAndTriesAgainNextTime() {
        repeat(2) {
            TtsHelper.speak(app, "已设闹钟")
            // Idling the main looper runs any posted work before the next try.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Each try builds an engine, and each failed one is shut down.
        assertEquals(2, NoSpeechEngine.built.size)
        // The same instances, in the same order, so every engine that was built was also shut
        // down.
        assertEquals(NoSpeechEngine.built, NoSpeechEngine.shutDown)
    }
}

/** A phone with no working speech engine: TextToSpeech reports the failure inside its constructor. */
@Implements(TextToSpeech::class)
class NoSpeechEngine {
    @RealObject private lateinit var tts: TextToSpeech

    /**
     * Calls the private listener inside the constructor with ERROR, the way a phone with no speech
     * engine reports failure; the field is read by reflection.
     */
    @Implementation protected fun initTts(): Int {
        built += tts
        ReflectionHelpers.getField<TextToSpeech.OnInitListener>(tts, "mInitListener").onInit(TextToSpeech.ERROR)
        return TextToSpeech.ERROR
    }

    /**
     * Records the call without running the real shutdown.
     */
    @Implementation protected fun shutdown() {
        shutDown += tts
    }

    companion object {
        /**
         * Companion lists, so every shadowed instance appends to one shared record.
         */
        val built = mutableListOf<TextToSpeech>()
        val shutDown = mutableListOf<TextToSpeech>()
    }
}

/** Fresh alarm singletons, assistant and speech engine for a test's new application. */
internal fun resetAssistant() {
    AlarmTestSupport.reset()
    // Nulls the static instance field, so AlarmAssistant.get builds a new assistant for the new
    // application.
    AlarmAssistant::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    TtsHelper::class.java.getDeclaredField("engine").apply { isAccessible = true }
        .let { (it.get(TtsHelper) as java.util.concurrent.atomic.AtomicReference<*>).set(null) }
    // With ready false, the next engine has to be initialised again, which spoken() reports by
    // hand.
    TtsHelper::class.java.getDeclaredField("ready").apply { isAccessible = true }.setBoolean(TtsHelper, false)
}

/**
 * Reads the same private flag that spoken() checks before reporting init.
 */
private fun readyTts(): Boolean =
    TtsHelper::class.java.getDeclaredField("ready").apply { isAccessible = true }.getBoolean(TtsHelper)
