/*
 * Submits a draft through the repository in a coroutine on the given scope. On success it swaps
 * the returned draft into the list through replaceDraft, and otherwise it shows an error message.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.runtime.MutableState
import com.galvono.core.model.LlmDraftDto
import com.galvono.core.repository.YimuRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SubmitDraftAction(
    private val scope: CoroutineScope,
    private val actionErrorState: MutableState<String?>,
    private val repository: YimuRepository,
    private val draft: LlmDraftDto,
    private val draftsState: MutableState<List<LlmDraftDto>>
) : () -> Unit {
    override fun invoke() {
        // Any earlier error is cleared synchronously, before the submission starts.
        actionErrorState.value = null
        scope.launch {
            // Any failure is treated like a missing response and falls back to the generic error text.
            val response = runCatching { repository.submitLlmDraft(draft.id) }.getOrNull()
            // Only a "DRAFT" outcome updates the list. Any other outcome, or a null response,
            // shows the response's message, or the fixed fallback text when that message is null.
            if (response?.outcome == "DRAFT") replaceDraft(draftsState, response.draft)
            else actionErrorState.value = response?.message ?: "提交失败，请稍后重试"
        }
    }
}
