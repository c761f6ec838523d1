/*
 * Renders a one-line answer engine picker. A leading caption area describes the currently selected
 * engine, and a trailing pill-shaped segmented selector has one segment per AnswerEngine entry.
 * The composable keeps no state of its own: the caller supplies the selected engine and receives
 * taps through onSelect. The highlight therefore moves only after the caller recomposes with a new
 * value.
 */
package com.galvono.app.ui.llm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvono.app.llm.AnswerEngine
import com.galvono.app.ui.components.iosPressable
import com.galvono.app.ui.theme.YimuColors
import com.galvono.app.ui.theme.YimuShapes
import com.galvono.app.ui.theme.YimuText

/**
 * Segmented answer engine switch. Left side shows the selected engine's caption;
 * right side is a compact selector over all engines.
 */
@Composable
fun AnswerEngineSwitch(
    selected: AnswerEngine,
    onSelect: (AnswerEngine) -> Unit,
    modifier: Modifier = Modifier,
) {
    // SpaceBetween pins the selector to the trailing edge while the caption row absorbs whatever
    // width is left.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) makes the caption the part that shrinks, so a long caption gets ellipsized
        // instead of squeezing the selector; the 8dp end padding keeps it off the pill.
        Row(
            modifier = Modifier.weight(1f).padding(end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 6dp accent-coloured dot drawn as a marker before the caption.
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .background(YimuColors.accentStrong, CircleShape),
            )
            Spacer(Modifier.width(6.dp))
            // A single line with softWrap off and an ellipsis keeps the row height fixed whatever
            // the caption length.
            Text(
                text = selected.caption,
                style = YimuText.caption.copy(
                    color = YimuColors.textSecondary,
                    fontSize = 12.sp,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }

        // The track of the segmented control is a filled pill with a hairline border. Its 2dp
        // inset leaves a gap between the selected segment's elevated background and the track
        // edge.
        Row(
            modifier = Modifier
                .background(YimuColors.fill, YimuShapes.pill)
                .border(0.5.dp, YimuColors.separator, YimuShapes.pill)
                .padding(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Segments follow enum declaration order, so every entry gets a segment. Equality with
            // selected marks exactly one of them as active.
            AnswerEngine.entries.forEach { engine ->
                val isSelected = engine == selected
                // defaultMinSize keeps short labels at least 54 by 32 dp. The border is added only
                // when selected, through let so the modifier chain continues. Padding comes after
                // iosPressable, so the 12 by 5 dp inset lies inside the pressable area.
                Box(
                    modifier = Modifier
                        .defaultMinSize(minWidth = 54.dp, minHeight = 32.dp)
                        .clip(YimuShapes.pill)
                        .background(
                            if (isSelected) YimuColors.surfaceElevated else Color.Transparent,
                            YimuShapes.pill,
                        )
                        .let { base ->
                            if (isSelected) base.border(
                                0.5.dp,
                                YimuColors.accentStrong.copy(alpha = 0.25f),
                                YimuShapes.pill,
                            ) else base
                        }
                        .iosPressable(
                            contentDescription = engine.label,
                            onClick = { onSelect(engine) },
                        )
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The selected label uses the accent colour and SemiBold, the others secondary
                    // colour and Medium. The fixed 16sp line height keeps both states the same
                    // height.
                    Text(
                        text = engine.label,
                        style = YimuText.caption.copy(
                            color = if (isSelected) YimuColors.accentStrong else YimuColors.textSecondary,
                            fontSize = 13.sp,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                            lineHeight = 16.sp,
                        ),
                    )
                }
            }
        }
    }
}
