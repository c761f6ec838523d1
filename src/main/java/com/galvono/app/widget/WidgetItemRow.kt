/*
 * Renders one dashboard quote as a two-line Glance row: a grey name with a coloured change arrow
 * above a bold value. WidgetItemRow picks the colour and arrow from changePct. formatValue builds
 * the value text, trying webLink first and otherwise falling back to note text or a rounded number
 * with its unit.
 */
package com.galvono.app.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.glance.GlanceModifier
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxWidth
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.galvono.app.web.webLink
import com.galvono.core.model.QuoteDto
import java.math.BigDecimal
import java.math.RoundingMode

/** 由 0xAARRGGBB 数值构造 Glance 颜色。 */
internal fun color(hex: Long): ColorProvider = ColorProvider(Color(hex))

@Composable
internal fun WidgetItemRow(item: QuoteDto) {
    // 两行：【名称 ↑/↓ 涨跌】一行，下方粗体数值；涨绿跌红
    val change = item.changePct
    // A missing change counts as zero, and zero counts as rising, so 0 shows green with ↑. A null
    // change only affects the colour, because its text is skipped below.
    val isUp = (change ?: BigDecimal.ZERO) >= BigDecimal.ZERO
    val deltaColor = if (isUp) 0xFF248A3D else 0xFFD70015
    Column(modifier = GlanceModifier.fillMaxWidth()) {
        Row(modifier = GlanceModifier.fillMaxWidth()) {
            Text(
                text = item.name,
                modifier = GlanceModifier.defaultWeight(),
                style = TextStyle(color = color(0xFF6E6E73)),
                maxLines = 1,
            )
            if (change != null) {
                Text(
                    text = (if (isUp) "↑" else "↓") + " " + change.toPlainString() + "%",
                    style = TextStyle(color = color(deltaColor)),
                    maxLines = 1,
                )
            }
        }
        Text(
            text = formatValue(item),
            style = TextStyle(color = color(0xFF000000), fontWeight = FontWeight.Bold),
            maxLines = 1,
        )
    }
}

/**
 * 数值文案：优先走 `webLink`；否则无数值也无文本时显示「数据采集中」，
 * note 卡显示去空白的正文，其余按 display.decimals（默认 2）四舍五入并拼接 display.unit。
 */
private fun formatValue(item: QuoteDto): String {
    // A non-null webLink result wins outright, and the returns inside run exit formatValue itself.
    // Example: valueNum 2.345 with decimals 2 and unit kg gives "2.35 kg"; with no decimals entry,
    // two places are used.
    return webLink(item.cardType, item.display, valueText = item.valueText) ?: run {
    if (item.valueNum == null && item.valueText.isNullOrBlank()) return "数据采集中"
    val precision = (item.display?.get("decimals") as? Number)?.toInt() ?: 2
    val valueText = if (item.cardType == "note") {
        // note 卡：空正文兜「数据采集中」
        item.valueText?.trim().orEmpty().ifEmpty { "数据采集中" }
    } else {
        // A non-note card that has text but no number shows "--".
        item.valueNum?.setScale(precision, RoundingMode.HALF_UP)?.toPlainString() ?: "--"
    }
    // note 卡不带单位
    if (item.cardType == "note") return valueText
    val unit = item.display?.get("unit")?.toString()?.trim().orEmpty()
    return if (unit.isEmpty()) valueText else "$valueText $unit"
    }
}
