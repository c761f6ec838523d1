/*
 * Clears the open menu target, then stores the chosen wish as the delete target, the same steps
 * DeleteQuoteAction takes for quotes.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.runtime.MutableState

import com.galvono.core.model.WishDto

internal class RequestDeleteWishAction(
  private val wish: WishDto,
  private val menuTargetId: MutableState<String?>,
  private val deleteWishTarget: MutableState<WishDto?>,
) : () -> Unit {
  override fun invoke() {
    menuTargetId.value = null
    deleteWishTarget.value = wish
  }
}
