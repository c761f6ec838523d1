package com.galvono.app.ui.dashboard

/**
 * Three outcomes; declaration order fixes each constant's ordinal and comparison order.
 */
private enum class HoldOutcome { Click, Cancel, LongPress }
