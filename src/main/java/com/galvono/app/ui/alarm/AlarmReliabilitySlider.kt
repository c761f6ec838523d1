/*
 * Renders a horizontal slider with one stop per AlarmReliability entry and shows the title, detail
 * and note of the selected mode below it. A local `fraction` (0..1) drives both the Canvas track
 * fill and the thumb offset. The pointer handler and the accessibility `setProgress` action both
 * write to that position. When a gesture ends, `settle` animates `fraction` to the stop chosen by
 * `AlarmReliability.nearest`, plays a haptic tick and reports the new mode through `onChange`.
 * `fraction` is reset from `mode` whenever the caller passes a different value, so the caller's
 * state stays the source of truth.
 */
package com.galvono.app.ui.alarm

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galvono.app.alarm.AlarmReliability
import com.galvono.app.ui.theme.YimuColors
import com.galvono.app.ui.theme.YimuText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * 到点怎么响 —— 可靠度滑杆。
 *
 * 轨道上按档位画刻度点，滑块跟手拖动，松手吸附最近档并震动；选中档的刻度文字用 accentStrong，其余用 textMuted。
 * 下方显示当前档的标题、说明与备注。语义上提供 setProgress，供无障碍服务调节。
 * 触点与绘制共用 `insetPx`，保证手指位置与滑块在轨道上的落点一致。
 */
@Composable
fun AlarmReliabilitySlider(
    mode: AlarmReliability,
    onChange: (AlarmReliability) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Stop i sits at fraction i/(n-1). For example, with four entries, ordinal 2 maps to 2/3.
    val modes = AlarmReliability.entries
    val n = modes.size
    val haptic = LocalHapticFeedback.current
    // This scope belongs to the composition, so snap animations launched in `settle` are cancelled
    // when the slider leaves the screen.
    val scope = rememberCoroutineScope()

    // 稳定 lambda：让 pointerInput(Unit) 不用因依赖变化而重启手势协程
    val curMode by rememberUpdatedState(mode)
    // The gesture and semantics lambdas read these delegates when they run, not when they are
    // created. This is how `settle` receives the current mode and callback even though
    // `pointerInput(Unit)` is never restarted.
    val onChangeState by rememberUpdatedState(onChange)

    // 0f..1f；手势与松手结算时更新，mode 从外面变了（无障碍调节、读到设置）也跟着回到该档
    var fraction by remember { mutableFloatStateOf(mode.ordinal.toFloat() / (n - 1)) }
    // When the `mode` key changes, the thumb jumps to the stop for that mode. After a drag, the
    // caller passes back the mode `settle` reported, so this assigns the value the animation
    // already reached.
    LaunchedEffect(mode) { fraction = mode.ordinal.toFloat() / (n - 1) }

    Column(modifier = modifier) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            val insetDp = 16.dp
            // The same pixel inset is used by the Canvas, by `ratio` and (as dp) by the thumb
            // offset, so a touch at x maps to the spot where the thumb is drawn.
            val insetPx = LocalDensity.current.run { insetDp.toPx() }
            // `inner` is the track length in dp that the thumb travels across.
            val inner = maxWidth - insetDp * 2

            Column {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .semantics {
                            contentDescription = "到点怎么响"
                            stateDescription = mode.title
                            // The target is treated as a stop index: it is rounded and clamped to
                            // 0..n-1. The slider then waits for the caller to feed the new mode
                            // back through `mode` before moving. Returning true reports the action
                            // as handled, even when the mode did not change.
                            setProgress { target ->
                                val idx = target.roundToInt().coerceIn(0, n - 1)
                                val next = modes[idx]
                                // `onChange` is called only when the index names a different mode.
                                if (next != curMode) onChangeState(next)
                                true
                            }
                        },
                ) {
                    // 轨道 + 刻度点
                    Canvas(modifier = Modifier.matchParentSize()) {
                        val cy = size.height / 2f
                        val left = insetPx
                        val right = size.width - insetPx
                        // `range` is the drawable track width between the two insets.
                        val range = right - left
                        val trackH = 6.dp.toPx()
                        val corner = CornerRadius(trackH / 2f, trackH / 2f)

                        drawRoundRect(
                            color = YimuColors.separator,
                            topLeft = Offset(left, cy - trackH / 2f),
                            size = Size(range, trackH),
                            cornerRadius = corner,
                        )
                        // `progX` is the x where the accent fill ends, matching the thumb centre.
                        val progX = left + range * fraction.coerceIn(0f, 1f)
                        // When `fraction` is 0 the fill would have zero width, so it is skipped.
                        if (progX > left) {
                            drawRoundRect(
                                color = YimuColors.accent,
                                topLeft = Offset(left, cy - trackH / 2f),
                                size = Size(progX - left, trackH),
                                cornerRadius = corner,
                            )
                        }
                        for (i in 0 until n) {
                            val x = left + range * (i.toFloat() / (n - 1))
                            // The 1px margin keeps the dot under the thumb in placeholder colour.
                            // Only dots strictly behind the thumb turn white.
                            val reached = x < progX - 1f
                            drawCircle(
                                color = if (reached) Color.White else YimuColors.textPlaceholder,
                                radius = 3.dp.toPx(),
                                center = Offset(x, cy),
                            )
                        }
                    }

                    // 滑块：白色圆形，带轻阴影
                    val thumbDp = 28.dp
                    // This is clamped the same way as the Canvas so the thumb never leaves the
                    // track.
                    val p = fraction.coerceIn(0f, 1f)
                    // Subtracting half the thumb width centres it on the track point. At p = 0 the
                    // offset is 16dp - 14dp = 2dp.
                    Box(
                        modifier = Modifier
                            .offset(x = insetDp + inner * p - thumbDp / 2f)
                            .align(Alignment.CenterStart)
                            .size(thumbDp)
                            .shadow(4.dp, CircleShape, clip = false)
                            .background(Color.White, CircleShape),
                    )

                    // 指针触点：awaitEachGesture。轻触即跳到触点；
                    // 用 awaitHorizontalTouchSlopOrCancellation 只认横滑
                    //（松手与拖动都经 settle 吸附，故轻触后松手同样吸到最近档）。
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .pointerInput(Unit) {
                                // Converts a touch x to a fraction of the inner track. For
                                // example, with width 360px and inset 48px, w = 264 and x = 180
                                // gives (180-48)/264 = 0.5. A track with no width yields 0.
                                fun ratio(x: Float): Float {
                                    val w = size.width - 2f * insetPx
                                    if (w <= 0f) return 0f
                                    return ((x - insetPx) / w).coerceIn(0f, 1f)
                                }
                                awaitEachGesture {
                                    // The previous gesture's snap must be stopped before this
                                    // touch writes `fraction`, or the two would fight over it.
                                    val down = awaitFirstDown()
                                    // A new touch stops a snap still running from the last one.
                                    scope.coroutineContext.cancelChildren()
                                    // This returns the change that passed the horizontal slop, or
                                    // null if the pointer lifted or the gesture was cancelled
                                    // first. Vertical movement alone does not start a drag.
                                    val drag = awaitHorizontalTouchSlopOrCancellation(down.id) { change, _ ->
                                        fraction = ratio(change.position.x)
                                    }
                                    // A non-null result means a horizontal drag, which is then
                                    // followed until the pointer lifts.
                                    if (drag != null) {
                                        // 横拖：先跟到当前点，再消费后续
                                        fraction = ratio(drag.position.x)
                                        drag(drag.id) { change ->
                                            fraction = ratio(change.position.x)
                                            // Consuming each move keeps parent scroll containers
                                            // from also reacting to the drag.
                                            change.consume()
                                        }
                                    } else {
                                        // 未越过横向阈值：跳到按下的位置
                                        fraction = ratio(down.position.x)
                                    }
                                    // A tap, a finished drag and a cancelled drag all reach this
                                    // line. Each ends with a snap to the nearest stop, which
                                    // always plays the haptic tick.
                                    settle(fraction, modes, scope, haptic, curMode, onChangeState, setFraction = { fraction = it })
                                }
                            },
                    )
                }

                // 刻度文字（等宽分布、居中）
                Row(modifier = Modifier.fillMaxWidth().padding(top = 2.dp)) {
                    // Each label gets an equal-width column. The selected mode's label is coloured
                    // by comparing with `mode`, not with `fraction`, so it updates only after the
                    // caller accepts the change.
                    modes.forEach { m ->
                        Text(
                            text = m.tick,
                            modifier = Modifier.weight(1f),
                            // 选中档用 accentStrong，其余用 textMuted
                            style = YimuText.caption2.copy(
                                color = if (m == mode) YimuColors.accentStrong else YimuColors.textMuted,
                            ),
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }

        // 当前档的标题、说明与备注
        Text(
            text = mode.title,
            style = YimuText.headline.copy(color = YimuColors.textPrimary),
            modifier = Modifier.padding(top = 10.dp),
        )
        // The detail and note text come straight from the selected mode, with no formatting.
        Text(
            text = mode.detail,
            style = YimuText.caption2.copy(color = YimuColors.textSecondary),
            modifier = Modifier.padding(top = 4.dp),
        )
        Text(
            text = mode.note,
            style = YimuText.caption2.copy(color = YimuColors.textMuted),
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

/** 动画吸附到最近档；完成后轻震，档位变化时回调 onChange */
private fun settle(
    fraction: Float,
    modes: List<AlarmReliability>,
    scope: CoroutineScope,
    haptic: HapticFeedback,
    curMode: AlarmReliability,
    onChange: (AlarmReliability) -> Unit,
    setFraction: (Float) -> Unit,
) {
    // The stop index comes from `AlarmReliability.nearest`, and `targetF` turns it back into a
    // track fraction using the same i/(n-1) formula as the dots.
    val idx = AlarmReliability.nearest(fraction)
    val targetF = idx.toFloat() / (modes.size - 1)
    scope.launch {
        // The animation starts from the released position, so the thumb glides on from where the
        // finger lifted.
        val anim = Animatable(fraction)
        // Each 180ms frame pushes the animated value into the slider's `fraction`. A new touch
        // cancels this coroutine, and then the later lines do not run.
        anim.animateTo(targetF, tween(180)) { setFraction(value) }
        // This writes the exact target after the animation so `fraction` ends on the stop value.
        setFraction(targetF)
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        val chosen = modes[idx]
        // The callback fires only when the snapped stop differs from the mode the caller currently
        // holds, so snapping back to the same stop reports nothing.
        if (chosen != curMode) onChange(chosen)
    }
}
