/*
 * Submits the current draft and either swaps in the returned draft or reports an error.
 */
package com.galvono.app.ui.search

import androidx.compose.runtime.MutableState
import com.galvono.core.model.LlmDraftDto
import com.galvono.core.repository.YimuRepository

/**
 * 提交草稿。结果为 DRAFT → 用返回的草稿替换当前草稿；
 * 其它结果或提交失败 → 写入错误信息（草稿不变）。
 */
internal class SubmitDraftAction(
    private val repository: YimuRepository,
    private val draft: MutableState<LlmDraftDto?>,
    private val actionError: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val r =
            runCatching { repository.submitLlmDraft(draft.value!!.id) }.getOrNull()
        if (r?.outcome == "DRAFT") {
            draft.value = r.draft
        } else {
            actionError.value = r?.message ?: "提交失败，请稍后重试"
        }
    }
}
