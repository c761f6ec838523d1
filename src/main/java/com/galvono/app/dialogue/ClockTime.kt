package com.galvono.app.dialogue

/** 时刻：时/分 + 是否明确了时段 + 日期偏移。 */
data class ClockTime(
    val hour: Int,
    val minute: Int,
    val periodExplicit: Boolean = true,
    val dayShift: Int = 0,
) {
    /** 未明确时段且小时在 1..11 之间时为 true。 */
    val ambiguous: Boolean get() = !periodExplicit && hour in 1..11
}
