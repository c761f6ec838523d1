/*
 * Closes the quote menu by clearing the shared menu target id to null.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.runtime.MutableState

internal class DismissQuoteMenuAction(
  private val menuTargetId: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    menuTargetId.value = null
  }
}
