/*
 * Lets the dashboard's DisposableEffect body be a class instance. It captures the lifecycle owner
 * and every dashboard state holder, and on each run it forwards them with the effect scope to
 * dashboardLifecycleEffect. That function's result is what the effect returns as its disposal
 * handle.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.galvono.core.model.CatalogItemDto
import com.galvono.core.model.LlmDraftDto
import com.galvono.core.model.QuoteDto
import com.galvono.core.model.WishDto
import com.galvono.core.repository.YimuRepository
import kotlinx.coroutines.CoroutineScope

/**
 * DisposableEffect body. It holds the lifecycle owner and the dashboard state holders.
 */
internal class DashboardLifecycleEffect(
    val owner: LifecycleOwner,
    val pendingCode: MutableState<String?>,
    val requestVersion: MutableIntState,
    val scope: CoroutineScope,
    val items: MutableState<List<QuoteDto>>,
    val wishes: MutableState<List<WishDto>>,
    val drafts: MutableState<List<LlmDraftDto>>,
    val repository: YimuRepository,
    val orderSave: OrderSaveQueue,
    val loading: MutableState<Boolean>,
    val refreshing: MutableState<Boolean>,
    val error: MutableState<String?>,
    val closedDraftIds: MutableState<Set<Long>>,
    val recommendations: MutableState<List<CatalogItemDto>>,
    val actionError: MutableState<String?>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * When this is used as a DisposableEffect body, Compose calls it each time the effect starts.
     * The DisposableEffectScope goes last, after the fifteen captured values, which are passed in
     * dashboardLifecycleEffect's parameter order.
     */
    override fun invoke(disposableEffectScope: DisposableEffectScope): DisposableEffectResult =
        dashboardLifecycleEffect(owner, pendingCode, requestVersion, scope, items, wishes, drafts, repository, orderSave, loading, refreshing, error, closedDraftIds, recommendations, actionError, disposableEffectScope)
}
