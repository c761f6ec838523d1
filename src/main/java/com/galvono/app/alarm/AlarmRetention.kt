package com.galvono.app.alarm

/**
 * 响过的一次性闹钟何时从列表去掉。
 */
object AlarmRetention {

    /**
     * True for a one-shot alarm that has rung (onFired switched it off) and has no snooze still
     * ahead of [nowMillis]. Repeating alarms and one-shots that were switched on again, for a new
     * time, are kept.
     */
    fun discardOneShot(item: AlarmItem, nowMillis: Long): Boolean =
        !item.repeating && !item.enabled && item.snoozeUntilMillis <= nowMillis
}
