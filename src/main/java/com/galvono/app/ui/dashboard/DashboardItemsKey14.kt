package com.galvono.app.ui.dashboard

internal class DashboardItemsKey14(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * Resolves the key from items[i]; i must be a valid index.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
