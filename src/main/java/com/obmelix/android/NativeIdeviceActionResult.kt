package com.obmelix.android

/**
 * Outcome of performDeviceAction, with the native debug log carried alongside.
 */
data class NativeIdeviceActionResult(
    val success: Boolean,
    val message: String,
    val errorCode: Int,
    val debugLogText: String,
)
