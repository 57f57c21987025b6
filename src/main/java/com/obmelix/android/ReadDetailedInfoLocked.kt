/*
 * Serializes native reads under the shared session mutex; runCatching returns any thrown exception
 * as a failed Result.
 */
package com.obmelix.android

import kotlinx.coroutines.sync.withLock

/**
 * 在全局会话互斥锁内读取设备详细信息，结果以 Result 一次性返回。
 */
internal suspend fun readDetailedInfoLocked(
    fd: Int,
    socketPath: String,
    configDir: String
): Result<NativeIdeviceReadResult> {
    return NativeIdeviceBridge.sessionMutex.withLock {
        runCatching { NativeIdeviceBridge.readDetailedInfo(fd, socketPath, configDir) }
    }
}
