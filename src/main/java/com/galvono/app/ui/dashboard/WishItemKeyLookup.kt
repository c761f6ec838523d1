/*
 * Maps a list index to the key of the wish at that index, for use by a lazy list.
 */
package com.galvono.app.ui.dashboard

import com.galvono.core.model.WishDto

internal class WishItemKeyLookup(
    private val key: (WishDto) -> Any,
    private val items: List<WishDto>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
