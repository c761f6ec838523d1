/*
 * Maps a lazy list index to an item key by fetching that quote and applying the key function.
 */
package com.galvono.app.ui.dashboard

import com.galvono.core.model.QuoteDto

/** LazyColumn.items 的 key：按下标取条目后计算 */
internal class DashboardItemKeyLookup(
    private val key: (QuoteDto) -> Any,
    private val items: List<QuoteDto>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
