package com.obmelix.android

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection

/**
 * 发送退出恢复模式指令，异常以失败的 Result 返回。
 */
internal fun exitRecoveryResult(
    activity: NewMainActivity,
    connection: UsbDeviceConnection,
    device: UsbDevice
): Result<Boolean> = runCatching { activity.sendRecoveryExitCommands(connection, device) }
