/*
 * Passes each drag amount unchanged to the shared HomeCardReorder.
 */
package com.galvono.app.ui.dashboard

internal class DragQuoteAction(
  private val reorder: HomeCardReorder,
) : (Float) -> Unit {
  override fun invoke(dragAmount: Float) {
    reorder.dragBy(dragAmount)
  }
}
