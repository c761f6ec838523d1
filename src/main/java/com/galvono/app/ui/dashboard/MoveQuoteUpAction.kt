/*
 * Moves one quote a step up by calling moveQuoteBy with its item id and a delta of -1, and returns
 * that call's result. The shared reorder helper, save queue, list state, repository and error
 * state are passed through unchanged.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.runtime.MutableState
import com.galvono.core.model.QuoteDto
import com.galvono.core.repository.YimuRepository

internal class MoveQuoteUpAction(
    private val quote: QuoteDto,
    private val reorder: HomeCardReorder,
    private val orderSave: OrderSaveQueue,
    private val itemsState: MutableState<List<QuoteDto>>,
    private val repository: YimuRepository,
    private val actionErrorState: MutableState<String?>
) : () -> Boolean {
    override fun invoke(): Boolean {
        return moveQuoteBy(
            reorder,
            orderSave,
            itemsState,
            repository,
            actionErrorState,
            quote.itemId,
            -1
        )
    }
}
