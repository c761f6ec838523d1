package com.galvono.app.ui.dashboard

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.galvono.core.model.QuoteDto

/**
 * Composable body for one quote card. index, count and version follow the callbacks and are
 * forwarded in that same order.
 */
final class QuoteCardContent(
    val dto: QuoteDto,
    val modifier: Modifier,
    val selected: Boolean,
    val drag: CardDrag,
    val dragging: Boolean,
    val enabled: Boolean,
    val onClick: Function0<*>,
    val onEdit: Function0<*>,
    val onRemove: Function0<*>,
    val onDrop: Function2<*, *, *>,
    val onPrimaryAction: Function0<*>,
    val onSecondaryAction: Function0<*>,
    val onTertiaryAction: Function0<*>,
    val onLastAction: Function0<*>,
    val index: Int,
    val count: Int,
    val version: Int,
) : (Composer, Int) -> Any? {
    /**
     * composer and changed are appended after version.
     */
    override fun invoke(composer: Composer, changed: Int): Any? =
        quoteCardContent(dto, modifier, selected, drag, dragging, enabled, onClick, onEdit, onRemove, onDrop, onPrimaryAction, onSecondaryAction, onTertiaryAction, onLastAction, index, count, version, composer, changed)
}
