/*
 * Maps a list index to the content type of the draft at that index.
 */
package com.galvono.app.ui.dashboard

internal class DraftItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
