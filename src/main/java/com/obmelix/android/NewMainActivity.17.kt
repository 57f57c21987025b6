package com.obmelix.android

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.hoho.android.usbserial.driver.UsbSerialProber
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NewMainActivity : AppCompatActivity(), HomeFragment.Host, QueryFragment.Host, SettingsFragment.Host {

    lateinit var appPrefs: AppPrefs
    private lateinit var usbManager: UsbManager
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Intents without a device are ignored.
            @Suppress("DEPRECATION")
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> if (device.vendorId == appleVendorId) {
                    lastUsbAttachedAtMs = nowMs()
                    handleAppleDevice(device)
                }
                getUsbPermissionAction() -> if (device.vendorId == appleVendorId &&
                    intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                ) {
                    handleAppleDevice(device)
                }
                // Detach clears the pending request only if it belongs to this same device
                // instance.
                UsbManager.ACTION_USB_DEVICE_DETACHED -> clearPendingPermissionRequest(device)
            }
        }
    }

    private val appleVendorId = 0x05AC

    private var permissionWaitJob: Job? = null
    lateinit var currentDevice: UsbDevice
    private var currentDeviceInfo: IosDeviceInfo? = null
    private var currentBaseInfo: UltraDeviceBaseInfo? = null
    private var currentLockInfo: UltraDeviceLockInfo? = null
    private var builtInMergedQueryResult: UltraQueryQueryResult? = null
    var queryResults: List<UltraQueryQueryResult> = emptyList()
    private var templateList: List<UltraQueryTemplate> = emptyList()
    private var queryIdentifierDraft: String? = null
    private var activeConnectionMode: DeviceConnectionMode? = null
    @Volatile
    private var isReadInProgress: Boolean = false
    @Volatile
    private var awaitingReenumerationAfterConfigSwitch: Boolean = false
    @Volatile
    private var lastPermissionRequestAtMs: Long = 0L
    @Volatile
    private var pendingPermissionDeviceKey: String? = null
    @Volatile
    private var lastUsbAttachedAtMs: Long = 0L
    private val permissionRequestDebounceMs = 0L
    @Volatile
    private var pendingReadRetryAfterReconnect: Boolean = false

    private fun buildLabelRenderModel(): LabelTemplateRenderer.RenderModel {
        // Normalized twice so that the fallback identifier gets the same normalization as a typed
        // draft.
        val resolvedIdentifier = normalizedIdentifierValue(
            normalizedIdentifierValue(queryIdentifierDraft).ifBlank {
                currentDeviceInfo?.let(DeviceInfoFormatter::resolveBestIdentifier).orEmpty()
            }
        )
        // The base-info version wins, and a product version containing "iboot" is rejected; if
        // neither is usable the result is empty.
        val softVersion = currentBaseInfo?.softVer?.takeIf { it.isNotBlank() }
            ?: currentDeviceInfo?.productVersion?.takeIf { it.isNotBlank() && !it.contains("iboot", ignoreCase = true) }
            .orEmpty()
        return LabelTemplateRenderer.RenderModel(
            currentDeviceInfo,
            resolvedIdentifier,
            buildPrintableLabelResults(),
            builtInMergedQueryResult,
            softVersion,
            currentBaseInfo,
            currentLockInfo
        )
    }

    private fun buildPrintableLabelResults(): List<UltraQueryQueryResult> {
        // The merged built-in result is listed first, but only when its raw text contains one of
        // the two keywords.
        val preferredBuiltIn = builtInMergedQueryResult?.takeIf {
            it.rawResult.contains("锁") || it.rawResult.contains("运营商")
        }
        return buildList {
            preferredBuiltIn?.let(::add)
            addAll(queryResults)
        }
    }

    private fun resolveSelectedTemplate(): UltraQueryTemplate {
        // Falls back to the first cached template, then to the first default template; the last
        // step throws if the defaults are empty.
        return templateList.firstOrNull { it.name == appPrefs.selectedTemplateName }
            ?: templateList.firstOrNull()
            ?: UltraQueryTemplateCache.defaultTemplates().first()
    }

    private fun buildQueryResultCopyText(showRawResult: Boolean): String {
        val deviceInfo = currentDeviceInfo
        val displayResults = buildDisplayQueryResults()
        val identifierText = normalizedIdentifierValue(
            normalizedIdentifierValue(queryIdentifierDraft).ifBlank {
                deviceInfo?.let(DeviceInfoFormatter::resolveBestIdentifier).orEmpty()
            }
        )
        val deviceText = deviceInfo?.let {
            DeviceInfoFormatter.bestDeviceTitle(
                it,
                isSerialMode = activeConnectionMode == DeviceConnectionMode.SERIAL_LINE
            )
        } ?: "未识别设备"
        return buildString {
            append("设备名称: ")
            append(deviceText)
            append("\n查询标识: ")
            append(if (identifierText.isBlank()) "不能获取" else identifierText)
            append("\n结果模式: ")
            append(if (showRawResult) "原始结果" else "格式化结果")
            append("\n\n")
            // Entries are numbered from 1 and separated by a blank line, with none after the last
            // one.
            displayResults.forEachIndexed { index, result ->
                append(index + 1)
                append(". ")
                append(result.serviceName)
                if (result.serviceIdentifier.isNotBlank()) {
                    append(" (#")
                    append(result.serviceIdentifier)
                    append(")")
                }
                append(" - ")
                append(result.statusText)
                append('\n')
                append(QueryResultHtmlFormatter.toPlainText(result, showRawResult))
                if (index != displayResults.lastIndex) {
                    append("\n\n")
                }
            }
        }
    }

    private fun registerUsbReceiver() {
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(getUsbPermissionAction())
        }
        // API 33 requires an explicit export flag; NOT_EXPORTED still receives the system USB
        // broadcasts and this app's own permission broadcast.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(
                usbReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(usbReceiver, filter)
        }
    }

    private fun scanExistingAppleDevices() {
        // probeDevice returns null when no usb-serial driver matches, so only Apple devices
        // without a serial driver are picked, and only the first of them.
        val device = usbManager.deviceList.values.firstOrNull {
            it.vendorId == appleVendorId &&
                UsbSerialProber.getDefaultProber().probeDevice(it) == null
        }
        if (device != null) {
            lastUsbAttachedAtMs = nowMs()
            logi("[耗时] >>> 扫描到现有 Apple 设备 device=${device.deviceName}，流程开始")
            handleAppleDevice(device)
        }
    }

    private fun handleAppleDevice(device: UsbDevice) {
        currentDevice = device
        if (usbManager.hasPermission(device)) {
            permissionWaitJob?.cancel()
            permissionWaitJob = null
            clearPendingPermissionRequest(device)
            val modeForDevice = detectAppleUsbMode(device)
            // The reading guide is shown only in NORMAL mode; other modes connect without it.
            if (modeForDevice == AppleUsbMode.NORMAL) {
                showReadingGuide()
            }
            openConnection(device)
        } else {
            showUsbPermissionGuide()
            scheduleGuideAutoRetry()
            // During a reconnect, a read or a config-switch re-enumeration, the permission may
            // come back by itself, so permission is polled every 100 ms for 1.2 s (about 12
            // checks) before asking.
            if (pendingReadRetryAfterReconnect || isReadInProgress || isAwaitingConfigSwitchReenumeration()) {
                permissionWaitJob?.cancel()
                // Give the system a short window to restore permission on its own before asking explicitly.
                permissionWaitJob = lifecycleScope.launch {
                    val monitorStartAt = System.currentTimeMillis()
                    while (System.currentTimeMillis() - monitorStartAt < 1_200L) {
                        if (usbManager.hasPermission(device)) {
                            logUsbPermission("重枚举后成功自动恢复 USB 权限: ${device.deviceName}")
                            openConnection(device)
                            permissionWaitJob = null
                            return@launch
                        }
                        delay(100L)
                    }

                    // Once the window expires, the re-enumeration flag is cleared so the next
                    // attach is treated as a fresh device.
                    if (!usbManager.hasPermission(device)) {
                        if (awaitingReenumerationAfterConfigSwitch) {
                            logUsbPermission("重枚举自动恢复窗口已过，转入显式 USB 权限恢复: ${device.deviceName}")
                        }
                        clearConfigSwitchReenumerationState()
                        logUsbPermission("自动恢复未成功，发起 USB 权限请求: ${device.deviceName}")
                        requestUsbPermissionWithDebounce(device)
                    }
                    permissionWaitJob = null
                }
                return
            }
            permissionWaitJob?.cancel()
            permissionWaitJob = null
            logUsbPermission("全新设备接入，立刻发起 USB 权限请求: ${device.deviceName}")
            requestUsbPermissionWithDebounce(device)
        }
    }

    private fun requestUsbPermissionWithDebounce(device: UsbDevice) {
        if (usbManager.hasPermission(device)) {
            return
        }

        val key = usbDeviceInstanceKey(device)
        val nowMs = System.currentTimeMillis()
        // A repeat request is skipped only for the same device instance within the debounce window
        // of its last request.
        if (pendingPermissionDeviceKey == key && nowMs - lastPermissionRequestAtMs < permissionRequestDebounceMs) {
            return
        }

        val pendingIntent = PendingIntent.getBroadcast(
            this,
            1,
            Intent(getUsbPermissionAction()).setPackage(packageName),
            if (Build.VERSION.SDK_INT >= 31) {
                // From API 31 a mutability flag is required, and it must be mutable because
                // UsbManager adds EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the fired intent;
                // the receiver reads both.
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )
        pendingPermissionDeviceKey = key
        lastPermissionRequestAtMs = nowMs
        logi(
            "[耗时] 发起 USB 权限请求 device=${device.deviceName} " +
                "vid=0x${device.vendorId.toString(16)} pid=0x${device.productId.toString(16)}"
        )
        usbManager.requestPermission(device, pendingIntent)
    }

    private fun clearPendingPermissionRequest(device: UsbDevice?) {
        // A null device clears any pending request unconditionally.
        if (device == null) {
            pendingPermissionDeviceKey = null
            return
        }
        val key = usbDeviceInstanceKey(device)
        if (pendingPermissionDeviceKey == key) {
            pendingPermissionDeviceKey = null
        }
    }

    private fun usbDeviceInstanceKey(device: UsbDevice): String {
        // The key includes deviceId, which changes whenever the device re-enumerates, so a
        // replugged or reconfigured device counts as a new request target.
        return "${device.deviceName}|${device.deviceId}|${device.vendorId}|${device.productId}"
    }

}
