/*
 * Gives one quote card its drag feedback by reading the shared HomeCardReorder state each time the
 * graphics layer is applied.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.ui.graphics.GraphicsLayerScope

import com.galvono.core.model.QuoteDto

// Moves and slightly enlarges the card that is currently being dragged.
internal class HomeCardGraphicsLayer(
  private val reorder: HomeCardReorder,
  private val quote: QuoteDto,
) : (GraphicsLayerScope) -> Unit {
  override fun invoke(graphicsLayer: GraphicsLayerScope) {
    // Only the card whose item id matches draggingId is offset; every other card gets zero, so a
    // card returns to place once dragging moves off it.
    graphicsLayer.translationY = if (reorder.draggingId == quote.itemId) reorder.translationY else 0f
    // A scale of 1.02 makes a 100 dp card draw at 102 dp.
    graphicsLayer.scaleX = if (reorder.draggingId == quote.itemId) 1.02f else 1f
    graphicsLayer.scaleY = if (reorder.draggingId == quote.itemId) 1.02f else 1f
  }
}
