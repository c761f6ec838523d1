/*
 * Maps a list index to the key of the catalog item at that index, for use by a lazy list.
 */
package com.galvono.app.ui.dashboard

import com.galvono.core.model.CatalogItemDto

internal class RecommendationItemKeyLookup(
    private val key: (CatalogItemDto) -> Any,
    private val items: List<CatalogItemDto>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
