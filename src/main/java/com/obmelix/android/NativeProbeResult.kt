/*
 * Holds one USB probe outcome: a success flag, a message, numeric device identifiers and
 * descriptor strings.
 */
package com.obmelix.android

data class NativeProbeResult(
    val success: Boolean,
    val message: String,
    val vendorId: Int,
    val productId: Int,
    val busNumber: Int,
    val deviceAddress: Int,
    val serialNumber: String,
    val manufacturer: String,
    val productName: String,
    val interfaceDetails: String,
)
