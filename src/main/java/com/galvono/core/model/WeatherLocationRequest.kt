/*
 * Value holder pairing a latitude and a longitude as two Doubles.
 */
package com.galvono.core.model

data class WeatherLocationRequest(
    val latitude: Double,
    val longitude: Double,
)
