/*
 * Describes one query service; usablePrintTagList defaults to an empty list when omitted.
 */
package com.obmelix.android

data class UltraQueryService(
    val id: Int,
    val softServiceName: String,
    val serviceIdentifier: String,
    val serviceName: String,
    val resultProcessId: Int,
    val usablePrintTagList: List<String> = emptyList()
)
