/*
 * Pairs the base URL after alias mapping with the user's own input kept for display.
 */
package com.obmelix.android

data class UltraQueryResolvedDomain(
    val fullDomainUrl: String,
    val showDomainUrl: String
)
