/*
 * Renders one draft row of a lazy list: it takes the draft at the given index, works out the edit
 * and menu-open flags from state shared across rows, and passes DraftCard a set of remembered
 * callback objects built around that draft. Because menuTargetId holds a single prefixed id, at
 * most one draft menu is open at a time.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.galvono.core.model.LlmDraftDto
import com.galvono.core.repository.YimuRepository

import kotlinx.coroutines.CoroutineScope

/** LazyListScope.items(drafts) body: draft menu + actions + DraftCard. */
internal class DashboardDraftItemContent(
    private val items: List<LlmDraftDto>,
    private val scope: CoroutineScope,
    private val repository: YimuRepository,
    private val editMode: MutableState<Boolean>,
    private val menuTargetId: MutableState<String?>,
    private val deleteDraftTarget: MutableState<LlmDraftDto?>,
    private val draftPrompt: MutableState<Pair<Long, String>?>,
    private val promptText: MutableState<String>,
    private val actionError: MutableState<String?>,
    private val drafts: MutableState<List<LlmDraftDto>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        // i must lie in 0 until items.size, or the list lookup throws.
        val dto = items[i]
        val isEdit = editMode.value
        // The prefix keeps draft ids apart from other ids stored in the same holder; with dto.id
        // 7, this menu counts as open only while menuTargetId holds "draft-7".
        val menuOpen = menuTargetId.value == "draft-" + dto.id
        // Keying on dto rebuilds the action when this row shows a different draft, so the action
        // never targets a stale one.
        val onMenuOpen: () -> Unit = remember(dto) { SetDraftMenuTargetAction(dto, menuTargetId) }
        val dismissMenu: () -> Unit = remember { ClearMenuTargetAction(menuTargetId) }
        val onDelete: () -> Unit = remember(dto) { DeleteDraftAction(dto, menuTargetId, deleteDraftTarget) }
        val onRevise: () -> Unit = remember(dto) { ReviseDraftAction(dto, draftPrompt, promptText) }
        // Keyed on scope, repository and dto, so a new coroutine scope or repository also produces
        // a fresh submit action.
        val onSubmit: () -> Unit = remember(scope, repository, dto) {
            SubmitDraftAction(scope, actionError, repository, dto, drafts)
        }
        val onNote: () -> Unit = remember(dto) { NoteDraftAction(dto, draftPrompt, promptText) }
        // Only repository and dto are compared for the feedback sender.
        val onFeedback: suspend (String) -> Unit = remember(repository, dto) { DraftFeedbackSender(repository, dto) }
        DraftCard(
            dto = dto,
            isEdit = isEdit,
            menuOpen = menuOpen,
            onMenuOpen = onMenuOpen,
            onDismissMenu = dismissMenu,
            onDelete = onDelete,
            onRevise = onRevise,
            onSubmit = onSubmit,
            onNote = onNote,
            onFeedback = onFeedback,
        )
    }
}
