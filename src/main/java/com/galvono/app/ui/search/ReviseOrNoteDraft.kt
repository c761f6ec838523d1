/*
 * Sends a note or a revision for one draft and applies the reply to shared state.
 */
package com.galvono.app.ui.search

import androidx.compose.runtime.MutableState
import com.galvono.app.llm.AnswerEngine
import com.galvono.core.model.LlmDraftDto
import com.galvono.core.repository.YimuRepository

/**
 * 按 [mode] 给草稿追加备注或用当前引擎改写。结果为 DRAFT → 替换当前草稿；
 * 其它结果或失败 → 写入错误信息。
 */
internal class ReviseOrNoteDraft(
    private val id: Long,
    private val text: String,
    private val mode: String, // "note" 为追加备注，其它为改写
    private val actionError: MutableState<String?>,
    private val engine: MutableState<AnswerEngine>,
    private val draft: MutableState<LlmDraftDto?>,
    private val repository: YimuRepository,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A thrown error becomes null, so it takes the same error path as a non-DRAFT reply.
        val r = runCatching {
            // Only exactly "note" adds a note; any other mode revises with the engine selected
            // now.
            if (mode == "note") repository.noteLlmDraft(id, text)
            else repository.reviseLlmDraft(id, text, engine.value.id)
        }.getOrNull()
        if (r?.outcome == "DRAFT") draft.value = r.draft
        else actionError.value = r?.message ?: "提交失败，请稍后重试"
    }
}
