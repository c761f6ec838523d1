/*
 * Describes how an alarm repeats: a rule plus a weekday bitmask and day of month, both 0 by
 * default.
 */
package com.galvono.app.dialogue

data class Recurrence(
    val rule: RepeatRule = RepeatRule.Once,
    val weekdaysMask: Int = 0,
    val dayOfMonth: Int = 0,
) {
    companion object {
        /**
         * Days map to bits 1–7, so bit(1) = 2; ALL_DAYS_MASK is 254 and bit 0 stays unused.
         */
        fun bit(dayOfWeek: Int): Int = 1 shl dayOfWeek

        val ONCE = Recurrence()

        const val ALL_DAYS_MASK = (1 shl 1) or (1 shl 2) or (1 shl 3) or (1 shl 4) or (1 shl 5) or (1 shl 6) or (1 shl 7)
        const val WEEKDAYS_MASK = (1 shl 1) or (1 shl 2) or (1 shl 3) or (1 shl 4) or (1 shl 5)
        const val WEEKEND_MASK = (1 shl 6) or (1 shl 7)
    }
}
