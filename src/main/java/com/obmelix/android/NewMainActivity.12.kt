package com.obmelix.android

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import androidx.appcompat.app.AppCompatActivity
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import kotlinx.coroutines.Job

// This file shows part 12 of the NewMainActivity class: the serial-link teardown and error
// handling, the presentation-state reset, and the built-in identification refresh. The listed
// members below are declared elsewhere in the class and are used here:
//   private fun selectTab(tab: MainTab)
//   private fun resetSerialMonitor()
//   internal fun renderAllStates()
//   private fun normalizedIdentifierValue(value: String): String
//   private fun currentPresentedIdentifier(): String
//   private fun hasConflictingPresentedIdentifier(newIdentifier: String): Boolean
//   private fun adoptRecognizedIdentifier(identifier: String)
//   private fun isSerialLineInfo(info: IosDeviceInfo?): Boolean
//   private fun maybeAutoFetchBuiltInDeviceInfo(info: IosDeviceInfo, force: Boolean, forceSkipPartialCheck: Boolean)
//   private fun maybeAutoFetchSerialBuiltInDeviceInfo(info: IosDeviceInfo, force: Boolean)
//   private fun buildBuiltInMergedResult(body: String, statusText: String, isSuccess: Boolean, shouldPoll: Boolean): UltraQueryQueryResult
//   private fun formatUsbBuiltInMergedBody(base: UltraDeviceBaseInfo, lock: UltraDeviceLockInfo?, lockNote: String, optimizedName: String): String
//   private fun formatSerialBuiltInMergedBody(detected: SerialDetectedDevice, base: UltraDeviceBaseInfo, optimizedName: String): String
//   private fun maybeAutoSubmitQuery(info: IosDeviceInfo)
//   private fun buildSerialDeviceInfo(detected: SerialDetectedDevice, baseInfo: UltraDeviceBaseInfo?): IosDeviceInfo
//   private fun logi(message: String)
//   internal fun toast(msg: String)
class NewMainActivity : AppCompatActivity(), HomeFragment.Host, QueryFragment.Host, SettingsFragment.Host {

    companion object

    internal var currentConnection: UsbDeviceConnection? = null
    private var currentSerialDriver: UsbSerialDriver? = null
    internal var currentSerialDevice: UsbDevice? = null
    internal var currentSerialPort: UsbSerialPort? = null
    private var currentSerialConnection: UsbDeviceConnection? = null
    private var currentSerialDetectedDevice: SerialDetectedDevice? = null
    private var currentBaseInfo: UltraDeviceBaseInfo? = null
    private var currentLockInfo: UltraDeviceLockInfo? = null
    private var currentDeviceInfo: IosDeviceInfo? = null

    private var optimizedDeviceName: String = ""
    private var queryIdentifierDraft: String = ""
    private var builtInLookupJob: Job? = null
    private var enrichmentJob: Job? = null
    private var activeBuiltInLookupKey: String = ""
    private var activeSerialBaseLookupKey: String = ""
    private var lastFinishedBuiltInLookupKey: String = ""
    private var lastAutoSubmittedIdentifier: String = ""
    internal var querySubmitJob: Job? = null
    private var serialReadJob: Job? = null
    internal var queryRequestGeneration: Long = 0L
    internal var deviceReadGeneration: Long = 0L
    internal var isQuerySubmitting: Boolean = false
    private var suppressedSerialRequestKeyAfterUsbOverride: String = ""
    private var builtInMergedQueryResult: UltraQueryQueryResult? = null

    internal var queryResults: List<UltraQueryQueryResult> = emptyList()

    private var currentTab: MainTab = MainTab.HOME
    private var activeConnectionMode: DeviceConnectionMode = DeviceConnectionMode.NONE
    private var serialLinkState: SerialLinkState = SerialLinkState.IDLE
    private var serialHintOverride: String = ""
    private var showRawQueryResults: Boolean = false
    private val serialParser = SerialLineStreamParser()

    internal fun handleSerialRuntimeError(message: String) {
        val isLinkClosed = message.contains("status request failed") ||
            message.contains("Device not found") ||
            message.contains("closed")
        // Computed before the mode changes below, so the device data is dropped only when the
        // serial line was active and no USB direct connection still holds the device.
        val shouldResetDevice = activeConnectionMode == DeviceConnectionMode.SERIAL_LINE && currentConnection == null

        serialReadJob?.cancel()
        serialReadJob = null
        // Close failures are swallowed so the rest of the teardown always runs.
        runCatching { currentSerialPort?.close() }
        runCatching { currentSerialConnection?.close() }
        currentSerialPort = null
        currentSerialConnection = null
        currentSerialDriver = null
        currentSerialDevice = null
        currentSerialDetectedDevice = null
        activeSerialBaseLookupKey = ""
        suppressedSerialRequestKeyAfterUsbOverride = ""
        serialParser.reset()

        if (shouldResetDevice) {
            clearCurrentDevicePresentationState(renderAfterReset = false)
        } else {
            activeSerialBaseLookupKey = ""
        }

        // A closed or missing link drops back to idle; it falls back to USB direct when that
        // connection is still open.
        if (isLinkClosed) {
            if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE) {
                activeConnectionMode = if (currentConnection != null) {
                    DeviceConnectionMode.USB_DIRECT
                } else {
                    DeviceConnectionMode.NONE
                }
            }
            serialLinkState = SerialLinkState.IDLE
            serialHintOverride = ""
        } else {
            // Any other error keeps the serial mode so the error state and message are shown; a
            // blank message uses the default re-plug hint.
            activeConnectionMode = DeviceConnectionMode.SERIAL_LINE
            serialLinkState = SerialLinkState.ERROR
            serialHintOverride = message.ifBlank { "请重新插拔线材" }
        }
        renderAllStates()
    }

    private fun handleSerialDetectedDevice(detected: SerialDetectedDevice) {
        // A repeat of the request key suppressed after a USB override, while USB direct is still
        // connected, leaves the USB result in place and only updates the hint.
        if (
            suppressedSerialRequestKeyAfterUsbOverride == detected.requestKey() &&
            activeConnectionMode == DeviceConnectionMode.USB_DIRECT &&
            currentConnection != null
        ) {
            serialLinkState = SerialLinkState.WAITING_STREAM
            serialHintOverride = "已收到重复数据，当前仍以最新 USB 直连识别结果为准。"
            renderAllStates()
            return
        }
        val currentDetected = currentSerialDetectedDevice
        // A repeat of the current request key keeps the existing result: the detected object is
        // refreshed, but no lookup or query is started.
        if (currentDetected?.requestKey() == detected.requestKey()) {
            if (suppressedSerialRequestKeyAfterUsbOverride == detected.requestKey()) {
                serialLinkState = SerialLinkState.WAITING_STREAM
                serialHintOverride = "已收到重复数据，当前仍以最新 USB 直连识别结果为准。"
                renderAllStates()
                return
            }
            currentSerialDetectedDevice = detected
            serialLinkState = SerialLinkState.WAITING_STREAM
            serialHintOverride = if (detected.hasSerialNumber) {
                "已保持当前识别结果，等待新的设备数据。"
            } else {
                "已保持当前 iBoot 识别结果，等待新的设备数据。"
            }
            renderAllStates()
            return
        }

        // True only when an earlier detection exists with a different key; the first detection is
        // not a change.
        val isIdentifierChanged = currentDetected != null && currentDetected.requestKey() != detected.requestKey()
        // Without a serial number, an empty identifier is passed on for the conflict check and for
        // adoption.
        val detectedIdentifier = if (detected.hasSerialNumber) detected.serialNumber else ""
        val identifierConflicted = hasConflictingPresentedIdentifier(detectedIdentifier)
        // USB 直连已持有同一序列号的完整信息时，由 USB 直连接管
        val isFullscreenConfigured = currentConnection != null && detected.hasSerialNumber &&
                detected.serialNumber == currentDeviceInfo?.serialNumber &&
                !currentDeviceInfo?.serialNumber.isNullOrBlank() &&
                currentDeviceInfo?.serialNumber != "不能获取" && !isSerialLineInfo(currentDeviceInfo)

        if (identifierConflicted) {
            logi("工程线识别到不同标识，清空旧查询数据: ${currentPresentedIdentifier()} -> $detectedIdentifier")
            // Query state is cleared, but the device-read generation is kept, so a running USB
            // read is not invalidated.
            invalidateAsyncDeviceState(cancelDeviceRead = false)
            ApiRequestLogger.clearLogs()
        }

        // A new detection lifts any earlier suppression.
        suppressedSerialRequestKeyAfterUsbOverride = ""
        currentSerialDetectedDevice = detected
        if (isIdentifierChanged) {
            activeSerialBaseLookupKey = ""
        }
        // When USB direct already holds full info for this same serial number, the device info,
        // mode and identifier stay as they are and only the serial state and hint change.
        if (!isFullscreenConfigured) {
            currentDeviceInfo = buildSerialDeviceInfo(detected, baseInfo = null)
            activeConnectionMode = DeviceConnectionMode.SERIAL_LINE
            adoptRecognizedIdentifier(detectedIdentifier)
        }
        serialLinkState = SerialLinkState.WAITING_STREAM
        serialHintOverride = when {
            isFullscreenConfigured -> {
                "工程线识别完成，当前已由 USB 直连接管并显示全量信息。"
            }
            isIdentifierChanged && detected.hasSerialNumber -> "已识别到新的序列号，已切换当前设备。"
            isIdentifierChanged -> "已识别到新的 iBoot 信息，已切换当前设备。"
            detected.hasSerialNumber -> "工程线识别完成，已自动同步基础信息并进入查询流程。"
            else -> "工程线已识别到 iBoot 信息，但当前设备未返回序列号。"
        }
        renderAllStates()

        if (!isFullscreenConfigured) {
            if (currentTab != MainTab.QUERY) {
                selectTab(MainTab.QUERY)
            }
            currentDeviceInfo?.let { currentInfo ->
                maybeAutoFetchCurrentDeviceBaseInfo(currentInfo, force = true)
                if (detected.isRecycleDevice) {
                    val recycleNotice = detected.recycleNotice.ifBlank {
                        "此设备无法查询,但是联系管理员询价!"
                    }
                    toast(recycleNotice)
                    // Recycle devices get the notice and return before any query is submitted.
                    return
                }
                // Read again after the forced fetch, so the latest device info is what gets
                // submitted.
                currentDeviceInfo?.let { latestInfo ->
                    maybeAutoSubmitQuery(latestInfo)
                }
            }
        }
    }

    /**
     * Unlike the error path, this also resets the serial monitor and always ends in IDLE with no
     * hint.
     */
    private fun closeSerialConnection(clearDeviceData: Boolean, render: Boolean) {
        serialReadJob?.cancel()
        serialReadJob = null
        runCatching { currentSerialPort?.close() }
        runCatching { currentSerialConnection?.close() }
        currentSerialPort = null
        currentSerialConnection = null
        currentSerialDriver = null
        currentSerialDevice = null
        currentSerialDetectedDevice = null
        activeSerialBaseLookupKey = ""
        suppressedSerialRequestKeyAfterUsbOverride = ""
        resetSerialMonitor()
        serialParser.reset()
        serialLinkState = SerialLinkState.IDLE
        serialHintOverride = ""

        if (clearDeviceData) {
            clearCurrentDevicePresentationState(renderAfterReset = false)
            // The mode falls back only when device data is cleared; otherwise SERIAL_LINE stays
            // even though the port is closed.
            if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE) {
                activeConnectionMode = if (currentConnection != null) DeviceConnectionMode.USB_DIRECT else DeviceConnectionMode.NONE
            }
        }

        if (render) renderAllStates()
    }

    private fun clearCurrentDevicePresentationState(renderAfterReset: Boolean) {
        // The device-read generation advances only when there is no USB connection, so a USB read
        // in progress is not made stale by a serial-side reset.
        invalidateAsyncDeviceState(cancelDeviceRead = currentConnection == null)
        currentDeviceInfo = null
        queryIdentifierDraft = ""
        if (renderAfterReset) renderAllStates()
    }

    /**
     * Cancels every query, enrichment and lookup job, then clears all per-device lookup and query
     * data. cancelDeviceRead decides only whether deviceReadGeneration also advances.
     */
    private fun invalidateAsyncDeviceState(cancelDeviceRead: Boolean) {
        queryRequestGeneration += 1L
        if (cancelDeviceRead) deviceReadGeneration += 1L
        querySubmitJob?.cancel()
        querySubmitJob = null
        isQuerySubmitting = false
        enrichmentJob?.cancel()
        enrichmentJob = null
        builtInLookupJob?.cancel()
        builtInLookupJob = null
        builtInMergedQueryResult = null
        currentBaseInfo = null
        currentLockInfo = null
        optimizedDeviceName = ""
        activeBuiltInLookupKey = ""
        activeSerialBaseLookupKey = ""
        lastFinishedBuiltInLookupKey = ""
        suppressedSerialRequestKeyAfterUsbOverride = ""
        queryResults = emptyList()
        showRawQueryResults = false
        lastAutoSubmittedIdentifier = ""
    }

    internal fun refreshBuiltInIdentificationResult() {
        // With no base info there is nothing to merge, so the name and the merged result stay as
        // they are.
        val baseInfo = currentBaseInfo ?: return
        val lockInfo = currentLockInfo

        // A non-blank draft identifier takes priority; otherwise the best identifier from the
        // device info is used, or empty when there is none.
        val resolvedIdentifier = normalizedIdentifierValue(queryIdentifierDraft)
            .ifBlank { currentDeviceInfo?.let { DeviceInfoFormatter.resolveBestIdentifier(it) }.orEmpty() }

        // The name is resolved before the merged result is rebuilt, so it reads the previous
        // builtInMergedQueryResult.
        optimizedDeviceName = DeviceInfoFormatter.resolveBestDeviceName(
            info = currentDeviceInfo,
            queryIdentifier = resolvedIdentifier,
            queryResults = queryResults,
            baseInfoResult = builtInMergedQueryResult,
            baseDeviceName = baseInfo.deviceName,
            isSerialMode = activeConnectionMode == DeviceConnectionMode.SERIAL_LINE,
            deviceOnlyName = baseInfo.deviceOnlyName
        )

        // USB 直连时记录本地型号识别结果
        if (activeConnectionMode == DeviceConnectionMode.USB_DIRECT) {
            val rawProductTypeValue = DeviceInfoFormatter.pickRaw(
                currentDeviceInfo?.rawInfo.orEmpty(),
                "base.ModelNumber", "mobilegestalt.ModelNumber"
            )
            val localModelName = DeviceInfoFormatter.extractFriendlyNameFromModelNumber(rawProductTypeValue)
                
            // This only logs the local match; optimizedDeviceName is not changed here.
            if (localModelName != null) {
                logi("[ModelIdent] USB直连模式 - [本地成功识别]: $localModelName, 原始型号: $rawProductTypeValue")
            } else {
                logi("[ModelIdent] USB直连模式 - [本地未匹配]: 使用网络或兜底名称: $optimizedDeviceName, 原始型号: $rawProductTypeValue")
            }
        }

        when (activeConnectionMode) {
            DeviceConnectionMode.SERIAL_LINE -> {
                val detected = currentSerialDetectedDevice
                // With no serial detection, the previous merged result is kept unchanged.
                if (detected != null) {
                    builtInMergedQueryResult = buildBuiltInMergedResult(
                        body = formatSerialBuiltInMergedBody(detected, baseInfo, optimizedDeviceName),
                        statusText = "已识别",
                        isSuccess = true,
                        shouldPoll = false,
                    )
                }
            }

            else -> builtInMergedQueryResult = buildBuiltInMergedResult(
                body = formatUsbBuiltInMergedBody(
                    base = baseInfo,
                    lock = lockInfo,
                    lockNote = if (lockInfo == null && activeBuiltInLookupKey.isNotBlank()) "正在识别..." else "",
                    optimizedName = optimizedDeviceName,
                ),
                statusText = if (lockInfo == null && activeBuiltInLookupKey.isNotBlank()) "识别中" else "已识别",
                isSuccess = true,
                shouldPoll = activeBuiltInLookupKey.isNotBlank(),
            )
        }
        renderAllStates()
    }

    private fun maybeAutoFetchCurrentDeviceBaseInfo(
        info: IosDeviceInfo,
        force: Boolean = false,
        forceSkipPartialCheck: Boolean = false,
    ) {
        // The serial variant takes no forceSkipPartialCheck, so that flag only affects the USB
        // path.
        if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE) {
            maybeAutoFetchSerialBuiltInDeviceInfo(info, force)
        } else {
            maybeAutoFetchBuiltInDeviceInfo(info, force, forceSkipPartialCheck)
        }
    }
}
