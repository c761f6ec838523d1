/*
 * Runs under Robolectric with native graphics on a fixed 400dp by 860dp xhdpi screen, and starts
 * the stub backend once for the class before any activity launches. The first test waits for a
 * recommended card text to appear. It then collects every Text semantics value by walking the node
 * tree, prints them, and renders the decor view to a PNG before asserting. The second test
 * launches MainActivity with an alarm-opening extra and waits until alarm text appears on more
 * than one node.
 */
package com.galvono.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galvono.testing.StubBackend
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.galvono.testing.mainThreadAndroidComposeRule

/**
 * The README's start command: YimuApp and MainActivity start against the backend replacement and show the
 * dashboard; the texts of that first screen are printed and a PNG of it is written to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class AppStartTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { StubBackend.ensureRunning() }
    }

    @get:Rule val rule = mainThreadAndroidComposeRule<MainActivity>()

    @Test fun startsOnTheDashboardWithTheBackendsCards() {
        // A new device has no subscriptions: the dashboard offers the backend's recommended cards.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("美元/人民币", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // waitUntil only proves that one card text exists, so the composition is left to settle
        // before all the texts are read.
        rule.waitForIdle()
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            // Only nodes carrying a Text property add anything, and since that property is a list,
            // each of its entries is added.
            if (SemanticsProperties.Text in node.config) node.config[SemanticsProperties.Text].forEach { texts += it.text }
            node.children.forEach(::walk)
        }
        // The unmerged tree is walked so that texts a merging parent would fold into itself are
        // still reached on their own nodes.
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("First screen (dashboard) texts:")
        texts.forEach { println("  $it") }

        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's pixel size; at xhdpi (2x), a full-screen view on this
        // screen is 800 by 1720 pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // absoluteFile resolves target against the test's working directory, and the target
        // directory is created when it is missing.
        val png = File("target/start-screen.png").absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the first screen: $png")
        // The PNG is written before this assertion, so it exists even when the walk misses the
        // text.
        assertTrue(texts.any { "美元/人民币" in it })
    }

    @Test fun theOpenAlarmsExtraGoesToTheAlarmList() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra("com.galvono.app.alarm.EXTRA_OPEN_ALARMS", true)
        ActivityScenario.launch<MainActivity>(intent).use {
            // ActivityScenario launches its own MainActivity carrying the extra and closes it
            // after the block; waitUntil fails the test if fewer than two matching nodes appear
            // within 10 seconds.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("闹钟", substring = true).fetchSemanticsNodes().size > 1 }
        }
    }
}
