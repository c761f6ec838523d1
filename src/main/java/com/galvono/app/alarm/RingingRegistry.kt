package com.galvono.app.alarm

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Process-wide registry of currently-ringing alarms.
 */
object RingingRegistry {
    private val _alarms = MutableStateFlow<List<RingingAlarm>>(emptyList())
    val alarms: StateFlow<List<RingingAlarm>> = _alarms.asStateFlow()

    /** Whether the full-page ringing view is currently visible. */
    @Volatile
    var fullPageVisible: Boolean = false

    /**
     * Re-adding an existing alarmId moves it to the end, so list order follows the latest firing.
     */
    fun add(alarm: RingingAlarm) {
        _alarms.update { existing ->
            // Dedup by alarmId so re-firing an alarm replaces the previous row.
            existing.filterNot { it.alarmId == alarm.alarmId } + alarm
        }
    }

    /** Remove ringers by id, or clear everything when [ids] is empty. */
    fun remove(ids: Collection<Long>): List<RingingAlarm> {
        // Set inside update, which may rerun its lambda on contention; the last run matches the
        // committed list.
        var removed: List<RingingAlarm> = emptyList()
        _alarms.update { existing ->
            val (matched, rest) = existing.partition { ids.isEmpty() || it.alarmId in ids }
            removed = matched
            rest
        }
        return removed
    }

    /** Stop every ringer. */
    fun clear(): List<RingingAlarm> = remove(emptyList())

    /** True if any alarm is currently active. */
    fun isRinging(): Boolean = _alarms.value.isNotEmpty()
}
