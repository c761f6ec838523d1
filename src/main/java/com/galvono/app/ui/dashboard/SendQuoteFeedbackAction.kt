package com.galvono.app.ui.dashboard

import com.galvono.core.model.QuoteDto
import com.galvono.core.repository.YimuRepository

internal class SendQuoteFeedbackAction(
  private val quote: QuoteDto,
  private val repository: YimuRepository,
) {
  suspend operator fun invoke(feedback: String) {
    // Feedback is only sent for items with a numeric id.
    val itemId = quote.itemId.toLongOrNull() ?: return
    // Name and code are sent alongside the parsed id, so the feedback carries the quote's labels.
    repository.sendFeedback(feedback, itemId, title = quote.name, itemCode = quote.code)
  }
}
