/*
 * Holds two fixed row-content lambdas for settings option tiles. One is a single-line, ellipsized
 * title with an accent action label, and the other is a muted notice filling the row. Each lambda
 * is also wrapped once with composableLambdaInstance, so callers can use a prebuilt runtime
 * instance.
 */
package com.galvono.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.galvono.app.ui.theme.YimuColors
import com.galvono.app.ui.theme.YimuText

/**
 * As an object, it creates its lambdas and wrapped instances once, on first access, and every
 * caller shares them.
 */
internal object SettingsTileContents {

    // Option tile content that opens the alarm list.
    val openAlarmsContent: @Composable RowScope.() -> Unit = {
        val style = optionTitleStyle(false, true)
        Text(
            text = "查看和添加闹钟",
            style = style,
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Text(
            text = "打开",
            style = YimuText.caption.copy(
                color = YimuColors.accentStrong,
                fontWeight = FontWeight.Medium
            )
        )
    }

    // Option tile content shown when no system speech recognition engine is available.
    val noSystemEngineContent: @Composable RowScope.() -> Unit = {
        val style =
            YimuText.caption2.copy(color = YimuColors.textMuted)
        Text(
            text = "未发现系统识别引擎，可改用云端或打字",
            style = style,
            modifier = Modifier.weight(1f)
        )
    }

    /**
     * The block must already be set, which holds because object properties initialize in
     * declaration order. Tracking is off, and the fixed key identifies this group.
     */
    val openAlarmsInstance = composableLambdaInstance(
        key = -390800780,
        tracked = false,
        block = openAlarmsContent
    )
    val noSystemEngineInstance = composableLambdaInstance(
        key = -765261361,
        tracked = false,
        block = noSystemEngineContent
    )
}
