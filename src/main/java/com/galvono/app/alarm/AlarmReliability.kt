package com.galvono.app.alarm

import kotlin.math.roundToInt

/**
 * 到点怎么响：可靠度档位，从左到右排在 [com.galvono.app.ui.alarm.AlarmReliabilitySlider] 上。
 * [title] 是档位名，[tick] 是滑杆下的刻度字，[detail] 说明做法，[note] 是代价。
 */
enum class AlarmReliability(
    val title: String,
    val tick: String,
    val detail: String,
    val note: String,
) {
    /** 只由本应用响铃。 */
    APP(
        title = "应用自己响",
        tick = "应用",
        detail = "到点由本应用响铃并弹出响铃页；有闹钟时常驻守护通知，并把应用从最近任务里藏起来，免得被误划掉。",
        note = "系统时钟里不会多出闹钟。",
    ),

    /** 同 APP 的做法，由守护服务每分钟重新登记一遍。 */
    KEEP(
        title = "应用响 · 守护常驻",
        tick = "守护",
        detail = "到点由本应用响铃；守护服务常驻通知栏，定时把闹钟重新登记给系统，应用不出现在最近任务里。",
        note = "系统时钟里不会多出闹钟。",
    ),

    /** 划掉最近任务时把活跃闹钟交给系统时钟，回到应用时再收回。 */
    HANDOFF(
        title = "划掉后交给系统时钟",
        tick = "交班",
        detail = "平时由本应用响铃，应用留在最近任务里；一旦把它划掉，就把还开着的闹钟在系统时钟里各设一份，下次打开应用时收回。",
        note = "划掉后系统时钟会多出“掌知天下 · …”的闹钟。",
    ),

    /** 每个闹钟都同时在系统时钟里设一份。 */
    SURE(
        title = "系统时钟也设一份",
        tick = "双保险",
        detail = "本应用照常响铃，同时在系统时钟里设一个同样时间的闹钟；关闭或删除时一起收回。",
        note = "到点可能两边都响；按月重复的闹钟系统时钟设不了。",
    );

    companion object {
        /**
         * Index of the level nearest to [fraction] (0f..1f) on the slider, where the levels sit at
         * evenly spaced ticks; out-of-range fractions pick the ends.
         */
        fun nearest(fraction: Float): Int {
            val last = entries.size - 1
            return (fraction.coerceIn(0f, 1f) * last).roundToInt().coerceIn(0, last)
        }
    }
}
