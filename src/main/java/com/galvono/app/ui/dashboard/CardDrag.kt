/*
 * Groups five callbacks for dragging a card: start, float deltas, finish, and single-step moves up
 * or down.
 */
package com.galvono.app.ui.dashboard

class CardDrag(
    val onStart: () -> Unit,
    val onDelta: (Float) -> Unit,
    val onFinish: () -> Boolean,
    val onMoveUp: () -> Boolean,
    val onMoveDown: () -> Boolean,
)
