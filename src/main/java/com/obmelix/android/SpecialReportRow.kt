/*
 * Holds a labeled report line and the display status of its value.
 */
package com.obmelix.android

data class SpecialReportRow(
    val label: String,
    val value: String,
    val status: SpecialReportStatus = SpecialReportStatus.NORMAL
)
