/*
 * Turns a "feed" QuoteDto's extra map into at most eight headlines and draws them as a numbered
 * list. newsHeadlinesOf first reads the structured "articles" entry through articleList and
 * parseArticle. Only when that gives nothing does it split the "detail" text into lines. httpUrl
 * keeps only http(s) links in both paths, and NewsHeadlineList makes a row tappable only when its
 * url survived that filter.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvono.app.ui.components.iosPressable
import com.galvono.app.ui.theme.YimuColors
import com.galvono.app.ui.theme.YimuText
import com.galvono.app.web.openWebLink
import com.galvono.core.model.QuoteDto

/** 从 feed 类 QuoteDto 里抽出「可点击资讯行」；其他类型返回空列表。 */
fun newsHeadlinesOf(quote: QuoteDto): List<NewsHeadline> {
    // Any cardType other than "feed" returns an empty list before extra is read.
    if (quote.cardType != "feed") return emptyList()
    // 优先直接读 articles[]
    articleList(quote.extra?.get("articles")).takeIf { it.isNotEmpty() }?.let { return it }
    // 兜底：按 detail 按行切
    val detail = quote.extra?.get("detail")?.toString().orEmpty()
    // httpUrl turns a missing or non-http value into null, so the first fallback row may carry no
    // link.
    val sourceUrl = quote.extra?.get("sourceUrl")?.toString().httpUrl()
    // Fallback trace: detail "A\n\n A \nB" trims to ["A","","A","B"], drops the blank, dedupes to
    // ["A","B"]; "A" gets sourceUrl, "B" gets null, and both have empty time.
    return detail.split('\n')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
        .take(8)
        .mapIndexed { i, title ->
            // 只给第一条塞 sourceUrl，其余留空
            NewsHeadline(title, "", if (i == 0) sourceUrl else null)
        }
}

/**
 * A non-list raw gives an empty list, and elements parseArticle rejects are skipped; dedupe by
 * title keeps the first match and runs before take(8), so up to eight distinct titles remain.
 */
private fun articleList(raw: Any?): List<NewsHeadline> =
    (raw as? List<*>)?.mapNotNull { parseArticle(it) }
        ?.distinctBy { it.title }
        ?.take(8)
        .orEmpty()

@Suppress("UNCHECKED_CAST")
private fun parseArticle(raw: Any?): NewsHeadline? {
    // The cast checks only that the element is a Map; any other element yields null.
    val m = raw as? Map<String, Any?> ?: return null
    val title = m["title"]?.toString()?.trim().orEmpty()
    // A missing or whitespace-only title rejects the whole article, even if it has a url.
    if (title.isEmpty()) return null
    return NewsHeadline(
        title = title,
        time = m["time"]?.toString()?.trim().orEmpty(),
        url = m["url"]?.toString().httpUrl()
    )
}

private fun String?.httpUrl(): String? {
    val s = this?.trim().orEmpty()
    return if (s.startsWith("https://") || s.startsWith("http://")) s else null
}

/** 资讯卡标题列表：序号 + 最多两行省略的标题 + 可点开原文链接 + 副行时间 */
@Composable
fun NewsHeadlineList(items: List<NewsHeadline>) {
    val ctx = LocalContext.current
    Column(Modifier.fillMaxWidth()) {
        items.forEachIndexed { idx, item ->
            if (idx > 0) {
                // A divider goes only between rows, never above the first.
                HorizontalDivider(
                    color = YimuColors.divider,
                    thickness = 0.5.dp
                )
            }
            val rowModifier = Modifier
                .fillMaxWidth()
                .let { base ->
                    val link = item.url
                    // Only linked rows get the 48dp minimum height and the press handler; padding
                    // comes after, so it sits inside the tappable area.
                    if (link != null) base
                        .defaultMinSize(minHeight = 48.dp)
                        .iosPressable(
                            accessibilityLabel = "打开 ${item.title}",
                            pressedScale = 1f,
                            onClick = { openWebLink(ctx, link) }
                        )
                    else base
                }
                .padding(vertical = 8.dp)
            Row(modifier = rowModifier, verticalAlignment = Alignment.Top) {
                // Numbering starts at 1 and follows list position.
                Text(
                    text = "${idx + 1}",
                    style = YimuText.caption.copy(
                        color = YimuColors.textMuted,
                        fontWeight = FontWeight.Medium,
                        fontSize = 13.sp,
                        lineHeight = 18.sp
                    ),
                    modifier = Modifier
                        .width(22.dp)
                        .padding(top = 1.dp),
                )
                Column(Modifier.weight(1f)) {
                    Text(
                        text = item.title,
                        style = YimuText.subheadline.copy(
                            color = YimuColors.textPrimary,
                            fontWeight = FontWeight.Normal,
                            fontSize = 15.sp,
                            lineHeight = 22.sp
                        ),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Fallback headlines always have empty time, so they show no second line.
                    if (item.time.isNotEmpty()) {
                        Text(
                            text = item.time,
                            style = YimuText.caption.copy(
                                color = YimuColors.textMuted,
                                fontSize = 12.sp,
                                lineHeight = 16.sp
                            )
                        )
                    }
                }
            }
        }
    }
}
