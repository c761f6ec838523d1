/*
 * Carries one quoted item with its code, name, category, card type, numeric or text value,
 * absolute and percent change, display and extra maps, and timing strings.
 */
package com.galvono.core.model

import java.math.BigDecimal

/**
 * Besides the identifying strings, only stale is non-null; sortOrder defaults to null when
 * omitted.
 */
data class QuoteDto(
    val itemId: String,
    val code: String,
    val name: String,
    val category: String,
    val cardType: String,
    val valueNum: BigDecimal?,
    val valueText: String?,
    val changePct: BigDecimal?,
    val changeAbs: BigDecimal?,
    val display: Map<String, Any>?,
    val extra: Map<String, Any>?,
    val sourceTime: String?,
    val fetchedAt: String?,
    val stale: Boolean,
    val sortOrder: Int? = null,
)
