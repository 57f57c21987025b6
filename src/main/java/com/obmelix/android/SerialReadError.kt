/*
 * Turns a serial read failure into a user-facing message and reports it, ignoring errors from a
 * port or device that is no longer current.
 */
package com.obmelix.android

import android.hardware.usb.UsbDevice
import java.io.IOException

/**
 * 串口读取异常统一归一化，只处理当前连接的端口和设备。
 */
internal fun NewMainActivity.handleSerialReadError(
    port: com.hoho.android.usbserial.driver.UsbSerialPort,
    device: UsbDevice,
    throwable: Throwable
) {
    if (currentSerialPort !== port || currentSerialDevice?.deviceId != device.deviceId) {
        return
    }
    // A blank IOException message falls back to a cable-disconnected notice.
    val message = when (throwable) {
        is IOException -> throwable.message.orEmpty().ifBlank { "工程线连接已中断" }
        else -> "读取失败: ${throwable.message.orEmpty().ifBlank { "请重试" }}"
    }
    handleSerialRuntimeError(message)
}
