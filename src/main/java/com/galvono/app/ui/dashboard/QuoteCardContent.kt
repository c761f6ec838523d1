/*
 * Holds one quote card's data, flags and callbacks, so the card can be drawn later by invoking the
 * object with no arguments.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.galvono.core.model.QuoteDto

/**
 * Composable body for one quote card: the arguments of one QuoteCard call, forwarded in the same
 * order.
 */
internal class QuoteCardContent(
    val dto: QuoteDto,
    val modifier: Modifier,
    val dragging: Boolean,
    val drag: CardDrag,
    val isEdit: Boolean,
    val menuOpen: Boolean,
    val onOpenMenu: () -> Unit,
    val onDismissMenu: () -> Unit,
    val onDelete: () -> Unit,
    val onLike: suspend (Boolean) -> Unit,
    val onRefresh: (() -> Unit)?,
    val onAlmanac: (() -> Unit)?,
    val onEditWebLink: (() -> Unit)?,
    val onClearError: () -> Unit,
) {
    /**
     * Values are fixed at construction, so a change such as dragging or menuOpen takes a new
     * instance. Null callbacks reach QuoteCard as null.
     */
    @Composable
    operator fun invoke() =
        QuoteCard(dto, modifier, dragging, drag, isEdit, menuOpen, onOpenMenu, onDismissMenu, onDelete, onLike, onRefresh, onAlmanac, onEditWebLink, onClearError)
}
