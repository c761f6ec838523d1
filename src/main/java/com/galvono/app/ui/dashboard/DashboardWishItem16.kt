package com.galvono.app.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.galvono.core.model.WishDto

/** LazyListScope.items(wishes) body: menu actions + WishCard. */
internal class DashboardWishItem16(
    private val items: List<*>,
    private val editMode: MutableState<Boolean>,
    private val menuTargetId: MutableState<String?>,
    private val deleteWishTarget: MutableState<WishDto?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    /**
     * Renders wish i as a WishCard whose menu can open, dismiss or request deletion.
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
        // Skip only when the flags report no change and the composer allows skipping.
        if (i2 and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, i2, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // items must contain only WishDto values; any other element throws ClassCastException.
            val dto = items[i] as WishDto
            composer.startReplaceGroup(-606231106)
            val isEdit = editMode.value
            // The "wish-" prefix separates wish menus from draft menus in the shared menuTargetId.
            val menuOpen = menuTargetId.value == "wish-" + dto.id
            composer.startReplaceGroup(-850832353)
            // Callbacks capturing dto are recreated only when the dto instance changes.
            val changed = composer.changedInstance(dto)
            var menuTarget = composer.rememberedValue()
            if (changed || menuTarget == Composer.Empty) {
                menuTarget = WishMenuOpenAction(dto, menuTargetId)
                composer.updateRememberedValue(menuTarget)
            }
            val menuOpen2 = menuTarget as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-850829486)
            var menuTarget2 = composer.rememberedValue()
            // With no inputs compared, the dismiss action is created once per group.
            if (menuTarget2 == Composer.Empty) {
                menuTarget2 = WishMenuDismissAction(menuTargetId)
                composer.updateRememberedValue(menuTarget2)
            }
            val dismissMenu = menuTarget2 as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-850826818)
            val changed2 = composer.changedInstance(dto)
            var deleteTarget = composer.rememberedValue()
            if (changed2 || deleteTarget == Composer.Empty) {
                deleteTarget = WishDeleteAction(dto, menuTargetId, deleteWishTarget)
                composer.updateRememberedValue(deleteTarget)
            }
            val deleteWish = deleteTarget as () -> Unit
            composer.endReplaceGroup()
            WishCard(
                dto = dto,
                isEdit = isEdit,
                menuOpen = menuOpen,
                onMenuOpen = menuOpen2,
                onDismissMenu = dismissMenu,
                onDelete = deleteWish,
                composer = composer,
                i = 24576,
                i2 = 0,
            )
            // Ends the replace group opened after the cast; it must stay paired with it.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
