/*
 * Gathers an intent, type, clock time or relative minutes, date, repeat, label, target, all flag
 * and reason; every property defaults to null, so partial input still builds.
 */
package com.galvono.core.model

data class ModelAlarmIntent(
    val intent: String? = null,
    val type: String? = null,
    val time: ModelClock? = null,
    val relativeMinutes: Int? = null,
    val date: String? = null,
    val repeat: ModelRepeat? = null,
    val label: String? = null,
    val target: ModelTarget? = null,
    val all: Boolean? = null,
    val reason: String? = null,
)
