/*
 * Renders one dropdown menu item, passing its text slot through and forwarding its click to
 * onRequestDelete.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable

// Delete entry inside the quote card's dropdown menu.
@Composable
internal fun ColumnScope.QuoteDeleteItem(
    text: @Composable () -> Unit,
    onRequestDelete: () -> Unit,
) {
    // Nothing is deleted here; clicking just invokes the callback.
    DropdownMenuItem(
        text = text,
        onClick = onRequestDelete,
    )
}
