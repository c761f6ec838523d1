/*
 * Maps a list index to the content type of the recommendation at that index.
 */
package com.galvono.app.ui.dashboard

internal class RecommendationItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
