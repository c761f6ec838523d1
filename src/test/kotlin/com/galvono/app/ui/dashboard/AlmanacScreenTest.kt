/*
 * Drives the almanac screen for one item against the stub backend, through the real repository and
 * network client. It waits for the current month header, today's detail lines and the lunar line,
 * then sends feedback and waits for the acknowledgement. Finally it steps to the next month and
 * waits for that month's header. Every wait polls the semantics tree for up to ten seconds.
 */
package com.galvono.app.ui.dashboard

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.galvono.core.device.DeviceIdStore
import com.galvono.core.network.ApiClient
import com.galvono.core.network.BackendAddress
import com.galvono.core.repository.YimuRepository
import com.galvono.testing.StubBackend
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.galvono.testing.mainThreadAndroidComposeRule

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AlmanacScreenTest {
    @get:Rule val rule = mainThreadAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Polls for any node whose text contains the given string. On timeout it prints the unmerged
     * semantics tree to stderr before rethrowing, so the failure shows what the screen held
     * instead.
     */
    private fun waitText(text: String) = try { rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    } } catch (e: Throwable) { System.err.println(rule.onRoot(useUnmergedTree = true).printToString()); throw e }

    @Test
    fun monthViewWithDayDetail_nextMonth_andFeedback() {
        StubBackend.ensureRunning()
        // The stub backend is started before the client is built against BackendAddress.baseUrl,
        // and the device-id store's cache is warmed synchronously before it is handed to the
        // client.
        val repository = YimuRepository(ApiClient(app, BackendAddress.baseUrl, DeviceIdStore(app).also { it.warmCacheBlocking() }).api)
        rule.setContent { AlmanacScreen(repository, itemId = "120", onBack = {}) }
        // The expected header is computed in the Asia/Shanghai zone, so near midnight the test's
        // month follows that zone rather than the JVM default.
        val today = LocalDate.now(ZoneId.of("Asia/Shanghai"))
        waitText("${today.year}年${today.monthValue}月")
        // Today's detail: 宜/忌 and the lunar line, computed by the backend.
        waitText("宜　")
        waitText("忌　")
        waitText("农历")
        // The feedback field and the send button may sit below the month grid, so each is scrolled
        // into view before the text is replaced and the button clicked.
        rule.onNode(hasSetTextAction()).performScrollTo().performTextReplacement("宜忌写反了")
        rule.onNode(hasText("发送反馈")).performScrollTo().performClick()
        waitText("已收到，谢谢")
        // The first of today's month plus one month. In the twelfth month this rolls over, so the
        // expected header becomes the following year with 1月.
        val next = today.withDayOfMonth(1).plusMonths(1)
        rule.onNode(hasText("下月 >")).performScrollTo().performClick()
        waitText("${next.year}年${next.monthValue}月")
    }
}
