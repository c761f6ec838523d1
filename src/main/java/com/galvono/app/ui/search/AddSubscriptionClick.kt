/*
 * Handles the add button, using the shared pending code as a one-at-a-time guard and running the
 * add in the given scope so the click returns immediately.
 */
package com.galvono.app.ui.search

import androidx.compose.runtime.MutableState
import com.galvono.core.model.CatalogItemDto
import com.galvono.core.repository.YimuRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 点击「添加订阅」按钮：已有添加在进行时忽略，否则记下 pendingCode、
 * 清除错误信息，并在 `scope` 中启动添加。
 */
internal class AddSubscriptionClick(
    private val item: CatalogItemDto,
    private val scope: CoroutineScope,
    private val pendingCode: MutableState<String?>,
    private val actionError: MutableState<String?>,
    private val repository: YimuRepository,
    private val onAdded: (String?, String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Non-null means an add is already in flight, so repeat clicks do nothing.
        if (pendingCode.value != null) return
        pendingCode.value = item.code
        actionError.value = null
        scope.launch {
            AddSubscription(repository, item, onAdded, actionError, pendingCode).invoke()
        }
    }
}
