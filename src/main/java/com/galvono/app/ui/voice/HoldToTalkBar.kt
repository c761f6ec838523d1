/*
 * Renders a full-width pill button that drives press-and-hold voice input. A pointer gesture loop
 * reports press start, tracks upward drag against a density-scaled threshold to arm or disarm
 * cancellation, and ends with either onPressEnd or onPressCancel. The caller owns the listening
 * and cancelArmed state and feeds it back in. The local holding flag and those inputs together
 * choose the label, gradient, shadow and tint.
 */
package com.galvono.app.ui.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvono.app.ui.theme.YimuColors
import com.galvono.app.ui.theme.YimuGradients
import com.galvono.app.ui.theme.YimuShapes
import com.galvono.app.ui.theme.YimuText
import com.galvono.app.voice.isHoldSwipeUpCancel

/**
 * Upward drag distance that arms cancel; converted to pixels per screen density, so at density 3.0
 * it is 192 px.
 */
private val HoldCancelThreshold = 64.dp

@Composable
fun HoldToTalkBar(
    enabled: Boolean,
    listening: Boolean,
    onPressStart: () -> Unit,
    onPressEnd: () -> Unit,
    modifier: Modifier = Modifier,
    cancelArmed: Boolean = false,
    onCancelArmedChange: (Boolean) -> Unit = {},
    onPressCancel: () -> Unit = {},
) {
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    val cancelThresholdPx = with(density) { HoldCancelThreshold.toPx() }
    // Set by the gesture loop itself, so the bar looks active from the first touch even before the
    // caller switches listening on.
    var holding by remember { mutableStateOf(false) }
    val active = enabled || listening || holding
    val isTalking = listening || holding
    // An armed cancel only shows while talking, so a stale cancelArmed from the caller cannot turn
    // an idle bar red.
    val isCancel = cancelArmed && isTalking
    val label = when {
        isCancel -> "松开取消"
        isTalking -> "松开即可"
        else -> "按住说话"
    }
    // Order matters: a disabled idle bar gets the flat fill first, while an in-progress hold keeps
    // its talking or cancel colour even if enabled turns false.
    val gradient = when {
        !enabled && !isTalking -> Brush.verticalGradient(listOf(YimuColors.fillStrong, YimuColors.fillStrong))
        isCancel -> YimuGradients.red
        isTalking -> Brush.verticalGradient(listOf(YimuColors.accentStrong, YimuColors.accentStrong))
        else -> YimuGradients.green
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .shadow(
                elevation = if (active) 8.dp else 0.dp,
                shape = YimuShapes.pill,
                ambientColor = YimuColors.accentGlow,
                spotColor = YimuColors.accentGlow,
            )
            .defaultMinSize(minHeight = 52.dp)
            .background(gradient, YimuShapes.pill)
            .border(0.8.dp, YimuGradients.cardTintRim, YimuShapes.pill)
            .clip(YimuShapes.pill)
            .semantics(mergeDescendants = false) {
                role = Role.Button
                // Describes the whole hold, release and swipe-up interaction; the icon below sets
                // no description, so this is the only spoken text besides the label.
                contentDescription = "按住说话，松开完成，上滑取消"
            }
            .pointerInput(enabled, cancelThresholdPx) {
                awaitEachGesture {
                    // Accepts a down even if another handler already consumed it, so the bar still
                    // starts a hold.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // When disabled the down is left unconsumed and no callbacks fire; the next
                    // gesture waits for all pointers to lift.
                    if (!enabled) return@awaitEachGesture
                    holding = true
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    // Clears any armed state left by the caller before the new hold begins.
                    onCancelArmedChange(false)
                    onPressStart()
                    var released = false
                    var lastCancel = false
                    try {
                        var event = awaitPointerEvent()
                        while (true) {
                            // If the first pointer disappears from the event stream, the loop ends
                            // with released still false, which counts as a cancel.
                            val tracked = event.changes.firstOrNull { it.id == down.id } ?: break
                            // Positive when the finger moved up: down at y=500 and now at y=380
                            // gives 120 px of upward travel to compare with the threshold.
                            val cancelling = isHoldSwipeUpCancel(
                                down.position.y - tracked.position.y,
                                cancelThresholdPx,
                            )
                            // Reports and buzzes only when the armed state flips, not on every
                            // move event.
                            if (cancelling != lastCancel) {
                                lastCancel = cancelling
                                onCancelArmedChange(cancelling)
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            }
                            // Both moves and the final release are consumed so parents such as
                            // scrolling containers do not react to this drag.
                            if (tracked.pressed) {
                                tracked.consume()
                            } else {
                                tracked.consume()
                                released = true
                                break
                            }
                            event = awaitPointerEvent()
                        }
                    } finally {
                        // Runs on release, on a lost pointer and on coroutine cancellation, so
                        // holding and the armed flag are always reset. The hold finishes through
                        // onPressEnd only when the finger lifted while not armed; every other exit
                        // calls onPressCancel.
                        holding = false
                        onCancelArmedChange(false)
                        if (released && !lastCancel) onPressEnd() else onPressCancel()
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // Circular backdrop behind the mic, visible only when active.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .background(
                        color = if (active) Color.White.copy(alpha = 0.2f) else Color.Transparent,
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Decorative; the bar's own semantics already describe the control.
                Icon(
                    imageVector = Icons.Default.Mic,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (active) Color.White else YimuColors.textMuted,
                )
            }
            Spacer(modifier = Modifier.width(9.dp))
            Text(
                text = label,
                style = YimuText.callout.copy(
                    color = if (active) Color.White else YimuColors.textMuted,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.3.sp,
                ),
            )
        }
    }
}
