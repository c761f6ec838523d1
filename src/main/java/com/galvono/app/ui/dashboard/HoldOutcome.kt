/*
 * Lists the three ways a hold can end: click, cancel or long press.
 */
package com.galvono.app.ui.dashboard

internal enum class HoldOutcome { Click, Cancel, LongPress }
