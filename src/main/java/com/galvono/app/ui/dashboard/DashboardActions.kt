package com.galvono.app.ui.dashboard

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.galvono.app.llm.AnswerEngine
import com.galvono.core.model.CatalogItemDto
import com.galvono.core.model.LlmDraftDto
import com.galvono.core.model.QuoteDto
import com.galvono.core.model.WishDto
import com.galvono.core.repository.YimuRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// The home screen's actions: load, add, reorder, refresh, delete. DashboardScreen and its pieces call them.

/**
 * Loads the cards, web links, wishes and drafts and the recommendations. Only the newest request
 * writes its result; while an order is held, the order on screen is kept.
 */
internal fun load(
    scope: CoroutineScope,
    requestVersion: MutableIntState,
    items: MutableState<List<QuoteDto>>,
    wishes: MutableState<List<WishDto>>,
    drafts: MutableState<List<LlmDraftDto>>,
    repository: YimuRepository,
    orderSave: OrderSaveQueue,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    closedDraftIds: MutableState<Set<Long>>,
    recommendations: MutableState<List<CatalogItemDto>>,
    actionError: MutableState<String?>,
) {
    val version = requestVersion.intValue + 1
    requestVersion.intValue = version
    // The first load shows the loading line; later ones refresh what is already on screen.
    if (items.value.isEmpty() && wishes.value.isEmpty() && drafts.value.isEmpty()) loading.value = true
    else refreshing.value = true
    scope.launch {
        try {
            val dashboard = repository.getDashboard()
            val recommended = repository.getRecommended()
            if (requestVersion.intValue != version) return@launch
            if (!orderSave.locked) items.value = mergeHomeCards(dashboard.items, dashboard.webLinks.orEmpty())
            wishes.value = dashboard.wishes.orEmpty()
            val closed = closedDraftIds.value
            drafts.value = dashboard.drafts.orEmpty().filterNot { it.id in closed }
            val onHome = dashboard.items.mapTo(HashSet()) { it.code }
            recommendations.value = recommended.filter { !it.subscribed && it.code !in onHome }
            error.value = null
            actionError.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (requestVersion.intValue == version) {
                error.value = e.message?.takeIf { it.isNotBlank() } ?: "本次更新失败"
            }
        } finally {
            if (requestVersion.intValue == version) {
                loading.value = false
                refreshing.value = false
            }
        }
    }
}

/** Adds one recommended card; a second add waits until the first is done. Then reloads. */
internal fun addRecommendation(
    scope: CoroutineScope,
    pendingCode: MutableState<String?>,
    repository: YimuRepository,
    requestVersion: MutableIntState,
    items: MutableState<List<QuoteDto>>,
    wishes: MutableState<List<WishDto>>,
    drafts: MutableState<List<LlmDraftDto>>,
    orderSave: OrderSaveQueue,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    closedDraftIds: MutableState<Set<Long>>,
    recommendations: MutableState<List<CatalogItemDto>>,
    actionError: MutableState<String?>,
    item: CatalogItemDto,
) {
    if (pendingCode.value != null) return
    pendingCode.value = item.code
    actionError.value = null
    scope.launch {
        try {
            repository.addSubscription(item.code, item.name)
            recommendations.value = recommendations.value.filterNot { it.code == item.code }
            load(scope, requestVersion, items, wishes, drafts, repository, orderSave, loading, refreshing, error, closedDraftIds, recommendations, actionError)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            actionError.value = e.message?.takeIf { it.isNotBlank() } ?: "添加失败，请稍后重试"
        } finally {
            pendingCode.value = null
        }
    }
}

/** Closes the menu, the draft prompt, the web-link dialog and edit mode, then reloads. */
internal fun handleDashboardAction(
    scope: CoroutineScope,
    pendingCode: MutableState<String?>,
    items: MutableState<List<QuoteDto>>,
    wishes: MutableState<List<WishDto>>,
    drafts: MutableState<List<LlmDraftDto>>,
    repository: YimuRepository,
    loading: MutableState<Boolean>,
    requestVersion: MutableIntState,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    closedDraftIds: MutableState<Set<Long>>,
    orderSave: OrderSaveQueue,
    recommendations: MutableState<List<CatalogItemDto>>,
    actionError: MutableState<String?>,
    menuTargetId: MutableState<String?>,
    draftPrompt: MutableState<Pair<Long, String>?>,
    editingWebLink: MutableState<QuoteDto?>,
    editMode: MutableState<Boolean>,
) {
    menuTargetId.value = null
    draftPrompt.value = null
    editingWebLink.value = null
    editMode.value = false
    // An add in progress reloads by itself when it is done.
    if (pendingCode.value == null) {
        load(scope, requestVersion, items, wishes, drafts, repository, orderSave, loading, refreshing, error, closedDraftIds, recommendations, actionError)
    }
}

/** Deletes one draft; a newer load may not bring it back. */
internal fun handleDraftAction(
    dto: LlmDraftDto,
    scope: CoroutineScope,
    pendingCode: MutableState<String?>,
    requestVersion: MutableIntState,
    repository: YimuRepository,
    items: MutableState<List<QuoteDto>>,
    wishes: MutableState<List<WishDto>>,
    drafts: MutableState<List<LlmDraftDto>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
): Job = scope.launch {
    try {
        repository.removeLlmDraft(dto.id)
        drafts.value = drafts.value.filterNot { it.id == dto.id }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message?.takeIf { it.isNotBlank() } ?: "删除失败，请稍后重试"
    }
}

/** Lifecycle body: every resume reloads, unless an add is still running (it reloads itself). */
internal fun dashboardLifecycleEffect(
    owner: LifecycleOwner,
    pendingCode: MutableState<String?>,
    requestVersion: MutableIntState,
    scope: CoroutineScope,
    items: MutableState<List<QuoteDto>>,
    wishes: MutableState<List<WishDto>>,
    drafts: MutableState<List<LlmDraftDto>>,
    repository: YimuRepository,
    orderSave: OrderSaveQueue,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    closedDraftIds: MutableState<Set<Long>>,
    recommendations: MutableState<List<CatalogItemDto>>,
    actionError: MutableState<String?>,
    disposableEffectScope: DisposableEffectScope,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && pendingCode.value == null) {
            load(scope, requestVersion, items, wishes, drafts, repository, orderSave, loading, refreshing, error, closedDraftIds, recommendations, actionError)
        }
    }
    owner.lifecycle.addObserver(observer)
    return disposableEffectScope.onDispose { owner.lifecycle.removeObserver(observer) }
}

/**
 * Moves one card by [offset] places (the accessibility actions up and down) and saves the order.
 * False while a drag runs or at either end.
 */
internal fun moveQuoteBy(
    reorder: HomeCardReorder,
    orderSave: OrderSaveQueue,
    itemsState: MutableState<List<QuoteDto>>,
    repository: YimuRepository,
    actionErrorState: MutableState<String?>,
    itemId: String,
    offset: Int,
): Boolean {
    if (reorder.draggingId != null) return false
    val current = itemsState.value
    val from = current.indexOfFirst { it.itemId == itemId }
    val to = from + offset
    if (from < 0 || to !in current.indices) return false
    orderSave.hold(current)
    itemsState.value = current.toMutableList().apply { add(to, removeAt(from)) }
    saveOrder(orderSave, itemsState, repository, actionErrorState)
    return true
}

/** Swaps the dragged card into the place of [targetId]. */
internal fun swapCards(items: MutableState<List<QuoteDto>>, draggedId: String, targetId: String): Boolean {
    val current = items.value
    val from = current.indexOfFirst { it.itemId == draggedId }
    val to = current.indexOfFirst { it.itemId == targetId }
    if (from < 0 || to < 0) return false
    items.value = current.toMutableList().apply { add(to, removeAt(from)) }
    return true
}

/** Saves the order on screen; a failed save puts back the order held before. */
internal fun saveOrder(
    orderSave: OrderSaveQueue,
    items: MutableState<List<QuoteDto>>,
    repository: YimuRepository,
    actionError: MutableState<String?>,
) {
    orderSave.submit(
        current = items.value,
        save = { ids -> repository.reorderSubscriptions(ids) },
        restore = { items.value = it },
        onError = { actionError.value = it },
    )
}

/** Refreshes one card in the shared scope with the engine chosen at launch. */
internal fun refreshQuote(
    scope: CoroutineScope,
    refreshingItemId: MutableState<String?>,
    items: MutableState<List<QuoteDto>>,
    repository: YimuRepository,
    engine: MutableState<AnswerEngine?>,
    actionError: MutableState<String?>,
    quote: QuoteDto,
) {
    scope.launch { refreshAiCard(quote, refreshingItemId, items, repository, engine.value, actionError) }
}

/** One refresh at a time; the refreshed card keeps its place. */
internal suspend fun refreshAiCard(
    dto: QuoteDto,
    refreshingItemId: MutableState<String?>,
    itemsState: MutableState<List<QuoteDto>>,
    repository: YimuRepository,
    engine: AnswerEngine?,
    actionError: MutableState<String?>,
) {
    if (refreshingItemId.value != null) return
    val id = dto.itemId.toLongOrNull() ?: return
    refreshingItemId.value = dto.itemId
    actionError.value = null
    try {
        val fresh = repository.refreshLiveItem(id, provider = engine?.id, title = dto.name, itemCode = dto.code)
        itemsState.value = itemsState.value.map {
            if (it.itemId == dto.itemId) fresh.copy(itemId = it.itemId, sortOrder = it.sortOrder) else it
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        actionError.value = e.message?.takeIf { it.isNotBlank() } ?: "这次没刷新成，请再试一次"
    } finally {
        refreshingItemId.value = null
    }
}

/** Live cards (display.live) and AI cards (display.ai) are refreshed on demand. */
internal fun aiGenerated(dto: QuoteDto): Boolean =
    dto.display?.get("ai")?.toString() == "true" || dto.display?.get("live")?.toString() == "true"

/** Puts the draft the server sent back in place of the one with the same id. */
internal fun replaceDraft(draftsState: MutableState<List<LlmDraftDto>>, draft: LlmDraftDto?) {
    if (draft == null) return
    draftsState.value = draftsState.value.map { if (it.id == draft.id) draft else it }
}

/** The web link's own id, from the shadow card's code "web.<id>". */
internal fun webLinkId(quote: QuoteDto): Long? = quote.code.removePrefix("web.").toLongOrNull()

/** Removes a subscribed card or a personal web link, then reloads. */
internal fun removeCard(
    scope: CoroutineScope,
    repository: YimuRepository,
    quote: QuoteDto,
    requestVersion: MutableIntState,
    items: MutableState<List<QuoteDto>>,
    wishes: MutableState<List<WishDto>>,
    drafts: MutableState<List<LlmDraftDto>>,
    orderSave: OrderSaveQueue,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    closedDraftIds: MutableState<Set<Long>>,
    recommendations: MutableState<List<CatalogItemDto>>,
    actionError: MutableState<String?>,
) {
    actionError.value = null
    scope.launch {
        try {
            if (personalWeb(quote)) {
                repository.removeWebLink(webLinkId(quote) ?: throw IllegalStateException("无法删除这个网页"))
            } else {
                repository.removeSubscription(
                    quote.itemId.toLongOrNull() ?: throw IllegalStateException("无法删除这张卡"),
                    title = quote.name,
                    itemCode = quote.code,
                )
            }
            items.value = items.value.filterNot { it.itemId == quote.itemId }
            load(scope, requestVersion, items, wishes, drafts, repository, orderSave, loading, refreshing, error, closedDraftIds, recommendations, actionError)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            actionError.value = e.message?.takeIf { it.isNotBlank() } ?: "删除失败，请稍后重试"
        }
    }
}
