/*
 * Records the position and extent of one keyed item in a reorderable list.
 */
package com.galvono.app.ui.dashboard

internal data class ReorderSlot(
    val key: String,
    val index: Int,
    val offset: Int,
    val size: Int,
)
