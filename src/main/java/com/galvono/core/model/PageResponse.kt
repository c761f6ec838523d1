/*
 * Wraps a list of items with page, size and a Long total; none are optional.
 */
package com.galvono.core.model

data class PageResponse<T>(
    val items: List<T>,
    val page: Int,
    val size: Int,
    val total: Long,
)
