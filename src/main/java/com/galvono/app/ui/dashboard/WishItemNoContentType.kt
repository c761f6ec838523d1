/*
 * Gives every wish a null content type, so all wish rows share one type.
 */
package com.galvono.app.ui.dashboard

internal object WishItemNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
