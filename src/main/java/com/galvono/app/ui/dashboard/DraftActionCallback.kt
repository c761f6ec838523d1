package com.galvono.app.ui.dashboard

import androidx.compose.runtime.MutableState
import com.galvono.core.model.LlmDraftDto
import com.galvono.core.repository.YimuRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Zero-argument callback bound to one draft. Each call forwards the captured state holders to
 * handleDraftAction and returns its result unchanged.
 */
final class DraftActionCallback(
    val dto: LlmDraftDto,
    val scope: CoroutineScope,
    val pendingCode: MutableState<*>,
    val requestVersion: MutableState<*>,
    val repository: YimuRepository,
    val items: MutableState<*>,
    val wishes: MutableState<*>,
    val drafts: MutableState<*>,
    val loading: MutableState<*>,
    val error: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? =
        handleDraftAction(dto, scope, pendingCode, requestVersion, repository, items, wishes, drafts, loading, error)
}
