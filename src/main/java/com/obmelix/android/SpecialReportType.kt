/*
 * Declares the two kinds of special report: customer and maintenance.
 */
package com.obmelix.android

enum class SpecialReportType {
    CUSTOMER,
    MAINTENANCE
}
