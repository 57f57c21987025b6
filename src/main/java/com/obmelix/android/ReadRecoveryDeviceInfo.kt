/*
 * Reads recovery-mode device info on the IO dispatcher, then updates the activity only if the read
 * is still current; otherwise the result is dropped silently.
 */
package com.obmelix.android

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun readRecoveryDeviceInfo(
    activity: NewMainActivity,
    readGeneration: Long,
    connection: UsbDeviceConnection,
    device: UsbDevice,
) {
    val result = withContext(Dispatchers.IO) {
        readRecoveryDeviceInfoResult(device, connection)
    }
    // A newer read or a swapped connection means this result is stale and must not overwrite the
    // UI.
    if (readGeneration != activity.deviceReadGeneration || activity.currentConnection != connection) return
    val current = activity.currentDevice ?: return
    if (current.deviceId != device.deviceId) return
    result.onSuccess { info ->
        if (info != null) {
            activity.renderRecoveryInfo(info)
        } else {
            activity.guideHintOverride = "已检测到恢复模式，但暂未读到序列号；可尝试重新插拔后再试。"
            activity.renderAllStates()
        }
    }.onFailure { err ->
        activity.logw("恢复模式基础信息读取失败: ${err.message}")
        activity.guideHintOverride = "已检测到恢复模式，但基础信息读取失败；可尝试重新插拔后再试。"
        activity.renderAllStates()
    }
}
