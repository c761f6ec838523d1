/*
 * Adds one catalog item as a subscription; success calls the callback with both arguments null,
 * and failure is reported through the shared error state instead.
 */
package com.galvono.app.ui.search

import androidx.compose.runtime.MutableState
import com.galvono.core.model.CatalogItemDto
import com.galvono.core.repository.YimuRepository

/**
 * 添加订阅。成功 → [onAdded]；失败 → 写入可读的错误信息，
 * 并清除 pendingCode 以便重试。
 */
internal class AddSubscription(
    private val repository: YimuRepository,
    private val item: CatalogItemDto,
    private val onAdded: (code: String?, error: String?) -> Unit,
    private val actionError: MutableState<String?>,
    private val pendingCode: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            repository.addSubscription(item.code, item.name)
            onAdded(null, null)
        } catch (e: Exception) {
            actionError.value = e.message ?: "添加失败，请稍后重试"
            // Clearing the marker reopens the click guard so the user can try again.
            pendingCode.value = null
        }
    }
}
