/*
 * Holds one drag result: the target key, the vertical translation and the pending index.
 */
package com.galvono.app.ui.dashboard

internal data class ReorderStep(
    val targetKey: String,
    val translationY: Float,
    val pendingIndex: Int,
)
