/*
 * Reads recovery-mode info through RecoveryDeviceInfoReader, turning thrown exceptions into a
 * failed Result; the info may be null.
 */
package com.obmelix.android

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection

internal suspend fun readRecoveryDeviceInfoResult(device: UsbDevice, connection: UsbDeviceConnection): Result<IosDeviceInfo?> {
    return runCatching {
        RecoveryDeviceInfoReader.read(device, connection)
    }
}
