package com.obmelix.android

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows one part of the NewMainActivity class: the USB open and connection
// switching logic, the auto-read and guide auto-retry scheduling, and their cancellation.
// Members used here but declared elsewhere in the class:
//   private fun detectAppleUsbMode(device: UsbDevice): AppleUsbMode
//   fun renderAllStates()
//   private fun readDeviceInfo(automatic: Boolean)
//   private fun renderDisconnected()
//   private fun clearConnection()
//   private fun beginConfigSwitchReenumeration()
//   private fun clearConfigSwitchReenumerationState()
//   private fun showReadingGuide()
//   private fun showPhotosPromptGuide()
//   private fun showTransientRetryGuide()
//   private fun hideGuide()
//   private fun logi(message: String)
//   private fun nowMs(): Long
//   private fun logTiming(stage: String, startMs: Long)
class NewMainActivity : AppCompatActivity(), HomeFragment.Host, QueryFragment.Host, SettingsFragment.Host {
    private val autoReadAfterReadyDelayMs = 800L
    private val guideAutoRetryIntervalMs = 2500L

    private lateinit var usbManager: UsbManager

    private var currentDevice: UsbDevice? = null
    private var currentConnection: UsbDeviceConnection? = null
    private lateinit var activeConnectionMode: DeviceConnectionMode
    private lateinit var currentGuideState: DeviceGuideState
    private var currentDeviceInfo: IosDeviceInfo? = null

    private var guideAutoRetryJob: Job? = null
    private var pendingAutoReadJob: Job? = null

    @Volatile
    private var isReadInProgress = false
    @Volatile
    private var pendingReadAfterUsbReady = false
    // 重连后需要重试读取
    @Volatile
    private var pendingReadRetryAfterReconnect = false
    // 自动重试剩余次数
    @Volatile
    private var autoRetryRemaining = 0
    // 重连重试前的稳定延迟
    private val autoRetryDelayAfterReconnectMs = 800L
    // 设备读取代次：异步读取结果落地时用于判断设备是否已变更
    private var deviceReadGeneration = 0L

    // ── openConnection ────────────────────────────────────────────────────────

    private fun openConnection(device: UsbDevice) {

        val t0 = nowMs()
        // Releases any previous connection before opening a new one.
        clearConnection()
        val connection = usbManager.openDevice(device)
        if (connection == null) {
            logTiming("openConnection[openDevice 失败]", t0)
            renderDisconnected(); return
        }

        val mode = detectAppleUsbMode(device)
        // Recovery and DFU skip configuration switching. Only recovery reads device info, and DFU
        // just shows its state.
        if (mode == AppleUsbMode.RECOVERY || mode == AppleUsbMode.DFU) {
            currentConnection = connection; currentDevice = device
            // Clears the previous device's info so it is not shown for this device.
            currentDeviceInfo = null; activeConnectionMode = DeviceConnectionMode.USB_DIRECT
            clearConfigSwitchReenumerationState()
            hideGuide(); renderAllStates()
            if (mode == AppleUsbMode.RECOVERY) readRecoveryDeviceInfo(connection, device)
            return
        }

        showReadingGuide()

        // ── 已有 usbmux 接口时，跳过配置切换 ──────────────────────────────
        if (hasAppleUsbmuxInterface(device)) {
            currentConnection = connection; currentDevice = device
            clearConfigSwitchReenumerationState()
            logTiming("openConnection[USB 就绪，接口已含 usbmux，无需切换]", t0)

            // 重连后的重试读取
            if (pendingReadRetryAfterReconnect && autoRetryRemaining > 0) {
                logi("[耗时] openConnection 命中【重连重试分支】 pendingReadRetryAfterReconnect=true autoRetryRemaining=$autoRetryRemaining")
                // Both flags are updated before launching. A second openConnection during the wait
                // therefore cannot start another retry or reuse the same attempt.
                pendingReadRetryAfterReconnect = false
                autoRetryRemaining--
                lifecycleScope.launch {
                    // 等待上次读取结束，再等设备稳定
                    val tWait = nowMs()
                    // Polls the volatile flag every 200 ms, so the retry never overlaps a read
                    // that is still running.
                    while (isReadInProgress) { kotlinx.coroutines.delay(200L) }
                    kotlinx.coroutines.delay(autoRetryDelayAfterReconnectMs)
                    logTiming("重连重试[等待上次读取结束+稳定延迟]", tWait)
                    readDeviceInfo(automatic = true)
                }
            } else if (pendingReadAfterUsbReady && !isReadInProgress) {
                logi("[耗时] openConnection 命中【待读分支】 pendingReadAfterUsbReady=true")
                pendingReadAfterUsbReady = false
                lifecycleScope.launch { kotlinx.coroutines.delay(80); readDeviceInfo(automatic = true) }
            } else if (!isReadInProgress) {
                logi("[耗时] openConnection 命中【默认首读分支】 调用 scheduleAutoRead")
                scheduleAutoRead()
            }
            return
        }

        // ── 首选路径：快速发送标准 SET_CONFIGURATION(3) ──────────
        val t1 = nowMs()
        // Switching configuration makes the device re-enumerate, so any non-negative result means
        // this handle is about to go stale.
        val quickSwitch = connection.controlTransfer(
            0x00,   // bmRequestType
            0x09,   // bRequest  = SET_CONFIGURATION
            3,      // wValue    = 配置值 3
            0,      // wIndex
            null, 0, 500
        )
        logTiming("USB 配置切换[快速 SET_CONFIGURATION(3)]", t1)

        if (quickSwitch >= 0) {
            // 切换成功：关闭旧连接，等待设备重新枚举
            beginConfigSwitchReenumeration()
            // The old handle is closed and currentConnection cleared, while currentDevice is kept.
            // The next attach is then expected to reopen the device through this method.
            connection.close(); currentConnection = null; currentDevice = device
            showTransientRetryGuide()
            logTiming("openConnection[快速配置切换成功→进入重枚举]", t0)
            return
        }

        // 快速切换失败，依次尝试其他配置
        if (switchToUsbmuxConfiguration(connection)) {
            beginConfigSwitchReenumeration()
            connection.close(); currentConnection = null; currentDevice = device
            showTransientRetryGuide()
            logTiming("openConnection[完整配置切换成功→进入重枚举]", t0)
            return
        }

        logi("USB 配置切换全部失败，引导用户处理 iOS PTP 弹窗（请点击不允许）")
        showPhotosPromptGuide()
        connection.close(); currentDevice = device
        scheduleGuideAutoRetry()
        logTiming("openConnection[配置切换失败→照片弹窗引导]", t0)
    }

    private fun hasAppleUsbmuxInterface(device: UsbDevice): Boolean {
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            // This is the interface triple treated as usbmux. 0xFF is the USB vendor-specific
            // class. The first matching interface is enough.
            if (iface.interfaceClass == 0xFF && iface.interfaceSubclass == 0xFE && iface.interfaceProtocol == 0x02) return true
        }
        return false
    }

    private fun switchToUsbmuxConfiguration(connection: UsbDeviceConnection): Boolean {
        // Configurations are tried in order 3, 4, 5. controlTransfer is synchronous, so if all
        // three time out this blocks the caller for about 6 seconds.
        for (cfg in listOf(3, 4, 5)) {
            // 依次尝试 SET_CONFIGURATION，超时较长
            if (connection.controlTransfer(0x00, 0x09, cfg, 0, null, 0, 2000) >= 0) return true
        }
        return false
    }


    private fun scheduleAutoRead() {
        // Only one delayed read is pending, and each call restarts the 800 ms wait.
        cancelPendingAutoRead()
        showReadingGuide()  // 等待期间显示读取中引导
        pendingAutoReadJob = lifecycleScope.launch {
            delay(autoReadAfterReadyDelayMs)
            // Rechecked after the delay because the connection may have been cleared or a read
            // started meanwhile.
            if (currentConnection != null && currentDevice != null && !isReadInProgress) {
                readDeviceInfo(automatic = true)
            }
        }
    }

    private fun scheduleGuideAutoRetry() {
        // Only one retry loop runs at a time. A call while it is active does not reset its
        // interval.
        if (guideAutoRetryJob?.isActive == true) return
        guideAutoRetryJob = lifecycleScope.launch {
            // 信任/锁屏/照片弹窗状态下首次重试较快（500ms）
            val isTrustStateAtStart = currentGuideState in listOf(
                DeviceGuideState.WAITING_TRUST,
                DeviceGuideState.DEVICE_LOCKED,
                DeviceGuideState.PHOTOS_PROMPT
            )
            delay(if (isTrustStateAtStart) 500L else guideAutoRetryIntervalMs)
            // Runs until cancelGuideAutoRetry or lifecycleScope is cancelled. The interval is
            // re-evaluated every pass, so a state change switches between 500 ms and 2500 ms.
            while (true) {
                if (currentConnection != null && currentDevice != null && !isReadInProgress) readDeviceInfo(automatic = true)
                val isTrustState = currentGuideState in listOf(
                    DeviceGuideState.WAITING_TRUST,
                    DeviceGuideState.DEVICE_LOCKED,
                    DeviceGuideState.PHOTOS_PROMPT
                )
                delay(if (isTrustState) 500L else guideAutoRetryIntervalMs)
            }
        }
    }

    private fun cancelGuideAutoRetry() {
        guideAutoRetryJob?.cancel(); guideAutoRetryJob = null
    }

    private fun cancelPendingAutoRead() {
        pendingAutoReadJob?.cancel(); pendingAutoReadJob = null
    }

    /**
     * 恢复模式（Recovery）下读取设备信息。
     */
    private fun readRecoveryDeviceInfo(connection: UsbDeviceConnection, device: UsbDevice) {
        // The generation is captured before launching. Any change after this point, even before
        // the coroutine starts, discards the result.
        val generation = deviceReadGeneration
        lifecycleScope.launch {
            // The blocking read runs on IO, and the result is applied back on lifecycleScope's
            // dispatcher.
            val info = withContext(Dispatchers.IO) { RecoveryDeviceReader.read(connection, device) }
            // 读取期间设备已变更则丢弃结果
            if (generation != deviceReadGeneration) return@launch
            currentDeviceInfo = info
            renderAllStates()
        }
    }

}
