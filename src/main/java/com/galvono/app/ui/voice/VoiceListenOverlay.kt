/*
 * Draws a floating card for voice input while recognition is listening or finishing, and draws
 * nothing in any other phase. All content comes from VoiceListenState plus the caller's
 * cancelArmed flag. The card shows the partial transcript or a placeholder, the engine caption, a
 * five-bar waveform scaled by state.rms, and a hint line. In hold mode the hint tells the user how
 * to cancel and no buttons appear. In tap mode the caller's onCancel and onComplete are wired to
 * two buttons.
 */
package com.galvono.app.ui.voice

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galvono.app.ui.components.IosCard
import com.galvono.app.ui.components.IosTextButton
import com.galvono.app.ui.theme.YimuColors
import com.galvono.app.ui.theme.YimuShapes
import com.galvono.app.ui.theme.YimuText
import com.galvono.app.voice.VoiceListenPhase
import com.galvono.app.voice.VoiceListenState
import com.galvono.app.voice.voiceEngineCaption

/**
 * Example prompts shown in tap mode before any text arrives; hintIndex picks one from the current
 * rms.
 */
private val hintExamples = listOf(
    "试试说：上海今天天气",
    "试试说：上证指数",
    "试试说：黄金价格"
)

@Composable
fun VoiceListenOverlay(
    state: VoiceListenState,
    onComplete: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    /** 按住模式下上滑取消 */
    cancelArmed: Boolean = false,
) {
    // Early return, so callers can keep the overlay in the tree and let the phase decide whether
    // it shows.
    if (state.phase != VoiceListenPhase.Listening && state.phase != VoiceListenPhase.Finishing) return

    val listening = state.phase == VoiceListenPhase.Listening
    // A blank partial transcript is replaced by a phase-specific placeholder, so the title line is
    // never empty.
    val text = state.partialText.ifBlank {
        if (state.phase == VoiceListenPhase.Finishing) "正在识别…" else "正在听…"
    }
    val engineCaption = voiceEngineCaption(
        state.engine, state.cloudCaption, state.systemCaption,
    )
    // Branches are checked in order. Tap mode with no text yet while listening shows an example.
    // Other tap-mode states show the finish instruction. Hold mode shows the release-to-cancel
    // text once cancelArmed is set, and the swipe-up text before that.
    val hint = when {
        !state.holdMode && state.partialText.isBlank() && listening ->
            hintExamples[hintIndex(state.rms)]
        !state.holdMode -> "说完点完成，或稍等自动结束"
        cancelArmed -> "松开取消这次输入"
        else -> "上滑取消这次输入"
    }

    IosCard(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        shape = YimuShapes.group,
        elevation = 8.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Title and hint switch to the down color while cancel is armed, signalling that
            // releasing will discard the input.
            Text(
                text = text,
                style = YimuText.title3.copy(
                    color = if (cancelArmed) YimuColors.down else YimuColors.textPrimary,
                ),
                textAlign = TextAlign.Center,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            // The engine caption is hidden while cancel is armed, leaving only the cancel cue.
            if (!cancelArmed) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = engineCaption,
                    style = YimuText.caption.copy(color = YimuColors.accentStrong),
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.height(8.dp))
            // The waveform animates only while listening and not armed to cancel. During Finishing
            // it shows flat idle bars.
            VoiceWaveform(rms = state.rms, active = listening && !cancelArmed)
            Spacer(Modifier.height(8.dp))
            Text(
                text = hint,
                style = YimuText.footnote.copy(
                    color = if (cancelArmed) YimuColors.down else YimuColors.textMuted,
                ),
                textAlign = TextAlign.Center,
            )
            // Buttons exist only in tap mode, because hold mode ends on release.
            if (!state.holdMode) {
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IosTextButton(
                        text = "取消",
                        onClick = onCancel,
                        color = YimuColors.textSecondary,
                    )
                    IosTextButton(
                        text = "完成",
                        onClick = onComplete,
                    )
                }
            }
        }
    }
}

@Composable
private fun VoiceWaveform(rms: Float, active: Boolean) {
    val infinite = rememberInfiniteTransition(label = "voiceWave")
    // Pulse eases between 0.35 and 1 every 700 ms and reverses, so the bars breathe even when rms
    // is steady.
    val pulse by infinite.animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(700, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "voiceWavePulse",
    )
    // Per-bar weights shape the bars into a symmetric peak around the centre bar.
    val bars = listOf(0.35f, 0.7f, 1f, 0.7f, 0.35f)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        bars.forEach { base ->
            val barHeight = 8.dp + 20.dp * if (active) {
                (rms.coerceAtLeast(0.18f) * base * pulse)
            } else {
                // Inactive bars use a fixed 0.2 factor, so each is 12dp tall.
                0.2f
            }
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(barHeight)
                    .clip(YimuShapes.pill)
                    .background(
                        if (active) YimuColors.accentStrong else YimuColors.fillStrong,
                    ),
            )
        }
    }
}

private fun hintIndex(rms: Float): Int {
    // Scales rms by ten, truncates, and clamps to the list bounds. For example, rms 0.15 gives
    // index 1, rms 0.2 or more gives index 2, and negative rms gives index 0.
    val i = (rms * 10).toInt().coerceIn(0, hintExamples.lastIndex)
    return i % hintExamples.size
}
