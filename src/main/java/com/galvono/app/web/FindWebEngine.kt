/*
 * Lists search engines with stable ids, and an unknown or null id resolves to BAIDU.
 */
package com.galvono.app.web

enum class FindWebEngine(val id: String, val label: String) {
    BAIDU("baidu", "百度"),
    BING("bing", "必应"),
    SOGOU("sogou", "搜狗");

    companion object {
        fun fromId(id: String?): FindWebEngine =
            entries.firstOrNull { it.id == id } ?: BAIDU
    }
}
