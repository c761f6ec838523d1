/*
 * Runs each home-screen job through the real DashboardScreen, backed by the stub backend through
 * the real network client, on a tall screen so every card stays composed. Each test must call
 * repo() first: it sets api, empties this device's home on the stub, and wraps the API so that two
 * flags can make the dashboard load or the order save throw. Tests then seed state directly
 * through api, compose the screen with show() and act through semantics nodes. They wait on both
 * the UI text and the server's dashboard to confirm that a change was saved.
 */
package com.galvono.app.ui.dashboard

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import com.galvono.app.llm.AnswerEngine
import com.galvono.app.llm.AnswerEngineStore
import com.galvono.app.update.AppUpdateUiState
import com.galvono.core.device.DeviceIdStore
import com.galvono.core.model.AddSubscriptionRequest
import com.galvono.core.model.LlmDraftKeywordRequest
import com.galvono.core.model.ReorderRequest
import com.galvono.core.model.WebLinkWriteRequest
import com.galvono.core.model.AddWishRequest
import com.galvono.core.model.DashboardResponse
import com.galvono.core.network.ApiClient
import com.galvono.core.network.BackendAddress
import com.galvono.core.network.YimuApi
import com.galvono.core.repository.YimuRepository
import com.galvono.testing.StubBackend
import java.io.IOException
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

/** A tall screen keeps every card composed; not with a text field in a dialog (robolectric#8460 freezes it). */
private const val TALL = "w400dp-h1600dp"

/** Each home job through the real DashboardScreen against the stub backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = TALL)
class DashboardScreenTest {
    @get:Rule val rule = mainThreadAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Set by repo(). The seeding helpers and server checks use it, so they must not run before
     * repo().
     */
    private lateinit var api: YimuApi
    @Volatile private var failDashboard = false
    @Volatile private var failOrder = false

    /** The real repository; the test may make the network fail for the dashboard or the order save. */
    private fun repo(): YimuRepository {
        StubBackend.ensureRunning()
        val real = ApiClient(app, BackendAddress.baseUrl, DeviceIdStore(app).also { it.warmCacheBlocking() }).api
        api = real
        // The stub keeps state per device id, which stays the same within this JVM: start from an empty home.
        runBlocking {
            val d = real.dashboard()
            // itemId is a string on the DTO but removal takes a Long, so toLong would throw on a
            // non-numeric id.
            d.items.forEach { real.removeSubscription(it.itemId.toLong()) }
            d.webLinks.orEmpty().forEach { real.removeWebLink(it.id) }
            d.wishes.orEmpty().forEach { real.removeWish(it.id) }
            d.drafts.orEmpty().forEach { real.removeLlmDraft(it.id) }
        }
        // Delegation forwards every other call to the real API. Only dashboard() and reorder()
        // consult the failure flags, and they do so on each call, so a test can switch a flag
        // between requests.
        return YimuRepository(object : YimuApi by real {
            override suspend fun dashboard(): DashboardResponse =
                if (failDashboard) throw IOException("网络不通") else real.dashboard()
            override suspend fun reorder(body: ReorderRequest) =
                if (failOrder) throw IOException("排序没存上") else real.reorder(body)
        })
    }

    /**
     * Seeds subscriptions by code straight on the server, bypassing the screen, and blocks until
     * every add has returned.
     */
    private fun subscribe(vararg codes: String) = runBlocking { codes.forEach { api.addSubscription(AddSubscriptionRequest(it)) } }
    /**
     * Reads the server's dashboard through the unwrapped api, so failDashboard does not affect it.
     */
    private fun server() = runBlocking { api.dashboard() }

    /**
     * Composes the screen with no-op navigation. Notice and focus are held in mutable state, so
     * the consumed callbacks can clear them and record the event in consumed, and the clearing
     * triggers a recomposition.
     */
    private fun show(
        repository: YimuRepository,
        notice: String? = null,
        focus: String? = null,
        consumed: MutableList<String> = mutableListOf(),
        onAlmanac: (String) -> Unit = {},
    ) {
        val noticeState = mutableStateOf(notice)
        val focusState = mutableStateOf(focus)
        rule.setContent {
            DashboardScreen(
                repository = repository, onSearch = {}, onSettings = {}, onVoice = {}, onBack = {},
                updateState = AppUpdateUiState.Hidden, onDownloadUpdate = {}, onIgnoreUpdate = {}, onInstallUpdate = {},
                onOpenAlmanac = onAlmanac, onOpenAlarms = {},
                homeNotice = noticeState.value, focusItemId = focusState.value,
                onHomeNoticeConsumed = { consumed += "notice"; noticeState.value = null },
                onFocusItemConsumed = { consumed += "focus"; focusState.value = null },
            )
        }
    }

    private fun waitText(text: String) = try { rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    } } catch (e: Throwable) { System.err.println(rule.onRoot(useUnmergedTree = true).printToString()); throw e }
    /**
     * Unlike waitText, this prints nothing on timeout.
     */
    private fun waitGone(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()
    }
    /**
     * Each poll makes a fresh blocking request to the stub, so the check sees the saved server
     * state rather than what the screen shows.
     */
    private fun waitServer(check: (DashboardResponse) -> Boolean) = rule.waitUntil(10_000) { check(server()) }
    private fun text(t: String) = rule.onNode(hasText(t, substring = true))
    /**
     * Menus and their confirm dialogs reuse the same words, such as 删除. Taking the last match in
     * semantics-tree order is how the tests reach the dialog button after the menu item.
     */
    private fun btn(t: String) = rule.onAllNodes(hasText(t)).onLast()
    /**
     * Finds the single node whose click action carries this accessibility label; it fails if none
     * or several nodes match.
     */
    private fun clickLabel(label: String) = rule.onNode(
        SemanticsMatcher("click label $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label },
    )
    /**
     * Runs the node's custom accessibility action with the given label on the UI thread once idle.
     * first throws if no action has that label.
     */
    private fun SemanticsNodeInteraction.custom(label: String) {
        val action = fetchSemanticsNode().config[SemanticsActions.CustomActions].first { it.label == label }
        rule.runOnIdle { action.action() }
    }
    /**
     * Vertical position in root coordinates, used to compare the order in which cards are drawn.
     */
    private fun top(t: String) = text(t).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun loadsHome_retriesAfterFailure_andConsumesNoticeAndFocus() {
        val repository = repo()
        subscribe("fx.usdcny")
        runBlocking {
            api.createWebLink(WebLinkWriteRequest("我的网页", "https://example.com/a"))
            api.addWish(AddWishRequest("比特币"))
            api.openLlmDraft(LlmDraftKeywordRequest("上海金"))
        }
        // The dashboard fails from the first load, after seeding, so the error screen appears
        // while the server already holds a card, a link, a wish and a draft.
        failDashboard = true
        val consumed = mutableListOf<String>()
        show(repository, notice = "已添加到首页", focus = "101", consumed = consumed)
        waitText("网络不通")
        // The notice is shown even though the dashboard failed, and it is reported consumed
        // without waiting for a successful load.
        text("已添加到首页").fetchSemanticsNode()
        assertTrue("notice" in consumed)
        failDashboard = false
        text("重试").performClick()
        waitText("美元/人民币")
        waitText("我的网页")
        waitText("比特币")
        waitText("参考上海金")
        waitText("科技要闻") // a recommendation not yet on home
        waitGone("网络不通")
        // Focus consumption is awaited after the successful reload, instead of being checked
        // alongside the notice.
        rule.waitUntil(5_000) { "focus" in consumed }
    }

    @Test
    fun addsRecommendedCard() {
        val repository = repo()
        show(repository)
        waitText("推荐")
        // Clicks the recommended card's add control by its label. The test then confirms on the
        // server that gold.sge became a subscription, that the card shows its quote and that the
        // pending text goes away.
        clickLabel("添加 上海金").performClick()
        waitServer { d -> d.items.any { it.code == "gold.sge" } }
        waitText("612.35 元/克")
        waitGone("正在添加")
    }

    @Test
    fun reordersByDragAndAccessibilityActions_andFailedSaveRestoresOrder() {
        val repository = repo()
        subscribe("fx.usdcny", "gold.sge")
        show(repository)
        waitText("上海金")
        // Long press, then drag the first card below the second.
        text("美元/人民币").performTouchInput {
            down(center)
            // Holding past the long-press timeout starts the drag. Twenty 20-px moves, 16 ms
            // apart, then carry the card 400 px down.
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            repeat(20) { moveBy(Offset(0f, 20f)); advanceEventTime(16) }
            up()
        }
        waitServer { d -> d.items.map { it.code } == listOf("gold.sge", "fx.usdcny") }
        // The drawn order must follow the saved order.
        assertTrue(top("上海金") < top("美元/人民币"))
        // Each accessibility move action shifts the card one step, and each step is saved to the
        // server.
        text("上海金").custom("下移")
        waitServer { d -> d.items.map { it.code } == listOf("fx.usdcny", "gold.sge") }
        text("上海金").custom("上移")
        waitServer { d -> d.items.map { it.code } == listOf("gold.sge", "fx.usdcny") }

        // From here reorder() throws. The local move of 美元/人民币 to the top must show the error and
        // then be undone.
        failOrder = true
        text("美元/人民币").custom("上移")
        waitText("排序没存上")
        rule.waitForIdle()
        assertTrue(top("上海金") < top("美元/人民币"))
        // The server keeps the last order that was saved.
        assertEquals(listOf("gold.sge", "fx.usdcny"), server().items.map { it.code })
    }

    @Test
    fun removesCardAndWebLinkWithConfirm() {
        val repository = repo()
        subscribe("index.sh000001")
        runBlocking { api.createWebLink(WebLinkWriteRequest("我的网页", "https://example.com/a")) }
        show(repository)
        waitText("我的网页")
        // Long press opens the menu; delete asks first.
        text("上证指数").performSemanticsAction(SemanticsActions.OnLongClick)
        // The first 删除 is the menu item. The second click hits the confirm dialog's button, taken
        // as the last match once the warning text is showing.
        btn("删除").performClick()
        waitText("移除后将无法恢复")
        btn("删除").performClick()
        waitServer { d -> d.items.isEmpty() }
        waitGone("上证指数")
        // Edit mode shows a delete badge on each card.
        btn("编辑").performClick()
        rule.onNode(SemanticsMatcher("delete badge") {
            it.config.getOrNull(SemanticsActions.OnClick)?.label == "删除 我的网页"
        }).performClick()
        btn("删除").performClick()
        waitServer { d -> d.webLinks.orEmpty().isEmpty() }
        waitGone("我的网页")
    }

    @Test
    fun refreshesAiCardWithChosenEngine_andLikes() {
        val repository = repo()
        // The engine choice is saved before composing, so the refreshed card is expected to credit
        // 千问 in its text.
        runBlocking { AnswerEngineStore(app).save(AnswerEngine.Qwen) }
        subscribe("ai.morning")
        show(repository)
        waitText("点刷新")
        btn("刷新").performClick()
        waitText("千问整理的AI 早报")
        btn("喜欢").performClick()
        waitText("已喜欢")
        // single() also checks that the subscription is the only card on the server.
        waitServer { d -> d.items.single().display?.get("liked") == true }
    }

    @Test
    fun sendsFeedbackOnCard() {
        val repository = repo()
        subscribe("note.daily")
        show(repository)
        waitText("千里之行")
        btn("反馈").performClick()
        // After the feedback button is pressed, the only text-input node is taken as the feedback
        // field.
        rule.onNode(hasSetTextAction()).performTextReplacement("出处写错了")
        text("发送反馈").performClick()
        waitText("已收到，谢谢")
    }

    @Test
    @Config(qualifiers = "mdpi")
    fun editsWebLinkWithDialogChecks() {
        val repository = repo()
        runBlocking { api.createWebLink(WebLinkWriteRequest("我的网页", "https://example.com/a")) }
        show(repository)
        waitText("我的网页")
        text("我的网页").performSemanticsAction(SemanticsActions.OnLongClick)
        btn("编辑").performClick()
        waitText("编辑网页")
        // Fields are matched by their current text, so after a replacement the same field must be
        // found again by its new text.
        val url = rule.onNode(hasSetTextAction() and hasText("https://example.com/a"))
        url.performTextReplacement("ftp://example.com")
        waitText("请输入 http 或 https 网址")
        btn("保存").assertIsNotEnabled()
        rule.onNode(hasSetTextAction() and hasText("ftp://example.com")).performTextReplacement("example.org/b/")
        rule.onNode(hasSetTextAction() and hasText("我的网页")).performTextReplacement("新名字")
        btn("保存").performClick()
        waitServer { d -> d.webLinks.orEmpty().single().let { it.title == "新名字" && it.url == "https://example.org/b" } }
        waitText("https://example.org/b")
    }

    @Test
    fun opensLinkCardAndHeadline() {
        val repository = repo()
        subscribe("link.12306", "news.tech")
        show(repository)
        waitText("12306 铁路购票")
        text("12306 铁路购票").performClick()
        // The card opens through an ACTION_VIEW intent, which Robolectric records rather than
        // starting anything.
        val first = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, first.action)
        assertEquals("https://www.12306.cn/", first.dataString)
        waitText("国产大模型")
        text("国产大模型").performClick()
        assertEquals("https://news.example.com/tech/1", shadowOf(app).nextStartedActivity.dataString)
        // With no browser to take the link, the card says so.
        shadowOf(app).checkActivities(true)
        text("12306 铁路购票").performClick()
        waitText("无法打开这个网页")
    }

    @Test
    fun showsAndDeletesWish() {
        val repository = repo()
        runBlocking { api.addWish(AddWishRequest("比特币")) }
        show(repository)
        waitText("比特币")
        // The wish's menu button is reached by its accessibility label.
        clickLabel("比特币 的菜单").performClick()
        btn("删除心愿").performClick()
        btn("删除").performClick()
        waitServer { d -> d.wishes.orEmpty().isEmpty() }
        waitGone("比特币")
    }

    @Test
    @Config(qualifiers = "mdpi")
    fun revisesNotesSubmitsAndDeletesDrafts() {
        val repository = repo()
        runBlocking { api.openLlmDraft(LlmDraftKeywordRequest("上海金")) }
        show(repository)
        waitText("参考上海金")
        btn("改写").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("更简短")
        btn("确定").performClick()
        waitText("按「更简短」改写")
        btn("备注").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("只看早盘")
        btn("确定").performClick()
        waitText("备注：只看早盘")
        btn("提交").performClick()
        waitText("已加到首页")
        // Submitting turns the draft into a subscribed item whose code starts with draft. and
        // removes it from the drafts.
        waitServer { d -> d.items.any { it.code.startsWith("draft.") } && d.drafts.orEmpty().isEmpty() }

        // Added behind the screen's back, so it can only appear through a reload.
        runBlocking { api.openLlmDraft(LlmDraftKeywordRequest("原油")) }
        // Home reloads on every resume.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitText("「原油」")
        clickLabel("草稿菜单").performClick()
        btn("删除草稿").performClick()
        btn("删除").performClick()
        waitServer { d -> d.drafts.orEmpty().isEmpty() }
        waitGone("「原油」")
    }
}
