package com.obmelix.android

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import androidx.appcompat.app.AppCompatActivity
import com.hoho.android.usbserial.driver.UsbSerialPort
import java.util.Locale
import kotlinx.coroutines.Job

// This file holds one part of the NewMainActivity class. It covers the USB and serial
// device flow: reading failures, rendering device info, connection setup and teardown,
// config-switch re-enumeration tracking, and the guide screens shown while a device is read.
// Members used here but declared in other parts of the class:
//   private fun getNativeMuxConfigDir(): File
//   private fun getNativeMuxSocketFile(): File
//   private fun selectTab(tab: MainTab)
//   internal fun renderAllStates()
//   private fun normalizedIdentifierValue(value: String): String
//   private fun currentPresentedIdentifier(): String
//   private fun hasConflictingPresentedIdentifier(newIdentifier: String): Boolean
//   private fun adoptRecognizedIdentifier(identifier: String)
//   private fun clearSerialRecognitionCacheAfterUsbRecognition(previousSerialRequestKey: String)
//   private fun clearCurrentDevicePresentationState(render: Boolean)
//   private fun invalidateAsyncDeviceState(cancelDeviceRead: Boolean)
//   private fun maybeAutoFetchCurrentDeviceBaseInfo(info: IosDeviceInfo, force: Boolean = false, quiet: Boolean = false)
//   private fun maybeAutoSubmitQuery(info: IosDeviceInfo)
//   private fun handleAppleDevice(device: UsbDevice)
//   private fun openConnection(device: UsbDevice)
//   private fun scheduleGuideAutoRetry()
//   private fun cancelGuideAutoRetry()
//   private fun cancelPendingAutoRead()
//   private fun startEnrichmentLoopIfNeeded(info: IosDeviceInfo)
//   private fun showConnectionLimitedGuide()
//   private fun showTransientRetryGuide()
//   private fun hideGuide()
//   private fun buildSerialDeviceInfo(detected: SerialDetectedDevice, baseInfo: UltraDeviceBaseInfo?): IosDeviceInfo?
//   private fun logi(message: String)
//   private fun logUsbReenum(message: String)
//   internal fun toast(msg: String)
class NewMainActivity : AppCompatActivity(), HomeFragment.Host, QueryFragment.Host, SettingsFragment.Host {
    companion object {
        /**
         * How long (ms) USB handling waits for the device to re-enumerate after a configuration
         * switch before returning to the normal flow.
         */
        private const val USB_CONFIG_SWITCH_GRACE_MS = 4_000L
    }
    private lateinit var usbManager: UsbManager
    private val appleVendorId = 0x05AC
    private var currentDevice: UsbDevice? = null
    private var currentConnection: UsbDeviceConnection? = null
    private var currentSerialPort: UsbSerialPort? = null
    private var currentDeviceInfo: IosDeviceInfo? = null
    private var builtInMergedQueryResult: UltraQueryQueryResult? = null
    private var currentTab: MainTab = MainTab.HOME
    private var currentGuideState: DeviceGuideState? = null
    private var guideHintOverride: String = ""
    private var currentDeviceAction: DeviceActionId? = null
    private var activeConnectionMode: DeviceConnectionMode = DeviceConnectionMode.NONE
    private var currentSerialDetectedDevice: SerialDetectedDevice? = null
    private var deviceReadGeneration: Long = 0
    @Volatile
    private var awaitingReenumerationAfterConfigSwitch: Boolean = false

    @Volatile
    private var lastConfigSwitchTimeMs: Long = 0L



    private var permissionWaitJob: Job? = null
    private var enrichmentJob: Job? = null

    @Volatile
    private var isReadInProgress: Boolean = false
    private var lastAutoPrintedDedupKey: String? = null

    private fun updateBuiltInResultStatus(statusText: String?) {
        val current = builtInMergedQueryResult ?: return
        // Without an explicit text, the status falls back to a success or failure label taken from
        // the current result.
        val replacement = statusText
            ?: if (current.isSuccess) "已识别" else "识别异常"
        builtInMergedQueryResult = current.copy(statusText = replacement)
        renderAllStates()
    }

    /**
     * Partial when any of the four groups has no matching entry, or its first match is blank or a
     * placeholder. Keys match by case-insensitive substring, and each group takes the first
     * matching entry only.
     */
    private fun isDeviceInfoPartial(info: IosDeviceInfo): Boolean {
        val keys = listOf(
            listOf("WifiAddress"),
            listOf("BluetoothAddress"),
            listOf("RearFacingCameraModuleSerialNumber", "BackCameraModuleSerialNumString"),
            listOf("FrontFacingCameraModuleSerialNumber", "FrontCameraModuleSerialNumString")
        )
        for (keyGroup in keys) {
            val entry = info.rawInfo.entries.firstOrNull { e -> keyGroup.any { k -> e.key.contains(k, ignoreCase = true) } }
            val value = entry?.value?.trim().orEmpty()
            if (value.isBlank() || value == "N/A" || value == "不可用" || value == "不能获取") {
                return true
            }
        }
        return false
    }

    /**
     * A stale socket file is deleted before its parent directory is ensured. Any throwable becomes
     * a failure, and success carries (socket path, config dir path).
     */
    private fun prepareNativeReaderRuntime(): Result<Pair<String, String>> {
        return try {
            getNativeMuxConfigDir().mkdirs()
            getNativeMuxSocketFile().delete()
            getNativeMuxSocketFile().parentFile?.mkdirs()
            Result.success(
                getNativeMuxSocketFile().absolutePath to getNativeMuxConfigDir().absolutePath
            )
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    /**
     * Branch order decides the guide: the locked test runs before the trust test, so error -17
     * whose message also mentions pairing still shows the locked guide. Only trust-denied (-18)
     * and limited connections stop auto-retry; every other failure schedules one.
     */
    private fun handleReadFailureResult(result: NativeIdeviceReadResult) {
        val message = result.message.trim()
        val normalizedMessage = message.lowercase(Locale.US)
        val isLockedState = result.errorCode == -17 ||
            message.contains("锁定") ||
            message.contains("解锁") ||
            normalizedMessage.contains("password protected")
        val isTrustPromptState = result.errorCode in setOf(-19, -4, -20, -21, -29, -30, -31) ||
            message.contains("信任") ||
            message.contains("配对") ||
            normalizedMessage.contains("pair") ||
            normalizedMessage.contains("trust") ||
            normalizedMessage.contains("hostid")

        currentDeviceInfo = null
        // Each guide call renders before the hint is set, so the new hint only shows at the final
        // renderAllStates below. The hint is set even when a guide call returns early in
        // serial-line mode.
        if (isLockedState) {
            showLockedGuide()
            guideHintOverride = "检测到设备处于锁屏状态。请在 iPhone/iPad 上解锁并保持亮屏，App 会自动重试。"
            scheduleGuideAutoRetry()
        } else if (isTrustPromptState) {
            showWaitingTrustGuide()
            guideHintOverride = "检测到尚未完成信任。请在 iPhone/iPad 上点击“信任”，并在需要时输入锁屏密码，完成后自动进入查询流程。"
            scheduleGuideAutoRetry()
        } else if (result.errorCode == -18) {
            cancelGuideAutoRetry()
            showTrustDeniedGuide()
            guideHintOverride = "本次信任被拒绝，请重新插拔线材后再次点击“信任”。"
        } else if (result.errorCode == -36 || result.message.contains("不允许配对") || result.message.contains("受限") || result.message.contains("限制模式")) {
            cancelGuideAutoRetry()
            showConnectionLimitedGuide()
            guideHintOverride = "当前连接方式受限，请检查 iOS 设备的 USB 限制模式或系统策略。"
        } else {
             // Both branches show the same transient guide; only the hint differs. A blank message
             // falls back to a generic hint.
             if (result.errorCode == -8 || result.message.contains("usbmuxd") || result.message.contains("socket")) {
                 showTransientRetryGuide()
                 guideHintOverride = "连接链路正在恢复中，请保持线材稳定连接，App 正在自动重试。"
             } else {
                 showTransientRetryGuide()
                 guideHintOverride = message.ifBlank { "读取链路异常，App 正在自动重试。" }
             }
            scheduleGuideAutoRetry()
        }
        renderAllStates()
    }

    private fun renderInfo(info: IosDeviceInfo) {
        val nextIdentifier = normalizedIdentifierValue(DeviceInfoFormatter.resolveBestIdentifier(info))
        val previousIdentifier = currentPresentedIdentifier()
        // The serial request key is captured before the identifier changes, so the matching serial
        // cache entry can still be cleared.
        val previousSerialRequestKey = currentSerialDetectedDevice?.requestKey().orEmpty()
        if (hasConflictingPresentedIdentifier(nextIdentifier)) {
            logi("USB 直连识别到不同标识，清空旧查询数据: $previousIdentifier -> $nextIdentifier")
            // cancelDeviceRead is false because the read that produced this info must not be
            // cancelled by the reset it causes.
            invalidateAsyncDeviceState(cancelDeviceRead = false)
        }
        clearSerialRecognitionCacheAfterUsbRecognition(previousSerialRequestKey)
        ApiRequestLogger.clearLogs()
        activeConnectionMode = DeviceConnectionMode.USB_DIRECT
        currentDeviceInfo = info
        adoptRecognizedIdentifier(nextIdentifier)
        guideHintOverride = ""
        renderAllStates()
        if (currentTab != MainTab.QUERY) {
            // 识别成功后切换到查询页
            selectTab(MainTab.QUERY)
        }
        maybeAutoFetchCurrentDeviceBaseInfo(info)
        maybeAutoSubmitQuery(info)
        startEnrichmentLoopIfNeeded(info)
    }

    /**
     * Same steps as renderInfo, but it stays on the current tab and starts no enrichment loop.
     */
    internal fun renderRecoveryInfo(info: IosDeviceInfo) {
        val nextIdentifier = normalizedIdentifierValue(DeviceInfoFormatter.resolveBestIdentifier(info))
        val previousIdentifier = currentPresentedIdentifier()
        val previousSerialRequestKey = currentSerialDetectedDevice?.requestKey().orEmpty()
        if (hasConflictingPresentedIdentifier(nextIdentifier)) {
            logi("恢复模式识别到不同标识，清空旧查询数据: $previousIdentifier -> $nextIdentifier")
            invalidateAsyncDeviceState(cancelDeviceRead = false)
        }
        clearSerialRecognitionCacheAfterUsbRecognition(previousSerialRequestKey)
        ApiRequestLogger.clearLogs()
        activeConnectionMode = DeviceConnectionMode.USB_DIRECT
        currentDeviceInfo = info
        adoptRecognizedIdentifier(nextIdentifier)
        guideHintOverride = ""
        renderAllStates()
        maybeAutoFetchCurrentDeviceBaseInfo(info)
        maybeAutoSubmitQuery(info)
    }

    private fun renderDisconnected() {
        cancelGuideAutoRetry()
        cancelPendingAutoRead()
        hideGuide()
        lastAutoPrintedDedupKey = ""
        // A serial device still detected keeps the screen in serial-line mode. If no info can be
        // built from it, this returns without rendering.
        val detected = currentSerialDetectedDevice
        if (detected != null) {
            activeConnectionMode = DeviceConnectionMode.SERIAL_LINE
            val baseInfo = buildSerialDeviceInfo(detected, baseInfo = null)
            currentDeviceInfo = baseInfo
            if (baseInfo == null) {
                return
            }
            maybeAutoFetchCurrentDeviceBaseInfo(baseInfo)
        } else {
            clearRenderedInfo(render = false)
            activeConnectionMode = if (currentSerialPort != null) {
                DeviceConnectionMode.SERIAL_LINE
            } else {
                DeviceConnectionMode.NONE
            }
        }
        renderAllStates()
    }

    private fun clearRenderedInfo(render: Boolean = true) {
        // Always called with render = false, so this method renders at most once.
        clearCurrentDevicePresentationState(render = false)
        guideHintOverride = ""
        if (render) {
            renderAllStates()
        }
    }

    /**
     * Returns null while waiting for re-enumeration, when no Apple device is attached, or while
     * permission is pending. In those cases a guide, toast or permission flow is started instead.
     * An existing connection is reused as is.
     */
    private fun ensureUsbReadyOrHint(): UsbDeviceConnection? {
        val now = System.currentTimeMillis()
        if (isAwaitingConfigSwitchReenumeration(now)) {
            showTransientRetryGuide()
            return null
        }
        currentConnection?.let { return it }
        // With no current device, the first attached device with Apple's vendor id is chosen.
        val selectedDevice = currentDevice ?: usbManager.deviceList.values.firstOrNull {
            it.vendorId == appleVendorId
        }
        if (selectedDevice == null) {
            renderDisconnected()
            toast("未检测到 iOS 设备，请检查 OTG 连接")
            return null
        }
        currentDevice = selectedDevice
        if (!usbManager.hasPermission(selectedDevice)) {
            showUsbPermissionGuide()
            handleAppleDevice(selectedDevice)
            return null
        }
        openConnection(selectedDevice)
        // Returns whatever openConnection left in currentConnection.
        return currentConnection
    }

    private fun clearConnection() {
        permissionWaitJob?.cancel()
        permissionWaitJob = null
        enrichmentJob?.cancel()
        enrichmentJob = null
        currentDeviceAction = null
        cancelPendingAutoRead()
        cancelGuideAutoRetry()
        currentConnection?.close()
        currentConnection = null
        currentDevice = null
        // Changing the generation lets reads started before this clear be told apart from later
        // ones.
        deviceReadGeneration += 1L
        isReadInProgress = false
        // Only a USB-direct mode is downgraded; an active serial-line mode is left as it is.
        if (activeConnectionMode == DeviceConnectionMode.USB_DIRECT) {
            activeConnectionMode = if (currentSerialPort != null) {
                DeviceConnectionMode.SERIAL_LINE
            } else {
                DeviceConnectionMode.NONE
            }
        }
    }

    private fun beginConfigSwitchReenumeration() {
        awaitingReenumerationAfterConfigSwitch = true
        lastConfigSwitchTimeMs = System.currentTimeMillis()
        logUsbReenum("记录配置切换重枚举开始，进入恢复等待窗口")
    }

    private fun clearConfigSwitchReenumerationState() {
        if (awaitingReenumerationAfterConfigSwitch) {
            logUsbReenum("清理配置切换重枚举状态")
        }
        awaitingReenumerationAfterConfigSwitch = false
        lastConfigSwitchTimeMs = 0L
    }

    /**
     * This check has a side effect: once the window has run out, it clears the flag and timestamp.
     * If the switch happens at 10_000 ms, a check at 13_999 returns true (3999 ms elapsed). A
     * check at 14_000 returns false and resets the state.
     */
    private fun isAwaitingConfigSwitchReenumeration(now: Long = System.currentTimeMillis()): Boolean {
        if (!awaitingReenumerationAfterConfigSwitch) {
            return false
        }
        val elapsed = now - lastConfigSwitchTimeMs
        if (elapsed >= USB_CONFIG_SWITCH_GRACE_MS) {
            logUsbReenum("配置切换重枚举等待超时(${elapsed}ms)，恢复常规 USB 处理流程")
            clearConfigSwitchReenumerationState()
            return false
        }
        return true
    }

    private fun showUsbPermissionGuide() {
        // All guide screens are skipped while a serial line is active and no USB device is
        // selected.
        if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE && currentDevice == null) {
            return
        }
        currentGuideState = DeviceGuideState.USB_PERMISSION
        guideHintOverride = "请在安卓系统 USB 权限弹窗点击“允许”。允许后会自动继续读取。"
        renderAllStates()
    }

    private fun showReadingGuide() {
        if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE && currentDevice == null) {
            return
        }
        // Does not replace the trust or locked guides with the generic reading state.
        if (currentGuideState == DeviceGuideState.WAITING_TRUST || currentGuideState == DeviceGuideState.DEVICE_LOCKED) {
            return
        }
        currentGuideState = DeviceGuideState.READING
        guideHintOverride = ""
        renderAllStates()
    }

    private fun showWaitingTrustGuide() {
        if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE && currentDevice == null) {
            return
        }
        currentGuideState = DeviceGuideState.WAITING_TRUST
        renderAllStates()
    }

    private fun showLockedGuide() {
        if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE && currentDevice == null) {
            return
        }
        currentGuideState = DeviceGuideState.DEVICE_LOCKED
        renderAllStates()
    }

    private fun showTrustDeniedGuide() {
        if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE && currentDevice == null) {
            return
        }
        currentGuideState = DeviceGuideState.TRUST_DENIED
        renderAllStates()
    }

}
