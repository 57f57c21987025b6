/*
 * Stand-in for the native library j4usbbridge (libimobiledevice over the USB file descriptor),
 * which has no code under Robolectric: shadows of NativeIdeviceBridge and NativeUsbBridge that
 * answer for the iPhone StandInUsb plugged in and the app opened (found by its file descriptor),
 * from that device's description file. A locked or untrusted phone answers every call with the
 * errorCode and message its file gives; no device behind the descriptor gives the library's
 * "device not found" failure.
 */
package stubs.device

import com.obmelix.android.NativeIdeviceActionResult
import com.obmelix.android.NativeIdeviceBridge
import com.obmelix.android.NativeIdeviceReadResult
import com.obmelix.android.NativeProbeResult
import com.obmelix.android.NativeUsbBridge
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(NativeIdeviceBridge::class)
class ShadowNativeIdeviceBridge {
    @Implementation
    fun readDetailedInfo(fd: Int, socketPath: String, configDir: String): NativeIdeviceReadResult {
        val phone = phoneAt(fd) ?: return NativeIdeviceReadResult(
            false, NO_DEVICE, "", "", "", "", "", "", "", "", "", "", "", NO_DEVICE_CODE, "",
        )
        val errorCode = phone.text("result.errorCode").toIntOrNull() ?: 0
        return NativeIdeviceReadResult(
            success = errorCode == 0,
            message = phone.text("result.message"),
            deviceName = phone.text("result.deviceName"),
            productType = phone.text("result.productType"),
            productVersion = phone.text("result.productVersion"),
            udid = phone.text("result.udid"),
            serialNumber = phone.text("result.serialNumber"),
            imei = phone.text("result.imei"),
            batteryInfo = phone.text("result.batteryInfo"),
            storageTotal = phone.text("result.storageTotal"),
            storageAvailable = phone.text("result.storageAvailable"),
            memoryInfo = phone.text("result.memoryInfo"),
            rawInfoText = phone.body.joinToString("\n"),
            errorCode = errorCode,
            debugLogText = "stand-in read fd=$fd socket=$socketPath",
        )
    }

    @Implementation
    fun performDeviceAction(fd: Int, socketPath: String, configDir: String, actionName: String): NativeIdeviceActionResult {
        val phone = phoneAt(fd) ?: return NativeIdeviceActionResult(false, NO_DEVICE, NO_DEVICE_CODE, "")
        val errorCode = phone.text("result.errorCode").toIntOrNull() ?: 0
        if (errorCode != 0) return NativeIdeviceActionResult(false, phone.text("result.message"), errorCode, "")
        StandInUsb.recordCommand(StandInUsb.deviceForFd(fd)!!, actionName)
        return NativeIdeviceActionResult(true, phone.setting("action.$actionName") ?: actionName, 0, "")
    }

    @Implementation
    fun probeJailbreakOnly(fd: Int, socketPath: String, configDir: String, udidHint: String): String {
        val phone = phoneAt(fd) ?: return "越狱探测失败: $NO_DEVICE"
        return phone.bodyValue("jailbreak.Status") ?: "越狱探测失败: ${phone.text("result.message")}"
    }

    private fun phoneAt(fd: Int): DeviceDescription? =
        StandInUsb.deviceForFd(fd)?.let(StandInUsb::description)?.takeIf { it.kind == DeviceDescription.Kind.IPHONE }

    private companion object {
        const val NO_DEVICE = "未检测到设备"
        const val NO_DEVICE_CODE = -3
    }
}

@Implements(NativeUsbBridge::class)
class ShadowNativeUsbBridge {
    @Implementation
    fun probeUsbDevice(fd: Int): NativeProbeResult? {
        val device = StandInUsb.deviceForFd(fd) ?: return null
        val interfaces = (0 until device.interfaceCount).map(device::getInterface).joinToString("; ") {
            "if${it.id} class=0x%02x sub=0x%02x proto=0x%02x".format(it.interfaceClass, it.interfaceSubclass, it.interfaceProtocol)
        }
        return NativeProbeResult(
            true, "ok", device.vendorId, device.productId, device.deviceId / 1000, device.deviceId % 1000,
            device.serialNumber.orEmpty(), device.manufacturerName.orEmpty(), device.productName.orEmpty(), interfaces,
        )
    }
}
