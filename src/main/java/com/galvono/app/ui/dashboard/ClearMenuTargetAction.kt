package com.galvono.app.ui.dashboard

import androidx.compose.runtime.MutableState

private class ClearMenuTargetAction(
    private val menuTargetIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Null means no item currently has its menu targeted.
        setMenuTargetId(menuTargetIdState, null)
    }
}
