/*
 * Binds one quote to refreshQuote, so the UI can start a refresh with a call that takes no
 * arguments. The coroutine scope, refreshing-item state, quote list, repository, answer engine
 * state and error state are forwarded as given.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.runtime.MutableState
import com.galvono.app.llm.AnswerEngine
import com.galvono.core.model.QuoteDto
import com.galvono.core.repository.YimuRepository
import kotlinx.coroutines.CoroutineScope

internal class RefreshQuoteAction(
    private val quote: QuoteDto,
    private val scope: CoroutineScope,
    private val refreshingItemIdState: MutableState<String?>,
    private val itemsState: MutableState<List<QuoteDto>>,
    private val repository: YimuRepository,
    private val engineState: MutableState<AnswerEngine?>,
    private val actionErrorState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        refreshQuote(
            scope,
            refreshingItemIdState,
            itemsState,
            repository,
            engineState,
            actionErrorState,
            quote
        )
    }
}
