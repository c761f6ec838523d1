/*
 * Carries an outcome string, an optional LlmDraftDto and a message; each property defaults to
 * null.
 */
package com.galvono.core.model

data class LlmDraftOpenResponse(
    val outcome: String? = null,
    val draft: LlmDraftDto? = null,
    val message: String? = null,
)
