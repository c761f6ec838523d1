package com.galvono.app.ui.dashboard

import com.galvono.core.model.QuoteDto
import com.galvono.core.model.WebLinkDto

/** 是否个人网页（display.personal 为 true 或 "true"） */
fun personalWeb(quote: QuoteDto): Boolean {
    val v = quote.display?.get("personal") ?: return false
    // Accepts Boolean true or any value whose toString is "true".
    return v == true || v.toString() == "true"
}

/**
 * 把网页(WebLinkDto)转成首页卡片合并排序用的影子 QuoteDto：
 * - itemId 为空白时 id 取 "link:"+id；
 * - display 带 url 与 personal:true；
 * - sortOrder 沿用。
 */
private fun WebLinkDto.toQuote() = QuoteDto(
    itemId.takeIf { it.isNullOrBlank().not() } ?: "link:$id",
    "web.$id",
    title,
    "网页",
    "link",
    null,
    url,
    null,
    null,
    mapOf("url" to url, "personal" to true),
    emptyMap(),
    null,
    null,
    false,
    sortOrder,
)

/**
 * 首页卡片统一合并：日志(QuoteDto) + 网页(WebLinkDto) 构成一条拖拽流。
 * - 有条目缺 sortOrder 时：条目保持原序在前，网页按 sortOrder（空视为 0）排好接在后面。
 * - 否则按 sortOrder（空置末）混排；次键非个人网页在前，再按各自原序。
 */
fun mergeHomeCards(items: List<QuoteDto>, links: List<WebLinkDto>): List<QuoteDto> {
    // Without links, items come back unchanged even if some lack sortOrder.
    if (links.isEmpty()) return items
    val webQuotes = links.map { it.toQuote() }
    val hasUnsorted = items.any { it.sortOrder == null }
    // 条目尚未全部带序时不混排，网页整体接在条目之后
    if (hasUnsorted) return items + webQuotes.sortedBy { it.sortOrder ?: 0 }
    return items.mapIndexed { i, q -> q to i }
        .plus(webQuotes.mapIndexed { i, q -> q to i })
        .sortedWith(
            compareBy({ it.first.sortOrder ?: Int.MAX_VALUE }, { personalWeb(it.first).compareTo(false) }, { it.second }),
        )
        .map { it.first }
}
