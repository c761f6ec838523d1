/*
 * Dashboard payload where items defaults to an empty list and the three other lists default to
 * null.
 */
package com.galvono.core.model

data class DashboardResponse(
    val items: List<QuoteDto> = emptyList(),
    val wishes: List<WishDto>? = null,
    val drafts: List<LlmDraftDto>? = null,
    val webLinks: List<WebLinkDto>? = null
)
