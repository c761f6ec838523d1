/*
 * Carries alarm text with the current time and zone, all as plain strings.
 */
package com.galvono.core.model

data class AlarmIntentRequest(
    val text: String,
    val now: String,
    val zone: String,
)
