/*
 * Draws a centered pill-shaped button showing an alarm icon and the "语音闹钟" label, and invokes the
 * caller's onClick when pressed. An outer full-width row centers the pill, and an inner row paints
 * it and lays out its content. The two private colors below are shared by the glow, the icon and
 * the text.
 */
package com.galvono.app.ui.alarm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvono.app.ui.components.iosPressable
import com.galvono.app.ui.theme.YimuGradients
import com.galvono.app.ui.theme.YimuShapes
import com.galvono.app.ui.theme.YimuText

@Composable
fun VoiceAlarmShortcut(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied first, so its sizing and placement wrap the fixed side and
    // top padding added here.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 4.dp, end = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Modifier order matters here. The shadow comes before the background so the glow is drawn
        // beneath the fill. The press handler comes before the horizontal padding, so the padded
        // edges still respond to touch. The 48dp minimum height keeps a usable tap target.
        Row(
            modifier = Modifier
                .defaultMinSize(minHeight = 48.dp)
                .shadow(
                    elevation = 8.dp,
                    shape = YimuShapes.pill,
                    ambientColor = AlarmGlow,
                    spotColor = AlarmGlow
                )
                .background(YimuGradients.orange, YimuShapes.pill)
                .border(1.dp, Color.White.copy(alpha = .72f), YimuShapes.pill)
                .iosPressable(
                    contentDescription = "语音闹钟",
                    onClick = onClick
                )
                .padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The accessibility label is passed to iosPressable, so the icon passes null and stays
            // decorative.
            Icon(
                imageVector = Icons.Default.Alarm,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = AlarmInk
            )
            // This gap separates the icon from the text.
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "语音闹钟",
                style = YimuText.callout.copy(
                    color = AlarmInk,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 22.sp,
                    letterSpacing = 0.6.sp
                )
            )
        }
    }
}

/**
 * This dark ink tints both the icon and the label, so they contrast with the orange fill.
 */
private val AlarmInk = Color(0xFF1C1408)
/**
 * In ARGB, the alpha byte 0x99 is 153 of 255, about 60% opacity, which softens the orange glow
 * used for both shadow colors.
 */
private val AlarmGlow = Color(0x99FF9500)
