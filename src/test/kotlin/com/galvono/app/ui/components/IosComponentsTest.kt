/*
 * Composes a column of pressable boxes and a notice, then checks through Compose semantics that
 * each way of passing a label (label, actionLabel, semantics, accessibilityLabel,
 * contentDescription) becomes a findable content description. It also checks that selection state
 * is exposed and that clicks reach their callbacks in the order performed. A package-manager rule
 * runs before the compose rule so that the host activity can be launched.
 */
package com.galvono.app.ui.components

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.galvono.testing.mainThreadAndroidComposeRule

/** The call forms other screens use: their words reach accessibility, and the notice action still fires. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IosComponentsTest {
    /**
     * Runs first (order 0) and registers ComponentActivity with Robolectric's package manager, so
     * the compose rule, ordered after it, can start that activity. addActivityIfNotPresent leaves
     * an existing entry alone.
     */
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1) val rule = mainThreadAndroidComposeRule<ComponentActivity>()

    @Test
    fun pressableLabelsAndNoticeActionReachAccessibility() {
        // Each callback appends a tag, so the final list checks both that a click landed and the
        // order of the clicks. The boxes whose callbacks are empty add nothing.
        val clicks = mutableListOf<String>()
        rule.setContent {
            Column {
                // Each box is given 48 dp so that it has a real size to receive the injected
                // click.
                Box(Modifier.size(48.dp).iosPressable(label = "返回", onClick = { clicks += "back" }))
                Box(Modifier.size(48.dp).iosPressable(actionLabel = "重新检测", onClick = { clicks += "detect" }))
                Box(Modifier.size(48.dp).iosPressable(semantics = "更多", onClick = { clicks += "more" }))
                Box(Modifier.size(48.dp).iosPressable(accessibilityLabel = "打开 新闻", onClick = {}))
                Box(Modifier.size(48.dp).iosPressable(contentDescription = "前往", selected = true, onClick = {}))
                Box(Modifier.size(48.dp).iosPressable(contentDescription = "百度", selected = false, onClick = {}))
                // The notice's action is found by its visible text rather than a content
                // description.
                IosNotice("没有权限", tint = androidx.compose.ui.graphics.Color.Red, action = "去开启", onClick = { clicks += "notice" })
            }
        }
        // Clicks are performed in the order back, more, detect, notice, which is the order the
        // final assertion expects, not the order of composition.
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithContentDescription("更多").performClick()
        // Besides being found by its content description, the actionLabel box must carry the same
        // text as its OnClick action label, which accessibility services announce for the action.
        rule.onNodeWithContentDescription("重新检测")
            .assert(SemanticsMatcher("click label") { it.config[SemanticsActions.OnClick].label == "重新检测" })
            .performClick()
        rule.onNodeWithContentDescription("打开 新闻").assertExists()
        rule.onNodeWithContentDescription("前往").assertIsSelected()
        rule.onNodeWithContentDescription("百度").assertIsNotSelected()
        rule.onNodeWithText("去开启").performClick()
        // The four tags match the four clicks performed; a missing or extra callback would change
        // the list.
        assertEquals(listOf("back", "more", "detect", "notice"), clicks)
    }
}
