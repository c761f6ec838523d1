/*
 * Renders one catalog entry of the dashboard's lazy list. The list calls invoke with an index, the
 * entry at that index is taken from the list given at construction, and it is drawn as a
 * full-width card that wraps CatalogCardRowItem. The repository, coroutine scope, order-save queue
 * and the dashboard's shared mutable states are held as fields and passed through unchanged, so
 * whatever the row writes into those state objects is seen by every other reader of them.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galvono.app.ui.components.IosCard
import com.galvono.app.ui.theme.YimuShapes
import com.galvono.core.model.CatalogItemDto
import com.galvono.core.model.LlmDraftDto
import com.galvono.core.model.QuoteDto
import com.galvono.core.model.WishDto
import com.galvono.core.repository.YimuRepository

import kotlinx.coroutines.CoroutineScope

/** 卡目录 itemContent */
internal class DashboardCatalogItemContent(
    private val items: List<CatalogItemDto>,
    private val scope: CoroutineScope,
    private val repository: YimuRepository,
    private val orderSave: OrderSaveQueue,
    private val pendingCode: MutableState<String?>,
    private val requestVersion: MutableIntState,
    private val itemsState: MutableState<List<QuoteDto>>,
    private val wishes: MutableState<List<WishDto>>,
    private val drafts: MutableState<List<LlmDraftDto>>,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val closedDraftIds: MutableState<Set<Long>>,
    private val recommendations: MutableState<List<CatalogItemDto>>,
    private val actionError: MutableState<String?>
) {

    /**
     * Used as a lazy list itemContent; index must lie within items, or the lookup throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val dto = items[index]
        IosCard(
            modifier = Modifier.fillMaxWidth(),
            shape = YimuShapes.group,
            contentPadding = 6.dp
        ) {
            // The row receives the same MutableState objects rather than their current values, so
            // its writes land directly in the dashboard's state.
            CatalogCardRowItem(
                item = dto,
                scope = scope,
                repository = repository,
                orderSave = orderSave,
                pendingCode = pendingCode,
                requestVersion = requestVersion,
                itemsState = itemsState,
                wishes = wishes,
                drafts = drafts,
                loading = loading,
                refreshing = refreshing,
                error = error,
                closedDraftIds = closedDraftIds,
                recommendations = recommendations,
                actionError = actionError
            )
        }
    }
}
