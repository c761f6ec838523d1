/*
 * Holds a footer's text and color, with an optional pill background that defaults to null.
 */
package com.galvono.app.ui.dashboard

import androidx.compose.ui.graphics.Color

internal data class CompactFooterMetadata(
    val text: String,
    val color: Color,
    val pillBackground: Color? = null,
)
