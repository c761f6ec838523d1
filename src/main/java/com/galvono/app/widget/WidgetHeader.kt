/*
 * Lays out the header as a bold black title, then a weighted Spacer that takes the free width and
 * pushes the refresh text to the row's end; tapping that text runs RefreshAction through
 * actionRunCallback with an empty parameter set.
 */
package com.galvono.app.widget

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

/** The widget's header row: its title and the refresh action. */
internal object WidgetHeader {

    val content: @Composable RowScope.() -> Unit = {
        Text(
            text = "掌知天下",
            style = TextStyle(color = color(0xFF000000), fontWeight = FontWeight.Bold),
        )
        Spacer(modifier = GlanceModifier.defaultWeight())
        Text(
            text = "↻ 刷新",
            modifier = GlanceModifier.clickable(actionRunCallback<RefreshAction>(actionParametersOf())),
            style = TextStyle(color = color(0xFF248A3D)),
        )
    }
}
