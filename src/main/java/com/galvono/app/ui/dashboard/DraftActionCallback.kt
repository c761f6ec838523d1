/*
 * Binds one draft and the dashboard state that its handler needs into a no-argument callback, so
 * the draft's action can run later just by invoking the object.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import com.galvono.core.model.LlmDraftDto
import com.galvono.core.model.QuoteDto
import com.galvono.core.model.WishDto
import com.galvono.core.repository.YimuRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Each instance is tied to a single draft, so a list of drafts needs one instance per entry.
 */
internal class DraftActionCallback(
    val dto: LlmDraftDto,
    val scope: CoroutineScope,
    val pendingCode: MutableState<String?>,
    val requestVersion: MutableIntState,
    val repository: YimuRepository,
    val items: MutableState<List<QuoteDto>>,
    val wishes: MutableState<List<WishDto>>,
    val drafts: MutableState<List<LlmDraftDto>>,
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
) : () -> Any? {
    /**
     * Returns whatever handleDraftAction returns, typed as Any? to match the callback's declared
     * type.
     */
    override fun invoke(): Any? =
        handleDraftAction(dto, scope, pendingCode, requestVersion, repository, items, wishes, drafts, loading, error)
}
