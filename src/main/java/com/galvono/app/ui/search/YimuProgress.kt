package com.galvono.app.ui.search

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.galvono.app.ui.theme.YimuColors

/**
 * Thin page-load bar in the theme's colours; [progress] is a percentage, 0 to 100.
 */
@Composable
fun YimuProgress(progress: Int, modifier: Modifier = Modifier) {
    LinearProgressIndicator(
        progress = { progress.coerceIn(0, 100) / 100f },
        modifier = modifier.fillMaxWidth(),
        color = YimuColors.accent,
        trackColor = YimuColors.fill,
    )
}
