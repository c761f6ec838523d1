/*
 * Renders one wish row: it reads the wish at the index, decides from the shared menu target
 * whether its menu is open, and passes WishCard remembered callbacks for opening, dismissing and
 * deleting.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.galvono.core.model.WishDto

/** LazyListScope.items(wishes) body: menu actions + WishCard. */
internal class DashboardWishItemContent(
    private val items: List<WishDto>,
    private val editMode: MutableState<Boolean>,
    private val menuTargetId: MutableState<String?>,
    private val deleteWishTarget: MutableState<WishDto?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        val dto = items[i]
        val isEdit = editMode.value
        // With dto.id 3, this menu counts as open only while menuTargetId holds "wish-3".
        val menuOpen = menuTargetId.value == "wish-" + dto.id
        val onMenuOpen: () -> Unit = remember(dto) { WishMenuTargetAction(dto, menuTargetId) }
        // With no inputs compared, the dismiss action is created once per item.
        val dismissMenu: () -> Unit = remember { DismissWishMenuAction(menuTargetId) }
        // Keyed on dto, so the delete request names the wish this row currently shows.
        val deleteWish: () -> Unit = remember(dto) { RequestDeleteWishAction(dto, menuTargetId, deleteWishTarget) }
        WishCard(
            dto = dto,
            isEdit = isEdit,
            menuOpen = menuOpen,
            onMenuOpen = onMenuOpen,
            onDismissMenu = dismissMenu,
            onDelete = deleteWish,
        )
    }
}
