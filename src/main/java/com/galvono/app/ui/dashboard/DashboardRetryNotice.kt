/*
 * Draws the dashboard's failed-update notice inside a lazy list item. It shows the stored error
 * text and a retry action, and the retry runs load again with all the dashboard state holders.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.galvono.app.ui.components.IosNotice
import com.galvono.core.model.CatalogItemDto
import com.galvono.core.model.LlmDraftDto
import com.galvono.core.model.QuoteDto
import com.galvono.core.model.WishDto
import com.galvono.core.repository.YimuRepository
import kotlinx.coroutines.CoroutineScope

internal class DashboardRetryNotice(
    private val scope: CoroutineScope,
    private val repository: YimuRepository,
    private val orderSave: OrderSaveQueue,
    private val error: MutableState<String?>,
    private val requestVersion: MutableIntState,
    private val items: MutableState<List<QuoteDto>>,
    private val wishes: MutableState<List<WishDto>>,
    private val drafts: MutableState<List<LlmDraftDto>>,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val closedDraftIds: MutableState<Set<Long>>,
    private val recommendations: MutableState<List<CatalogItemDto>>,
    private val actionError: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // A null error falls back to the fixed notice text, so the notice always shows a message
        // even when the failure stored none.
        val message = error.value ?: "本次更新失败"
        // The lambda is rebuilt only when scope, repository or orderSave changes. The state
        // holders are read through this instance each time the lambda runs.
        val onRetry = remember(scope, repository, orderSave) {
            { load(scope, requestVersion, items, wishes, drafts, repository, orderSave, loading, refreshing, error, closedDraftIds, recommendations, actionError) }
        }
        // The fixed action label and the remembered retry lambda go to IosNotice as its one
        // action.
        IosNotice(message = message, actionLabel = "重试", onAction = onRetry)
    }
}
