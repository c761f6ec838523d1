package com.galvono.app.ui.dashboard

// Default content type for lazy list items: none.
object DraftItemNoContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, whatever its value.
     */
    override fun invoke(item: Any?): Any? = null
}
