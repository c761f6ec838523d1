package com.galvono.app.ui.dashboard

internal class DashboardItemsKey10(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * Same index-to-key lookup; an out-of-range i throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
