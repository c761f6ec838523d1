/*
 * Describes one bank row: its since label, its rate strings, and an Int set named diff.
 */
package com.galvono.app.ui.dashboard

data class DepositRateRow(val bank: String, val since: String, val rates: List<String>, val diff: Set<Int>)
