package com.obmelix.android

/**
 * Result of readDetailedInfo, with each device field as text plus the full rawInfoText.
 */
data class NativeIdeviceReadResult(
    val success: Boolean,
    val message: String,
    val deviceName: String,
    val productType: String,
    val productVersion: String,
    val udid: String,
    val serialNumber: String,
    val imei: String,
    val batteryInfo: String,
    val storageTotal: String,
    val storageAvailable: String,
    val memoryInfo: String,
    val rawInfoText: String,
    val errorCode: Int,
    val debugLogText: String,
)
