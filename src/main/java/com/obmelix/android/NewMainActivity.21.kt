package com.obmelix.android

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.os.Build
import android.os.Parcelable
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

class NewMainActivity : AppCompatActivity(), HomeFragment.Host, QueryFragment.Host, SettingsFragment.Host {
    internal var currentDevice: UsbDevice? = null
    private var activeConnectionMode: DeviceConnectionMode? = null
    private var currentGuideState: DeviceGuideState = DeviceGuideState.NO_DEVICE
    internal var guideHintOverride: String? = null

    private fun showConnectionLimitedGuide() {
        // In serial-line mode with no UsbDevice attached, this guide is not shown and the state
        // stays as it was.
        if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE && currentDevice == null) return
        currentGuideState = DeviceGuideState.CONNECTION_LIMITED
        renderAllStates()
    }

    private fun showPhotosPromptGuide() {
        if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE && currentDevice == null) return
        currentGuideState = DeviceGuideState.PHOTOS_PROMPT
        // The photos prompt clears any earlier hint by setting an empty override.
        guideHintOverride = ""
        renderAllStates()
    }

    private fun showTransientRetryGuide() {
        if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE && currentDevice == null) return
        currentGuideState = DeviceGuideState.TRANSIENT_RETRY
        renderAllStates()
    }

    private fun hideGuide() {
        currentGuideState = DeviceGuideState.HIDDEN
        renderAllStates()
    }

    /**
     * The rawDetected keys are always written; baseInfo keys are added only for non-blank values.
     * linkedMapOf keeps insertion order.
     */
    private fun buildSerialDeviceInfo(rawDetected: SerialDetectedDevice, baseInfo: UltraDeviceBaseInfo?): IosDeviceInfo {
        val extra = linkedMapOf<String, String>().apply {
            put("serial.Source", "Android/UsbSerial")
            put("serial.Mode", "serial_line")
            put("serial.SessionId", rawDetected.sessionId.toString())
            put("serial.RawText", rawDetected.rawText)
            put("base.FirmwareVersion", rawDetected.iBootVersion)
            put("mobilegestalt.HardwareModel", rawDetected.iBootModel)
            put("base.HardwareModel", rawDetected.iBootModel)
            put("derived.CPFM", rawDetected.cpfm)
            // The serial keys are added only when present, but serialNumber below is passed
            // through either way.
            if (rawDetected.hasSerialNumber) {
                put("base.SerialNumber", rawDetected.serialNumber)
                put("mobilegestalt.SerialNumber", rawDetected.serialNumber)
            }
            baseInfo?.deviceModel?.takeIf { it.isNotBlank() }?.let {
                put("base.ProductType", it)
                put("mobilegestalt.ProductType", it)
            }
            baseInfo?.deviceName?.takeIf { it.isNotBlank() }?.let {
                put("mobilegestalt.ProductName", it)
            }
            baseInfo?.softVer?.takeIf { it.isNotBlank() }?.let {
                put("base.ProductVersion", it)
                put("mobilegestalt.ProductVersion", it)
            }
            baseInfo?.buildVer?.takeIf { it.isNotBlank() }?.let {
                put("base.BuildVersion", it)
                put("mobilegestalt.BuildVersion", it)
            }
            baseInfo?.regionInfo?.takeIf { it.isNotBlank() }?.let {
                put("mobilegestalt.RegionInfo", it)
                put("base.RegionInfo", it)
            }
        }
        // Placeholder names coming back in baseInfo are ignored so the iBoot model is used
        // instead; only when that is blank does the placeholder come back.
        return IosDeviceInfo(
            deviceName = baseInfo?.deviceName?.takeIf { it.isNotBlank() && it != "串口识别设备" && it != "工程线识别设备" }
                ?: rawDetected.iBootModel.ifBlank { "串口识别设备" },
            modelIdentifier = baseInfo?.deviceModel?.takeIf { it.isNotBlank() } ?: rawDetected.iBootModel.ifBlank { "未知型号" },
            productVersion = baseInfo?.softVer?.takeIf { it.isNotBlank() } ?: rawDetected.iBootVersion.ifBlank { "未知系统" },
            buildVersion = "",
            serialNumber = rawDetected.serialNumber,
            imei = "",
            batteryInfo = "串口模式不可用",
            storageTotal = "串口模式不可用",
            storageAvailable = "串口模式不可用",
            memoryInfo = "串口模式不可用",
            rawInfo = extra
        )
    }

    private fun toUsbApiFallbackInfo(device: UsbDevice, fd: Int): IosDeviceInfo {
        // Any exception while reading a USB string becomes an empty string, so the fallback info
        // is always built.
        val safeSerial = runCatching { device.serialNumber.orEmpty() }.getOrDefault("")
        val safeManufacturer = runCatching { device.manufacturerName.orEmpty() }.getOrDefault("")
        val safeProduct = runCatching { device.productName.orEmpty() }.getOrDefault("")
        val displayName = safeProduct.ifBlank { safeManufacturer.ifBlank { "USB Device" } }
        // vendorId 10 and productId 255 give "0x000a:0x00ff".
        val vidPid = String.format(Locale.US, "0x%04x:0x%04x", device.vendorId, device.productId)
        val usbClass = "class=${device.deviceClass} sub=${device.deviceSubclass} proto=${device.deviceProtocol} fd=$fd"
        val rawInfo = linkedMapOf(
            "Source" to "Android/UsbManager",
            "DeviceName" to device.deviceName,
            "VendorId" to String.format(Locale.US, "0x%04x", device.vendorId),
            "ProductId" to String.format(Locale.US, "0x%04x", device.productId),
            "Manufacturer" to safeManufacturer,
            "ProductName" to safeProduct,
            "SerialNumber" to safeSerial
        )
        // In this fallback the USB serial goes into buildVersion and serialNumber stays "N/A".
        return IosDeviceInfo(
            deviceName = displayName,
            modelIdentifier = vidPid,
            productVersion = usbClass,
            buildVersion = safeSerial.ifBlank { "N/A" },
            serialNumber = "N/A",
            imei = "N/A",
            batteryInfo = "未知",
            storageTotal = "未知",
            storageAvailable = "未知",
            memoryInfo = "N/A",
            rawInfo = rawInfo
        )
    }

    private fun toIosDeviceInfo(
        info: NativeIdeviceReadResult,
        usbDevice: UsbDevice?,
        fd: Int
    ): IosDeviceInfo {
        val raw = info.rawInfoText
        val kv = linkedMapOf<String, String>()
        raw.lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .forEach { line ->
                val idx = line.indexOf(':')
                // Skips lines with no colon or an empty key (idx <= 0) and lines whose colon is
                // the last character (empty value). "ProductType: X" gives key "ProductType",
                // value "X"; a repeated key keeps the later value.
                if (idx <= 0 || idx >= line.lastIndex) {
                    return@forEach
                }
                val key = line.substring(0, idx).trim()
                val value = line.substring(idx + 1).trim()
                kv[key] = value
            }

        // raw 无法产出 key-value 时，回退到 UsbApi 采集。
        if (kv.isEmpty() && usbDevice != null) {
            return toUsbApiFallbackInfo(usbDevice, fd)
        }

        // Returns the first non-blank argument; whitespace-only strings count as blank.
        fun pick(primary: String, alt: String = "", fallback: String = ""): String {
            if (primary.isNotBlank()) return primary
            if (alt.isNotBlank()) return alt
            return fallback
        }

        // The name alone falls back to the USB product name before the fixed default.
        val rawName = pick(info.deviceName, usbDevice?.productName.orEmpty(), "iOS Device")
        val rawModel = pick(info.productType, fallback = "未知型号")
        val rawVersion = pick(info.productVersion, fallback = "未知系统")
        val rawUdid = pick(info.udid, fallback = "N/A")
        val rawSerial = pick(info.serialNumber, fallback = "N/A")
        val rawImei = pick(info.imei, fallback = "不可用(未获取到IMEI)")
        val rawBatteryInfo = pick(info.batteryInfo, fallback = "未知")
        val rawStorageTotal = pick(info.storageTotal, fallback = "未知")
        val rawStorageAvailable = pick(info.storageAvailable, fallback = "未知")
        val rawMemoryInfo = pick(info.memoryInfo, fallback = "未知")
        // buildVersion carries the UDID here, not a build string.
        return IosDeviceInfo(
            deviceName = rawName,
            modelIdentifier = rawModel,
            productVersion = rawVersion,
            buildVersion = rawUdid,
            serialNumber = rawSerial,
            imei = rawImei,
            batteryInfo = rawBatteryInfo,
            storageTotal = rawStorageTotal,
            storageAvailable = rawStorageAvailable,
            memoryInfo = rawMemoryInfo,
            rawInfo = kv
        )
    }

    private fun nowMs(): Long = System.currentTimeMillis()

    private fun logi(message: String) {
        Log.i("NewMainActivity", message)
    }

    internal fun loge(message: String) {
        Log.e("NewMainActivity", message)
    }

    internal fun logw(message: String) {
        Log.w("NewMainActivity", message)
    }

    private fun fmtMs(ms: Long): String {
        // 999 gives "999ms" and 1500 gives "1.50s". No Locale is given, so the decimal separator
        // follows the device locale.
        return if (ms < 1000L) "${ms}ms" else "${String.format("%.2f", ms / 1000.0)}s"
    }

    private fun logTiming(stage: String, startMs: Long) {
        val cost = nowMs() - startMs
        logi("[耗时] $stage 用时 ${fmtMs(cost)}")
    }

    private fun logUsbReenum(message: String) {
        logi("[USB-Reenum] $message")
    }

    private fun logUsbPermission(message: String) {
        logi("[USB-Permission] $message")
    }

    /**
     * Trims each value and skips blanks and the placeholder texts used elsewhere in this class.
     * Returns "" when nothing is left.
     */
    private fun firstMeaningful(vararg values: String?): String {
        for (value in values) {
            val text = value?.trim().orEmpty()
            if (text.isBlank()) continue
            if (text == "N/A" || text == "未知" || text == "串口模式不可用" || text == "串口识别设备" || text == "工程线识别设备" || text == "不能获取") continue
            return text
        }
        return ""
    }

    private fun usbDeviceCompat(intent: Intent): UsbDevice? {
        // API 33+ uses the typed lookup; older releases use the untyped call, and the safe cast
        // gives null when the extra is not a UsbDevice.
        return if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra("device", UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>("device") as? UsbDevice
        }
    }

    internal fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    private enum class AccountLoginStatus {
        LOGGED_IN,
        NOT_LOGGED_IN,
        AUTH_INVALID
    }

    companion object
}
