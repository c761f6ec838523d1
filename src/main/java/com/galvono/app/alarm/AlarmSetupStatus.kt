/*
 * Holds the pending and done steps that assess produces, and complete means nothing is pending.
 */
package com.galvono.app.alarm

/**
 * 这台手机的闹钟设置：哪些已到位，哪些还差。
 */
data class AlarmSetupStatus(
    val pending: List<AlarmSetupStep>,
    val done: List<AlarmSetupStep>,
) {
    val complete: Boolean get() = pending.isEmpty()
}
