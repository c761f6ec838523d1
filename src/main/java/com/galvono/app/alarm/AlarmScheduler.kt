/*
 * Keeps scheduled alarms in step between the AlarmStore records and AlarmManager alarm-clock
 * PendingIntents. Each alarm can have a main ring and a snooze ring. Public operations first
 * change the stored item, then arm or cancel the matching intents. If arming hits a missing
 * exact-alarm permission, they roll the stored change back. Most mutating calls run inside
 * withKeeper, which syncs the keeper service and recents afterwards whatever the outcome.
 * Depending on the mode held in AlarmReliabilityStore, items are also pushed to or dismissed from
 * the system clock app, and a handed-off flag records HANDOFF pushes.
 */
package com.galvono.app.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.galvono.app.MainActivity
import com.galvono.app.dialogue.RepeatRule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.time.ZoneId

/**
 * 闹钟调度：落库到 [AlarmStore]，并通过 AlarmManager.setAlarmClock 挂载响铃。
 */
class AlarmScheduler private constructor(context: Context) {

    /**
     * Only the application context is kept, so the process-wide instance never holds a
     * shorter-lived context such as an Activity.
     */
    private val context = context.applicationContext
    private val alarmManager = this.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val store = AlarmStore.get(this.context)

    /**
     * Ok carries the item as stored. Failed carries a user-facing reason and, when a permission is
     * the cause, that permission so the caller can ask for it.
     */
    sealed class Result {
        data class Ok(val item: AlarmItem) : Result()
        data class Failed(
            val reason: String,
            val permission: AlarmPermission? = null
        ) : Result()
    }

    /**
     * The permission check runs before anything is stored. The item is built from the spec over a
     * blank base, and store.insert supplies the stored copy whose id the intents use.
     */
    suspend fun create(spec: NewAlarm): Result = withKeeper {
        AlarmPermissions.missing(context)?.let {
            return@withKeeper Result.Failed(reason = it.message, permission = it)
        }
        val item = store.insert(
            itemFrom(spec, AlarmItem(triggerAtMillis = 0L, hour = 0, minute = 0, label = ""))
        )
        // If arming fails, the new row is removed so the store keeps no alarm that has nothing
        // armed for it.
        if (!arm(item)) {
            store.delete(item.id)
            return@withKeeper exactFailure()
        }
        mirrorIfSure(item)
        Result.Ok(item)
    }

    suspend fun replace(id: Long, spec: NewAlarm): Result = withKeeper {
        AlarmPermissions.missing(context)?.let {
            return@withKeeper Result.Failed(reason = it.message, permission = it)
        }
        val previous = store.get(id) ?: return@withKeeper Result.Failed("这个闹钟已经不在了")
        // The old intents are cancelled before the update. If the new item cannot be armed, the
        // previous record is written back and re-armed, restoring the earlier schedule.
        disarm(id)
        val item = store.update(itemFrom(spec, previous))
        if (!arm(item)) {
            store.update(previous)
            arm(previous)
            return@withKeeper exactFailure()
        }
        mirrorIfSure(item)
        Result.Ok(item)
    }

    suspend fun setEnabled(id: Long, enabled: Boolean): Result = withKeeper {
        val previous = store.get(id) ?: return@withKeeper Result.Failed("这个闹钟已经不在了")
        // Disabling needs no permission. If mutate returns null because the row vanished, the
        // previous item is reported instead. Unmirroring uses that previous copy.
        if (!enabled) {
            disarm(id)
            val item = store.mutate(id) { it.copy(enabled = false, snoozeUntilMillis = 0L) } ?: previous
            unmirror(previous)
            return@withKeeper Result.Ok(item)
        }
        AlarmPermissions.missing(context)?.let {
            return@withKeeper Result.Failed(reason = it.message, permission = it)
        }
        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()
        // A repeating alarm takes its next occurrence after now, or keeps its old time if there is
        // none. A one-shot keeps its recomputed time if that is still in the future. Otherwise,
        // for example when recompute returns null (so since is 0), it moves to the nextForClock
        // time for hour:minute and stores that date as onceDate.
        val item = store.mutate(id) { alarm ->
            if (alarm.repeating) {
                val next = AlarmTimeCalculator.nextOccurrence(alarm.hour, alarm.minute, alarm.recurrence, now, zone)
                alarm.copy(triggerAtMillis = next ?: alarm.triggerAtMillis, enabled = true)
            } else {
                val since = AlarmTimeCalculator.recompute(alarm, now, zone) ?: 0L
                if (since > now) {
                    alarm.copy(triggerAtMillis = since, enabled = true)
                } else {
                    val next = AlarmTimeCalculator.nextForClock(alarm.hour, alarm.minute, now, zone)
                    alarm.copy(triggerAtMillis = next.first, enabled = true, onceDate = next.second.toString())
                }
            }
        } ?: return@withKeeper Result.Failed("这个闹钟已经不在了")
        if (!arm(item)) {
            // On arming failure only the enabled flag is cleared; the newly computed trigger time
            // stays stored.
            store.setEnabled(id, false)
            return@withKeeper exactFailure()
        }
        mirrorIfSure(item)
        Result.Ok(item)
    }

    suspend fun delete(id: Long) = withKeeper {
        // The item is read before deletion so unmirror still has its data. Disarm runs even when
        // the row is already gone.
        val item = store.get(id)
        disarm(id)
        store.delete(id)
        if (item != null) unmirror(item)
    }

    /**
     * 一次性闹钟按 [AlarmRetention.discardOneShot] 判定应丢弃时删除它并返回 true。
     */
    suspend fun discardIfOneShot(id: Long, nowMillis: Long = System.currentTimeMillis()): Boolean {
        // Not wrapped in withKeeper itself; the keeper sync happens through delete.
        val item = store.get(id) ?: return false
        if (!AlarmRetention.discardOneShot(item, nowMillis)) return false
        delete(id)
        return true
    }

    /** 贪睡：时长限制在 1..180 分钟。 */
    suspend fun snooze(id: Long, minutes: Int): Result = withKeeper {
        // The duration is clamped before being converted to milliseconds. For example, 0 becomes 1
        // minute (60_000 ms) and 500 becomes 180 minutes (10_800_000 ms). The Int-by-Long
        // multiplication yields a Long.
        val until = System.currentTimeMillis() + minutes.coerceIn(1, 180) * 60_000L
        val item = store.mutate(id) { it.copy(snoozeUntilMillis = until) }
            ?: return@withKeeper Result.Failed("这个闹钟已经不在了")
        // Only the snooze intent is armed here. On failure the stored snooze time is reset to 0 so
        // no snooze appears pending.
        if (!armSnooze(item)) {
            store.mutate(id) { it.copy(snoozeUntilMillis = 0L) }
            return@withKeeper exactFailure()
        }
        mirrorIfSure(item)
        Result.Ok(item)
    }

    /** 响铃后推进状态：贪睡清掉游标；重复闹钟排下一次，一次性闹钟关停。 */
    suspend fun onFired(id: Long, isSnooze: Boolean): AlarmItem? = withKeeper {
        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()
        val current = store.get(id) ?: return@withKeeper null
        if (isSnooze) {
            // A snooze broadcast for an item with no pending snooze is ignored and yields null.
            // Otherwise the snooze is cleared and the updated item is returned.
            if (current.snoozeUntilMillis <= 0L) return@withKeeper null
            return@withKeeper store.mutate(id) { it.copy(snoozeUntilMillis = 0L) }
        }
        if (!current.enabled) return@withKeeper null
        val item = store.mutate(id) { alarm ->
            if (alarm.repeating) {
                // The search starts from the later of now and the scheduled time, so an early
                // delivery searches from no earlier than the occurrence that just rang. A null
                // result disables the alarm.
                val next = AlarmTimeCalculator.nextOccurrence(
                    alarm.hour, alarm.minute, alarm.recurrence,
                    maxOf(now, alarm.triggerAtMillis), zone
                )
                if (next != null) alarm.copy(triggerAtMillis = next) else alarm.copy(enabled = false)
            } else {
                alarm.copy(enabled = false)
            }
        } ?: return@withKeeper null
        if (item.enabled) arm(item)
        // Returns the item as it was before being advanced, so the caller sees the alarm that
        // actually rang.
        current
    }

    /** 重新挂载全部闹钟；错过的闹钟汇总发通知，并作为结果返回。 */
    suspend fun rescheduleAll(): List<AlarmItem> = withKeeper {
        // 先收回已交给系统时钟的闹钟，再统一重挂。
        takeBackHandedOffAlarms()
        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()
        val missed = mutableListOf<AlarmItem>()
        // 过期的一次性闹钟直接删除，其余按当前时刻重挂。
        store.list().forEach { item ->
            cancelLegacy(item.id)
            var current = item
            // 贪睡超过宽限期算错过：一次性闹钟删除，重复闹钟清掉贪睡。
            if (current.snoozeUntilMillis in 1..<(now - MISSED_GRACE_MILLIS)) {
                missed += current
                if (!current.repeating) {
                    delete(current.id)
                    return@forEach
                }
                current = store.mutate(current.id) { it.copy(snoozeUntilMillis = 0L) } ?: return@forEach
            }
            if (current.enabled) {
                current = if (current.repeating) {
                    // If the realigned time is more than the grace period in the past, the alarm
                    // is recorded as missed and moved to its next occurrence after now. A null
                    // next occurrence disables it.
                    val target = AlarmTimeCalculator.realign(current, zone).let { realigned ->
                        if (realigned < now - MISSED_GRACE_MILLIS) {
                            missed += current
                            AlarmTimeCalculator.nextOccurrence(current.hour, current.minute, current.recurrence, now, zone)
                        } else {
                            realigned
                        }
                    }
                    store.mutate(current.id) {
                        it.copy(triggerAtMillis = target ?: it.triggerAtMillis, enabled = target != null)
                    } ?: return@forEach
                } else {
                    // Without a recomputed time the stored trigger is used. A time within the
                    // grace window is kept and armed as is.
                    val recomputed = AlarmTimeCalculator.recompute(current, now, zone) ?: current.triggerAtMillis
                    if (recomputed < now - MISSED_GRACE_MILLIS) {
                        missed += current
                        delete(current.id)
                        return@forEach
                    }
                    store.mutate(current.id) { it.copy(triggerAtMillis = recomputed) } ?: return@forEach
                }
            }
            // Disabled items with no snooze get nothing armed. A disabled item with a snooze still
            // reaches arm, which cancels its main ring and arms the snooze.
            if (!current.enabled && current.snoozeUntilMillis <= 0L) return@forEach
            // Each item is armed in its own try, so one failure does not stop the loop.
            try { arm(current) } catch (e: Throwable) {
                Log.e(TAG, "re-arm failed id=${current.id}", e)
            }
        }
        if (missed.isNotEmpty()) {
            // An item can be added twice (a missed snooze and a missed repeat), hence distinctBy
            // on id.
            AlarmNotifier.postMissed(context, missed.distinctBy { it.id })
        }
        missed
    }

    /** 切换可靠性档位：先记住旧值（[AlarmReliabilityStore.set] 会覆写它）。
     *  切到 SURE 推镜像；从 SURE 或带着交班旗切走才收回镜像。 */
    suspend fun applyReliability(mode: AlarmReliability) = withKeeper {
        // Must be read before set overwrites it, or the switch away from SURE could not be
        // detected.
        val previous = AlarmReliabilityStore.get(context)
        AlarmReliabilityStore.set(context, mode)
        val items = store.list()
        if (mode == AlarmReliability.SURE) {
            val now = System.currentTimeMillis()
            // Only items AlarmKeeper reports as active at this moment are mirrored.
            items.filter { AlarmKeeper.isActive(it, now) }
                .forEach { AlarmSystemClock.push(context, it) }
        } else if (previous == AlarmReliability.SURE || AlarmReliabilityStore.handedOff(context)) {
            items.forEach { AlarmSystemClock.dismissItem(context, it) }
            AlarmReliabilityStore.setHandedOff(context, false)
        }
    }

    /** 仅 HANDOFF 档：把活跃闹钟推给系统时钟，并记下交班旗，见 [AlarmReliabilityStore]。 */
    fun handOffToSystemClock() {
        // Non-suspending; it reads the store snapshot and gives up if none is available. The
        // handed-off flag is set only when at least one alarm was pushed.
        if (AlarmReliabilityStore.get(context) != AlarmReliability.HANDOFF) return
        val now = System.currentTimeMillis()
        val items = store.snapshot() ?: return
        val live = AlarmKeeper.active(items, now)
        if (live.isEmpty()) return
        live.forEach { AlarmSystemClock.push(context, it) }
        AlarmReliabilityStore.setHandedOff(context, true)
    }

    /** 按当前时刻重挂快照中的闹钟，只挂未来的触发时刻。 */
    fun rearmActive() {
        val now = System.currentTimeMillis()
        store.snapshot()?.forEach { item ->
            try { armIfFuture(item, now) } catch (e: Throwable) {
                Log.e(TAG, "rearm failed id=${item.id}", e)
            }
        }
    }

    private fun armIfFuture(item: AlarmItem, now: Long) {
        try {
            if (item.enabled && item.triggerAtMillis > now) {
                alarmManager.setAlarmClock(
                    AlarmManager.AlarmClockInfo(item.triggerAtMillis, showIntent()),
                    ringIntent(item, isSnooze = false)
                )
            } else if (!item.enabled) {
                alarmManager.cancel(ringIntent(item, isSnooze = false))
            }
            // A snooze time already past, or 0, cancels the snooze intent.
            if (item.snoozeUntilMillis > now) {
                alarmManager.setAlarmClock(
                    AlarmManager.AlarmClockInfo(item.snoozeUntilMillis, showIntent()),
                    ringIntent(item, isSnooze = true)
                )
            } else {
                alarmManager.cancel(ringIntent(item, isSnooze = true))
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "exact alarm permission missing", e)
        }
    }

    /**
     * Each sync has its own try, so one failure does not skip the other. Swallowing both keeps
     * withKeeper's finally from replacing the block's result or exception.
     */
    private fun refreshKeeper() {
        try {
            AlarmKeeperService.sync(context)
        } catch (t: Throwable) {
            Log.e(TAG, "keeper sync failed", t)
        }
        try {
            AlarmRecents.sync(context)
        } catch (t: Throwable) {
            Log.e(TAG, "recents sync failed", t)
        }
    }

    /**
     * The finally also runs when the block exits early through return@withKeeper, throws, or is
     * cancelled.
     */
    private suspend fun <T> withKeeper(block: suspend () -> T): T = try {
        block()
    } finally {
        refreshKeeper()
    }

    /** 仅 SURE 档位镜像到系统时钟 App。 */
    private fun mirrorIfSure(item: AlarmItem) {
        if (AlarmReliabilityStore.get(context) == AlarmReliability.SURE) AlarmSystemClock.push(context, item)
    }

    /** SURE 档位或已交班的 HANDOFF 档位下，从系统时钟 App 收回该闹钟。 */
    private fun unmirror(item: AlarmItem) {
        val mode = AlarmReliabilityStore.get(context)
        if (mode == AlarmReliability.SURE ||
            (mode == AlarmReliability.HANDOFF && AlarmReliabilityStore.handedOff(context))
        ) {
            AlarmSystemClock.dismissItem(context, item)
        }
    }

    /** HANDOFF 档且已交班时，从系统时钟收回全部闹钟并清掉交班旗。 */
    private suspend fun takeBackHandedOffAlarms() {
        // Runs only in HANDOFF mode with the flag set. It dismisses every stored item, not just
        // active ones, then clears the flag.
        if (AlarmReliabilityStore.get(context) != AlarmReliability.HANDOFF) return
        if (!AlarmReliabilityStore.handedOff(context)) return
        store.list().forEach { AlarmSystemClock.dismissItem(context, it) }
        AlarmReliabilityStore.setHandedOff(context, false)
    }

    /** 挂上主闹钟（关停时取消）及贪睡；缺少精确闹钟权限时返回 false。 */
    fun arm(item: AlarmItem): Boolean {
        // ok stays false if setting the main alarm throws SecurityException. A zero snooze time
        // counts as success without touching the snooze intent.
        var ok = false
        try {
            if (item.enabled) {
                alarmManager.setAlarmClock(
                    AlarmManager.AlarmClockInfo(item.triggerAtMillis, showIntent()),
                    ringIntent(item, isSnooze = false)
                )
            } else {
                alarmManager.cancel(ringIntent(item, isSnooze = false))
            }
            ok = if (item.snoozeUntilMillis > 0L) armSnooze(item) else true
        } catch (e: SecurityException) {
            Log.e(TAG, "exact alarm permission missing", e)
        }
        return ok
    }

    private fun armSnooze(item: AlarmItem): Boolean {
        return try {
            val info = AlarmManager.AlarmClockInfo(item.snoozeUntilMillis, showIntent())
            alarmManager.setAlarmClock(info, ringIntent(item, isSnooze = true))
            true
        } catch (e: SecurityException) {
            Log.e(TAG, "exact alarm permission missing (snooze)", e)
            false
        }
    }

    fun disarm(id: Long) {
        // Only the id matters for matching. ringIntent identifies the intent by id and snooze
        // flag, so a stub finds both existing PendingIntents. They are cancelled in AlarmManager
        // and then themselves.
        val stub = AlarmItem(id = id, triggerAtMillis = 0L, hour = 0, minute = 0, label = "")
        listOf(false, true).forEach { snooze ->
            val pi = ringIntent(stub, snooze)
            alarmManager.cancel(pi)
            pi.cancel()
        }
    }

    fun canScheduleExact(): Boolean = AlarmPermissions.canScheduleExact(context)

    private fun cancelLegacy(id: Long) {
        // FLAG_NO_CREATE returns null when no such PendingIntent exists, so nothing is created
        // just to be cancelled. The request code is the id cut to Int.
        val pi = PendingIntent.getBroadcast(
            context,
            id.toInt(),
            Intent(context, AlarmReceiver::class.java)
                .setAction(AlarmIntents.ACTION_FIRE_LEGACY),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) ?: return
        alarmManager.cancel(pi)
        pi.cancel()
    }

    private fun ringIntent(item: AlarmItem, isSnooze: Boolean): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java)
            .setAction(AlarmIntents.ACTION_RING)
            .setData(Uri.parse("yimu-alarm://ring/${item.id}/${if (isSnooze) "snooze" else "main"}"))
            .putExtra(AlarmIntents.EXTRA_ALARM_ID, item.id)
            .putExtra(AlarmIntents.EXTRA_IS_SNOOZE, isSnooze)
        // Every ring intent shares request code 0. They stay distinct per id and per main/snooze
        // because their data URIs differ, and Intent matching compares data. FLAG_UPDATE_CURRENT
        // refreshes the extras.
        return PendingIntent.getBroadcast(
            context,
            /* requestCode = */ 0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun showIntent(): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .putExtra(AlarmIntents.EXTRA_OPEN_ALARMS, true)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // One shared PendingIntent, with request code 1, opens the alarms screen when the user
        // taps the system alarm-clock indicator.
        return PendingIntent.getActivity(
            context,
            1,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun exactFailure(): Result.Failed = Result.Failed(
        reason = AlarmPermission.EXACT_ALARM.message,
        permission = AlarmPermission.EXACT_ALARM
    )

    /**
     * The base supplies the id and every field not overwritten here. The result is always enabled
     * with no snooze. onceDate is kept only for RepeatRule.Once and becomes null for any other
     * rule.
     */
    private fun itemFrom(spec: NewAlarm, base: AlarmItem): AlarmItem {
        val item = base.copy(
            triggerAtMillis = spec.res.triggerAtMillis,
            hour = spec.res.hour,
            minute = spec.res.minute,
            label = spec.label,
            enabled = true,
            repeatRule = spec.res.recurrence.rule,
            weekdaysMask = spec.res.recurrence.weekdaysMask,
            type = spec.type,
            dayOfMonth = spec.res.recurrence.dayOfMonth,
            onceDate = spec.res.onceDate?.takeIf {
                spec.res.recurrence.rule == RepeatRule.Once
            }?.toString(),
            snoozeUntilMillis = 0L
        )
        // soundOwn：false 清掉自定义铃声，true 采用指定铃声，null 保持原样。
        return when (spec.soundOwn) {
            false -> item.clearedSound()
            // A missing sound falls back to a default AlarmSound, and its snooze tone key is blanked
            // in either case.
            true -> item.withSound((spec.sound ?: AlarmSound()).copy(dailySnoozeKey = "")).copy(soundOwn = true)
            null -> item
        }
    }

    /**
     * res is a successful resolution from AlarmTimeCalculator. It supplies trigger time, hour,
     * minute, recurrence and optional date.
     */
    data class NewAlarm(
        val res: AlarmTimeCalculator.Resolution.Ok,
        val type: AlarmType,
        val label: String,
        val sound: AlarmSound? = null,
        val soundOwn: Boolean? = null
    )

    /**
     * Not wrapped in withKeeper, so no keeper or recents sync follows this change.
     */
    suspend fun clearDailySnooze(id: Long) {
        store.mutate(id) { it.copy(dailySnoozeKey = "") }
    }

    /**
     * MISSED_GRACE_MILLIS is 30 × 60_000 = 1_800_000 ms. backgroundScope uses SupervisorJob so one
     * failing child does not cancel its siblings.
     */
    companion object {
        private const val TAG = "AlarmScheduler"

        /** 宽限期：到点超过它仍未响才算错过。 */
        const val MISSED_GRACE_MILLIS = 30 * 60_000L

        /** 共用的后台 IO 协程作用域。 */
        val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        @Volatile
        private var instance: AlarmScheduler? = null

        fun get(context: Context): AlarmScheduler = instance ?: synchronized(this) {
            instance ?: AlarmScheduler(context).also { instance = it }
        }
    }
}
