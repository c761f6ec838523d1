/*
 * Request holding one required note string, with no provider field, unlike the other draft
 * requests.
 */
package com.galvono.core.model

data class LlmDraftNoteRequest(
    val note: String
)
