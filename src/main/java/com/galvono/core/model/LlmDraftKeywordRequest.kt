/*
 * Request pairing a required keyword string with a provider that defaults to null.
 */
package com.galvono.core.model

data class LlmDraftKeywordRequest(
    val keyword: String,
    val provider: String? = null
)
