/*
 * Drives the find-web screen against the stub backend with Robolectric's WebView, which loads
 * nothing. The test reads the last URL the screen asked it to load and plays the page's side by
 * calling the WebView client callbacks itself. One test walks a search from the chosen engine,
 * through a new-window result, address entry and a main-frame error, to saving the page as a home
 * web link. The other checks that a switched engine is stored and reused on the next visit.
 */
package com.galvono.app.ui.search

import android.app.Application
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.galvono.app.web.FindWebEngine
import com.galvono.app.web.FindWebEngineStore
import com.galvono.core.device.DeviceIdStore
import com.galvono.core.network.ApiClient
import com.galvono.core.network.BackendAddress
import com.galvono.core.repository.YimuRepository
import com.galvono.testing.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.galvono.testing.mainThreadAndroidComposeRule

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FindWebScreenTest {
    @get:Rule val rule = mainThreadAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun repo(): YimuRepository {
        StubBackend.ensureRunning()
        return YimuRepository(ApiClient(app, BackendAddress.baseUrl, DeviceIdStore(app).also { it.warmCacheBlocking() }).api)
    }

    /**
     * Searches the activity's view tree depth-first for the first WebView, returning null while
     * none is attached.
     */
    private fun webView(): WebView? {
        fun find(v: View): WebView? = when (v) {
            is WebView -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(rule.activity.window.decorView)
    }

    /**
     * Robolectric's shadow records the URL of the last load call, so this is what the screen asked
     * for, not a page that actually loaded.
     */
    private fun lastLoaded(): String? = webView()?.let { shadowOf(it).lastLoadedUrl }

    private fun waitLoaded(url: String) = rule.waitUntil(10_000) { lastLoaded() == url }

    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** The page's part, which the device's WebView plays: the client callbacks for the main frame. */
    private fun page(url: String, fails: Boolean = false) {
        // The callbacks run on the UI thread in the order a load produces them (started, an
        // optional main-frame error, finished), and waitForIdle then lets the screen recompose.
        val web = webView()!!
        val client = shadowOf(web).webViewClient
        rule.runOnUiThread {
            client.onPageStarted(web, url, null)
            if (fails) client.onReceivedError(web, mainFrame(url), null)
            client.onPageFinished(web, url)
        }
        rule.waitForIdle()
    }

    /** A link or script asks for a new window; the WebView's part is played as the device would. */
    private fun openInNewWindow(url: String) {
        val web = webView()!!
        rule.runOnUiThread {
            // The transport travels in the message's obj. onCreateWindow must accept the request
            // and put a WebView into the transport, and that WebView's client then receives the
            // result URL.
            val request = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = web.WebViewTransport() }
            assertTrue(shadowOf(web).webChromeClient.onCreateWindow(web, false, true, request))
            val window = (request.obj as WebView.WebViewTransport).webView
            shadowOf(window).webViewClient.shouldOverrideUrlLoading(window, mainFrame(url))
        }
    }

    /**
     * A main-frame GET request with no gesture, no redirect and no headers, as the client
     * callbacks receive for a navigation.
     */
    private fun mainFrame(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test fun aFoundPageIsAddedToHomeAsAWebLink() {
        val repository = repo()
        runBlocking { FindWebEngineStore(app).save(FindWebEngine.BAIDU) }
        var returned: Pair<String?, String?>? = null
        rule.setContent {
            FindWebScreen(repository, query = "北京 天气", onBack = {}, onReturnHome = { n, f -> returned = n to f })
        }
        // Baidu is the saved engine, so the query opens as Baidu's search URL, percent-encoded in
        // UTF-8 with the space as %20.
        waitLoaded("https://m.baidu.com/s?word=%E5%8C%97%E4%BA%AC%20%E5%A4%A9%E6%B0%94")
        // Before any page finishes loading, the add button shows its waiting text.
        rule.onNode(hasText("页面打开后再添加")).assertExists()
        // A result that opens in a new window opens here.
        openInNewWindow("https://weather.example.com/today")
        waitLoaded("https://weather.example.com/today")

        // A keyword in the address bar is not an address.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("北京 天气")
        // Several nodes may read 前往, so the first clickable one is taken.
        rule.onAllNodes(hasText("前往") and hasClickAction()).onFirst().performClick()
        rule.onNode(hasText("请输入一个网址")).assertExists()
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("Weather.example.com/beijing/")
        rule.onAllNodes(hasText("前往") and hasClickAction()).onFirst().performClick()
        waitLoaded("https://weather.example.com/beijing")

        // A main-frame error covers the page and offers no saving; retry loads the address again.
        page("https://weather.example.com/beijing", fails = true)
        rule.onNode(hasText("无法打开这个网页")).assertExists()
        // No enabled add-to-home control remains while the error covers the page.
        rule.onAllNodes(hasText("加到首页") and isEnabled()).assertCountEquals(0)
        rule.onAllNodes(hasText("重试")).onFirst().performClick()
        // The retried load finishes without error, which lifts the cover.
        page("https://weather.example.com/beijing")
        rule.onNode(hasText("无法打开这个网页")).assertDoesNotExist()

        rule.onAllNodes(hasText("加到首页") and hasClickAction()).onFirst().performClick()
        // The sheet's title starts as the query, since the page gave no title.
        waitForText("卡片显示名称")
        rule.onAllNodes(hasSetTextAction()).filterToOne(hasText("北京 天气")).assertExists()
        // The sheet's own confirm button shares the 加到首页 text with the toolbar button, and the
        // last clickable match is the sheet's.
        rule.onAllNodes(hasText("加到首页") and hasClickAction()).onLast().performClick()
        rule.waitUntil(10_000) { returned != null }

        // The saved link is read back from the backend.
        val links = runBlocking { repository.getDashboard() }.webLinks.orEmpty()
        val link = links.single()
        assertEquals("北京 天气" to "https://weather.example.com/beijing", link.title to link.url)
        // The screen returns a notice and a focus id in the home's link:<id> form for the new
        // link.
        assertEquals("已加到首页" to "link:${link.id}", returned)
    }

    @Test fun theChosenEngineIsKeptForTheNextSearch() {
        val repository = repo()
        val store = FindWebEngineStore(app)
        runBlocking { store.save(FindWebEngine.BAIDU) }
        // Bumping generation changes the key, so FindWebScreen is disposed and composed anew, as
        // on a new visit.
        var generation by mutableIntStateOf(0)
        rule.setContent {
            key(generation) { FindWebScreen(repository, query = "油价", onBack = {}, onReturnHome = { _, _ -> }) }
        }
        waitLoaded("https://m.baidu.com/s?word=%E6%B2%B9%E4%BB%B7")
        rule.onAllNodes(hasText("必应") and hasClickAction()).onFirst().performClick()
        waitLoaded("https://www.bing.com/search?q=%E6%B2%B9%E4%BB%B7")
        // The engine choice reaches the store asynchronously, so the store is polled until it
        // changes.
        rule.waitUntil(5_000) { runBlocking { store.current() } == FindWebEngine.BING }

        // A new visit starts with the kept engine.
        generation++
        rule.waitForIdle()
        waitLoaded("https://www.bing.com/search?q=%E6%B2%B9%E4%BB%B7")
        rule.onAllNodes(hasText("搜狗") and hasClickAction()).onFirst().performClick()
        waitLoaded("https://m.sogou.com/web/searchList.jsp?keyword=%E6%B2%B9%E4%BB%B7")
        rule.waitUntil(5_000) { runBlocking { store.current() } == FindWebEngine.SOGOU }
        // The screen still hosts its WebView after the second engine switch.
        assertTrue(webView() != null)
    }
}
