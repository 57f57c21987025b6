package com.obmelix.android

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

class NewMainActivity : AppCompatActivity(),
    HomeFragment.Host,
    QueryFragment.Host,
    SettingsFragment.Host {

    internal var queryResults: List<UltraQueryQueryResult> = emptyList()
    private var activeConnectionMode: DeviceConnectionMode? = null
    private var serialMonitorText: String = ""
    private var serialMonitorReceivedBytes: Long = 0L
    private var serialMonitorLastDataAtMs: Long = 0L
    private var serialMonitorExpanded = false
    private var serviceList: List<UltraQueryService> = emptyList()
    private val selectedServiceIds = linkedSetOf<Int>()
    internal lateinit var appPrefs: AppPrefs
    internal var currentConnection: UsbDeviceConnection? = null
    private var currentDeviceInfo: IosDeviceInfo? = null
    private var currentSerialDetectedDevice: SerialDetectedDevice? = null
    private var queryServicesExpanded = false
    private var showRawQueryResults = false
    private var queryIdentifierDraft: String = ""
    private var optimizedDeviceName: String = ""
    internal var isQuerySubmitting = false

    @Volatile
    private var isReadInProgress = false

    @Throws(InterruptedException::class)
    internal fun sendRecoveryExitCommands(
        connection: UsbDeviceConnection,
        device: UsbDevice
    ): Boolean {
        // Outside recovery mode nothing is sent and the result is false.
        if (detectAppleUsbMode(device) != AppleUsbMode.RECOVERY) return false

        val commands = listOf(
            "setenv auto-boot true",
            "saveenv",
            "reboot"
        )
        // Each command is sent as a NUL-terminated ASCII string via a vendor control request.
        val responses = commands.map { command ->
            val data = (command.toByteArray(Charsets.US_ASCII) + 0x00.toByte())
            // bmRequestType 0x40 is a host-to-device vendor request. The result is the byte count
            // sent, or negative on failure, with a 1500 ms timeout.
            connection.controlTransfer(
                0x40,
                0x00,
                0x0000,
                0x0000,
                data,
                data.size,
                1500
            ).also { result ->
                logi("Recovery command '$command' controlTransfer=$result/${data.size}")
                // Pauses after every command, so the call blocks its thread for at least 360 ms
                // plus transfer time. An interrupt propagates as InterruptedException.
                Thread.sleep(120)
            }
        }

        // Both env commands must report a non-negative transfer count.
        val setEnvAccepted = responses.getOrNull(0)?.let { it >= 0 } == true &&
            responses.getOrNull(1)?.let { it >= 0 } == true
        // The reboot transfer may fail as the device drops off the bus; accept it once the env commands succeeded.
        val rebootAccepted = responses.getOrNull(2)?.let { it >= 0 || setEnvAccepted } == true
        return setEnvAccepted && rebootAccepted
    }

    private fun appendSerialMonitorText(text: String) {
        // Order matters: CRLF is collapsed before lone CR is mapped, otherwise "\r\n" would become
        // two newlines.
        val cleanText = text
            .replace("\u0000", "")
            .replace("\r\n", "\n")
            .replace('\r', '\n')
        // Whitespace-only chunks are dropped entirely and update neither the byte count nor the
        // last-data time.
        if (cleanText.isBlank()) return
        // Only the newest 6,000 characters are kept, and older output is discarded.
        serialMonitorText = (serialMonitorText + cleanText).takeLast(6_000)
        // Counts the raw input, including the stripped NULs and CRs, so the total can exceed the
        // shown text. For example, "a\r\n" adds 3 bytes but displays as "a\n".
        serialMonitorReceivedBytes += text.toByteArray(Charsets.UTF_8).size.toLong()
        serialMonitorLastDataAtMs = System.currentTimeMillis()
    }

    private fun resetSerialMonitor() {
        serialMonitorText = ""
        serialMonitorReceivedBytes = 0L
        serialMonitorLastDataAtMs = 0L
        serialMonitorExpanded = false
    }

    private fun formatByteCount(bytes: Long): String {
        return when {
            // Locale.US keeps a dot as the decimal separator. For example, 1536 gives "1.5 KB" and
            // 1048576 gives "1.0 MB"; anything under 1024 is shown as plain bytes.
            bytes >= 1024L * 1024L -> String.format(Locale.US, "%.1f MB", bytes / 1024f / 1024f)
            bytes >= 1024L -> String.format(Locale.US, "%.1f KB", bytes / 1024f)
            else -> "${bytes} B"
        }
    }

    private fun buildQueryUiState(): QueryUiState {
        // The draft must be synced before it is read into the state below.
        syncQueryIdentifierFromDeviceIfNeeded()

        // A local val allows smart casts to non-null, which the mutable property does not.
        val currentDeviceInfo = this.currentDeviceInfo
        val isSerialLineMode = isSerialLineInfo(currentDeviceInfo)
        val isRecoveryInfo = isRecoveryModeInfo(currentDeviceInfo)
        val displayQueryResults = buildDisplayQueryResults()
        val template = resolveSelectedTemplate()
        val templateSize = LabelTemplateRenderer.resolveTemplateSizeMm(template)
        val templateWidthMm = templateSize.first
        val templateHeightMm = templateSize.second

        val printerSnapshot = CtPrinterManager.currentSnapshot()
        // The printer counts as ready only when it is both connected and verified.
        val printerReady = printerSnapshot.connected && printerSnapshot.verified

        // The preview is rendered only when there is device info or a query result; otherwise no
        // bitmap is passed.
        val previewBitmap = if (this.currentDeviceInfo != null || queryResults.isNotEmpty()) {
            LabelTemplateRenderer.renderPreviewBitmap(template, buildLabelRenderModel())
        } else {
            null
        }

        // Arguments are positional, so their order must match the QueryUiState constructor.
        return QueryUiState(
            queryIdentifierDraft,
            appPrefs.autoQueryEnabled,
            when {
                currentDeviceInfo != null -> DeviceInfoFormatter.bestDeviceTitle(
                    currentDeviceInfo,
                    optimizedDeviceName,
                    activeConnectionMode == DeviceConnectionMode.SERIAL_LINE
                )
                // Serial mode without parsed info falls back to the optimized name, then a fixed
                // placeholder.
                activeConnectionMode == DeviceConnectionMode.SERIAL_LINE -> optimizedDeviceName
                    .takeIf { it.isNotBlank() }
                    ?: "工程线设备已连接"
                else -> "未识别设备"
            },
            run {
                // Serial-line info is checked before recovery info, so it wins when both apply.
                if (currentDeviceInfo != null && isSerialLineMode) {
                    listOf(
                        DeviceConnectionMode.SERIAL_LINE.displayName,
                        currentSerialDetectedDevice?.iBootModel?.takeIf { it.isNotBlank() },
                        currentSerialDetectedDevice?.iBootVersion?.takeIf { it.isNotBlank() }
                    ).filterNotNull().joinToString(" / ")
                } else if (currentDeviceInfo != null && isRecoveryInfo) {
                    listOf(
                        "恢复模式",
                        currentDeviceInfo.productType.takeUnless { it.isBlank() || it == "恢复模式" },
                        currentDeviceInfo.rawInfo["base.HardwareModel"]?.takeIf { it.isNotBlank() }
                    ).filterNotNull().joinToString(" / ")
                } else if (currentDeviceInfo != null && currentConnection != null) {
                    "${DeviceConnectionMode.USB_DIRECT.displayName} / ${currentDeviceInfo.productType} / iOS ${currentDeviceInfo.productVersion}"
                } else if (currentDeviceInfo != null) {
                    "${DeviceConnectionMode.USB_DIRECT.displayName} / ${currentDeviceInfo.productType} / iOS ${currentDeviceInfo.productVersion}"
                } else if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE) {
                    "工程线模式 / 等待设备数据流"
                } else {
                    "未连接设备"
                }
            },
            currentDeviceInfo != null,
            if (isSerialLineMode || isRecoveryInfo) "基础信息 ›" else "验机详情 ›",
            serviceList.map { service ->
                SelectableServiceUi(
                    service.id,
                    service.softServiceName,
                    "#${service.serviceIdentifier.ifBlank { service.id.toString() }}",
                    selectedServiceIds.contains(service.id)
                )
            },
            queryServicesExpanded,
            displayQueryResults,
            showRawQueryResults,
            if (isQuerySubmitting) "查询中..." else if (displayQueryResults.isEmpty()) "暂无查询结果" else "",
            templateDisplayName(appPrefs.selectedTemplateName),
            LabelTemplateRenderer.describeTemplateSize(template),
            templateWidthMm,
            templateHeightMm,
            LabelTemplateRenderer.previewAspectRatio(template),
            when {
                // The printer name falls back from the connected name to the saved selection, then
                // to a generic label.
                printerReady -> "${printerSnapshot.connectedName.ifBlank { appPrefs.selectedPrinterName.ifBlank { "打印机" } }} · 已连接"
                printerSnapshot.connecting || printerSnapshot.verifying -> "${printerSnapshot.connectedName.ifBlank { appPrefs.selectedPrinterName.ifBlank { "打印机" } }} · 连接中"
                appPrefs.selectedPrinterName.isNotBlank() -> "${appPrefs.selectedPrinterName} · 未连接"
                else -> "未连接打印机"
            },
            if (printerReady) "打印标签" else "去连接打印机",
            this.currentDeviceInfo != null || queryResults.isNotEmpty(),
            previewBitmap,
            isQuerySubmitting,
            !isReadInProgress,
            canClearRecognizedIdentifier()
        )
    }

}
