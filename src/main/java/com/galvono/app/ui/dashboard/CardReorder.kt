/*
 * Computes drag reorder swaps for dashboard cards and provides a modifier that turns a press into
 * a click, a long click or a drag. nextReorderStep is pure geometry over slot offsets and sizes,
 * and it never looks past the nearest quote card. holdToReorder first decides the press outcome
 * within the long-press timeout, then streams vertical deltas to the CardDrag callbacks until the
 * pointer lifts. The pressed flag drives the spring scale while the press is undecided, and
 * accessibility actions mirror the gesture.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerEventTimeoutCancellationException
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics

/**
 * 拖动中的卡片越过相邻卡片中线时给出下一步换位；只在 quoteKeys 内的卡片之间换位，未越过时返回 null。
 */
internal fun nextReorderStep(
    dragged: ReorderSlot,
    translationY: Float,
    slots: List<ReorderSlot>,
    quoteKeys: Set<String>,
): ReorderStep? {
    // A card outside quoteKeys never moves, and zero translation has no direction to test.
    if (translationY == 0f || dragged.key !in quoteKeys) return null
    // The dragged card's visual center, e.g. offset 100, size 80 and translation 90 give 100 + 40
    // + 90 = 230.
    val draggedCenter = dragged.offset + dragged.size / 2f + translationY
    val candidates = slots.filter { it.key in quoteKeys && it.key != dragged.key }
    val target = if (translationY > 0f) {
        // Takes the nearest quote card in the drag direction, so non-quote cards between them are
        // skipped over.
        candidates.filter { it.index > dragged.index }.minByOrNull { it.index }
    } else {
        candidates.filter { it.index < dragged.index }.maxByOrNull { it.index }
    }
    if (target == null) return null
    val targetCenter = target.offset + target.size / 2f
    // With a target at offset 180 and size 60 (center 210), a dragged center of 230 has crossed
    // it, but 190 would not.
    val crossed = if (translationY > 0f) draggedCenter > targetCenter else draggedCenter < targetCenter
    if (!crossed) return null
    // 换位后被拖卡片的新起点：向下时底边对齐目标底边，向上时占据目标起点
    val landingOffset = if (target.index > dragged.index) {
        // Continuing the example, 180 + 60 − 80 = 160, so the bottom edges line up even when the
        // sizes differ.
        target.offset + target.size - dragged.size
    } else {
        target.offset
    }
    // Returns the drag left over relative to the new start, 100 + 90 − 160 = 30, so the card's
    // visual position is unchanged by the swap.
    return ReorderStep(target.key, dragged.offset + translationY - landingOffset, target.index)
}

/** 点按 / 长按 / 长按后拖动的交互。 */
@Composable
fun Modifier.holdToReorder(
    clickLabel: String,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    drag: CardDrag,
): Modifier {
    // The pointerInput coroutine below is keyed on Unit and never restarts, so each callback is
    // read through updated state to reach the latest lambda.
    val onClickState = rememberUpdatedState(onClick)
    val onLongClickState = rememberUpdatedState(onLongClick)
    val onStart = rememberUpdatedState(drag.onStart)
    val onDelta = rememberUpdatedState(drag.onDelta)
    val onFinish = rememberUpdatedState(drag.onFinish)
    val onMoveUp = rememberUpdatedState(drag.onMoveUp)
    val onMoveDown = rememberUpdatedState(drag.onMoveDown)
    var pressed by remember { mutableStateOf(false) }
    val holdScale by animateFloatAsState(
        targetValue = if (pressed) 0.97f else 1f,
        animationSpec = spring(dampingRatio = 0.62f, stiffness = 900f),
        label = "holdScale",
    )
    val feedback = LocalHapticFeedback.current

    return graphicsLayer {
        scaleX = holdScale
        scaleY = holdScale
    }.semantics(mergeDescendants = true) {
        role = Role.Button
        onClick(label = clickLabel) { onClickState.value(); true }
        onLongClick(label = "删除") { onLongClickState.value(); true }
        customActions = listOf(
            CustomAccessibilityAction("上移") { onMoveUp.value() },
            CustomAccessibilityAction("下移") { onMoveDown.value() },
        )
    }.pointerInput(Unit) {
        awaitEachGesture {
            // Passing requireUnconsumed = false still tracks the press when a child already
            // consumed the down.
            val down = awaitFirstDown(requireUnconsumed = false)
            pressed = true
            var outcome = HoldOutcome.Cancel
            try {
                // On expiry this throws PointerEventTimeoutCancellationException, and the catch
                // below turns that into LongPress.
                withTimeout(viewConfiguration.longPressTimeoutMillis) {
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull { it.id == down.id }
                        // If another handler took the pointer or it vanished, this card drops the
                        // gesture.
                        if (change == null || change.isConsumed) {
                            outcome = HoldOutcome.Cancel
                            return@withTimeout
                        } else if (!change.pressed) {
                            change.consume()
                            outcome = HoldOutcome.Click
                            return@withTimeout
                        } else if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                            outcome = HoldOutcome.Cancel
                            return@withTimeout
                        }
                    }
                }
            } catch (_: PointerEventTimeoutCancellationException) {
                outcome = HoldOutcome.LongPress
            }

            when (outcome) {
                HoldOutcome.Click -> {
                    pressed = false
                    onClickState.value()
                    return@awaitEachGesture
                }
                HoldOutcome.Cancel -> {
                    pressed = false
                    return@awaitEachGesture
                }
                HoldOutcome.LongPress -> {
                    pressed = false
                    feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                    // The drag starts only after haptic feedback, and each later move goes to
                    // onDelta.
                    onStart.value()
                }
            }
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == down.id }
                when {
                    // If the pointer disappears, the drag finishes but no long click follows.
                    change == null -> {
                        onFinish.value()
                        break
                    }
                    !change.pressed -> {
                        // onFinish returns whether the drag counted, and when it returns false the
                        // hold is treated as a long click.
                        if (!onFinish.value()) onLongClickState.value()
                        break
                    }
                    else -> {
                        // Only the vertical delta is forwarded, and consuming it keeps parents
                        // from scrolling during the drag.
                        onDelta.value(change.positionChange().y)
                        change.consume()
                    }
                }
            }
        }
    }
}
