/*
 * Holds NativeIdeviceBridge.sessionMutex around one native device action, so no other holder of
 * that lock runs meanwhile; thrown errors become a failed Result.
 */
package com.obmelix.android

import kotlinx.coroutines.sync.withLock

/**
 * 在全局会话互斥锁内执行设备操作（重启、关机、进入恢复模式），结果以 Result 返回。
 */
internal suspend fun performDeviceActionLocked(
    fd: Int,
    socketPath: String,
    configDir: String,
    actionName: String
): Result<NativeIdeviceActionResult> {
    return NativeIdeviceBridge.sessionMutex.withLock {
        runCatching { NativeIdeviceBridge.performDeviceAction(fd, socketPath, configDir, actionName) }
    }
}
