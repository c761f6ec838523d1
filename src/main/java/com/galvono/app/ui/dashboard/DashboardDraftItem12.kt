package com.galvono.app.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.galvono.core.model.LlmDraftDto
import com.galvono.core.repository.YimuRepository

import kotlinx.coroutines.CoroutineScope

/** LazyListScope.items(drafts) body: draft menu + actions + DraftCard. */
internal class DashboardDraftItem12(
    private val items: List<*>,
    private val scope: CoroutineScope,
    private val repository: YimuRepository,
    private val editMode: MutableState<Boolean>,
    private val menuTargetId: MutableState<String?>,
    private val deleteDraftTarget: MutableState<LlmDraftDto?>,
    private val draftPrompt: MutableState<String?>,
    private val promptText: MutableState<String>,
    private val actionError: MutableState<String?>,
    private val drafts: MutableState<List<LlmDraftDto>?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    /**
     * Renders the draft at index i as a DraftCard with its menu and edit callbacks.
     */
    override fun invoke(
        itemScope: LazyItemScope,
        i: Int,
        composer: Composer,
        i1: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Add change flags for the item scope and index unless the caller already supplied them
        var i2 = i1
        if (i1 and 0x6 == 0) {
            i2 = i2 or if (composer.changed(itemScope)) 0x4 else 0x2
        }
        if (i1 and 0x30 == 0) {
            i2 = i2 or if (composer.changed(i)) 0x20 else 0x10
        }
        // Skip the body only when the flags report no changed input and the composer allows
        // skipping.
        if (i2 and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, i2, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // Every entry in items must be an LlmDraftDto; anything else throws ClassCastException
            // here.
            val dto = items[i] as LlmDraftDto
            // Opened here and closed after DraftCard; the two must stay paired.
            composer.startReplaceGroup(-608164173)
            val isEdit = editMode.value
            // The "draft-" prefix keeps draft ids apart from wish ids, which share menuTargetId
            // under a "wish-" prefix.
            val menuOpen = menuTargetId.value == "draft-" + dto.id
            composer.startReplaceGroup(-850895775)
            // Each remembered callback is rebuilt only when its listed inputs change, so DraftCard
            // receives the same instance across recompositions.
            val changed = composer.changedInstance(dto)
            var promptText2 = composer.rememberedValue()
            if (changed || promptText2 == Composer.Empty) {
                promptText2 = DraftMenuOpenAction(dto, menuTargetId)
                composer.updateRememberedValue(promptText2)
            }
            val menuOpen2 = promptText2 as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-850892846)
            var promptText3 = composer.rememberedValue()
            // No inputs are compared, so this dismiss action is created once and keeps the first
            // menuTargetId.
            if (promptText3 == Composer.Empty) {
                promptText3 = DraftMenuDismissAction(menuTargetId)
                composer.updateRememberedValue(promptText3)
            }
            val dismissMenu = promptText3 as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-850890176)
            val changed2 = composer.changedInstance(dto)
            var draftPrompt3 = composer.rememberedValue()
            if (changed2 || draftPrompt3 == Composer.Empty) {
                draftPrompt3 = DraftDeleteAction(dto, menuTargetId, deleteDraftTarget)
                composer.updateRememberedValue(draftPrompt3)
            }
            val promptText4 = draftPrompt3 as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-850883323)
            val changed3 = composer.changedInstance(dto)
            var editPrompt = composer.rememberedValue()
            if (changed3 || editPrompt == Composer.Empty) {
                editPrompt = DraftPromptAction(dto, draftPrompt, promptText)
                composer.updateRememberedValue(editPrompt)
            }
            val onEdit = editPrompt as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-850875971)
            // Rebuilt when scope, repository or dto changes; actionError and drafts are not
            // compared, so the first captured ones stay.
            val changed4 = composer.changedInstance(scope) or composer.changedInstance(repository) or composer.changedInstance(dto)
            var onApply = composer.rememberedValue()
            if (changed4 || onApply == Composer.Empty) {
                onApply = DraftActionRun(scope, actionError, repository, dto, drafts)
                composer.updateRememberedValue(onApply)
            }
            val onDiscard = onApply as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-850858365)
            val changed5 = composer.changedInstance(dto)
            var draftId = composer.rememberedValue()
            if (changed5 || draftId == Composer.Empty) {
                draftId = DraftPromptReset(dto, draftPrompt, promptText)
                composer.updateRememberedValue(draftId)
            }
            val onSavePrompt = draftId as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-850851231)
            // Only repository and dto are compared for the content patch callback.
            val changed6 = composer.changedInstance(repository) or composer.changedInstance(dto)
            var content = composer.rememberedValue()
            if (changed6 || content == Composer.Empty) {
                content = DraftSuspendAction(repository, dto)
                composer.updateRememberedValue(content)
            }
            val onPatchContent = content as (String, String) -> Unit
            composer.endReplaceGroup()
            DraftCard(
                dto = dto,
                isEdit = isEdit,
                menuOpen = menuOpen,
                onMenuOpen = menuOpen2,
                onDismissMenu = dismissMenu,
                onDelete = promptText4,
                onEditPrompt = onEdit,
                onDiscard = onDiscard,
                onSavePrompt = onSavePrompt,
                onPatchContent = onPatchContent,
                composer = composer,
                i = 24576,
                i2 = 0,
            )
            composer.endReplaceGroup()
            // Closes the trace section opened above, only while tracing is active.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
