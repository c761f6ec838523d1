/*
 * Holds item ids, and optionally card ids, for a reorder request.
 */
package com.galvono.core.model

data class ReorderRequest(
    val itemIds: List<Long>,
    val cardIds: List<String>? = null,
)
