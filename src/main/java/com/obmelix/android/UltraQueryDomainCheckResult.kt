/*
 * Carries full and display domain URLs with a soft name and notice.
 */
package com.obmelix.android

data class UltraQueryDomainCheckResult(
    val fullDomainUrl: String,
    val showDomainUrl: String,
    val softName: String,
    val appSoftNotice: String
)
