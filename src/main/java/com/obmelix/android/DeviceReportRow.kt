package com.obmelix.android

/**
 * One line of the local device report. A blank value under a 【bracketed】 label marks a section
 * header.
 */
data class DeviceReportRow(
    val label: String,
    val value: String,
)
