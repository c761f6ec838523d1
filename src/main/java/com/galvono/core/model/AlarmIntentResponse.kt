/*
 * Reply with an optional intent or message; ok is false when not set.
 */
package com.galvono.core.model

data class AlarmIntentResponse(
    val ok: Boolean = false,
    val intent: ModelAlarmIntent? = null,
    val message: String? = null,
)
