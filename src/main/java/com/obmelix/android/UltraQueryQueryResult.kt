/*
 * Immutable record of one query outcome: service details, status texts, raw and formatted results,
 * order id, and success and polling flags.
 */
package com.obmelix.android

data class UltraQueryQueryResult(
    val serviceId: Int,
    val serviceName: String,
    val serviceIdentifier: String,
    val status: String,
    val statusText: String,
    val message: String,
    val rawResult: String,
    val formattedResult: String,
    val orderId: String,
    val isSuccess: Boolean,
    val shouldPoll: Boolean
)
