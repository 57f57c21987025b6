package com.obmelix.android

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewMainActivity : AppCompatActivity(), HomeFragment.Host, QueryFragment.Host, SettingsFragment.Host {

    private var currentDeviceInfo: IosDeviceInfo? = null
    private var serviceList: List<UltraQueryService>? = null
    private val selectedServiceIds = LinkedHashSet<Int>()
    private lateinit var activeConnectionMode: DeviceConnectionMode
    private lateinit var serialLinkState: SerialLinkState
    private lateinit var serialHintOverride: String
    private lateinit var currentGuideState: DeviceGuideState
    lateinit var guideHintOverride: String

    private val serialParser = SerialLineStreamParser()

    private var serialReadJob: Job? = null
    private var permissionWaitJob: Job? = null

    @Volatile
    private var isReadInProgress = false
    @Volatile
    private var pendingReadAfterUsbReady = false
    @Volatile
    private var pendingReadRetryAfterReconnect = false
    @Volatile
    private var ignoreCurrentReadResultBecauseReenumeration = false
    @Volatile
    private var sawUsbReenumerationDuringRead = false
    @Volatile
    private var lastSerialPermissionRequestAtMs = 0L
    private var pendingSerialPermissionDeviceKey: String? = null
    private val permissionRequestDebounceMs = 1200L

    private lateinit var appPrefs: AppPrefs

    private lateinit var usbManager: UsbManager
    private var currentSerialDriver: UsbSerialDriver? = null
    private var currentSerialDevice: UsbDevice? = null
    private var currentSerialPort: UsbSerialPort? = null
    private var currentSerialConnection: UsbDeviceConnection? = null

    private fun applyServiceCatalog(services: List<UltraQueryService>) {
        serviceList = services
        appPrefs.cachedServiceCount = services.size
        appPrefs.lastServiceSyncAtMs = System.currentTimeMillis()
        selectedServiceIds.retainAll(services.map(UltraQueryService::id).toSet())
        appPrefs.saveSelectedServiceIds(selectedServiceIds)
    }

    /**
     * Only the first driver found is used; any further serial devices are ignored by this scan.
     */
    private fun scanExistingSerialDevices(forcePermissionPrompt: Boolean) {
        val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)
        if (drivers.isEmpty()) {
            // With no drivers, state is reset only when serial mode has no recorded device, so a
            // known device keeps its current state.
            if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE && currentSerialDevice == null) {
                activeConnectionMode = DeviceConnectionMode.NONE
                serialLinkState = SerialLinkState.IDLE
                serialHintOverride = ""
                renderAllStates()
            }
            return
        }
        val driver = drivers.first()
        val device = driver.device
        // Same device with a port already open: only the mode is restored, with no reconnect and
        // no new permission prompt.
        if (currentSerialDevice?.deviceId == device.deviceId && currentSerialPort != null) {
            activeConnectionMode = DeviceConnectionMode.SERIAL_LINE
            return
        }
        currentSerialDriver = driver
        currentSerialDevice = device
        enterSerialMode()
        serialLinkState = SerialLinkState.CONNECTING
        serialHintOverride = "已识别到工程线设备，正在准备连接..."
        renderAllStates()
        if (!usbManager.hasPermission(device)) {
            serialLinkState = SerialLinkState.WAITING_PERMISSION
            serialHintOverride = "请在安卓系统 USB 权限弹窗中允许当前工程线设备。"
            renderAllStates()
            // Without forcePermissionPrompt, a prompt is shown only while no port is open.
            if (forcePermissionPrompt || currentSerialPort == null) {
                requestSerialPermissionWithDebounce(device)
            }
            return
        }
        checkWhitelistAndConnectSerial(device)
    }

    private fun shouldIgnoreUsbDevice(device: UsbDevice): Boolean {
        val vendorId = device.vendorId
        val productId = device.productId
        if ((vendorId to productId) in usbBlacklist) {
            fun int2Str(n: Int) = Integer.toHexString(n).uppercase()
            logi("[USB-Filter] Ignoring blacklisted device: vid=0x${int2Str(vendorId)}, pid=0x${int2Str(productId)}")
            return true
        }
        return false
    }

    private fun handleSerialUsbDeviceAttached(device: UsbDevice) {
        val driver = UsbSerialProber.getDefaultProber().probeDevice(device) ?: return
        currentSerialDriver = driver
        currentSerialDevice = device
        enterSerialMode()
        serialLinkState = SerialLinkState.CONNECTING
        serialHintOverride = "已识别到工程线设备，正在准备连接..."
        renderAllStates()
        if (!usbManager.hasPermission(device)) {
            serialLinkState = SerialLinkState.WAITING_PERMISSION
            serialHintOverride = "请在安卓系统 USB 权限弹窗中允许当前工程线设备。"
            renderAllStates()
            requestSerialPermissionWithDebounce(device)
            return
        }
        checkWhitelistAndConnectSerial(device)
    }

    private fun checkWhitelistAndConnectSerial(device: UsbDevice) {
        currentSerialDevice = device
        openSerialConnection(device)
    }

    private fun enterSerialMode() {
        // Already in serial mode: only the guide is hidden, so jobs and read flags stay untouched
        // when scan, attach and open each call this.
        if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE) {
            currentGuideState = DeviceGuideState.HIDDEN
            guideHintOverride = ""
            return
        }
        cancelGuideAutoRetry()
        cancelPendingAutoRead()
        permissionWaitJob?.cancel()
        permissionWaitJob = null
        isReadInProgress = false
        pendingReadAfterUsbReady = false
        pendingReadRetryAfterReconnect = false
        sawUsbReenumerationDuringRead = false
        clearConfigSwitchReenumerationState()
        // Set to true on every switch into serial mode, after the other read flags are cleared.
        ignoreCurrentReadResultBecauseReenumeration = true
        activeConnectionMode = DeviceConnectionMode.SERIAL_LINE
        currentGuideState = DeviceGuideState.HIDDEN
        guideHintOverride = ""
    }

    private fun requestSerialPermissionWithDebounce(device: UsbDevice) {
        if (usbManager.hasPermission(device)) return
        val deviceKey = usbDeviceInstanceKey(device)
        val now = System.currentTimeMillis()
        // The same device asked again within 1200 ms is skipped, so back-to-back scan and attach
        // events do not stack dialogs. A request at 1000 ms blocks one at 2000 ms but allows one
        // at 2300 ms. A different device is asked at once.
        if (pendingSerialPermissionDeviceKey == deviceKey && now - lastSerialPermissionRequestAtMs < permissionRequestDebounceMs) {
            return
        }
        // Fixed request code 2 with FLAG_UPDATE_CURRENT reuses one PendingIntent. From Android 12
        // the mutability flag is required, and it must be mutable so the system can add the device
        // and grant result to the intent.
        val permissionIntent = PendingIntent.getBroadcast(
            this,
            2,
            Intent(getUsbPermissionAction()).setPackage(packageName),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )
        pendingSerialPermissionDeviceKey = deviceKey
        lastSerialPermissionRequestAtMs = now
        usbManager.requestPermission(device, permissionIntent)
    }

    private fun clearPendingSerialPermissionRequest(device: UsbDevice?) {
        if (device == null) {
            pendingSerialPermissionDeviceKey = null
            return
        }
        val deviceKey = usbDeviceInstanceKey(device)
        // Only a matching key is cleared, so a result for another device leaves the pending
        // request's debounce in place.
        if (pendingSerialPermissionDeviceKey == deviceKey) {
            pendingSerialPermissionDeviceKey = null
        }
    }

    private fun openSerialConnection(device: UsbDevice) {
        // The stored driver is reused only for the same deviceId. If no driver or no port is
        // found, this returns with state unchanged.
        val driver = currentSerialDriver?.takeIf { it.device.deviceId == device.deviceId }
            ?: UsbSerialProber.getDefaultProber().probeDevice(device)
            ?: return
        val port = driver.ports.firstOrNull() ?: return
        // Driver and device are stored after this close, because it is called with clearDeviceData
        // = true.
        closeSerialConnection(clearDeviceData = true, render = false)
        currentSerialDriver = driver
        currentSerialDevice = device
        enterSerialMode()
        resetSerialMonitor()
        serialLinkState = SerialLinkState.CONNECTING
        serialHintOverride = "正在打开设备并等待数据流。"
        renderAllStates()
        val connection = usbManager.openDevice(device)
        if (connection == null) {
            serialLinkState = SerialLinkState.ERROR
            serialHintOverride = "连接失败，请确认已授权并重试。"
            renderAllStates()
            return
        }
        try {
            port.open(connection)
            // 115200 baud, 8 data bits, 1 stop bit, no parity.
            port.setParameters(115200, 8, 1, UsbSerialPort.PARITY_NONE)
            // Port and connection are stored only after open and setParameters succeed. The read
            // loop's identity check and the scan's already-connected check then see only a
            // configured port.
            currentSerialConnection = connection
            currentSerialPort = port
            serialParser.reset()
            serialParser.startSession("serial_port_opened")
            serialLinkState = SerialLinkState.WAITING_STREAM
            serialHintOverride = "工程线已连接，正在等待苹果设备输出数据。"
            renderAllStates()
            startSerialReadLoop(port, device)
        } catch (error: Throwable) {
            // The port's own close error is ignored so the connection is still closed.
            runCatching { port.close() }
            connection.close()
            currentSerialConnection = null
            currentSerialPort = null
            serialLinkState = SerialLinkState.ERROR
            serialHintOverride = "连接失败: ${error.message.orEmpty().ifBlank { "请重新插拔线材后重试" }}"
            renderAllStates()
        }
    }

    private fun startSerialReadLoop(port: UsbSerialPort, device: UsbDevice) {
        serialReadJob?.cancel()
        serialReadJob = lifecycleScope.launch(Dispatchers.IO) {
            val buffer = ByteArray(4096)
            while (isActive) {
                // Stop once another port has replaced this one.
                if (currentSerialPort !== port) break
                val length = try {
                    // The 500 ms timeout lets the loop recheck cancellation and port identity at
                    // least that often. A length of zero or less means nothing arrived.
                    port.read(buffer, 500)
                } catch (error: Throwable) {
                    withContext(Dispatchers.Main) {
                        onSerialBytesReadError(port = port, device = device, error = error)
                    }
                    break
                }
                if (length <= 0) continue
                val chunkText = String(buffer, 0, length, Charsets.UTF_8)
                // Parser and UI state are touched only on Main. Reading waits until each chunk is
                // consumed, so chunks are handled in order.
                withContext(Dispatchers.Main) { consumeSerialChunk(chunkText) }
            }
        }
    }

    private fun consumeSerialChunk(chunkText: String) {
        appendSerialMonitorText(chunkText)
        val previousSessionId = serialParser.currentSessionId()
        // The session id is compared before and after the chunk to tell whether this chunk started
        // a new session.
        val detected = serialParser.onChunk(chunkText)
        val currentSessionId = serialParser.currentSessionId()
        if (detected != null) {
            handleSerialDetectedDevice(detected)
            return
        }
        if (currentDeviceInfo == null) {
            serialLinkState = SerialLinkState.READING
            serialHintOverride = "已检测到数据流，正在提取序列号和 iBoot 信息。"
            renderAllStates()
            return
        }
        // With a result already shown, state changes only when a new session starts, so the result
        // stays until a new serial is detected.
        if (currentSessionId != previousSessionId) {
            serialLinkState = SerialLinkState.READING
            serialHintOverride = "已检测到新的工程线数据流，当前识别结果会保持，直到识别到新的序列号。"
            renderAllStates()
        }
    }

    companion object {
        // Vendor/product id pairs that are never handled as serial devices.
        private val usbBlacklist = setOf(1452 to 6273)
    }
}
