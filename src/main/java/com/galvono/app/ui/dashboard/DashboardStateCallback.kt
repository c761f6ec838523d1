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
 * Holds every dashboard state holder so the action can run later from a plain () -> Unit slot.
 * It closes the open menu, the draft prompt, the web-link dialog and edit mode, then reloads.
 */
internal class DashboardStateCallback(
    val scope: CoroutineScope,
    val pendingCode: MutableState<String?>,
    val items: MutableState<List<QuoteDto>>,
    val wishes: MutableState<List<WishDto>>,
    val drafts: MutableState<List<LlmDraftDto>>,
    val repository: YimuRepository,
    val loading: MutableState<Boolean>,
    val requestVersion: MutableIntState,
    val refreshing: MutableState<Boolean>,
    val error: MutableState<String?>,
    val closedDraftIds: MutableState<Set<Long>>,
    val orderSave: OrderSaveQueue,
    val recommendations: MutableState<List<CatalogItemDto>>,
    val actionError: MutableState<String?>,
    val menuTargetId: MutableState<String?>,
    val draftPrompt: MutableState<Pair<Long, String>?>,
    val editingWebLink: MutableState<QuoteDto?>,
    val editMode: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The arguments follow the parameter order of handleDashboardAction.
     */
    override fun invoke() =
        handleDashboardAction(scope, pendingCode, items, wishes, drafts, repository, loading, requestVersion, refreshing, error, closedDraftIds, orderSave, recommendations, actionError, menuTargetId, draftPrompt, editingWebLink, editMode)
}
