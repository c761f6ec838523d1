/*
 * Turns link-card data and typed addresses into web URLs. webLink picks an existing http(s) value,
 * and normalizeWebLink rewrites input into one canonical form or throws IllegalArgumentException
 * with a user-facing message. webLinkProblem turns that exception into a nullable message, and
 * openWebLink hands a URL to any activity that handles ACTION_VIEW.
 */
package com.galvono.app.web

import android.content.Context
import android.content.Intent
import android.net.Uri

import java.net.URI
import java.util.Locale

/** Naked web URL on a link card: the first http(s) value among explicit, display.url and the value text. */
fun webLink(
    cardType: String?,
    display: Map<String, Any?>? = null,
    explicit: String? = null,
    valueText: String? = null,
): String? {
    if (cardType != "link") return null
    // Candidates are tried in the order explicit, display "url", valueText, and blank ones trim to
    // empty and never match.
    return sequenceOf(explicit, display?.get("url")?.toString(), valueText)
        .map { it?.trim().orEmpty() }
        .firstOrNull { it.startsWith("https://") || it.startsWith("http://") }
}

fun normalizeWebLink(raw: String): String {
    val value = raw.trim()
    if (value.isEmpty() || value.any(Char::isWhitespace)) throw IllegalArgumentException("请输入一个网址")
    val scheme = leadingScheme(value)
    if (scheme != null && scheme !in setOf("http", "https")) throw IllegalArgumentException("请输入 http 或 https 网址")

    val prepared = if (scheme == null) "https://$value" else value
    val uri = try {
        URI(prepared)
    } catch (e: Exception) {
        throw IllegalArgumentException("请输入一个网址")
    }
    val normalizedScheme = (uri.scheme?.lowercase(Locale.ROOT) ?: "")
    if (normalizedScheme !in setOf("http", "https")) throw IllegalArgumentException("请输入 http 或 https 网址")
    if (!uri.userInfo.isNullOrBlank()) throw IllegalArgumentException("请输入一个网址")
    val host = uri.host?.lowercase(Locale.ROOT)
    if (host.isNullOrBlank()) throw IllegalArgumentException("请输入一个网址")

    val port = uri.port
    // Default ports are dropped so that equivalent addresses give the same string.
    val omitPort = port < 0 ||
        (normalizedScheme == "http" && port == 80) ||
        (normalizedScheme == "https" && port == 443)
    val path = uri.rawPath.orEmpty().stripTrailingSlashes()
    val out = buildString {
        append("$normalizedScheme://$host")
        if (!omitPort) append(":$port")
        append(path)
        if (uri.rawQuery != null) append("?").append(uri.rawQuery)
        if (uri.rawFragment != null) append("#").append(uri.rawFragment)
    }
    if (out.length > 500) throw IllegalArgumentException("网址太长")
    return out
}

/**
 * Returns null when raw is acceptable, otherwise the normalizer's message.
 */
fun webLinkProblem(raw: String): String? = try {
    normalizeWebLink(raw)
    null
} catch (e: IllegalArgumentException) {
    e.message ?: "请输入一个网址"
}

fun openWebLink(context: Context, url: String): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    // Any exception from startActivity, such as having no matching activity, yields false.
    return runCatching { context.startActivity(intent); true }.getOrDefault(false)
}

private fun leadingScheme(value: String): String? {
    val colon = value.indexOf(':')
    if (colon <= 0) return null
    val candidate = value.substring(0, colon)
    // "localhost:8080/x" starts with a host and its port, not a scheme.
    if (value.substring(colon + 1).matches(Regex("\\d+([/?#].*)?"))) return null
    // The scheme must be a letter followed by letters, digits, "+", "." or "-".
    return if (candidate.matches(Regex("[A-Za-z][A-Za-z0-9+.-]*"))) candidate.lowercase(Locale.ROOT) else null
}

private fun String.stripTrailingSlashes(): String {
    if (isEmpty()) return ""
    var end = length
    while (end > 0 && this[end - 1] == '/') end--
    return substring(0, end)
}
