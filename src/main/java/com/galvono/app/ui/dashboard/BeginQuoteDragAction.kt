/*
 * Starts reordering one quote card by passing its item id to the shared HomeCardReorder.
 */
package com.galvono.app.ui.dashboard

import com.galvono.core.model.QuoteDto

internal class BeginQuoteDragAction(
  private val reorder: HomeCardReorder,
  private val quote: QuoteDto,
) : () -> Unit {
  override fun invoke() {
    reorder.begin(quote.itemId)
  }
}
