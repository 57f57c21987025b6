package com.obmelix.android

import kotlinx.coroutines.sync.Mutex

object NativeIdeviceBridge {
    /**
     * Shared lock that callers can use to keep native device sessions from overlapping.
     */
    val sessionMutex = Mutex()

    /**
     * The native library loads on first access to this object; if it cannot load, that first
     * access throws.
     */
    init {
        System.loadLibrary("j4usbbridge")
    }

    external fun performDeviceAction(
        fd: Int,
        socketPath: String,
        configDir: String,
        actionName: String,
    ): NativeIdeviceActionResult

    external fun probeJailbreakOnly(
        fd: Int,
        socketPath: String,
        configDir: String,
        udidHint: String,
    ): String

    external fun readDetailedInfo(
        fd: Int,
        socketPath: String,
        configDir: String,
    ): NativeIdeviceReadResult
}
