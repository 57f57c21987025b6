/*
 * Derives a SpecialReportStatus from the status string: one exact value gives SUCCESS, another
 * ERROR, and any other UNKNOWN.
 */
package com.obmelix.android

data class FiveCodeMatchResult(
    val status: String,
    val message: String = ""
) {
    val statusType: SpecialReportStatus
        get() = when (status) {
            "正确匹配" -> SpecialReportStatus.SUCCESS
            "匹配异常" -> SpecialReportStatus.ERROR
            else -> SpecialReportStatus.UNKNOWN
        }
}
