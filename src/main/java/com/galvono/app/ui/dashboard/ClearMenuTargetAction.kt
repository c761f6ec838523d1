/*
 * Clears the open menu target by setting the shared id state to null when invoked.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.runtime.MutableState

internal class ClearMenuTargetAction(
    private val menuTargetIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        menuTargetIdState.value = null
    }
}
