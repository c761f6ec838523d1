/*
 * Holds one date with rest and work flags and an optional loosely typed detail map, all defaulted.
 */
package com.galvono.core.model

data class AlmanacDayDto(
    val date: String = "",
    val rest: Boolean = false,
    val work: Boolean = false,
    val detail: Map<String, Any?>? = null
)
