/*
 * Checks that the voice submit callback from rememberAlarmAwareVoiceSubmit sends an alarm sentence
 * to the alarm store and passes any other sentence to the search lambda it wraps. Each test starts
 * the stub backend and resets the assistant before composing.
 */
package com.galvono.app.alarm

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import com.galvono.testing.StubBackend
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.galvono.testing.mainThreadComposeRule

/** Voice text from home goes to the alarm assistant when it is an alarm sentence, else to search. */
@RunWith(RobolectricTestRunner::class)
class VoiceSubmitTest {
    @get:Rule val compose = mainThreadComposeRule()

    @Before fun setUp() {
        StubBackend.ensureRunning()
        resetAssistant()
    }

    @Test fun alarmSentenceGoesToTheAssistantAnythingElseToSearch() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val searched = mutableListOf<String>()
        lateinit var submit: (String) -> Unit
        // submit exists only after composition has run, so it is called later inside runOnIdle on
        // the main thread.
        compose.setContent { submit = rememberAlarmAwareVoiceSubmit { searched += it } }
        compose.runOnIdle {
            submit("五分钟后叫我")
            submit("北京天气怎么样")
        }
        val item = AlarmTestSupport.await { runBlocking { AlarmStore.get(app).list() }.singleOrNull() }
        AlarmTestSupport.await { searched.takeIf { it.isNotEmpty() } }
        assertEquals(listOf("北京天气怎么样"), searched)
        // A five-minute alarm set moments earlier leaves just under 5 minutes, so the range allows
        // for the time the waits took.
        val minutes = (item.triggerAtMillis - System.currentTimeMillis()) / 60_000.0
        assert(minutes in 4.0..5.0) { "rings in $minutes min" }
    }
}
