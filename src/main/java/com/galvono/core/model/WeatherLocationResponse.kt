/*
 * Reports whether the weather location changed, plus an optional item code.
 */
package com.galvono.core.model

data class WeatherLocationResponse(
    val changed: Boolean = false,
    val itemCode: String? = null,
)
