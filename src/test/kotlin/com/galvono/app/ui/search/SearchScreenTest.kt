/*
 * Tests SearchScreen alone inside a bare ComponentActivity, wired to a real repository whose
 * client talks to the running backend. screen() starts the backend if needed, builds the
 * repository and composes the screen. All callbacks are no-ops except onReturnHome, which records
 * its notice and focus id in returned. The repository is handed back so a test can read the
 * dashboard afterwards. Each test drives the screen through text nodes and waits for the texts
 * that the backend's answers produce.
 */
package com.galvono.app.ui.search

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.galvono.app.llm.AnswerEngine
import com.galvono.app.llm.AnswerEngineStore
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import com.galvono.testing.mainThreadAndroidComposeRule

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h900dp")
class SearchScreenTest {
    @get:Rule val rule = mainThreadAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Stays null until onReturnHome fires. The voice test polls for it to change, then compares
     * the pair.
     */
    private var returned: Pair<String?, String?>? = null

    private fun screen(initialQuery: String, autoVoice: Boolean = false): YimuRepository {
        StubBackend.ensureRunning()
        // The device id cache is filled synchronously on the test thread before the client is
        // built and before anything is composed.
        val repository = YimuRepository(ApiClient(app, BackendAddress.baseUrl, DeviceIdStore(app).also { it.warmCacheBlocking() }).api)
        rule.setContent {
            SearchScreen(
                repository = repository,
                onBack = {},
                onReturnHome = { notice, focusId -> returned = notice to focusId },
                onSearchWeb = {},
                autoVoice = autoVoice,
                initialQuery = initialQuery,
                onOpenAlarms = {},
            )
        }
        return repository
    }

    /**
     * Uses a substring match, so the text is also found inside a longer message. The wait throws
     * after ten seconds.
     */
    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Matches exact text on a clickable node and scrolls the first match into view, so the click
     * that follows lands on a laid-out node.
     */
    private fun button(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performScrollTo()

    /**
     * Matches by the accessibility label of the click action rather than visible text. This picks
     * one card's add action among several cards.
     */
    private fun clickLabel(label: String) = SemanticsMatcher("click label $label") {
        it.config.getOrNull(SemanticsActions.OnClick)?.label == label
    }

    @Test fun spokenQueryFindsACatalogCardAndSubscribingReturnsHomeFocusedOnIt() {
        // Started from voice: tap mode listens at once; the device's recognizer delivers the words.
        val cn = ComponentName("com.example.asr", "com.example.asr.AsrService")
        shadowOf(app.packageManager).addServiceIfNotPresent(cn)
        shadowOf(app.packageManager).addIntentFilterForService(cn, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val repository = screen(initialQuery = "", autoVoice = true)
        // Waits until the screen has created a recognizer, then idles so its listener is in place
        // before any result is fired at it.
        rule.waitUntil(10_000) { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        rule.waitForIdle()
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("上海金")) }
        // Results are fired on the UI thread, where the recognizer's listener callbacks run.
        rule.runOnUiThread { Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results) }
        // The words become the query and are searched for.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText("上海金")).fetchSemanticsNodes().isNotEmpty() }
        // Waits until no node shows "布伦特原油", meaning the list has been replaced by the results for
        // the spoken query.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("布伦特原油")).fetchSemanticsNodes().isEmpty() }
        waitForText("贵金属")

        rule.onNode(clickLabel("添加上海金")).performClick()
        rule.waitUntil(10_000) { returned != null }
        // The notice quotes the card name, and the focus id is the card's item id. The dashboard
        // check then shows the subscription reached the backend, not just the screen.
        assertEquals("已添加「上海金」" to "102", returned)
        assertTrue(runBlocking { repository.getDashboard() }.items.any { it.itemId == "102" })
    }

    @Test fun aKeywordBecomesAWishWithTheServersAnswer() {
        screen(initialQuery = "上海金")
        waitForText("贵金属")
        // Records the same keyword twice. The first answer reports ADDED with the matching catalog
        // card, and the second says the wish exists and reports EXISTS.
        button("记成心愿").performClick()
        waitForText("已记下这个心愿，目录里已有「上海金」")
        rule.onNode(hasText("ADDED · 卡片 gold.sge")).assertExists()
        button("记成心愿").performClick()
        waitForText("心愿里已经有这个词了")
        rule.onNode(hasText("EXISTS · 卡片 gold.sge")).assertExists()
    }

    @Test fun aDraftCardIsWrittenByTheChosenEngineNotedRevisedSubmittedAndCommentedOn() {
        // A different engine is stored first. The test then picks "千问" on screen and waits for the
        // store to hold Qwen, so the draft can only come from the on-screen choice.
        runBlocking { AnswerEngineStore(app).save(AnswerEngine.Zhipu) }
        val repository = screen(initialQuery = "油价")
        waitForText("目录里没有「油价」")
        rule.onAllNodes(hasText("千问") and hasClickAction()).onFirst().performScrollTo().performClick()
        rule.waitUntil(5_000) { runBlocking { AnswerEngineStore(app).current() } == AnswerEngine.Qwen }

        button("生成卡片").performClick()
        waitForText("千问整理：「油价」")
        // The revision counter starts at 0 of 3 and names the engine that wrote the draft.
        rule.onNode(hasText("已改 0/3 次 · qwen")).assertExists()

        // Both the note and the rewrite request use the one field found by its hint text.
        // performTextReplacement overwrites whatever was typed before.
        rule.onAllNodes(hasSetTextAction()).filterToOne(hasText("补充说明或改写要求")).performTextReplacement("只看 95 号")
        button("补充说明").performClick()
        waitForText("备注：只看 95 号")
        rule.onAllNodes(hasSetTextAction()).filterToOne(hasText("补充说明或改写要求")).performTextReplacement("更短")
        button("改写").performClick()
        // One rewrite moves the counter to 1/3, and the title now carries the rewrite instruction.
        waitForText("已改 1/3 次")
        rule.onNode(hasText("油价（按「更短」改写）")).assertExists()

        button("提交").performClick()
        waitForText("已加到首页")
        // The submitted card shows up on the dashboard under its revised name.
        assertTrue(runBlocking { repository.getDashboard() }.items.any { it.name == "油价（按「更短」改写）" })

        rule.onAllNodes(hasSetTextAction()).filterToOne(hasText("哪里不对？告诉我们")).performTextReplacement("数字不对")
        button("发送反馈").performClick()
        // The feedback field is found by its own hint, separate from the note field reused below.
        waitForText("已收到，谢谢")
        // A submitted draft can't be revised any more: the server's answer is shown.
        rule.onAllNodes(hasSetTextAction()).filterToOne(hasText("补充说明或改写要求")).performTextReplacement("再短")
        // The rewrite is still offered after submission, but the backend refuses it, and its
        // message is what appears.
        button("改写").performClick()
        waitForText("草稿已提交，不能再改")
    }
}
