package com.galvono.app.ui.dashboard

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.galvono.core.repository.YimuRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every dashboard state holder so the action can run later from a plain () -> Any? slot.
 * requestVersion is an int state; the rest are untyped MutableState.
 */
final class DashboardStateCallback(
    val scope: CoroutineScope,
    val pendingCode: MutableState<*>,
    val items: MutableState<*>,
    val wishes: MutableState<*>,
    val drafts: MutableState<*>,
    val repository: YimuRepository,
    val loading: MutableState<*>,
    val requestVersion: MutableIntState,
    val refreshing: MutableState<*>,
    val error: MutableState<*>,
    val closedDraftIds: MutableState<*>,
    val orderSave: OrderSaveQueue,
    val recommendations: MutableState<*>,
    val actionError: MutableState<*>,
    val menuTargetId: MutableState<*>,
    val selectedDraft: MutableState<*>,
    val dialogVisible: MutableState<*>,
    val sheetVisible: MutableState<*>,
) : () -> Any? {
    /**
     * The argument order differs from the constructor order. Keep it matched to the parameter
     * order of handleDashboardAction.
     */
    override fun invoke(): Any? =
        handleDashboardAction(scope, pendingCode, items, wishes, drafts, repository, loading, requestVersion, refreshing, error, closedDraftIds, orderSave, recommendations, actionError, menuTargetId, selectedDraft, dialogVisible, sheetVisible)
}
