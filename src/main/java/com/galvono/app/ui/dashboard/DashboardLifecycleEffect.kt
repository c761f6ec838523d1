package com.galvono.app.ui.dashboard

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.galvono.core.repository.YimuRepository
import kotlinx.coroutines.CoroutineScope

/**
 * DisposableEffect body. It holds the lifecycle owner, the picker launcher and the dashboard state
 * holders. requestVersion and pickerVersion are int states; the others are untyped.
 */
final class DashboardLifecycleEffect(
    val owner: LifecycleOwner,
    val pendingCode: MutableState<*>,
    val context: Context,
    val pickedUri: MutableState<*>,
    val launcher: ManagedActivityResultLauncher<*, *>,
    val requestVersion: MutableIntState,
    val scope: CoroutineScope,
    val pickerVersion: MutableIntState,
    val items: MutableState<*>,
    val wishes: MutableState<*>,
    val drafts: MutableState<*>,
    val repository: YimuRepository,
    val orderSave: OrderSaveQueue,
    val loading: MutableState<*>,
    val refreshing: MutableState<*>,
    val error: MutableState<*>,
    val closedDraftIds: MutableState<*>,
    val recommendations: MutableState<*>,
    val actionError: MutableState<*>,
) : (DisposableEffectScope) -> Any? {
    /**
     * The effect scope is passed last. The result of dashboardLifecycleEffect is returned to the
     * caller unchanged.
     */
    override fun invoke(disposableEffectScope: DisposableEffectScope): Any? =
        dashboardLifecycleEffect(owner, pendingCode, context, pickedUri, launcher, requestVersion, scope, pickerVersion, items, wishes, drafts, repository, orderSave, loading, refreshing, error, closedDraftIds, recommendations, actionError, disposableEffectScope)
}
