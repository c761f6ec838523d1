/*
 * Maps a lazy list index to a content type by fetching that quote and applying the given function.
 */
package com.galvono.app.ui.dashboard

import com.galvono.core.model.QuoteDto

/** LazyColumn.items 的 contentType：按下标取条目后计算 */
internal class DashboardItemContentTypeLookup(
    private val contentType: (QuoteDto) -> Any?,
    private val items: List<QuoteDto>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
