/*
 * One catalog entry with its ids, category, card type, subscription flag and optional link.
 */
package com.galvono.core.model

data class CatalogItemDto(
    val itemId: String,
    val code: String,
    val name: String,
    val category: String,
    val cardType: String,
    val subscribed: Boolean,
    val linkUrl: String? = null
)
