/*
 * Supplies the home-screen widget's content. provideGlance loads the dashboard items once from the
 * application's repository, then builds a Glance tree over that fixed snapshot. The root column
 * carries the single click action that opens MainActivity. It holds a header row whose content
 * comes from WidgetHeader, followed by either an empty-state hint or a lazy list of WidgetItemRow
 * entries.
 */
package com.galvono.app.widget

import android.content.Context
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.items
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.galvono.app.MainActivity
import com.galvono.app.YimuApp

/**
 * 桌面「懿目」自选小组件（Jetpack Glance）。
 *
 * [provideGlance] 从 Application 的 [com.galvono.core.repository.YimuRepository] 拉取看板数据，
 * 以 Glance 原生文本列表呈现；点按整个小组件启动主应用。
 */
class YimuWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val app = context.applicationContext as YimuApp
        // 拉取看板数据；任一失败都退化为空列表（显示通用文案）
        val items = runCatching {
            // Any exception from the fetch yields an empty list, so a failed load and a genuinely
            // empty dashboard show the same hint.
            app.repository.getDashboard().items
        }.getOrElse {
            emptyList()
        }

        // The items were read before composition, so this content changes only when provideGlance
        // runs again.
        provideContent {
            // 根盒单一 clickable：整个小组件点按启动主应用
            Column(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .background(color(0xFFF2F2F7))
                    .clickable(actionStartActivity<MainActivity>())
                    .padding(12.dp),
            ) {
                // 页头（标题与「刷新」）
                Row(
                    modifier = GlanceModifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    content = WidgetHeader.content,
                )
                Spacer(modifier = GlanceModifier.height(8.dp))
                when {
                    items.isEmpty() -> Text(
                        text = "还没有自选数据，点搜索添加",
                        style = TextStyle(color = color(0xFF6E6E73)),
                    )
                    else -> {
                        LazyColumn {
                            // Each item's itemId is converted to Long so rows stay identified
                            // across updates, which means every item needs its own id.
                            items(
                                items,
                                itemId = { item ->
                                    // 项 id 取自数据项的数字 id
                                    item.itemId.toLong()
                                },
                            ) { item ->
                                WidgetItemRow(item)
                                // This spacer follows every row, the last one included, leaving
                                // 6dp after each item.
                                Spacer(modifier = GlanceModifier.height(6.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
