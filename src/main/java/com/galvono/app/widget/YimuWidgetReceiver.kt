/*
 * Connects widget broadcasts to the YimuWidget instance that renders them.
 */
package com.galvono.app.widget

import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** 懿目小组件的 Glance 接收器。 */
class YimuWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: YimuWidget = YimuWidget()
}
