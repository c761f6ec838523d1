/*
 * Closes any open quote menu, then stores the tapped quote as the delete target in shared state.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.runtime.MutableState

import com.galvono.core.model.QuoteDto

internal class DeleteQuoteAction(
  private val quote: QuoteDto,
  private val menuTargetId: MutableState<String?>,
  private val deleteTarget: MutableState<QuoteDto?>,
) : () -> Unit {
  override fun invoke() {
    menuTargetId.value = null
    deleteTarget.value = quote
  }
}
