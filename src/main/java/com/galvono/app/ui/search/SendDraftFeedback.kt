/*
 * Sends user text as feedback tied to the current draft.
 */
package com.galvono.app.ui.search

import androidx.compose.runtime.MutableState
import com.galvono.core.model.LlmDraftDto
import com.galvono.core.repository.YimuRepository

/** 把用户输入作为一条反馈发送（带本次草稿的 id 和关键词）。 */
internal class SendDraftFeedback(
    private val repository: YimuRepository,
    private val draft: MutableState<LlmDraftDto?>,
) : suspend (String) -> Unit {
    override suspend fun invoke(text: String) {
        // Requires a draft to be present; a null draft throws here before anything is sent.
        val d = draft.value!!
        repository.sendFeedback(text, draftId = d.id, title = d.keyword)
    }
}
