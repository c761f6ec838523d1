/*
 * Supplies composable confirm and dismiss labels for update dialog buttons.
 */
package com.galvono.app.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.galvono.app.ui.theme.YimuColors

// Shared button labels of the update banner's details dialog.
object UpdateDialogButtons {
    /**
     * Strong accent and semibold weight set this label apart; the RowScope receiver matches a
     * Material button's content slot.
     */
    internal val confirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u7acb\u5373\u66f4\u65b0",
            color = YimuColors.accentStrong,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * Secondary color and default weight mark the lesser choice.
     */
    internal val dismissLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u6682\u4e0d\u66f4\u65b0",
            color = YimuColors.textSecondary,
        )
    }
}
