/*
 * Suspending wrapper that passes the chosen reliability setting straight to the scheduler.
 */
package com.galvono.app.ui.alarm

import com.galvono.app.alarm.AlarmReliability
import com.galvono.app.alarm.AlarmScheduler

internal suspend fun applyNextReliability(scheduler: AlarmScheduler, next: AlarmReliability) { scheduler.applyReliability(next) }
