package com.galvono.app.dialogue

import com.galvono.core.model.AlarmSampleRequest

/**
 * Builds the training sample of one voice turn (POST me/alarm-samples): what was said, what the
 * app read from it ([AlarmSampleRequest.extracted], the model's field shape as
 * [AlarmSampleFields]), what it did and the alarm it ended with.
 */
object AlarmSampleCapture {

    /** A turn of the voice dialogue (home screen / search). */
    fun spoken(
        utterance: String,
        priorAsk: String,
        pending: Pending?,
        modelIntent: DialogueIntent?,
        turn: DialogueTurn,
        outcome: String,
        reply: String,
        finalDraft: AlarmDraft?,
        phoneNow: String,
        zone: String,
        sessionId: String,
        turnIndex: Int,
    ): AlarmSampleRequest {
        val extracted = modelIntent?.let(::fieldsOf)
            ?: answerFields(utterance, pending, turn)
            ?: fieldsOf(RuleIntentInterpreter.interpret(utterance))
        return AlarmSampleRequest(
            sessionId = sessionId,
            turnIndex = turnIndex,
            userText = utterance,
            priorAsk = priorAsk,
            reply = reply,
            phoneNow = phoneNow,
            zone = zone,
            source = if (modelIntent != null) "model" else "rules",
            extracted = extracted.toJson(),
            outcome = outcome,
            finalFields = finalDraft?.let { draftFields(finalIntent(outcome), it).toJson() },
        )
    }

    /** An alarm that was finished after the spoken turn (permission granted, AM/PM fix). */
    fun completion(
        phoneNow: String,
        zone: String,
        sessionId: String,
        turnIndex: Int,
        outcome: String,
        reply: String,
        finalDraft: AlarmDraft,
    ): AlarmSampleRequest = AlarmSampleRequest(
        sessionId = sessionId,
        turnIndex = turnIndex,
        userText = "",
        priorAsk = "",
        reply = reply,
        phoneNow = phoneNow,
        zone = zone,
        source = "completion",
        extracted = null,
        outcome = outcome,
        finalFields = draftFields(finalIntent(outcome), finalDraft).toJson(),
    )

    /** A voice command on the ringing screen; each is a session of its own. */
    fun ringing(
        utterance: String,
        shown: String,
        outcome: String,
        fields: AlarmSampleFields,
        localDateTime: String,
        timeZoneId: String,
        idempotencyKey: String,
    ): AlarmSampleRequest = AlarmSampleRequest(
        sessionId = idempotencyKey,
        turnIndex = 0,
        userText = utterance,
        priorAsk = "",
        reply = shown,
        phoneNow = localDateTime,
        zone = timeZoneId,
        source = "ringing",
        extracted = fields.toJson(),
        outcome = outcome,
        finalFields = null,
    )

    private fun finalIntent(outcome: String): String = if (outcome == "modified") "modify" else "set"

    /** The fields of an intent, named as the model names them (set, query, cancel, ...). */
    fun fieldsOf(intent: DialogueIntent): AlarmSampleFields = when (intent) {
        is DialogueIntent.SetAlarm -> draftFields("set", intent.draft)
        is DialogueIntent.QueryAlarms -> AlarmSampleFields("query", target = intent.filter)
        is DialogueIntent.CancelAlarms -> AlarmSampleFields(
            if (intent.disableOnly) "disable" else "cancel", target = intent.filter, all = intent.all,
        )
        is DialogueIntent.ModifyAlarm -> draftFields("modify", intent.change).copy(target = intent.filter)
        is DialogueIntent.Snooze -> AlarmSampleFields("snooze", minutes = intent.minutes)
        DialogueIntent.Dismiss -> AlarmSampleFields("dismiss")
        DialogueIntent.Unknown -> AlarmSampleFields("none")
    }

    private fun draftFields(intent: String, draft: AlarmDraft) = AlarmSampleFields(
        intent = intent,
        type = draft.type.name.lowercase(),
        time = draft.time,
        relativeMinutes = draft.relativeMinutes,
        date = draft.date,
        repeat = draft.recurrence,
        label = draft.label,
        timeChoices = draft.timeChoices,
        unsupported = draft.unsupported,
    )

    /**
     * An answer to the question asked before: a time, a yes/no, or a pick. Null when the sentence
     * was not taken as an answer (the dialogue read it as a new request).
     */
    private fun answerFields(utterance: String, pending: Pending?, turn: DialogueTurn): AlarmSampleFields? {
        pending ?: return null
        val asAnswer = RuleIntentInterpreter.interpret(utterance) == DialogueIntent.Unknown
        return when (pending) {
            is Pending.NeedTime -> IntentParser.parseTimeAnswer(utterance)
                ?.takeIf { it.hasTime || it.timeChoices.size >= 2 }
                ?.let { draftFields("set", it) }
            is Pending.ConfirmPast, is Pending.ConfirmDeleteAll -> if (asAnswer && turn.pending == null) {
                AlarmSampleFields("confirm", confirm = turn.action != DialogueAction.None)
            } else null
            is Pending.Choose -> if (asAnswer) {
                val norm = IntentParser.normalize(utterance)
                AlarmSampleFields(
                    "choose",
                    all = PICK_ALL.containsMatchIn(norm),
                    choice = PICK_NUMBER.find(norm)?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }?.toIntOrNull(),
                )
            } else null
        }
    }

    private val PICK_ALL = Regex("全部|都|所有")
    private val PICK_NUMBER = Regex("^第?(\\d{1,2})个?$|第(\\d{1,2})个?")
}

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

internal fun jsonObject(fields: List<Pair<String, String>>): String =
    fields.joinToString(prefix = "{", postfix = "}") { (k, v) -> jsonString(k) + ":" + v }

/**
 * Items must already be JSON text. They are joined with ", ", so [1, 5] comes out as "[1, 5]".
 */
internal fun jsonArray(items: List<String>): String = items.joinToString(prefix = "[", postfix = "]")

/**
 * Null is written as the bare literal null, not as a quoted string.
 */
internal fun jsonStringOrNull(value: String?): String = value?.let(::jsonString) ?: "null"

// Minimal escaping: quotes, backslashes, and newline, carriage return and tab.
// Everything else is written verbatim.
internal fun jsonString(value: String): String = buildString {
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
internal fun timeJson(time: ClockTime): String = jsonObject(
    listOf(
        "hour" to time.hour.toString(),
        "minute" to time.minute.toString(),
        "periodExplicit" to time.periodExplicit.toString(),
        "dayShift" to time.dayShift.toString(),
    ),
)

internal fun dateJson(date: DateSpec): String = when (date) {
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
internal fun repeatJson(recurrence: Recurrence): String {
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
internal fun targetJson(target: AlarmFilter): String = jsonObject(
    listOf(
        "time" to (target.time?.let(::timeJson) ?: "null"),
        "date" to (target.date?.let(::dateJson) ?: "null"),
        "keyword" to jsonStringOrNull(target.keyword),
    ),
)
