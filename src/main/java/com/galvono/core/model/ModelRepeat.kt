/*
 * Combines a rule string with optional weekday numbers and a dayOfMonth, all null by default.
 */
package com.galvono.core.model

data class ModelRepeat(
    val rule: String? = null,
    val weekdays: List<Int>? = null,
    val dayOfMonth: Int? = null,
)
