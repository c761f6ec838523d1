/*
 * Tests VoiceInputDock's hold-to-talk and tap modes, its permission and error paths, and its
 * fall-back from the system recognizer to cloud recognition. The top-level helpers are internal,
 * and feedMicrophone is also used by the settings test. installRecognizer makes a recognition
 * service visible to the package manager. Recognizer fires results or errors on the latest
 * SpeechRecognizer shadow. feedMicrophone gives AudioRecord endless synthetic audio. setUp resets
 * the engine preference and the microphone for each test. dock() then composes the dock at the
 * bottom of a full-size box, and each test drives it by touch and checks both screen text and the
 * submitted list that onSubmit fills.
 */
package com.galvono.app.ui.voice

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.galvono.app.voice.VoiceAsrChoice
import com.galvono.app.voice.VoiceEnginePreference
import com.galvono.app.voice.VoiceEnginePreferenceStore
import com.galvono.core.device.DeviceIdStore
import com.galvono.core.network.ApiClient
import com.galvono.core.repository.YimuRepository
import com.galvono.testing.StubBackend
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import com.galvono.testing.mainThreadAndroidComposeRule

/**
 * The hold bar's content description. Every test finds the bar by it, and its absence marks tap
 * mode.
 */
private const val BAR = "按住说话，松开完成，上滑取消"

/** Installs a recognition service the package manager lists for RecognitionService.SERVICE_INTERFACE. */
internal fun installRecognizer(app: Application, label: String = "测试听写"): ComponentName {
    val cn = ComponentName("com.example.asr", "com.example.asr.AsrService")
    val pm = shadowOf(app.packageManager)
    // The label set here is the name the dock shows for a chosen system engine;
    // errorNamesTheChosenEngine looks for the default "测试听写".
    pm.addServiceIfNotPresent(cn).nonLocalizedLabel = label
    // Without this filter, queries for the recognition interface wouldn't list the service.
    pm.addIntentFilterForService(cn, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    return cn
}

/** The device's recognizer delivering a result or an error (the part Robolectric plays). */
internal object Recognizer {
    /**
     * Always targets the most recently created recognizer, so calls reach whichever instance the
     * dock made last.
     */
    private fun shadow(): ShadowSpeechRecognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    /**
     * Wraps the text as a one-item list under RESULTS_RECOGNITION, the key a recognition listener
     * reads results from.
     */
    private fun bundle(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }
    fun partial(text: String) = shadow().triggerOnPartialResults(bundle(text))
    fun final(text: String) = shadow().triggerOnResults(bundle(text))
    fun error(code: Int) = shadow().triggerOnError(code)
}

/** The microphone (AudioRecord) giving 16 kHz PCM: a quiet ramp, paced like a real device. */
internal fun feedMicrophone() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
    // Each read sleeps 10 ms to pace the stream and always fills the whole request. The bytes
    // count 0 to 63 and repeat, so a size of 130 gives 0..63, 0..63, 0, 1.
    override fun readInByteArray(a: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
        Thread.sleep(10)
        for (i in 0 until size) a[offset + i] = (i % 64).toByte()
        return size
    }
})

/** Another instance of the backend stand-in (stubs/server.js) whose asr/iflytek answers [text]. */
private fun stubAnswering(text: String): Pair<Process, String> {
    // Gets a free port number by binding port 0 and releasing the socket. That number is then
    // passed to the server through YIMU_STUB_PORT.
    val port = ServerSocket(0).use { it.localPort }
    // Walks up from the working directory through its parents to the first one containing
    // stubs/server.js. first throws if none does.
    val root = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/server.js").exists() }
    // The server's output goes to a per-port log file in the temp directory, so parallel servers
    // don't share a log.
    val process = ProcessBuilder("node", "stubs/server.js").directory(root).redirectErrorStream(true)
        .redirectOutput(File(System.getProperty("java.io.tmpdir"), "yimu-stub-asr-$port.log"))
        .apply { environment()["YIMU_STUB_PORT"] = "$port"; environment()["YIMU_STUB_ASR_TEXT"] = text }
        .start()
    val url = "http://127.0.0.1:$port/"
    // Polls asr/status up to 100 times, 100 ms apart, about ten seconds in all. runCatching turns
    // a refused connection into "not up yet".
    repeat(100) {
        val up = runCatching { (URL(url + "api/v1/asr/status").openConnection() as HttpURLConnection).responseCode == 200 }
        if (up.getOrDefault(false)) return process to url
        Thread.sleep(100)
    }
    // The process is destroyed before failing, so it doesn't outlive the test.
    process.destroy()
    error("stub did not start at $url")
}

@RunWith(RobolectricTestRunner::class)
class VoiceInputDockTest {
    @get:Rule val rule = mainThreadAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Every onSubmit call is appended in order. Tests compare the whole list, so an extra
     * submission fails them.
     */
    private val submitted = mutableListOf<String>()

    @Before fun setUp() {
        // The app's own repository (YimuApp) asks the backend stand-in for asr/status.
        StubBackend.ensureRunning()
        // Saving the default preference keeps an engine chosen by an earlier test from carrying
        // over.
        runBlocking { VoiceEnginePreferenceStore(app).save(VoiceEnginePreference()) }
        feedMicrophone()
    }

    /**
     * Compose state that starts null. Setting it after composition recomposes the dock with the
     * new repository.
     */
    private val repository = mutableStateOf<YimuRepository?>(null)

    private fun dock(autoStart: Boolean = false) {
        // At the foot of the screen, as the screens place it: the overlay grows upwards above the bar.
        rule.setContent {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
                VoiceInputDock(onSubmit = { submitted += it }, autoStartTapMode = autoStart, repository = repository.value)
            }
        }
        settle()
    }

    /** The user answers the system permission dialog; the result comes back the way the system delivers it. */
    private fun answerPermission(granted: Boolean): List<String> {
        // Holds the permissions and request code of the activity's last permission request.
        val ask = shadowOf(rule.activity).lastRequestedPermission
        if (granted) shadowOf(app).grantPermissions(*ask.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The extras carry the requested names and one result per name, all set to the same
        // granted or denied value.
        val data = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", ask.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(ask.requestedPermissions.size) { result })
        rule.runOnUiThread {
            // Called reflectively on the UI thread so the result reaches the activity's registered
            // result handler by the same route the system uses.
            ReflectionHelpers.callInstanceMethod<Any?>(
                rule.activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(Int::class.javaPrimitiveType, ask.requestCode),
                ClassParameter.from(Intent::class.java, data),
            )
        }
        return ask.requestedPermissions.toList()
    }

    private fun settle() {
        // Three rounds of a 100 ms sleep followed by an idle, so work that posts back to the main
        // thread has time to land before checks.
        repeat(3) { Thread.sleep(100); rule.waitForIdle() }
    }

    @Test fun holdShowsPartialTextReleaseSubmitsNormalisedQueryAndSwipeUpCancels() {
        installRecognizer(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        dock()
        val bar = rule.onNodeWithContentDescription(BAR)
        bar.performTouchInput { down(center) }
        rule.onNodeWithText("松开即可").assertExists()
        Recognizer.partial("上海，今天 天气？")
        rule.onNodeWithText("上海，今天 天气？").assertExists()
        rule.onNodeWithText("上滑取消这次输入").assertExists()
        bar.performTouchInput { up() }
        rule.waitForIdle()
        // The partial "上海，今天 天气？" is submitted as "上海今天 天气": the full-width comma and question
        // mark are dropped and the inner space is kept.
        assertEquals(listOf("上海今天 天气"), submitted)
        rule.onNodeWithText("上海，今天 天气？").assertDoesNotExist()

        // Swipe up past 64 dp while holding: armed to cancel, release submits nothing.
        bar.performTouchInput { down(center); moveBy(Offset(0f, -80f * density)) }
        Recognizer.partial("黄金价格")
        rule.onNodeWithText("松开取消").assertExists()
        rule.onNodeWithText("松开取消这次输入").assertExists()
        bar.performTouchInput { up() }
        rule.waitForIdle()
        // Still one submission: the cancelled hold added nothing, and its recognizer was
        // destroyed.
        assertEquals(1, submitted.size)
        rule.onNodeWithText("黄金价格").assertDoesNotExist()
        assertTrue(Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed)
    }

    @Test fun tapModeFinishesWithDoneAndTheFinalResult() {
        installRecognizer(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // autoStart begins listening in tap mode with no touch at all.
        dock(autoStart = true)
        // Tap mode: the hold bar is hidden, the overlay offers 取消 / 完成.
        rule.onNodeWithContentDescription(BAR).assertDoesNotExist()
        rule.onNodeWithText("正在听…").assertExists()
        Recognizer.partial("上证")
        // 完成 is tapped before the final result. The partial stays shown until the final arrives,
        // and that final is then submitted without its full stop.
        rule.onNodeWithText("完成").performClick()
        rule.onNodeWithText("上证").assertExists()
        Recognizer.final("上证指数。")
        rule.waitForIdle()
        assertEquals(listOf("上证指数"), submitted)
        rule.onNodeWithContentDescription(BAR).assertExists()
    }

    @Test fun microphonePermissionDeniedOffersSettingsAndGrantStartsTapListening() {
        installRecognizer(app)
        dock()
        val bar = rule.onNodeWithContentDescription(BAR)
        bar.performTouchInput { down(center); up() }
        // Tapping without the permission triggers a request for the microphone alone. A denial
        // shows the message and the settings link.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), answerPermission(granted = false))
        rule.onNodeWithText("需要麦克风权限才能语音输入，仍可打字搜索").assertExists()
        rule.onNodeWithText("去设置").performClick()
        val opened = shadowOf(rule.activity).nextStartedActivity
        // 去设置 opens this app's details page in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        assertEquals("package:" + app.packageName, opened.dataString)

        // The second tap is granted, and the dock goes straight into tap listening, shown by 完成.
        bar.performTouchInput { down(center); up() }
        answerPermission(granted = true)
        rule.waitForIdle()
        rule.onNodeWithText("完成").assertExists()
        Recognizer.final("黄金价格")
        rule.waitForIdle()
        assertEquals(listOf("黄金价格"), submitted)
    }

    @Test fun errorNamesTheChosenEngine() {
        val cn = installRecognizer(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Choosing the system engine by its flattened component name makes the dock show that
        // service's label while listening.
        runBlocking { VoiceEnginePreferenceStore(app).save(VoiceEnginePreference(VoiceAsrChoice.System, cn.flattenToString())) }
        dock()
        val bar = rule.onNodeWithContentDescription(BAR)
        bar.performTouchInput { down(center) }
        rule.onNodeWithText("测试听写").assertExists()
        // A network error arrives while the bar is still held. Releasing afterwards submits
        // nothing and shows the system-engine failure message.
        Recognizer.error(SpeechRecognizer.ERROR_NETWORK)
        bar.performTouchInput { up() }
        rule.onNodeWithText("系统听写失败，可换一个引擎或改用打字").assertExists()
        assertTrue(submitted.isEmpty())
    }

    @Test fun autoFallsBackToCloudWhenTheSystemEngineFailsBeforeAnyText() {
        installRecognizer(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A separate backend process whose asr/iflytek answers "上海天气。". The finally block destroys
        // it even when an assertion fails.
        val (stub, url) = stubAnswering("上海天气。")
        try {
            dock()
            // The repository handed in later is the one that recognises.
            repository.value = YimuRepository(ApiClient(app, url, DeviceIdStore(app)).api)
            settle()
            val bar = rule.onNodeWithContentDescription(BAR)
            bar.performTouchInput { down(center) }
            rule.onNodeWithText("系统听写").assertExists()
            // The error comes before any partial text. In auto mode, that is the case that hands
            // over to cloud recognition.
            Recognizer.error(SpeechRecognizer.ERROR_NETWORK)
            // The recorder opens the microphone 280 ms after the system recognizer is torn down.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            rule.waitForIdle()
            // asr/status offers iflytek and tencent: the cloud caption names both.
            rule.onNodeWithText("云端听写").assertExists()
            // Holds for 300 ms so the recorder captures audio before release.
            Thread.sleep(300)
            bar.performTouchInput { up() }
            // The recording goes to asr/iflytek; its transcript is submitted, normalised.
            repeat(100) { if (submitted.isEmpty()) { Thread.sleep(100); rule.waitForIdle() } }
            // The server's "上海天气。" arrives without its full stop.
            assertEquals(listOf("上海天气"), submitted)
        } finally {
            stub.destroy()
        }
    }
}
