/*
 * Opens the menu for one quote by storing its item id as the shared menu target, which the dismiss
 * actions reset to null.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.runtime.MutableState

import com.galvono.core.model.QuoteDto

internal class OpenQuoteMenuAction(
  private val quote: QuoteDto,
  private val menuTargetId: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    menuTargetId.value = quote.itemId
  }
}
