/*
 * Refresh outcome where ok defaults to false and message and quote default to null.
 */
package com.galvono.core.model

data class LiveRefreshResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val quote: QuoteDto? = null
)
