/*
 * Drives the whole app from MainActivity: it opens search, types a padded query, asks to search
 * the web, goes back, and searches again. The private await polls the semantics tree until a node
 * matches. searchTheWeb clicks the first clickable "上网找" node, then waits for an editable field
 * holding the encoded search text. Running searchTheWeb once before and once after going back
 * checks two things. The query reached find-web, and the search screen still held it when the user
 * returned.
 */
package com.galvono.app.ui.search

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.galvono.app.MainActivity
import com.galvono.testing.StubBackend
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.galvono.testing.mainThreadAndroidComposeRule

/** Search to find-web through the app's navigation: the query goes to find-web, and the search screen keeps it on the way back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h900dp")
class SearchNavigationTest {
    companion object {
        /**
         * Runs before the rule launches MainActivity for any test in the class, so the app's first
         * requests find the backend already answering.
         */
        @BeforeClass @JvmStatic fun backend() { StubBackend.ensureRunning() }
    }

    @get:Rule val rule = mainThreadAndroidComposeRule<MainActivity>()

    /**
     * Returns once at least one node matches. waitUntil throws after 10 000 ms, which fails the
     * test rather than letting it hang.
     */
    private fun await(matcher: SemanticsMatcher) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun searchTheWeb() {
        rule.onAllNodes(hasText("上网找") and hasClickAction()).onFirst().performClick()
        // find-web's address bar holds the engine's search address for the query.
        await(hasSetTextAction() and hasText("%E5%8C%97%E4%BA%AC%20%E5%A4%A9%E6%B0%94", substring = true))
    }

    @Test fun theQueryGoesToFindOnTheWebAndIsStillThereOnTheWayBack() {
        rule.onAllNodesWithContentDescription("搜索").onFirst().performClick()
        await(hasSetTextAction())
        // The text is entered with extra spaces around it. The later check on the search screen
        // only looks for "北京 天气" as a substring, so it passes whether or not the spaces were kept.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("  北京 天气 ")
        searchTheWeb()

        // Back from find-web must land on the search screen with the query still in its field.
        // Searching again from there proves the kept query is the one sent.
        rule.onAllNodesWithContentDescription("返回").onFirst().performClick()
        await(hasSetTextAction() and hasText("北京 天气", substring = true))
        searchTheWeb()
    }
}
