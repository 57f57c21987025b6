package com.obmelix.android

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewMainActivity :
    AppCompatActivity(),
    HomeFragment.Host,
    QueryFragment.Host,
    SettingsFragment.Host {

    // ---- 设备连接状态 ----
    private var currentDeviceInfo: IosDeviceInfo? = null
    var currentDevice: UsbDevice? = null
    var currentConnection: UsbDeviceConnection? = null
    private var currentBaseInfo: UltraDeviceBaseInfo? = null
    @Volatile private var pendingReadAfterUsbReady = false
    @Volatile private var isReadInProgress = false
    private var enrichmentJob: Job? = null

    // ---- 重用代管理 ----
    var deviceReadGeneration: Long = 0L
    @Volatile private var pendingReadRetryAfterReconnect = false
    @Volatile private var ignoreCurrentReadResultBecauseReenumeration = false
    @Volatile private var sawUsbReenumerationDuringRead = false

    // ---- USB 耗时测量 ----
    @Volatile private var lastUsbAttachedAtMs: Long = 0L

    // ---- 自动重试引导 ----
    @Volatile private var autoRetryRemaining = 0

    // ---- 基础信息查询状态 ----
    private var builtInMergedQueryResult: UltraQueryQueryResult? = null
    private var activeBuiltInLookupKey: String = ""
    private var lastFinishedBuiltInLookupKey: String = ""
    private var lastJailbreakProbeContext: DeviceReportActivity.Companion.JailbreakProbeContext? = null

    // ===== 设备读取（核心流程） =====

    private fun readDeviceInfo(automatic: Boolean) {
        if (lastUsbAttachedAtMs > 0) logi("[耗时] readDeviceInfo 启动 automatic=$automatic 距 ATTACHED=${fmtMs(nowMs() - lastUsbAttachedAtMs)}")
        else logi("[耗时] readDeviceInfo 启动 automatic=$automatic (非 ATTACHED 触发，如 onResume 扫描)")
        // Set before ensureUsbReadyOrHint so that an early return with no connection leaves this
        // read request pending. It is cleared once a connection is obtained.
        if (currentConnection == null) { pendingReadAfterUsbReady = true }

        val conn = ensureUsbReadyOrHint() ?: return
        pendingReadAfterUsbReady = false
        sawUsbReenumerationDuringRead = false
        ignoreCurrentReadResultBecauseReenumeration = false
        val device = currentDevice
        val fd = conn.fileDescriptor
        // The generation is captured before the IO read. Only a result whose generation still
        // matches is applied, and only that read clears isReadInProgress, so a stale read cannot
        // end the state of a newer one.
        val generation = deviceReadGeneration
        showReadingGuide()

        lifecycleScope.launch {
            isReadInProgress = true
            showReadingGuide()
            // This only arms a single retry when none is pending. A success resets the counter to
            // 0.
            if (autoRetryRemaining == 0) autoRetryRemaining = 1
            // If nativeRuntime fails, the try/finally below has not started yet, so
            // isReadInProgress must be cleared here or it would stay true.
            val pairSafe = withContext(Dispatchers.IO) { runCatching { nativeRuntime() }.getOrNull() }
                ?: run { toast("读取失败"); isReadInProgress = false; return@launch }
            val (pairingPath, appDocsPath) = pairSafe
            val queryStartMs = nowMs()
            if (lastUsbAttachedAtMs > 0) logi("[耗时] >>> 正式开始 native 读取前，距设备检测到已流逝 ${fmtMs(queryStartMs - lastUsbAttachedAtMs)}")

            val result = withContext(Dispatchers.IO) {
                runCatching { infoResult(fd, pairingPath, appDocsPath) }
            }
            logTiming("readDeviceInfo[native readDetailedInfo 总耗时(含等锁)]", queryStartMs)

            try {
                // A newer read or a USB re-enumeration makes this result stale
                if (generation != deviceReadGeneration) return@launch
                // The result is dropped only when both flags are set; either flag alone still lets
                // it through.
                if (ignoreCurrentReadResultBecauseReenumeration && pendingReadRetryAfterReconnect) return@launch
                result.fold(
                    onSuccess = {
                        if (!it.success) {
                            // After a re-enumeration, timeout and no-device messages are expected,
                            // so they are dropped without failure handling or a toast.
                            if (sawUsbReenumerationDuringRead && (it.message.contains("等待设备超时") || it.message.contains("未检测到设备"))) return@launch
                            handleReadFailureResult(it)
                            if (!automatic) toast("读取失败: ${it.message.take(50)}")
                        } else {
                            if (lastUsbAttachedAtMs > 0) {
                                val totalElapsed = nowMs() - lastUsbAttachedAtMs
                                logi("[耗时] >>> 完全读取成功，流程结束，总累计耗时: ${fmtMs(totalElapsed)}")
                                logi("[耗时] >>> ================================== <<< ")
                            }
                            autoRetryRemaining = 0
                            pendingReadRetryAfterReconnect = false
                            sawUsbReenumerationDuringRead = false
                            ignoreCurrentReadResultBecauseReenumeration = false
                            cancelGuideAutoRetry()
                            val mappedInfo = toIosDeviceInfo(it, device, fd)
                            // This keeps the fd and paths of this successful read so a later
                            // jailbreak probe can reuse them.
                            lastJailbreakProbeContext = DeviceReportActivity.Companion.JailbreakProbeContext(fd, pairingPath, appDocsPath, mappedInfo.udid)
                            renderInfo(mappedInfo)
                            hideGuide()
                        }
                    },
                    onFailure = {
                        showTransientRetryGuide()
                        scheduleGuideAutoRetry()
                        toast("读取失败")
                    }
                )
            } finally {
                if (generation == deviceReadGeneration) { isReadInProgress = false; renderAllStates() }
            }
        }
    }

    private fun startEnrichmentLoopIfNeeded(info: IosDeviceInfo) {
        if (!isDeviceInfoPartial(info)) { enrichmentJob?.cancel(); enrichmentJob = null; return }
        // This keeps a second polling loop from starting while one is active.
        if (enrichmentJob?.isActive == true) return
        logi("检测到设备数据不完整(WiFi/BT/DieID/相机等缺失)，启动后台增量读取轮询...")
        if (builtInMergedQueryResult == null) {
            builtInMergedQueryResult = buildBuiltInMergedLoadingResult("正在补全设备硬件信息")
            renderAllStates()
        }
        // This runs at most four rounds, each starting with a 2 s delay, so about 8 s plus read
        // time. Cancellation during delay or withContext throws, so the cleanup after the loop
        // runs only on break or after round 4.
        enrichmentJob = lifecycleScope.launch {
            for (round in 1..4) {
                if (!isActive) break
                delay(2000)
                updateBuiltInResultStatus("增量识别中($round/4)...")
                // The loop stops as soon as the USB connection is gone.
                val conn = currentConnection ?: break
                val device = currentDevice
                val fd = conn.fileDescriptor
                val pairConn = withContext(Dispatchers.IO) { runCatching { nativeRuntime() }.getOrNull() } ?: break
                val enrichStartMs = nowMs()
                val newResult = withContext(Dispatchers.IO) { runCatching { infoResult(fd, pairConn.component1(), pairConn.component2()) }.getOrNull() }
                logTiming("增量读取第 $round/4 轮[底层重新发起 lockdown/diagnostics 请求以补全 WiFi/BT/Camera 等缺失字段总耗时(含等锁)]", enrichStartMs)
                if (newResult != null && newResult.success) {
                    val newMapped = toIosDeviceInfo(newResult, device, fd)
                    // A round that returns no more data than is already shown leaves the UI
                    // untouched.
                    if (newMapped.hasMoreDataThan(currentDeviceInfo)) {
                        logi("增量读取成功：在第 $round 次重试中捕获到新增硬件信息")
                        if (lastUsbAttachedAtMs > 0) {
                            val totalElapsed = nowMs() - lastUsbAttachedAtMs
                            logi("[耗时] >>> 增量读取成功并捕获新增信息，距初始检测总累计耗时: ${fmtMs(totalElapsed)}")
                        }
                        renderInfo(newMapped)
                        maybeAutoFetchCurrentDeviceBaseInfo(newMapped, force = true)
                        if (!isDeviceInfoPartial(newMapped)) {
                            logi("设备关键数据已补齐(缺失少于2个)，停止增量轮询")
                            break
                        }
                    }
                }
            }
            updateBuiltInResultStatus(null)
            enrichmentJob = null
            // 兜底：整个循环结束仍未触发基础信息查询
            val info = currentDeviceInfo
            // The fallback runs only when no lookup is active and none has finished, so it never
            // repeats an earlier query.
            if (info != null && currentConnection != null && currentBaseInfo == null && activeBuiltInLookupKey.isBlank() && lastFinishedBuiltInLookupKey.isBlank()) {
                logi("增量轮询结束，设备数据仍不完整，触发基础信息兜底查询")
                maybeAutoFetchCurrentDeviceBaseInfo(info, force = true, forceSkipPartialCheck = true)
            }
        }
    }

    companion object
}
