/*
 * Holds route templates with {name} placeholders and helpers that fill them; search and findWeb
 * percent-encode the query so it stays a single parameter value.
 */
package com.galvono.app.ui

import java.net.URLEncoder

/** 路由名集中于此。 */
object Routes {
    const val Search = "search?autoVoice={autoVoice}&q={q}"
    const val FindWeb = "find-web?q={q}"
    const val Dashboard = "dashboard"
    const val Alarms = "alarms"
    const val Settings = "settings"

    // 老黄历页只收 itemId 一个参数。
    const val Almanac = "almanac?itemId={itemId}"

    fun almanac(itemId: String): String = "almanac?itemId=$itemId"

    /**
     * For example, search(query = "a b") yields search?autoVoice=false&q=a%20b.
     */
    fun search(autoVoice: Boolean = false, query: String = ""): String =
        "search?autoVoice=$autoVoice&q=${encodeSearchQuery(query)}"

    /** URL 编码查询词，空格编为 %20 而不是 +。 */
    fun encodeSearchQuery(query: String): String =
        URLEncoder.encode(query, "UTF-8").replace("+", "%20")

    fun findWeb(query: String): String = "find-web?q=${encodeSearchQuery(query)}"
}
