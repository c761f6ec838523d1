/*
 * Ends the current reorder drag and returns the Boolean that finish reports.
 */
package com.galvono.app.ui.dashboard

internal class FinishQuoteDragAction(
  private val reorder: HomeCardReorder,
) : () -> Boolean {
  override fun invoke(): Boolean = reorder.finish()
}
