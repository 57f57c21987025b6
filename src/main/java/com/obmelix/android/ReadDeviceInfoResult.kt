/*
 * Reads detailed device info over the native bridge while holding its session mutex, returning
 * thrown exceptions as failures.
 */
package com.obmelix.android

import kotlinx.coroutines.sync.withLock

internal suspend fun readDeviceInfoResult(fd: Int, socketPath: String, configDir: String): Result<NativeIdeviceReadResult> {
    return NativeIdeviceBridge.sessionMutex.withLock {
        runCatching {
            NativeIdeviceBridge.readDetailedInfo(fd, socketPath, configDir)
        }
    }
}
