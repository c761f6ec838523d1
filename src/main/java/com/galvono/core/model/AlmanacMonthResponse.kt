/*
 * Groups day entries under a year and month, which default to zero and an empty list.
 */
package com.galvono.core.model

data class AlmanacMonthResponse(
    val year: Int = 0,
    val month: Int = 0,
    val days: List<AlmanacDayDto> = emptyList()
)
