package com.galvono.app.alarm

import androidx.test.core.app.ApplicationProvider
import com.galvono.app.YimuApp
import com.galvono.core.device.DeviceIdStore
import com.galvono.testing.StubBackend
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Every voice turn's sample reaches the backend (POST me/alarm-samples); the model helper: the backend
 * replacement's alarm model never understands, so the turn goes on with the rule parser.
 */
@RunWith(RobolectricTestRunner::class)
class AlarmSampleUploadTest {
    @Before fun setUp() = resetAssistant()

    @Test fun eachTurnPostsItsSampleAndTheModelStandInFallsBackToTheRules() {
        StubBackend.ensureRunning()
        val app = ApplicationProvider.getApplicationContext<YimuApp>()
        val device = runBlocking { DeviceIdStore(app).getOrCreate() }
        // The backend replacement logs each request; count this device's sample posts.
        val log = File(System.getProperty("java.io.tmpdir"), "yimu-stub-${java.net.URL(StubBackend.baseUrl).port}.log")
        fun posted() = log.takeIf { it.exists() }?.readLines()
            ?.count { it.startsWith("POST /api/v1/me/alarm-samples -> 204 [$device]") } ?: 0
        fun asked() = log.takeIf { it.exists() }?.readLines()
            ?.count { it.startsWith("POST /api/v1/me/alarm-intent -> 200 [$device]") } ?: 0
        val assistant = AlarmAssistant.get(app)

        // "下班后" is beyond the rules, so the model is asked; its stand-in declines and the rules ask for a time.
        assistant.submit("下班后提醒我取快递") {}
        AlarmTestSupport.await(10_000) { assistant.ui.value?.takeIf { it.tone == AlarmAssistant.Tone.Asking } }
        assertEquals("什么时候提醒你取快递？", assistant.ui.value!!.message)
        assistant.submit("晚上七点") {}
        AlarmTestSupport.await(10_000) { runBlocking { AlarmStore.get(app).list() }.singleOrNull() }
        AlarmTestSupport.await(10_000) { posted().takeIf { it >= 2 } }
        assertEquals(1, asked())
    }
}
