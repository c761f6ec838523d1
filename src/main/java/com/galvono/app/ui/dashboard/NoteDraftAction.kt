/*
 * Starts a note prompt for this draft by storing its id paired with the "note" mode.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.runtime.MutableState
import com.galvono.core.model.LlmDraftDto
import kotlin.to

internal class NoteDraftAction(
    private val draft: LlmDraftDto,
    private val draftPromptState: MutableState<Pair<Long, String>?>,
    private val promptTextState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        draftPromptState.value = draft.id to "note"
        // Each prompt starts with empty text, so earlier input never carries over.
        promptTextState.value = ""
    }
}
