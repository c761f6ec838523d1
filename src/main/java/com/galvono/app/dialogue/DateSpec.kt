/*
 * Four ways to give a date: a fixed date, a month and day with an optional month, a weekday, or a
 * day offset.
 */
package com.galvono.app.dialogue

import java.time.LocalDate

sealed interface DateSpec {
    data class Absolute(val date: LocalDate) : DateSpec
    data class MonthDay(val month: Int?, val day: Int) : DateSpec
    data class Weekday(val dayOfWeek: Int, val nextWeek: Boolean = false) : DateSpec
    data class Offset(val days: Int) : DateSpec
}
