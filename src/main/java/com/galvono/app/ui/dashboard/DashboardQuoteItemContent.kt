/*
 * Renders one quote card of the dashboard's lazy list and wires each user action on it. For an
 * index it fetches the quote, derives placement animation and drag callbacks from the shared
 * HomeCardReorder, and builds remembered action objects that write into shared dashboard states or
 * call the repository. Optional actions are built only for quotes that qualify and are passed as
 * null otherwise.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.zIndex

import com.galvono.app.llm.AnswerEngine
import com.galvono.core.model.QuoteDto
import com.galvono.core.repository.YimuRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DashboardQuoteItemContent(
    private val items: List<QuoteDto>,
    private val reorder: HomeCardReorder,
    private val orderSave: OrderSaveQueue,
    private val repository: YimuRepository,
    private val scope: CoroutineScope,
    private val onOpenAlmanac: (String) -> Unit,
    private val itemsState: MutableState<List<QuoteDto>>,
    private val actionError: MutableState<String?>,
    private val editMode: MutableState<Boolean>,
    private val menuTargetId: MutableState<String?>,
    private val refreshingItemId: MutableState<String?>,
    private val engine: MutableState<AnswerEngine?>,
    private val editTitle: MutableState<String>,
    private val editUrl: MutableState<String>,
    private val editError: MutableState<String?>,
    private val editingWebLink: MutableState<QuoteDto?>,
    private val deleteTarget: MutableState<QuoteDto?>
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val dto = items[index]
        // True only for a card whose itemId matches the reorder's draggingId; this chooses the
        // snap placement and the raised zIndex below.
        val dragging = reorder.draggingId == dto.itemId
        // 拖动中的卡片立即跟手，其余卡片以弹簧动画让位
        val placementSpec: FiniteAnimationSpec<IntOffset> =
            if (dragging) snap() else spring(stiffness = 1500f)
        val itemModifier = with(itemScope) {
            // Fades are turned off, so only position changes animate; zIndex 1 draws the dragged
            // card above the neighbours it passes over.
            Modifier.animateItem(fadeInSpec = null, placementSpec = placementSpec, fadeOutSpec = null)
        }.zIndex(if (dragging) 1f else 0f)

        // Keyed on reorder and dto, so the layer block is rebuilt only when one of those changes,
        // not on every recomposition.
        val layer: GraphicsLayerScope.() -> Unit = remember(reorder, dto) { HomeCardGraphicsLayer(reorder, dto) }
        val cardModifier = itemModifier.graphicsLayer(layer)

        val onDragStart: () -> Unit = remember(reorder, dto) { BeginQuoteDragAction(reorder, dto) }
        // Deltas and finish go to whichever card is dragging, so these depend only on reorder.
        val onDrag: (Float) -> Unit = remember(reorder) { DragQuoteAction(reorder) }
        val onDragFinish: () -> Boolean = remember(reorder) { FinishQuoteDragAction(reorder) }
        // Up and down are keyed on dto so they always name this row's current item.
        val onMoveUp: () -> Boolean = remember(reorder, orderSave, repository, dto) {
            MoveQuoteUpAction(dto, reorder, orderSave, itemsState, repository, actionError)
        }
        val onMoveDown: () -> Boolean = remember(reorder, orderSave, repository, dto) {
            MoveQuoteDownAction(dto, reorder, orderSave, itemsState, repository, actionError)
        }
        val drag = CardDrag(onDragStart, onDrag, onDragFinish, onMoveUp, onMoveDown)

        // A refresh action exists only when aiGenerated accepts the quote; it is given
        // refreshingItemId, the same state compared with this row's itemId for the refreshing flag
        // below.
        val onRefresh: (() -> Unit)? = if (aiGenerated(dto)) {
            remember(scope, repository, dto) {
                RefreshQuoteAction(dto, scope, refreshingItemId, itemsState, repository, engine, actionError)
            }
        } else {
            null
        }

        // The comparison is exact and case-sensitive, so only cardType "almanac" gets an almanac
        // action.
        val onAlmanac: (() -> Unit)? = if (dto.cardType == "almanac") {
            remember(onOpenAlmanac, dto) { OpenAlmanacAction(onOpenAlmanac, dto) }
        } else {
            null
        }

        val onEditWebLink: (() -> Unit)? = if (personalWeb(dto)) {
            // editingWebLink is set last, so the fields already hold this link's values when it
            // becomes non-null.
            remember(dto) { EditWebLinkAction(dto, editTitle, editUrl, editError, editingWebLink) }
        } else {
            null
        }

        // Menu actions only write menuTargetId; because it holds a single id, the check in the
        // QuoteCard call lets at most one card show its menu.
        val onOpenMenu: () -> Unit = remember(dto) { OpenQuoteMenuAction(dto, menuTargetId) }
        val onDismissMenu: () -> Unit = remember { DismissQuoteMenuAction(menuTargetId) }
        val onDelete: () -> Unit = remember(dto) { DeleteQuoteAction(dto, menuTargetId, deleteTarget) }
        // Suspends on the repository call, so the caller must invoke it from a coroutine.
        val onLike: suspend (Boolean) -> Unit = remember(dto, repository) {
            { liked -> repository.setQuoteLiked(dto.itemId, liked) }
        }
        val onClearError: () -> Unit = remember {
            { actionError.value = null }
        }

        // Reading editMode, menuTargetId and refreshingItemId here subscribes this item to them,
        // so it recomposes when edit mode toggles, a menu opens or a refresh starts.
        QuoteCard(
            dto,
            cardModifier,
            dragging,
            drag,
            editMode.value,
            menuTargetId.value == dto.itemId,
            onOpenMenu,
            onDismissMenu,
            onDelete,
            onLike,
            onRefresh,
            onAlmanac,
            onEditWebLink,
            onClearError,
            onFeedback = remember(dto, repository) { SendQuoteFeedbackAction(dto, repository)::invoke },
            onOpenFailed = remember { OpenLinkUnavailableAction(actionError) },
            refreshing = refreshingItemId.value == dto.itemId,
        )
    }
}
