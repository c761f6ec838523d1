/*
 * Builds engine search URLs, maps a host back to its engine by domain, picks a found page's
 * default title, and allows the address bar, save and confirm actions only when webLinkProblem
 * returns null for the link.
 */
package com.galvono.app.web

import java.net.URLEncoder

fun findWebSearchUrl(engine: FindWebEngine, query: String): String {
    // URLEncoder turns spaces into "+", and a literal plus is already "%2B", so this rewrites only
    // spaces, e.g. "a b" becomes "a%20b".
    val encoded = URLEncoder.encode(query, "UTF-8").replace("+", "%20")
    return when (engine) {
        FindWebEngine.BAIDU -> "https://m.baidu.com/s?word=$encoded"
        FindWebEngine.BING -> "https://www.bing.com/search?q=$encoded"
        FindWebEngine.SOGOU -> "https://m.sogou.com/web/searchList.jsp?keyword=$encoded"
    }
}

fun findWebEngineForHost(host: String?): FindWebEngine? {
    val normalized = host?.trim()?.lowercase()?.removeSuffix(".") ?: return null
    if (normalized.isEmpty()) return null
    return FindWebEngine.entries.firstOrNull { engine ->
        val domain = when (engine) {
            FindWebEngine.BAIDU -> "baidu.com"
            FindWebEngine.BING -> "bing.com"
            FindWebEngine.SOGOU -> "sogou.com"
        }
        // The leading dot lets "m.bing.com" match while "notbing.com" does not.
        normalized == domain || normalized.endsWith(".$domain")
    }
}

fun prefillWebTitle(pageTitle: String?, pageUrl: String, query: String): String {
    val title = pageTitle?.trim()?.replace(Regex("\\s+"), " ").orEmpty()
    val url = pageUrl.trim()
    // A blank title, or one equal to the trimmed URL, falls back to the trimmed query, and the
    // result is capped at 40 characters.
    val fallback = if (title.isEmpty() || title == url) query.trim() else title
    return fallback.take(40)
}

fun addressBarProblem(raw: String): String? =
    if (webLinkProblem(raw) == null) null else "请输入一个网址"

fun canSaveFoundPage(loadFinished: Boolean, url: String): Boolean =
    loadFinished && webLinkProblem(url) == null

fun canConfirmFoundPage(title: String, url: String): Boolean =
    title.trim().isNotEmpty() && webLinkProblem(url) == null
