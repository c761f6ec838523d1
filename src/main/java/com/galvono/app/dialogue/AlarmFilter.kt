package com.galvono.app.dialogue

// Which alarms a list query selects: by time, date and/or keyword.
data class AlarmFilter(
    val time: ClockTime? = null,
    val date: DateSpec? = null,
    val keyword: String? = null,
) {
    /**
     * A blank keyword counts as no keyword, so a filter with only whitespace is empty.
     */
    val isEmpty: Boolean get() = time == null && date == null && keyword.isNullOrBlank()
}
