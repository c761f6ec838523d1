/*
 * Request pairing a required hint string with a provider that defaults to null.
 */
package com.galvono.core.model

data class LlmDraftHintRequest(
    val hint: String,
    val provider: String? = null
)
