/*
 * Feedback message with an optional item id and an optional draft id.
 */
package com.galvono.core.model

data class CardFeedbackRequest(
    val message: String,
    val itemId: Long? = null,
    val draftId: Long? = null
)
