package com.galvono.app.ui.dashboard

internal class DashboardItemsKey2(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * Looks up the item at index i and returns its key.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
