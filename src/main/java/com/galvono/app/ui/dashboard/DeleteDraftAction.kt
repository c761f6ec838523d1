/*
 * Closes the open menu and then stores this draft as the pending delete target, both through the
 * shared states passed in.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.runtime.MutableState
import com.galvono.core.model.LlmDraftDto

internal class DeleteDraftAction(
    private val draft: LlmDraftDto,
    private val menuTargetIdState: MutableState<String?>,
    private val deleteDraftTargetState: MutableState<LlmDraftDto?>
) : () -> Unit {
    override fun invoke() {
        menuTargetIdState.value = null
        deleteDraftTargetState.value = draft
    }
}
