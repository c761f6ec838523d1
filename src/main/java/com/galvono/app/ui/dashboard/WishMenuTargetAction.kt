/*
 * Sets the shared menu target to one wish's id, with a prefix added.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.runtime.MutableState
import com.galvono.core.model.WishDto

internal class WishMenuTargetAction(
    private val wish: WishDto,
    private val menuTargetId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A wish with id 7 is stored as "wish-7".
        menuTargetId.value = "wish-${wish.id}"
    }
}
