/*
 * A suspending callback that sends a feedback reason through the repository, tagged with this
 * draft's id and using its keyword as the title.
 */
package com.galvono.app.ui.dashboard

import com.galvono.core.model.LlmDraftDto
import com.galvono.core.repository.YimuRepository

internal class DraftFeedbackSender(
    private val repository: YimuRepository,
    private val draft: LlmDraftDto
) : suspend (String) -> Unit {
    override suspend operator fun invoke(reason: String) {
        repository.sendFeedback(reason, draftId = draft.id, title = draft.keyword)
    }
}
