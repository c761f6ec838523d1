package com.galvono.app.alarm

import com.galvono.app.dialogue.AlarmDraft
import com.galvono.app.dialogue.AlarmDraftValidator
import com.galvono.app.dialogue.DateSpec
import com.galvono.app.dialogue.Recurrence
import com.galvono.app.dialogue.RepeatRule
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.TemporalAdjusters

/**
 * Resolves a parsed [AlarmDraft] into a concrete trigger time. All the fuzzy human
 * language ("明天" / "周五" / "下周一" / "3号" / "下午三点" / "两小时后") gets
 * collapsed into one epoch-millis here.
 *
 * Pure: takes "now" and a zone rather than reading the system clock, so it is fully
 * unit-testable.
 */
object AlarmTimeCalculator {

    /** Upper bound (days) when scanning for the next matching occurrence (~1.1 years). */
    private const val SCAN_DAYS = 400

    sealed class Resolution {
        /** Successfully resolved. */
        data class Ok(
            val triggerAtMillis: Long,
            val hour: Int,
            val minute: Int,
            val onceDate: LocalDate?,
            val recurrence: Recurrence,
            /** Hour was bare 1-12 ("五点"), so it could mean either half of the day. */
            val ambiguousHour: Boolean,
        ) : Resolution()

        /** The requested time already passed — caller should proactively offer "明天".
         *  [retry] is the draft shifted to tomorrow so it can be set straight away. */
        data class Past(val retry: AlarmDraft, val pastMillis: Long) : Resolution()

        /** The draft was internally inconsistent. */
        data class Invalid(val reason: String) : Resolution()

        /** No absolute time was given (e.g. "40分钟后" handled via relativeMinutes, but
         *  "提醒我开会" alone) — caller should ask for a time. */
        data object MissingTime : Resolution()
    }

    fun resolve(draft: AlarmDraft, nowMillis: Long, zone: ZoneId): Resolution {
        // Drafts are validated before any date arithmetic, so inconsistent drafts never reach a
        // trigger.
        AlarmDraftValidator.validate(draft)?.let { return Resolution.Invalid(it) }

        // Relative offsets fire once, exactly N minutes from now.
        draft.relativeMinutes?.let { minutes ->
            val at = nowMillis + minutes * 60_000L
            // The hour and minute are read from the computed instant in zone, not from the draft.
            val local = Instant.ofEpochMilli(at).atZone(zone)
            return Resolution.Ok(at, local.hour, local.minute, null, Recurrence.ONCE, false)
        }

        // relativeMinutes is handled above and takes precedence, so time is only needed from here
        // on.
        val baseTime = draft.time ?: return Resolution.MissingTime
        val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()

        // "每周一和周五" — carry a Weekday date into the weekly mask.
        var rec = draft.recurrence
        // A weekly rule with no days set borrows its single day from a Weekday date. Without one
        // it cannot fire at all.
        if (rec.rule == RepeatRule.Weekly && rec.weekdaysMask == 0) {
            val dw = (draft.date as? DateSpec.Weekday)
                ?: return Resolution.Invalid("每周哪几天？可以说「每周一和周五早上八点」")
            rec = rec.copy(weekdaysMask = Recurrence.bit(dw.dayOfWeek))
        }

        if (rec.rule != RepeatRule.Once) {
            val trigger = nextOccurrence(baseTime.hour, baseTime.minute, rec, nowMillis, zone)
                ?: return Resolution.Invalid("算不出下一次响铃时间")
            return Resolution.Ok(
                trigger, baseTime.hour, baseTime.minute, null, rec, baseTime.ambiguous
            )
        }

        // ── Once ──
        val ambiguous = baseTime.ambiguous
        // The reading as given comes first, so "五点" said at 14:00 tries 05:00 (already past) and
        // then picks 17:00 the same day.
        val hourCandidates = if (ambiguous) listOf(baseTime.hour, baseTime.hour + 12) else listOf(baseTime.hour)

        val spec = draft.date
        // The base days to consider, tomorrow last (the fallback for past times).
        val baseDays: Sequence<LocalDate> = when (spec) {
            // With no date, a time already passed today rolls over to the same time tomorrow.
            null -> sequenceOf(today, today.plusDays(1))
            is DateSpec.Offset -> sequenceOf(today.plusDays(spec.days.toLong()))
            is DateSpec.Absolute -> sequenceOf(spec.date)
            is DateSpec.Weekday -> if (spec.nextWeek) {
                // Force that calendar slot in next week (next Monday + offset).
                val nextMonday = today.with(TemporalAdjusters.next(DayOfWeek.MONDAY))
                // dayOfWeek is ISO 1=Monday..7=Sunday. TemporalAdjusters.next is strictly after
                // today, so "下周一" said on a Monday lands seven days ahead.
                sequenceOf(nextMonday.plusDays((spec.dayOfWeek - 1).toLong()))
            } else {
                // Fifteen days from today always holds the weekday at least twice, so a later
                // match remains if today's time has passed.
                generateSequence(today) { it.plusDays(1) }.take(15)
                    .filter { it.dayOfWeek.value == spec.dayOfWeek }
            }
            is DateSpec.MonthDay -> monthDayCandidates(today, spec)
        }
        // The time's own day shift only applies when an explicit date was given.
        val dayOffset = if (spec == null) 0L else baseTime.dayShift.toLong()

        var scannedAny = false
        // Base days are the outer loop, so the earliest day wins. Within a day, the earlier hour
        // reading wins.
        for (base in baseDays) {
            for (h in hourCandidates) {
                // The time's own day shift moves every candidate day, including a fixed Absolute
                // or Weekday date.
                val day = base.plusDays(dayOffset)
                val trigger = wallClock(day, h, baseTime.minute, zone)
                if (trigger > nowMillis) {
                    return Resolution.Ok(trigger, h, baseTime.minute, day, Recurrence.ONCE, ambiguous)
                }
            }
            // This is only reached after a base day produced no future trigger. It stays false
            // only when baseDays was empty.
            scannedAny = true
        }

        // A month/day with no candidate at all ("2月30号", or a day that no month in the
        // scanned window has) gets a clean message rather than the generic one below.
        if (!scannedAny && spec is DateSpec.MonthDay) {
            val md = spec.month?.let { "${it}月没有${spec.day}" } ?: "最近一年没有${spec.day}"
            return Resolution.Invalid("${md}号")
        }

        // Today's time already passed → report it and propose the same time tomorrow.
        if (spec is DateSpec.Offset && spec.days == 0) {
            val pastDay = today.plusDays(dayOffset)
            // The reported past instant uses the last hour candidate, which is the later (+12)
            // reading when the hour was ambiguous.
            val trigger = wallClock(pastDay, hourCandidates.last(), baseTime.minute, zone)
            // The retry keeps every other field of the draft and only moves it to tomorrow.
            val retry = draft.copy(date = DateSpec.Offset(1))
            return Resolution.Past(retry, trigger)
        }
        // Explicit dates that passed, including weekday and month/day, get no retry offer.
        return Resolution.Invalid("这个时间已经过了")
    }

    /**
     * The next firing of a plain clock time [hour]:[minute]: today's instant if it is
     * still after [nowMillis], otherwise tomorrow's. Returns the instant with its date.
     */
    fun nextForClock(
        hour: Int,
        minute: Int,
        nowMillis: Long,
        zone: ZoneId,
    ): Pair<Long, LocalDate> {
        val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
        val todayAt = wallClock(today, hour, minute, zone)
        // The comparison is strict, so a clock time equal to now goes to tomorrow.
        return if (todayAt > nowMillis) todayAt to today
        else {
            val tom = today.plusDays(1)
            // Tomorrow is built from the wall clock, so across a DST change it is not exactly 24
            // hours after todayAt.
            wallClock(tom, hour, minute, zone) to tom
        }
    }

    /** Candidate dates for an [DateSpec.MonthDay], forward from today: an explicit month
     *  yields that month/day in this and the following years where the day exists; a bare
     *  day yields that day in each month of the next two years where it exists. */
    private fun monthDayCandidates(today: LocalDate, spec: DateSpec.MonthDay): Sequence<LocalDate> {
        val explicitMonth = spec.month
        return if (explicitMonth != null) {
            (0..8).asSequence().map { today.year + it }
                .filter { spec.day <= YearMonth.of(it, explicitMonth).lengthOfMonth() }
                .map { LocalDate.of(it, explicitMonth, spec.day) }
                .filter { !it.isBefore(today) }
        } else {
            (0..24).asSequence().map { YearMonth.from(today).plusMonths(it.toLong()) }
                .filter { spec.day <= it.lengthOfMonth() }
                .map { it.atDay(spec.day) }
                .filter { !it.isBefore(today) }
        }
    }

    /**
     * The earliest firing instant strictly after [afterMillis] that matches [rec] at the
     * given [hour]:[minute]. Used to arm the next repeating alarm.
     */
    fun nextOccurrence(
        hour: Int,
        minute: Int,
        rec: Recurrence,
        afterMillis: Long,
        zone: ZoneId,
    ): Long? {
        // A one-time rule has no next occurrence.
        if (rec.rule == RepeatRule.Once) return null
        // Scanning starts a day before the local date of afterMillis. Any candidate not strictly
        // after afterMillis is skipped below, so the extra day only costs one check. The range
        // 0..SCAN_DAYS covers 401 days, enough for any weekly or monthly rule to match.
        val fromDate = Instant.ofEpochMilli(afterMillis).atZone(zone).toLocalDate().minusDays(1)
        for (i in 0..SCAN_DAYS) {
            val date = fromDate.plusDays(i.toLong())
            if (!matches(rec, date)) continue
            val trigger = wallClock(date, hour, minute, zone)
            if (trigger > afterMillis) return trigger
        }
        return null
    }

    fun matches(rec: Recurrence, date: LocalDate): Boolean = when (rec.rule) {
        RepeatRule.Once -> false
        RepeatRule.Daily -> true
        RepeatRule.Weekdays -> date.dayOfWeek.value in 1..5
        RepeatRule.Weekly -> (rec.weekdaysMask and Recurrence.bit(date.dayOfWeek.value)) != 0
        // Monthly clamps the day to the month's length. For example, dayOfMonth 31 fires on Apr 30
        // and Feb 28, or Feb 29 in a leap year.
        RepeatRule.Monthly -> date.dayOfMonth == minOf(rec.dayOfMonth, date.lengthOfMonth())
    }

    /**
     * Does [item] actually fire on [date]? A one-time alarm fires only on its own date —
     * a DATED once carries it in [AlarmItem.onceDate]; a bare today/tomorrow once falls
     * back to its instant's date. Repeats defer to the recurrence rule.
     */
    fun occursOn(item: AlarmItem, date: LocalDate, zone: ZoneId): Boolean {
        if (item.repeating) return matches(item.recurrence, date)
        // An onceDate that fails to parse falls back to the date of the stored instant.
        val explicit = item.onceDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val intended = explicit ?: Instant.ofEpochMilli(item.triggerAtMillis)
            .atZone(zone).toLocalDate()
        return intended == date
    }

    /** Epoch millis for a wall-clock date/hour/minute in [zone]. */
    fun wallClock(date: LocalDate, hour: Int, minute: Int, zone: ZoneId): Long =
        ZonedDateTime.of(date, LocalTime.of(hour, minute), zone).toInstant().toEpochMilli()

    /**
     * The trigger for an item's next firing — the next occurrence after [afterMillis] for
     * a repeat, or the once alarm's own instant (from [AlarmItem.onceDate] when it parses).
     *
     * Returns null only when a repeat has no next occurrence.
     */
    fun recompute(item: AlarmItem, afterMillis: Long, zone: ZoneId): Long? =
        if (item.repeating) nextOccurrence(item.hour, item.minute, item.recurrence, afterMillis, zone)
        else item.onceDate
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?.let { wallClock(it, item.hour, item.minute, zone) }
            ?: item.triggerAtMillis   // bare once — keep the stored instant

    /**
     * Recompute the trigger instant for [item] at its stored hour:minute in [zone], so a
     * stored instant derived in another zone is pinned back to the intended wall clock.
     */
    fun realign(item: AlarmItem, zone: ZoneId): Long {
        if (!item.repeating) {
            // A once alarm is pinned to its onceDate in zone. A bare once keeps its stored instant
            // unchanged.
            return recompute(item, afterMillis = item.triggerAtMillis, zone = zone)
                ?: item.triggerAtMillis
        }
        // Search the days around the stored trigger's local date in the current zone for
        // ones that match the rule at the stored hour:minute, and snap to whichever is
        // nearest the original time.
        val localDate = Instant.ofEpochMilli(item.triggerAtMillis)
            .atZone(zone).toLocalDate()
        // The window covers a local date shifted by one day either way after a zone change. Among
        // matching days, the nearest instant is kept.
        val aligned = (-1L..1L).asSequence()
            .map { localDate.plusDays(it) }
            .filter { matches(item.recurrence, it) }
            .map { wallClock(it, item.hour, item.minute, zone) }
            .minByOrNull { kotlin.math.abs(it - item.triggerAtMillis) }
        // No day in that window matched? Fall back to the next occurrence from the stored
        // trigger on.
        return aligned ?: nextOccurrence(
            item.hour, item.minute, item.recurrence, item.triggerAtMillis - 1, zone,
        ) ?: item.triggerAtMillis
    }
}
