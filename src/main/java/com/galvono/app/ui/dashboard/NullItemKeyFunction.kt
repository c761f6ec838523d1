package com.galvono.app.ui.dashboard

// Default key selector for lazy list items: no explicit key.
object NullItemKeyFunction : (Any?) -> Any? {
    /**
     * Returns null for every item, whatever its value.
     */
    override fun invoke(p1: Any?): Any? = null
}
