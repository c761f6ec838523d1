/*
 * Runs a Chinese alarm conversation one utterance at a time: each call to handle takes the text
 * and any Pending state from the previous turn, and returns one DialogueTurn with a reply, an
 * action and possibly a new Pending. A live Pending is tried first as an answer through
 * continueTurn. If the text is not an answer, a model intent or the interpreter's intent is routed
 * through fresh to the create, query, cancel or modify paths. All of these paths share the
 * companion's match filter and describe text. The caller must store the returned Pending and pass
 * it back on the next call, and it expires after PENDING_TTL_MILLIS.
 */
package com.galvono.app.dialogue

import com.galvono.app.alarm.AlarmFormat
import com.galvono.app.alarm.AlarmItem
import com.galvono.app.alarm.AlarmTimeCalculator
import com.galvono.app.alarm.AlarmType
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/**
 * 对话式闹钟状态机：自然语言与追问答案（规则解析 + 可选的模型结构化意图）→ 确定性执行。
 *
 * 纯逻辑无 Android 依赖，通过 [handle] 驱动。
 * 每轮只输出一句中文话术与一个 Action；追问状态放在 [Pending] 里。
 */
class AlarmDialogue(private val interpreter: AlarmIntentInterpreter = RuleIntentInterpreter) {

    /**
     * Entry point for one turn: a live Pending is answered, cancelled or escaped first, then a
     * model CancelAlarms intent, then a fresh intent, so a later step runs only when the earlier
     * ones return nothing.
     */
    fun handle(
        text: String,
        pending: Pending?,
        alarms: List<AlarmItem>,
        nowMillis: Long,
        zone: ZoneId,
        modelIntent: DialogueIntent? = null,
    ): DialogueTurn {
        // A Pending older than PENDING_TTL_MILLIS is treated as absent; created at 1 000 and now
        // 121 001 gives an age of 120 001, so it is dropped, while an age of exactly 120 000 is
        // kept.
        val live = pending?.takeIf { nowMillis - it.createdAtMillis <= PENDING_TTL_MILLIS }
        // The normalized text is used only for regex and short-answer matching; the raw text still
        // goes to the interpreter and time parser.
        val norm = IntentParser.normalize(text)

        if (live != null) {
            // Session-cancel phrases are checked only while something is pending; with no Pending,
            // a bare cancel word goes on to the interpreter like any other sentence.
            if (CANCEL_SESSION.matches(norm)) {
                return DialogueTurn("好的，这次不设了", DialogueAction.None)
            }
            // A null turn means the sentence was not an answer, so the Pending is abandoned and
            // the text is handled as a new request below.
            val turn = continueTurn(text, norm, live, alarms, nowMillis, zone)
            if (turn != null) return turn
        }

        // 模型给出的取消意图：只匹配到一个闹钟时也先二次确认，不直接执行。
        if (modelIntent is DialogueIntent.CancelAlarms) {
            // The same confirmation path also runs when a Pending was live but continueTurn
            // returned null.
            return cancelTurn(modelIntent, alarms, nowMillis, zone, forceSingleConfirm = true)
        }

        // A model intent takes precedence over rule interpretation of the same text.
        val intent = modelIntent ?: interpreter.interpret(text)
        return fresh(intent, text, alarms, nowMillis, zone)
    }

    // 上一轮在等回答，先把本句当作对它的回答来处理。
    // 返回 null 表示本句不是回答，外层再按新意图处理。
    private fun continueTurn(
        text: String,
        norm: String,
        pending: Pending,
        alarms: List<AlarmItem>,
        nowMillis: Long,
        zone: ZoneId,
    ): DialogueTurn? {
        // The rule interpretation decides whether an unrecognized answer should be asked again or
        // let through as a new request.
        val parsed = interpreter.interpret(text)
        return when (pending) {
            is Pending.NeedTime -> {
                // A complete new set-alarm sentence with its own time replaces the pending draft
                // instead of answering it.
                if (parsed is DialogueIntent.SetAlarm && parsed.draft.hasTime) return null
                // Only an answer with a time is merged; its date and repeat rule override the
                // draft only when present, and its unsupported value always replaces the draft's.
                val timeAnswer = IntentParser.parseTimeAnswer(text)
                if (timeAnswer != null && timeAnswer.hasTime) {
                    return createTurn(pending.draft.copy(
                        time = timeAnswer.time,
                        relativeMinutes = timeAnswer.relativeMinutes,
                        date = timeAnswer.date ?: pending.draft.date,
                        // 答案带重复规则时以答案为准
                        recurrence = if (timeAnswer.recurrence.rule != RepeatRule.Once) timeAnswer.recurrence else pending.draft.recurrence,
                        unsupported = timeAnswer.unsupported,
                    ), nowMillis, zone)
                }
                // 逃生要有边界：只有未识别或不带时间的新预约才继续追问，其余放行为新意图。
                if (parsed is DialogueIntent.Unknown || parsed is DialogueIntent.SetAlarm) {
                    // Asks again only for Unknown or a time-less SetAlarm; the copy bumps attempts
                    // so a second miss ends the session through retry.
                    return retry(pending, nowMillis,
                        "${askTimeQuestion(pending.draft)}可以说「早上七点」或「半小时后」") {
                        pending.copy(attempts = pending.attempts + 1)
                    }
                }
                // Any other intent, such as a query, escapes the time question.
                return null
            }
            is Pending.ConfirmPast -> {
                // Yes recreates from the retry draft that the Past resolution supplied, so it goes
                // through createTurn's checks again.
                if (YES.matches(norm)) return createTurn(pending.retry, nowMillis, zone)
                if (NO.matches(norm)) return DialogueTurn("好的，这次不设了", DialogueAction.None)
                // Recognized intents escape; only unrecognized text is asked again.
                if (parsed !is DialogueIntent.Unknown) return null // 逃生
                return retry(pending, nowMillis, "要改成明天吗？说「好」或「算了」") {
                    pending.copy(attempts = pending.attempts + 1)
                }
            }
            is Pending.ConfirmDeleteAll -> {
                // Confirmed deletion carries the stored ids and the disableOnly flag, with no
                // spoken reply.
                if (YES.matches(norm)) return DialogueTurn("", DialogueAction.Delete(pending.ids, pending.disableOnly))
                if (NO.matches(norm)) return DialogueTurn("好的，都保留着", DialogueAction.None)
                if (parsed !is DialogueIntent.Unknown) return null
                val verb = if (pending.disableOnly) "关闭" else "删除"
                return retry(pending, nowMillis, "要全部${verb}吗？说「确定」或「算了」") {
                    pending.copy(attempts = pending.attempts + 1)
                }
            }
            is Pending.Choose -> {
                // Candidate ids are re-resolved against current alarms in stored order, so alarms
                // removed meanwhile drop out and ordinals count only the survivors.
                val pool = pending.candidateIds.mapNotNull { id -> alarms.firstOrNull { it.id == id } }
                // If every candidate has disappeared, the turn ends with no Pending.
                if (pool.isEmpty()) return DialogueTurn("这些闹钟已经不在了", DialogueAction.None)
                val picked = pick(norm, pool, nowMillis, zone)
                if (picked != null) {
                    return when (val purpose = pending.purpose) {
                        is ChoosePurpose.Modify -> {
                            // Modify needs exactly one alarm; a multi-pick such as "全部" re-asks
                            // with the same pool and a fresh Pending.
                            if (picked.size != 1) chooseTurn(purpose, pool, nowMillis, zone, "一次只能改一个，请说第几个")
                            else modifyTurn(picked.single(), purpose.change, nowMillis, zone)
                        }
                        is ChoosePurpose.Cancel -> {
                            // Several picks (only possible through the all-words) go through a
                            // ConfirmDeleteAll, while a single pick deletes at once.
                            if (picked.size > 1) {
                                // 一次选中多个时先二次确认再删/关。
                                val verb = if (purpose.disableOnly) "关闭" else "删除"
                                DialogueTurn("要${verb}这 ${picked.size} 个吗？",
                                    DialogueAction.None,
                                    Pending.ConfirmDeleteAll(picked.map { it.id }, purpose.disableOnly, nowMillis),
                                    listOf(DialogueChoice("确定${verb}", "确定"), DialogueChoice("算了", "算了")))
                            } else {
                                DialogueTurn("", DialogueAction.Delete(picked.map { it.id }, purpose.disableOnly))
                            }
                        }
                    }
                }
                // 只有未识别的句子才继续追问，其余放行为新意图。
                if (parsed !is DialogueIntent.Unknown) return null
                // A failed pick from an unrecognized sentence is retried once; a recognized intent
                // has already escaped above.
                val retried = retry(pending, nowMillis, "请说第几个，或者说「算了」") {
                    pending.copy(attempts = pending.attempts + 1)
                }
                // 还在追问时重新附上候选卡片；重试耗尽、Pending 已清空时不带卡片。
                return if (retried.pending != null) {
                    // Choices are rebuilt from the surviving pool, so a vanished alarm no longer
                    // shows as a card.
                    retried.copy(choices = choicesFor(pending.purpose, pool, nowMillis, zone))
                } else retried
            }
        }
    }

    /** 同一追问第二次仍听不懂：兜底一句，清 Pending。 */
    private fun retry(pending: Pending, nowMillis: Long, question: String, next: () -> Pending): DialogueTurn =
        if (pending.attempts >= 1) DialogueTurn("没听明白，这次先不设了", DialogueAction.None)
        else DialogueTurn(question, DialogueAction.None, next())

    /**
     * Maps a new intent to its turn; only SetAlarm, QueryAlarms, CancelAlarms and ModifyAlarm look
     * at the alarm list.
     */
    private fun fresh(
        intent: DialogueIntent, text: String, alarms: List<AlarmItem>, nowMillis: Long, zone: ZoneId,
    ): DialogueTurn = when (intent) {
        // Unrecognized text becomes a search action with the raw text.
        DialogueIntent.Unknown -> DialogueTurn("", DialogueAction.Search(text))
        is DialogueIntent.SetAlarm -> createTurn(intent.draft, nowMillis, zone)
        DialogueIntent.Dismiss -> DialogueTurn("", DialogueAction.Dismiss)
        is DialogueIntent.Snooze -> DialogueTurn("", DialogueAction.Snooze(intent.minutes))
        is DialogueIntent.QueryAlarms -> queryTurn(intent.filter, alarms, nowMillis, zone)
        is DialogueIntent.CancelAlarms -> cancelTurn(intent, alarms, nowMillis, zone, forceSingleConfirm = false)
        is DialogueIntent.ModifyAlarm -> {
            // Modify searches all alarms, including disabled ones, unlike a disable-only cancel.
            val matches = match(intent.filter, alarms, nowMillis, zone)
            when {
                // notFound gets the full list, so an empty list yields the "no alarms yet"
                // wording.
                matches.isEmpty() -> DialogueTurn(notFound(alarms), DialogueAction.None)
                matches.size == 1 -> modifyTurn(matches.single(), intent.change, nowMillis, zone)
                else -> chooseTurn(ChoosePurpose.Modify(intent.change), matches, nowMillis, zone,
                    "找到 ${matches.size} 个，改哪一个？")
            }
        }
    }

    /** 按草稿建闹钟：时间有多个候选先让用户选，缺时间就追问，今天已过则问要不要改成明天。 */
    private fun createTurn(draft: AlarmDraft, nowMillis: Long, zone: ZoneId): DialogueTurn {
        // 时间有多个候选时，用户选了才继续
        if (draft.time == null && draft.relativeMinutes == null && draft.timeChoices.size >= 2) {
            // Two or more candidate times with no fixed time are offered as cards; the Pending
            // draft has its candidates cleared so the answer is not turned into the same question
            // again.
            val choices = draft.timeChoices.map { candidate -> choiceFor(candidate) }
            return DialogueTurn(
                "是${choices.joinToString("，还是") { it.label }}？",
                DialogueAction.None,
                Pending.NeedTime(draft.copy(timeChoices = emptyList()), nowMillis),
                choices,
            )
        }
        // Each resolution result maps to exactly one turn; only Ok emits Create with the unchanged
        // draft.
        return when (val resolution = AlarmTimeCalculator.resolve(draft, nowMillis, zone)) {
            is AlarmTimeCalculator.Resolution.Ok -> DialogueTurn("", DialogueAction.Create(draft))
            // A missing time starts a NeedTime Pending holding the draft, so the answer merges
            // into it in continueTurn.
            AlarmTimeCalculator.Resolution.MissingTime -> DialogueTurn(askTimeQuestion(draft), DialogueAction.None,
                Pending.NeedTime(draft, nowMillis))
            is AlarmTimeCalculator.Resolution.Invalid -> DialogueTurn(resolution.reason, DialogueAction.None)
            is AlarmTimeCalculator.Resolution.Past -> {
                // The past instant is shown as hour and minute in the caller's zone.
                val past = Instant.ofEpochMilli(resolution.pastMillis).atZone(zone)
                DialogueTurn("今天 ${AlarmFormat.hm(past.hour, past.minute)} 已经过了，要改成明天吗？",
                    DialogueAction.None,
                    Pending.ConfirmPast(resolution.retry, nowMillis),
                    listOf(DialogueChoice("改成明天", "好"), DialogueChoice("算了", "算了")))
            }
        }
    }

    /** 候选时间的说法：指明了上下午的用口语钟点，否则只说「几点几分」。 */
    private fun choiceFor(time: ClockTime): DialogueChoice {
        // With an explicit period, the spoken clock form is used; otherwise hour 7 gives "7点",
        // "7点半" at minute 30, and "7点15分" at minute 15.
        val label = if (time.periodExplicit) {
            AlarmFormat.spokenClock(time.hour, time.minute)
        } else {
            val minuteText = when (time.minute) {
                0 -> ""
                30 -> "半"
                else -> "${time.minute}分"
            }
            "${time.hour}点$minuteText"
        }
        // The same string serves as both fields of the choice.
        return DialogueChoice(label, label)
    }

    /**
     * ALARM drafts are asked "几点叫你", all other types "什么时候提醒你", with the label appended when
     * present.
     */
    private fun askTimeQuestion(draft: AlarmDraft): String {
        val label = draft.label
        return if (draft.type == AlarmType.ALARM) {
            if (label == null) "几点叫你？" else "几点叫你$label？"
        } else {
            if (label == null) "什么时候提醒你？" else "什么时候提醒你$label？"
        }
    }

    /**
     * Lists matching alarms that are enabled or still snoozed past now, ordered by trigger time.
     */
    private fun queryTurn(filter: AlarmFilter, alarms: List<AlarmItem>, nowMillis: Long, zone: ZoneId): DialogueTurn {
        // 只列开着的或正在贪睡的
        val active = match(filter, alarms, nowMillis, zone).filter { it.enabled || it.snoozeUntilMillis > nowMillis }
        // An empty filter gets the "none are on" wording and any other filter gets "none match",
        // both with an empty Show.
        if (active.isEmpty()) {
            return DialogueTurn(
                if (filter.isEmpty) "还没有开着的闹钟或提醒" else "没有找到符合的闹钟或提醒",
                DialogueAction.Show(emptyList()),
            )
        }
        val sorted = active.sortedBy { it.triggerAtMillis }
        // Only the first three are read out; with 5 active alarms the reply ends with "，还有 2 个",
        // while Show carries all 5 ids.
        val summary = sorted.take(3).joinToString("；") { describe(it, nowMillis, zone) }
        val more = if (sorted.size > 3) "，还有 ${sorted.size - 3} 个" else ""
        return DialogueTurn("共 ${sorted.size} 个：$summary$more", DialogueAction.Show(sorted.map { it.id }))
    }

    /**
     * Decides between asking for confirmation, deleting at once, or choosing among several
     * matches; the branch order below matters.
     */
    private fun cancelTurn(
        intent: DialogueIntent.CancelAlarms,
        alarms: List<AlarmItem>,
        nowMillis: Long,
        zone: ZoneId,
        forceSingleConfirm: Boolean = false,
    ): DialogueTurn {
        // Disable-only requests consider only enabled alarms, so alarms already turned off are
        // never matched.
        val pool = if (intent.disableOnly) alarms.filter { it.enabled } else alarms
        val matches = match(intent.filter, pool, nowMillis, zone)
        val verb = if (intent.disableOnly) "关闭" else "删除"
        return when {
            // notFound sees the filtered pool, so if every alarm is disabled it reports that there
            // are none.
            matches.isEmpty() -> DialogueTurn(notFound(pool), DialogueAction.None)
            // Model-driven cancels confirm even a single match before acting.
            forceSingleConfirm && matches.size == 1 -> DialogueTurn(
                "要$verb「${describe(matches.single(), nowMillis, zone)}」吗？",
                DialogueAction.None,
                Pending.ConfirmDeleteAll(listOf(matches.single().id), intent.disableOnly, nowMillis),
                listOf(DialogueChoice("确定$verb", "确定"), DialogueChoice("算了", "算了")),
            )
            // An "all" request with several matches confirms once for all of them; with one match
            // and no forcing it falls through to immediate deletion.
            intent.all && matches.size > 1 -> DialogueTurn(
                "要${verb}全部 ${matches.size} 个闹钟和提醒吗？",
                DialogueAction.None,
                Pending.ConfirmDeleteAll(matches.map { it.id }, intent.disableOnly, nowMillis),
                listOf(DialogueChoice("确定$verb", "确定"), DialogueChoice("算了", "算了")),
            )
            // A single rule-parsed match is deleted or disabled with no confirmation.
            matches.size == 1 -> DialogueTurn("",
                DialogueAction.Delete(listOf(matches.single().id), intent.disableOnly))
            else -> chooseTurn(ChoosePurpose.Cancel(intent.disableOnly), matches, nowMillis, zone,
                "找到 ${matches.size} 个，${verb}哪一个？")
        }
    }

    /**
     * At most MAX_CHOICES candidates, the earliest triggers first, are stored in the Pending in
     * display order, so "第2个" refers to the second card.
     */
    private fun chooseTurn(
        purpose: ChoosePurpose, candidates: List<AlarmItem>, nowMillis: Long, zone: ZoneId, question: String,
    ): DialogueTurn {
        val shown = candidates.sortedBy { it.triggerAtMillis }.take(MAX_CHOICES)
        return DialogueTurn(question, DialogueAction.None,
            Pending.Choose(purpose, shown.map { it.id }, nowMillis),
            choicesFor(purpose, shown, nowMillis, zone))
    }

    private fun choicesFor(
        purpose: ChoosePurpose, candidates: List<AlarmItem>, nowMillis: Long, zone: ZoneId,
    ): List<DialogueChoice> {
        // Cards are numbered from 1 and reply with "第N个", which pick's ORDINAL parses back.
        val numbered = candidates.mapIndexed { index, item ->
            DialogueChoice("${index + 1}. ${describe(item, nowMillis, zone)}", "第${index + 1}个")
        }
        // An extra "all" card appears only for cancels with more than one candidate.
        val all = if (purpose is ChoosePurpose.Cancel && candidates.size > 1) {
            listOf(DialogueChoice(if (purpose.disableOnly) "全部关闭" else "全部删除", "全部"))
        } else emptyList()
        return numbered + all
    }

    /**
     * Merges the change into the alarm, then resolves it again; only Ok yields a Modify for the
     * original id.
     */
    private fun modifyTurn(item: AlarmItem, change: AlarmDraft, nowMillis: Long, zone: ZoneId): DialogueTurn {
        val draft = mergeChange(item, change, nowMillis, zone)
        return when (val resolution = AlarmTimeCalculator.resolve(draft, nowMillis, zone)) {
            is AlarmTimeCalculator.Resolution.Ok -> DialogueTurn("", DialogueAction.Modify(item.id, draft))
            is AlarmTimeCalculator.Resolution.Invalid -> DialogueTurn(resolution.reason, DialogueAction.None)
            is AlarmTimeCalculator.Resolution.Past -> DialogueTurn("改后的时间已经过了，请换个时间", DialogueAction.None)
            // A missing time here only asks the question and sets no Pending, so the answer is
            // treated as a new request.
            AlarmTimeCalculator.Resolution.MissingTime -> DialogueTurn("要改成几点？", DialogueAction.None)
        }
    }

    /** 按回答从候选里选：全部 / 最后 / 序数 / 唯一匹配的时间；选不出返回 null。 */
    private fun pick(norm: String, candidates: List<AlarmItem>, nowMillis: Long, zone: ZoneId): List<AlarmItem>? {
        // Any all-word anywhere in the sentence selects every candidate.
        if (ALL_PICK.containsMatchIn(norm)) return candidates
        // "最后" takes the last candidate in stored order.
        if (norm.contains("最后")) return listOf(candidates.last())
        // ORDINAL accepts a whole-string number with optional "第" and "个", or "第N" anywhere;
        // whichever group matched supplies the digits.
        val ordinal = ORDINAL.find(norm)
        if (ordinal != null) {
            val number = ordinal.groupValues.drop(1).firstOrNull { it.isNotEmpty() }?.toIntOrNull()
            // An out-of-range ordinal, such as 7 with 6 candidates, yields null rather than
            // falling back to time matching.
            return number?.let { candidates.getOrNull(it - 1) }?.let { listOf(it) }
        }
        // As a last resort, the answer is read as a time or date and must match exactly one
        // candidate.
        val timeAnswer = IntentParser.parseTimeAnswer(norm) ?: return null
        val matches = match(AlarmFilter(timeAnswer.time, timeAnswer.date), candidates, nowMillis, zone)
        return if (matches.size == 1) matches else null
    }

    companion object {
        /**
         * Limits both the choice cards and the ids kept in Pending.Choose.
         */
        private const val MAX_CHOICES = 6
        /**
         * Two minutes; a public constant so callers can apply the same expiry.
         */
        const val PENDING_TTL_MILLIS = 120_000L

        /**
         * Anchored patterns: the whole normalized sentence must be the phrase, optionally with one
         * trailing particle.
         */
        private val CANCEL_SESSION = Regex("^(取消|算了|不用了|不要了|不设了|不了|没事了|退出|没事)(吧|啦|了)?$")
        private val YES = Regex("^(好|好的|好啊|可以|行|行吧|是|是的|对|嗯|要|确定|确认|没问题|ok|改吧|改成明天|明天|删吧|删除|删|关吧|关掉|全部)(吧|啊|的)?$")
        private val NO = Regex("^(不|不要|不用|别|否|不了|不删|不改|算了)(吧|啦|了)?$")
        private val ALL_PICK = Regex("全部|都|所有")
        /**
         * Up to two digits; a longer number can still match the unanchored "第N" alternative.
         */
        private val ORDINAL = Regex("^第?(\\d{1,2})个?$|第(\\d{1,2})个?")

        /**
         * Repeating alarms show their repeat text cut before any "（" plus hour and minute, other
         * alarms show a relative time description, and the label follows a space.
         */
        fun describe(item: AlarmItem, nowMillis: Long, zone: ZoneId): String {
            val whenText = when {
                // 周期类显示重复规则加时间
                item.repeating -> "${AlarmFormat.repeatText(item.recurrence).substringBefore("（")} " +
                    "${AlarmFormat.hm(item.hour, item.minute)}"
                else -> AlarmFormat.whenText(item.triggerAtMillis, nowMillis, zone)
            }
            return "$whenText ${item.label}"
        }

        private fun notFound(pool: List<AlarmItem>): String =
            if (pool.isEmpty()) "还没有闹钟或提醒" else "没有找到符合的闹钟或提醒"

        // ── 过滤与选择 ─────────────────────────────────────────────────────────────

        /** 按时间、日期、关键词过滤闹钟；过滤条件为空时原样返回。 */
        fun match(filter: AlarmFilter, alarms: List<AlarmItem>, nowMillis: Long, zone: ZoneId): List<AlarmItem> {
            // An empty filter returns the list unchanged.
            if (filter.isEmpty) return alarms
            // The date is resolved once, before filtering.
            val targetDate = filter.date?.resolveDate(nowMillis, zone)
            // An ambiguous time also matches twelve hours later, so an ambiguous 7:00 matches both
            // 7:00 and 19:00; minutes must always be equal.
            return alarms.filter { item ->
                val timeOk = filter.time?.let { t ->
                    item.minute == t.minute &&
                        (item.hour == t.hour || (t.ambiguous && item.hour == t.hour + 12))
                } ?: true
                val dateOk = targetDate?.let { AlarmTimeCalculator.occursOn(item, it, zone) } ?: true
                // The keyword test is a substring match on the label.
                val labelOk = filter.keyword?.let { item.label.contains(it) } ?: true
                timeOk && dateOk && labelOk
            }
        }

        /**
         * Turns a date spec into a concrete date relative to today in the given zone.
         */
        private fun DateSpec.resolveDate(nowMillis: Long, zone: ZoneId): LocalDate {
            val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
            return when (this) {
                is DateSpec.Offset -> today.plusDays(days.toLong())
                is DateSpec.Absolute -> date
                is DateSpec.Weekday -> if (nextWeek) {
                    // 下周X：从下周一起算第几天
                    today.with(TemporalAdjusters.next(DayOfWeek.MONDAY)).plusDays((dayOfWeek - 1).toLong())
                } else today.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(dayOfWeek)))
                is DateSpec.MonthDay -> {
                    // A missing month defaults to the current month and year.
                    val monthValue = month ?: today.monthValue
                    val yearMonth = YearMonth.of(today.year, monthValue)
                    // The day is clamped to the month length, so day 31 in a 30-day month becomes
                    // the 30th.
                    var date = yearMonth.atDay(day.coerceAtMost(yearMonth.lengthOfMonth()))
                    // Only a month-less date rolls forward; on the 20th, day 5 becomes the 5th of
                    // next month, while an explicit past month stays in the current year.
                    if (date.isBefore(today) && this.month == null) {
                        val nextMonth = yearMonth.plusMonths(1)
                        date = nextMonth.atDay(day.coerceAtMost(nextMonth.lengthOfMonth()))
                    }
                    date
                }
            }
        }

        /** 把修改合并到原闹钟：一次性闹钟保留未过期的日期，改成相对时间时变为一次性。 */
        fun mergeChange(item: AlarmItem, change: AlarmDraft, nowMillis: Long, zone: ZoneId): AlarmDraft {
            // Rebuilds a draft from the stored alarm, then overlays the change.
            val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
            // Repeating alarms carry no date; one-shot alarms keep their date only when it is
            // today or later.
            val date: DateSpec? = if (item.repeating) null else {
                // An unparseable stored date falls back to the trigger time's date in the zone.
                val onceDate = item.onceDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                    ?: Instant.ofEpochMilli(item.triggerAtMillis).atZone(zone).toLocalDate()
                if (!onceDate.isBefore(today)) DateSpec.Absolute(onceDate) else null
            }
            val base = AlarmDraft(
                type = item.type,
                time = ClockTime(item.hour, item.minute, true),
                date = date,
                recurrence = item.recurrence,
                label = item.label,
            )
            // A relative change always becomes a one-shot alarm with no clock time and no date.
            if (change.relativeMinutes != null) {
                return base.copy(
                    time = null,
                    relativeMinutes = change.relativeMinutes,
                    date = null,
                    recurrence = Recurrence.ONCE,
                )
            }
            // A repeat rule in the change wins; otherwise a dated change turns the alarm into a
            // one-shot, and if the change has neither, the old rule is kept.
            val recurrence = when {
                change.recurrence.rule != RepeatRule.Once -> change.recurrence
                change.date != null -> Recurrence.ONCE
                else -> base.recurrence
            }
            // A repeating result takes the date only from the change, while a one-shot one falls
            // back to the kept base date.
            val newDate = if (recurrence.rule != RepeatRule.Once) change.date else change.date ?: base.date
            // The time falls back to the stored hour and minute; unsupported always comes from the
            // change.
            return base.copy(
                time = change.time ?: base.time,
                date = newDate,
                recurrence = recurrence,
                unsupported = change.unsupported,
            )
        }
    }
}
