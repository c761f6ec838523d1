/*
 * Bundles the dashboard's state holders, repository, coroutine scope and save queue into one
 * (CatalogItemDto) -> Unit object. Any slot that takes a catalog item callback can then hand the
 * item to addRecommendation along with that shared state.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.galvono.core.model.CatalogItemDto
import com.galvono.core.model.LlmDraftDto
import com.galvono.core.model.QuoteDto
import com.galvono.core.model.WishDto
import com.galvono.core.repository.YimuRepository
import kotlinx.coroutines.CoroutineScope

/**
 * The holders are kept as references, not copies of their values, so each call works with their
 * values as they stand at that moment.
 */
internal class AddRecommendationAction(
    private val scope: CoroutineScope,
    private val pendingCode: MutableState<String?>,
    private val repository: YimuRepository,
    private val requestVersion: MutableIntState,
    private val items: MutableState<List<QuoteDto>>,
    private val wishes: MutableState<List<WishDto>>,
    private val drafts: MutableState<List<LlmDraftDto>>,
    private val orderSave: OrderSaveQueue,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val closedDraftIds: MutableState<Set<Long>>,
    private val recommendations: MutableState<List<CatalogItemDto>>,
    private val actionError: MutableState<String?>,
) : (CatalogItemDto) -> Unit {
    /**
     * Passes the stored fields in addRecommendation's parameter order, with the item last; the
     * item is the only value that changes from call to call.
     */
    override fun invoke(item: CatalogItemDto) = addRecommendation(scope, pendingCode, repository, requestVersion, items, wishes, drafts, orderSave, loading, refreshing, error, closedDraftIds, recommendations, actionError, item)
}
