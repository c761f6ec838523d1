/*
 * Builds a rounded-rectangle outline whose corners are cubic Bézier curves that start further
 * along each edge than the radius, giving a softer turn than a circular arc. createOutline caps
 * the radius and the curve span at half the shorter side, then traces the outline clockwise from
 * the top centre. equals and hashCode compare radius and smoothing, so two shapes built with the
 * same values are equal.
 */
package com.galvono.app.ui.theme

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.min

val IconTileRadius = 12.dp

class SmoothCornerShape(
    private val radius: Dp,
    private val smoothing: Float = 0.62f
) : Shape {

    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        val minSide = min(size.width, size.height)
        val maxRadius = minSide / 2f
        // A zero or negative side leaves no room for corners, so a plain rectangle is returned.
        if (maxRadius <= 0f) return Outline.Rectangle(size.toRect())

        val r = with(density) { radius.toPx() }.coerceAtMost(maxRadius)
        val k = smoothing

        val w = size.width
        val h = size.height
        // 曲线在边上的起止点比圆角半径更远，使转角过渡更平滑
        val cornerEnd = (k + 1f) * r
        // Example: radius 12px and smoothing 0.62 give 19.44px, and on a 30px tile this is capped
        // at 15px so opposite curves meet without overlapping.
        val clampedCornerEnd = cornerEnd.coerceAtMost(maxRadius)

        val path = Path().apply {
            moveTo(w / 2f, 0f)
            lineTo(w - clampedCornerEnd, 0f)
            // Both control points sit r from the corner, so each curve runs tangent to its two
            // edges.
            cubicTo(w - r, 0f, w, r, w, clampedCornerEnd)

            lineTo(w, h - clampedCornerEnd)
            cubicTo(w, h - r, w - r, h, w - clampedCornerEnd, h)

            lineTo(clampedCornerEnd, h)
            cubicTo(r, h, 0f, h - r, 0f, h - clampedCornerEnd)

            lineTo(0f, clampedCornerEnd)
            cubicTo(0f, r, r, 0f, clampedCornerEnd, 0f)
            close()
        }

        return Outline.Generic(path)
    }

    override fun toString(): String = "SmoothCornerShape(radius=$radius, smoothing=$smoothing)"

    override fun equals(other: Any?): Boolean {
        if (other !is SmoothCornerShape) return false
        return other.radius == radius && other.smoothing == smoothing
    }

    override fun hashCode(): Int = 31 * radius.hashCode() + smoothing.hashCode()
}

private fun Size.toRect(): Rect = Rect(0f, 0f, width, height)
