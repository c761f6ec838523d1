package com.galvono.app.ui.dashboard

internal object DashboardItemsNoContentType13 : (Any?) -> Any? {
    /**
     * Gives every item a null content type, whatever the item.
     */
    override fun invoke(p1: Any?): Any? = null
}
