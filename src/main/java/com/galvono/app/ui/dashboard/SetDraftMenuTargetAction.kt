/*
 * Marks this draft's menu as open by storing its id with a "draft-" prefix, so id 7 becomes
 * "draft-7".
 */
package com.galvono.app.ui.dashboard

import androidx.compose.runtime.MutableState
import com.galvono.core.model.LlmDraftDto

internal class SetDraftMenuTargetAction(
    private val draft: LlmDraftDto,
    private val menuTargetIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        menuTargetIdState.value = "draft-${draft.id}"
    }
}
