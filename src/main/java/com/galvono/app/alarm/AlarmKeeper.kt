/*
 * Decides from the alarm list whether the keeper service should start or stop, and builds its
 * status line. An alarm counts as active if it is enabled or has a snooze still pending. The
 * status line names the active alarm that fires soonest.
 */
package com.galvono.app.alarm

import java.time.ZoneId

object AlarmKeeper {

    enum class ServiceAction { START, STOP }

    // A null list means the alarms are not known yet, so no action is taken.
    fun serviceAction(items: List<AlarmItem>?, nowMillis: Long): ServiceAction? {
        if (items == null) return null
        return if (active(items, nowMillis).isEmpty()) ServiceAction.STOP else ServiceAction.START
    }

    /**
     * A disabled alarm still counts while its snooze end lies after nowMillis.
     */
    fun isActive(item: AlarmItem, nowMillis: Long): Boolean =
        item.enabled || item.snoozeUntilMillis > nowMillis

    fun active(items: List<AlarmItem>, nowMillis: Long): List<AlarmItem> =
        items.filter { isActive(it, nowMillis) }

    /**
     * Uses triggerAtMillis only when the alarm is enabled and that time is positive. A pending
     * snooze takes the earlier of the two: trigger 9000, snooze 5000, now 1000 gives 5000.
     */
    fun nextInstant(item: AlarmItem, nowMillis: Long): Long? {
        val base = if (item.enabled && item.triggerAtMillis > 0) item.triggerAtMillis else null
        return when {
            item.snoozeUntilMillis > nowMillis ->
                if (base == null) item.snoozeUntilMillis else minOf(base, item.snoozeUntilMillis)
            else -> base
        }
    }

    fun statusText(active: List<AlarmItem>, nowMillis: Long, zone: ZoneId): String {
        if (active.isEmpty()) return "闹钟已设好"
        // Alarms with no instant sort last as Long.MAX_VALUE; !! holds because the list is not
        // empty here.
        val next = active.minByOrNull { nextInstant(it, nowMillis) ?: Long.MAX_VALUE }!!
        val instant = nextInstant(next, nowMillis) ?: next.triggerAtMillis
        val whenText = AlarmFormat.whenText(instant, nowMillis, zone)
        // A blank label falls back to the alarm type's name.
        val name = next.label.ifBlank { AlarmFormat.typeName(next.type) }
        return if (active.size <= 1) "$whenText · $name"
        else "$whenText · $name 等 ${active.size} 个"
    }
}
