/*
 * These shapes ignore the active theme: each is built once when the object initializes, and every
 * lowercase getter returns that same instance.
 */
package com.galvono.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * 圆角形状：卡片类用平滑曲线，其余用普通圆角。
 */
object YimuShapes {
    private val Card: Shape = SmoothCornerShape(22.dp)
    private val DataCard: Shape = RoundedCornerShape(8.dp)
    private val Option: Shape = RoundedCornerShape(14.dp)
    private val Group: Shape = SmoothCornerShape(18.dp)
    private val Result: Shape = SmoothCornerShape(16.dp)
    /**
     * IconTileRadius is read once, when YimuShapes is first used.
     */
    private val IconTile: Shape = SmoothCornerShape(IconTileRadius)
    /**
     * RoundedCornerShape with an Int takes a percentage, so 50 rounds each corner by half the
     * shorter side and gives a capsule. The JvmName avoids a clash between this getter and the
     * getter of pill, since both would otherwise be named getPill.
     */
    @get:JvmName("getPillShape") val Pill: Shape = RoundedCornerShape(50)
    private val Search: Shape = RoundedCornerShape(50)

    val card: Shape get() = Card
    val dataCard: Shape get() = DataCard
    val option: Shape get() = Option
    val group: Shape get() = Group
    val result: Shape get() = Result
    val iconTile: Shape get() = IconTile
    val pill: Shape get() = Pill
    val search: Shape get() = Search
}
