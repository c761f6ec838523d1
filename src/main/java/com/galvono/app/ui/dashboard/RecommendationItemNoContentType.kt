/*
 * A shared content-type function that ignores its item and returns null for every one.
 */
package com.galvono.app.ui.dashboard

/** items 的默认 contentType，始终返回 null */
internal class RecommendationItemNoContentType : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? = null

    companion object {
        val INSTANCE: RecommendationItemNoContentType = RecommendationItemNoContentType()
    }
}
