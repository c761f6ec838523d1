package com.galvono.app.dialogue

import com.galvono.core.model.AlarmSampleRequest

/**
 * Does nothing without a sample. The sample is not passed to upload, so the lambda must capture
 * what it sends.
 */
fun dispatchAlarmSample(sample: AlarmSampleRequest?, upload: () -> Unit) {
    if (sample == null) return
    // Upload failures are ignored.
    runCatching { upload() }
}


// --- Minimal JSON assembly -------------------------------------------------------
// Field names are the wire ones, enums lowercase, absent values null.

private fun jsonObject(fields: List<Pair<String, String>>): String =
    fields.joinToString(prefix = "{", postfix = "}") { (k, v) -> jsonString(k) + ":" + v }

/**
 * Items must already be JSON text. They are joined with ", ", so [1, 5] comes out as "[1, 5]".
 */
private fun jsonArray(items: List<String>): String = items.joinToString(prefix = "[", postfix = "]")

/**
 * Null is written as the bare literal null, not as a quoted string.
 */
private fun jsonStringOrNull(value: String?): String = value?.let(::jsonString) ?: "null"

// Minimal escaping: quotes, backslashes, and newline, carriage return and tab.
// Everything else is written verbatim.
private fun jsonString(value: String): String = buildString {
    append('"')
    for (ch in value) {
        when (ch) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else -> append(ch)
        }
    }
    append('"')
}

/**
 * Numbers and booleans are written unquoted, e.g. {"hour":7, "minute":30, "periodExplicit":false,
 * "dayShift":0}.
 */
private fun timeJson(time: ClockTime): String = jsonObject(
    listOf(
        "hour" to time.hour.toString(),
        "minute" to time.minute.toString(),
        "periodExplicit" to time.periodExplicit.toString(),
        "dayShift" to time.dayShift.toString(),
    ),
)

private fun dateJson(date: DateSpec): String = when (date) {
    is DateSpec.Offset -> jsonObject(listOf("kind" to jsonString("offset"), "days" to date.days.toString()))
    is DateSpec.Weekday -> jsonObject(
        listOf(
            "kind" to jsonString("weekday"),
            "dayOfWeek" to date.dayOfWeek.toString(),
            "nextWeek" to date.nextWeek.toString(),
        ),
    )
    is DateSpec.MonthDay -> jsonObject(
        listOf(
            "kind" to jsonString("monthDay"),
            "month" to (date.month?.toString() ?: "null"),
            "day" to date.day.toString(),
        ),
    )
    is DateSpec.Absolute -> jsonObject(listOf("kind" to jsonString("absolute"), "date" to jsonString(date.date.toString())))
}

// Recurrence with the weekday mask spelled out as a list of day numbers.
private fun repeatJson(recurrence: Recurrence): String {
    // Bit n of the mask marks weekday n. For example, mask 34 (bits 1 and 5) gives [1, 5].
    val weekdays = (1..7).filter { recurrence.weekdaysMask and (1 shl it) != 0 }
    // A dayOfMonth outside 1..31 is written as null.
    return jsonObject(
        listOf(
            "rule" to jsonString(recurrence.rule.name.lowercase()),
            "weekdays" to jsonArray(weekdays.map { it.toString() }),
            "dayOfMonth" to if (recurrence.dayOfMonth in 1..31) recurrence.dayOfMonth.toString() else "null",
        ),
    )
}

/**
 * Every key is always present, and absent parts are written as null.
 */
private fun targetJson(target: AlarmFilter): String = jsonObject(
    listOf(
        "time" to (target.time?.let(::timeJson) ?: "null"),
        "date" to (target.date?.let(::dateJson) ?: "null"),
        "keyword" to jsonStringOrNull(target.keyword),
    ),
)
