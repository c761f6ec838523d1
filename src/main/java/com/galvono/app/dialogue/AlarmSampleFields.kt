/*
 * Holds the structured fields parsed from one alarm command and serializes them into a single JSON
 * object string. toJson pairs each key with ready-made JSON text, writes absent nullable fields as
 * the literal null, and turns the time choices into an array.
 */
package com.galvono.app.dialogue

/**
 * Only intent must be given, and repeat and timeChoices have defaults, so toJson writes them as
 * values even when they were never set.
 */
data class AlarmSampleFields(
    val intent: String,
    val type: String? = null,
    val time: ClockTime? = null,
    val relativeMinutes: Int? = null,
    val date: DateSpec? = null,
    val repeat: Recurrence = Recurrence.ONCE,
    val label: String? = null,
    val timeChoices: List<ClockTime> = emptyList(),
    val target: AlarmFilter? = null,
    val all: Boolean = false,
    val choice: Int? = null,
    val confirm: Boolean = false,
    val unsupported: String? = null,
    // Snooze minutes of a ring command ("再睡十分钟").
    val minutes: Int? = null,
) {
    /** 序列化为 JSON 对象字符串；缺省字段写成 null。 */
    fun toJson(): String = jsonObject(
        listOf(
            "intent" to jsonString(intent),
            "type" to jsonStringOrNull(type),
            "time" to (time?.let(::timeJson) ?: "null"),
            "relativeMinutes" to (relativeMinutes?.toString() ?: "null"),
            "date" to (date?.let(::dateJson) ?: "null"),
            "repeat" to repeatJson(repeat),
            "label" to jsonStringOrNull(label),
            "timeChoices" to jsonArray(timeChoices.map(::timeJson)),
            "target" to (target?.let(::targetJson) ?: "null"),
            "all" to all.toString(),
            "choice" to (choice?.toString() ?: "null"),
            "confirm" to confirm.toString(),
            "unsupported" to jsonStringOrNull(unsupported),
            "minutes" to (minutes?.toString() ?: "null"),
        ),
    )
}
