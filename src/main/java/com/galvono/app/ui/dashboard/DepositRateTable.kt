/*
 * Combines a row header, column titles, bank rows and a note into one table.
 */
package com.galvono.app.ui.dashboard

data class DepositRateTable(
    val rowHeader: String,
    val columns: List<String>,
    val rows: List<DepositRateRow>,
    val note: String,
)
