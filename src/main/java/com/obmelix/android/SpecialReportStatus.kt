/*
 * Status of a report row's value, ranging from recognized and faulty to unknown and neutral.
 */
package com.obmelix.android

enum class SpecialReportStatus {
    SUCCESS,
    ERROR,
    UNKNOWN,
    NORMAL
}
