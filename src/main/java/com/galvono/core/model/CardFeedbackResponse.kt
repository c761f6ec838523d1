/*
 * Feedback reply with an ok flag, which defaults to false, and an optional message.
 */
package com.galvono.core.model

data class CardFeedbackResponse(
    val ok: Boolean = false,
    val message: String? = null
)
