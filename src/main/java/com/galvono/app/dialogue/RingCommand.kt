/*
 * Actions on a ringing alarm: snooze for given minutes, dismiss, or stop the series.
 */
package com.galvono.app.dialogue

sealed class RingCommand {
    data class Snooze(val minutes: Int) : RingCommand()
    data object Dismiss : RingCommand()
    data object StopSeries : RingCommand()
}
