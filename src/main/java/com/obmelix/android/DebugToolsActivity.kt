/*
 * Runs a debug screen that finds an attached Apple USB device, gets USB permission, opens a
 * connection and passes its file descriptor to a native reader, then shows the result or a guide
 * card that matches the failure. A broadcast receiver sends attach, detach and permission events
 * into handleAppleDevice and openConnection, and readDeviceInfo runs each read in a lifecycleScope
 * coroutine. Volatile flags and deviceReadGeneration link reads to reconnects: clearConnection
 * bumps the generation, so a read started on an older connection drops its result. Guide states
 * start repeating auto-read jobs, which run until a success, a disconnect or a failure that needs
 * the user cancels them. Each log line goes to the on-screen log and to a per-session file.
 */
package com.obmelix.android

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.obmelix.android.databinding.ActivityDebugToolsBinding
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One activity owns the whole USB lifecycle. Every view update and most state changes happen on
 * the main thread, and only the fd check, runtime preparation and native read move to
 * Dispatchers.IO.
 */
class DebugToolsActivity : AppCompatActivity() {

    /**
     * Set in onCreate before the receiver is registered or anything is logged, because appendLog
     * writes into this binding.
     */
    private lateinit var binding: ActivityDebugToolsBinding
    /**
     * Assigned in onCreate. The receiver and every permission and connection helper depend on it,
     * so none of them may run before onCreate.
     */
    private lateinit var usbManager: UsbManager

    /**
     * Can be non-null while currentConnection is null, for example while permission is pending or
     * after a configuration switch closed the connection. The detach handler compares against this
     * device, so it must stay set for those cases.
     */
    private var currentDevice: UsbDevice? = null
    /**
     * Non-null only after openConnection has fully accepted a connection. clearConnection closes
     * it and sets it to null.
     */
    private var currentConnection: UsbDeviceConnection? = null
    /**
     * Set inside the read coroutine. It is cleared in the coroutine's exit paths only when the
     * generation still matches, and clearConnection forces it false.
     */
    @Volatile
    private var isReadInProgress = false
    /**
     * Set when a read is asked for with no open connection. The next openConnection consumes it
     * and starts the delayed read.
     */
    @Volatile
    private var pendingReadAfterUsbReady = false
    /**
     * Retry budget for reads interrupted by USB re-enumeration. A read that starts with 0 raises
     * it to 1, a reconnect retry spends 1 in openConnection, and a success resets it to 0.
     */
    @Volatile
    private var autoRetryRemaining = 0
    /**
     * Set by the detach handler during a read. openConnection checks it to retry on the new fd,
     * and it also makes the old read drop its result.
     */
    @Volatile
    private var pendingReadRetryAfterReconnect = false
    /**
     * Marks the running read's result as stale. It only takes effect together with
     * pendingReadRetryAfterReconnect.
     */
    @Volatile
    private var ignoreCurrentReadResultBecauseReenumeration = false
    /**
     * Records that a detach happened during the current read, so timeout-style failures are not
     * shown as real errors.
     */
    @Volatile
    private var sawUsbReenumerationDuringRead = false
    /**
     * True from the moment a configuration switch closes the connection until openConnection
     * accepts the re-enumerated device. While it is set, ensureUsbReadyOrHint refuses to read and
     * handleAppleDevice asks for permission at once.
     */
    @Volatile
    private var awaitingReenumerationAfterConfigSwitch = false
    /**
     * Key of the device whose permission request is still waiting for an answer. It is used with
     * the timestamp below to debounce repeated requests.
     */
    @Volatile
    private var pendingPermissionDeviceKey: String? = null
    @Volatile
    private var lastPermissionRequestAtMs: Long = 0L
    /**
     * Incremented by every clearConnection. A read captures it at start and ignores its own result
     * if it has changed, so a closed connection's read cannot touch newer state.
     */
    @Volatile
    private var deviceReadGeneration = 0L
    /**
     * Polls for permission coming back on its own before a dialog is requested. It is cancelled
     * whenever permission is granted or the connection is cleared.
     */
    private var permissionWaitJob: Job? = null
    /**
     * Repeating retry loop that runs while a guide waits for user action. Only one runs at a time.
     */
    private var guideAutoRetryJob: Job? = null
    /**
     * One delayed automatic read. Scheduling a new one cancels the old one.
     */
    private var pendingAutoReadJob: Job? = null
    /**
     * Mirrors the visible guide card. showReadingGuide reads it so it does not hide prompts that
     * need the user to act.
     */
    private var currentGuideState: DeviceGuideState = DeviceGuideState.HIDDEN

    /**
     * Extra pause after a reconnect, applied once no read is in progress, before the retry read
     * starts.
     */
    private val autoRetryDelayAfterReconnectMs = 200L
    /**
     * Within this window, a second permission request for the same device key is skipped.
     */
    private val permissionRequestDebounceMs = 2000L
    /**
     * Wait before the first guide retry, and between later retries.
     */
    private val guideAutoRetryIntervalMs = 1800L
    /**
     * Default wait between a connection becoming ready and the automatic read.
     */
    private val autoReadAfterReadyDelayMs = 240L

    /**
     * Working directory handed to the native reader. It is recreated before each read.
     */
    private val nativeMuxConfigDir: File by lazy { File(filesDir, "native-usbmuxd") }
    /**
     * Its stale copy is deleted before each read, so the native side can create the socket fresh.
     */
    private val nativeMuxSocketFile: File by lazy { File(nativeMuxConfigDir, "usbmuxd.sock") }
    /**
     * Lazy, so the file name is stamped when the first log line is written in onCreate, and one
     * file is used for the whole activity instance.
     */
    private val sessionLogFile: File by lazy { createSessionLogFile() }

    /**
     * HIDDEN means no card is shown. The other states pick the card's text and colours, and
     * whether a retry loop is expected to run.
     */
    private enum class DeviceGuideState {
        HIDDEN,
        USB_PERMISSION,
        READING,
        WAITING_TRUST,
        DEVICE_LOCKED,
        TRUST_DENIED,
        CONNECTION_LIMITED,
        TRANSIENT_RETRY
    }

    /**
     * Package-scoped action, used both in the receiver's filter and in the permission
     * PendingIntent, so the callback reaches only this receiver.
     */
    private val usbPermissionAction: String by lazy { "${packageName}.USB_PERMISSION" }
    private val appleVendorId = 0x05AC

    // USB devices (vendor id to product id) that are ignored
    private val usbBlacklist = setOf(
        0x05AC to 0x1881
    )

    /**
     * Handles all three actions. Any intent without a device extra, or with a blacklisted device,
     * is dropped before the action is checked.
     */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Permission callbacks also need the device extra, because they are matched to the
            // pending request through it.
            val device = intent.usbDeviceCompat() ?: return

            // Blacklist check before any processing
            if (shouldIgnoreUsbDevice(device)) return

            when (intent.action) {
                // A new Apple device wipes old details and shows the reading card at once, before
                // permission or connection is known.
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    if (device.vendorId == appleVendorId) {
                        appendLog("检测到 Apple 设备接入: ${device.deviceName} (pid=0x${device.productId.toString(16)})")

                        // Auto-clear stale device info from any previous connection
                        clearRenderedInfo()
                        showReadingGuide()

                        // Detailed device info for debugging
                        logUsbDeviceDetails(device)

                        // Sets currentDevice and either opens the connection or starts the
                        // permission flow.
                        handleAppleDevice(device)
                    } else {
                        appendLog(AppLogLevel.DEBUG, "检测到非 Apple USB 设备: vid=0x${device.vendorId.toString(16)} pid=0x${device.productId.toString(16)}")
                    }
                }

                // Only the detach of the device being handled counts. When currentDevice is null,
                // every detach is ignored.
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val attachedDevice = currentDevice
                    // Matches by deviceId. A device that re-enumerates gets a new id, so after
                    // clearConnection nulls currentDevice, a later detach of the old id no longer
                    // matches.
                    if (attachedDevice != null && device.deviceId == attachedDevice.deviceId) {
                        clearPendingPermissionRequest(device)
                        appendLog("Apple 设备已断开: ${device.deviceName}")
                        // Only a read that still has retry budget is turned into a pending
                        // reconnect retry. Otherwise the read result is handled normally.
                        if (isReadInProgress && autoRetryRemaining > 0) {
                            sawUsbReenumerationDuringRead = true
                            ignoreCurrentReadResultBecauseReenumeration = true
                            pendingReadRetryAfterReconnect = true
                            appendLog(AppLogLevel.INFO, "检测到读取过程中的 USB 重枚举，等待设备重新接入后自动重试")
                        }
                        // Bumps the generation, so the interrupted read's result is dropped even
                        // when no retry was scheduled.
                        clearConnection()
                        renderDisconnected()
                    }
                }

                // The system sends this through the PendingIntent built in
                // requestUsbPermissionWithDebounce.
                usbPermissionAction -> {
                    // Only handle Apple devices
                    if (device.vendorId != appleVendorId) {
                        appendLog(AppLogLevel.WARN, "USB 授权回调未携带有效的 Apple 设备信息")
                        return
                    }
                    clearPendingPermissionRequest(device)
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    // hasPermission is checked as well, so the connection still opens when the
                    // extra says false but permission is already held.
                    if (granted || usbManager.hasPermission(device)) {
                        permissionWaitJob?.cancel()
                        permissionWaitJob = null
                        appendLog("USB 授权已通过: ${device.deviceName}")
                        showReadingGuide()
                        // openConnection reads pendingReadAfterUsbReady and the retry flags, so a
                        // read that was waiting for permission goes on by itself.
                        openConnection(device)
                    } else {
                        appendLog(AppLogLevel.ERROR, "USB 授权被拒绝！请在系统弹窗中点击'允许'")
                        // Goes before the permission guide, because renderDisconnected hides the
                        // guide card.
                        renderDisconnected()
                        showUsbPermissionGuide()
                    }
                }
            }
        }
    }

    /**
     * The order matters: the views are bound before any logging, the receiver is registered before
     * the scan, and renderDisconnected runs before the scan so it does not hide a guide the scan
     * shows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDebugToolsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        usbManager = getSystemService(Context.USB_SERVICE) as UsbManager

        appendLog(AppLogLevel.DEBUG, "App 启动, ABI=${Build.SUPPORTED_ABIS.joinToString(",")}, SDK=${Build.VERSION.SDK_INT}, 设备=${Build.MODEL}")
        appendLog(AppLogLevel.INFO, "会话日志文件: ${sessionLogFile.absolutePath}")

        setupDeveloperPanel()
        registerUsbReceiver()
        renderDisconnected()
        // Covers a device that was plugged in before the activity started, which produces no
        // attach broadcast.
        scanExistingAppleDevices()
    }

    /**
     * clearConnection closes the connection and bumps the generation, so a read still finishing is
     * ignored.
     */
    override fun onDestroy() {
        unregisterReceiver(usbReceiver)
        clearConnection()
        super.onDestroy()
    }

    /**
     * In non-debuggable builds the panel is hidden and the buttons get no listeners, so reads only
     * start automatically.
     */
    private fun setupDeveloperPanel() {
        val isDebugBuild = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        binding.layoutDeveloperPanel.visibility = if (isDebugBuild) View.VISIBLE else View.GONE

        if (!isDebugBuild) return

        binding.btnReadInfo.setOnClickListener { readDeviceInfo() }

        binding.btnCopyLog.setOnClickListener { copyLogToClipboard() }

        binding.btnClearLog.setOnClickListener { binding.tvLog.text = "" }
    }

    /**
     * Records the state before drawing, so later calls to showReadingGuide can see which card is
     * up. Color.parseColor throws IllegalArgumentException on a bad string, so only valid hex
     * literals are passed.
     */
    private fun showGuide(
        state: DeviceGuideState,
        title: String,
        body: String,
        footer: String,
        accentColor: String,
        cardColor: String,
        badgeText: String,
        showProgress: Boolean
    ) {
        currentGuideState = state
        binding.cardGuide.visibility = View.VISIBLE
        binding.tvGuideTitle.text = title
        binding.tvGuideBody.text = body
        binding.tvGuideFooter.text = footer
        binding.tvGuideBadge.text = badgeText
        binding.progressGuide.visibility = if (showProgress) View.VISIBLE else View.GONE

        val accent = Color.parseColor(accentColor)
        val card = Color.parseColor(cardColor)
        binding.viewGuideAccent.setBackgroundColor(accent)
        binding.progressGuide.indeterminateTintList = ColorStateList.valueOf(accent)
        binding.cardGuide.setCardBackgroundColor(card)
        binding.cardGuide.strokeColor = accent
    }

    /**
     * Sets the state to HIDDEN as well, so the next showReadingGuide is not blocked.
     */
    private fun hideGuide() {
        currentGuideState = DeviceGuideState.HIDDEN
        binding.cardGuide.visibility = View.GONE
    }

    private fun showUsbPermissionGuide() {
        showGuide(
            state = DeviceGuideState.USB_PERMISSION,
            title = "等待安卓授权 USB 访问",
            body = "请在当前安卓手机的系统弹窗中点击“允许”，让 ObmeLix 接管这台 iPhone/iPad 的 USB 连接。",
            footer = "授权通过后，App 会自动继续读取。",
            accentColor = "#D7882E",
            cardColor = "#FFF7EA",
            badgeText = "等待授权",
            showProgress = true
        )
    }

    /**
     * Keeps the trust and unlock cards on screen during reconnects and retries, so the user still
     * sees what to do. All other states are replaced by the reading card.
     */
    private fun showReadingGuide() {
        if (currentGuideState == DeviceGuideState.WAITING_TRUST || currentGuideState == DeviceGuideState.DEVICE_LOCKED) {
            return
        }
        showGuide(
            state = DeviceGuideState.READING,
            title = "正在自动读取设备信息",
            body = "已检测到 Apple 设备，正在建立会话并采集详细信息，请保持线材连接稳定。",
            footer = "如果设备需要信任或解锁，这里会自动切换为对应指引。",
            accentColor = "#2E7D6B",
            cardColor = "#ECFAF4",
            badgeText = "自动处理中",
            showProgress = true
        )
    }

    private fun showWaitingTrustGuide() {
        showGuide(
            state = DeviceGuideState.WAITING_TRUST,
            title = "等待 Apple 设备点击“信任”",
            body = "请查看 iPhone/iPad 屏幕，点击“信任此电脑”；如果系统要求输入锁屏密码，请一并完成。",
            footer = "完成信任后，这个提示会自动消失，App 会继续读取。",
            accentColor = "#C57B2E",
            cardColor = "#FFF4E6",
            badgeText = "需要用户操作",
            showProgress = true
        )
    }

    private fun showLockedGuide() {
        showGuide(
            state = DeviceGuideState.DEVICE_LOCKED,
            title = "等待解除锁屏",
            body = "请点亮并解锁 iPhone/iPad，保持屏幕常亮。锁屏状态下，系统不会开放完整的配对与读取能力。",
            footer = "设备解锁后，App 会自动继续尝试读取。",
            accentColor = "#9B6EF3",
            cardColor = "#F4EEFF",
            badgeText = "等待解锁",
            showProgress = true
        )
    }

    /**
     * This card and the connection-limited card stop the progress spinner. Their callers also
     * cancel the retry loop, because the code does not retry these cases on its own.
     */
    private fun showTrustDeniedGuide() {
        showGuide(
            state = DeviceGuideState.TRUST_DENIED,
            title = "信任已被拒绝",
            body = "Apple 设备端拒绝了本次信任请求。请重新插拔线材，并在设备上点击“信任”，不要点击“不信任”。",
            footer = "重新连接后，App 会再次自动尝试配对。",
            accentColor = "#C74A49",
            cardColor = "#FFF1F1",
            badgeText = "需要重新连接",
            showProgress = false
        )
    }

    private fun showConnectionLimitedGuide() {
        showGuide(
            state = DeviceGuideState.CONNECTION_LIMITED,
            title = "当前连接方式受限",
            body = "检测到这台 Apple 设备当前不允许配对或会话建立，可能是 USB 限制模式、系统策略或链路条件不满足。",
            footer = "请先解除设备限制，再保持设备解锁状态重新连接。",
            accentColor = "#7A4DCC",
            cardColor = "#F2EEFF",
            badgeText = "连接受限",
            showProgress = false
        )
    }

    private fun showTransientRetryGuide() {
        showGuide(
            state = DeviceGuideState.TRANSIENT_RETRY,
            title = "正在重新建立连接",
            body = "设备状态刚发生变化，App 正在自动重试读取。通常发生在刚解锁、刚点击信任或设备刚完成重连时。",
            footer = "如果状态稳定，这个提示会很快自动消失。",
            accentColor = "#2A87B8",
            cardColor = "#EEF8FF",
            badgeText = "自动重试中",
            showProgress = true
        )
    }

    /**
     * Stops the repeating retry loop. It is called on success, on disconnect and for failures that
     * need a reconnect.
     */
    private fun cancelGuideAutoRetry() {
        guideAutoRetryJob?.cancel()
        guideAutoRetryJob = null
    }

    private fun cancelPendingAutoRead() {
        pendingAutoReadJob?.cancel()
        pendingAutoReadJob = null
    }

    /**
     * If a loop is already active it is kept, along with its original reason. The loop first waits
     * one full interval, then retries every interval until it is cancelled.
     */
    private fun scheduleGuideAutoRetry(reason: String) {
        if (guideAutoRetryJob?.isActive == true) return
        guideAutoRetryJob = lifecycleScope.launch {
            delay(guideAutoRetryIntervalMs)
            while (true) {
                // Skips a tick while no connection is open or a read is running, so retries never
                // overlap.
                if (currentConnection != null && currentDevice != null && !isReadInProgress) {
                    appendLog(AppLogLevel.DEBUG, "引导状态仍未解除，自动重试读取: $reason")
                    readDeviceInfo(automatic = true)
                }
                delay(guideAutoRetryIntervalMs)
            }
        }
    }

    /**
     * Only the last request survives. The connection is checked again after the delay, because it
     * may have closed in the meantime.
     */
    private fun scheduleAutoRead(reason: String, delayMs: Long = autoReadAfterReadyDelayMs) {
        cancelPendingAutoRead()
        pendingAutoReadJob = lifecycleScope.launch {
            delay(delayMs)
            if (currentConnection != null && !isReadInProgress) {
                appendLog(AppLogLevel.INFO, reason)
                readDeviceInfo(automatic = true)
            }
        }
    }

    /**
     * Listens for attach, detach and this app's permission callback.
     */
    private fun registerUsbReceiver() {
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(usbPermissionAction)
        }
        // From Android 13 a runtime-registered receiver must say whether it is exported. A
        // non-exported receiver still gets system USB broadcasts and this app's own PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(usbReceiver, filter)
        }
    }

    /**
     * Logs every USB device, but only the first Apple device found in the map is handled.
     */
    private fun scanExistingAppleDevices() {
        val deviceList = usbManager.deviceList
        appendLog(AppLogLevel.DEBUG, "扫描已连接 USB 设备: 共 ${deviceList.size} 个")
        for ((_, device) in deviceList) {
            appendLog(AppLogLevel.DEBUG, "  USB: ${device.deviceName} vid=0x${device.vendorId.toString(16)} pid=0x${device.productId.toString(16)} class=${device.deviceClass}")
        }
        val existing = deviceList.values.firstOrNull { it.vendorId == appleVendorId }
        if (existing != null) {
            appendLog("发现已连接 Apple 设备: ${existing.deviceName}")
            logUsbDeviceDetails(existing)
            handleAppleDevice(existing)
        } else {
            appendLog(AppLogLevel.DEBUG, "未发现已连接的 Apple 设备")
        }
    }

    // Detailed USB device info logging
    private fun logUsbDeviceDetails(device: UsbDevice) {
        // Logs the device and each interface with its endpoints, so the active configuration can
        // be checked from the log.
        appendLog(AppLogLevel.DEBUG, "USB 设备详情: vid=0x${device.vendorId.toString(16)} pid=0x${device.productId.toString(16)}" +
            " class=${device.deviceClass} subclass=${device.deviceSubclass} proto=${device.deviceProtocol}" +
            " ifaceCount=${device.interfaceCount}")
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            val cls = iface.interfaceClass
            val sub = iface.interfaceSubclass
            val proto = iface.interfaceProtocol
            val line = buildString {
                append("  Interface[$i]: id=${iface.id}")
                append(" class=$cls(0x${cls.toString(16)})")
                append(" sub=$sub(0x${sub.toString(16)})")
                append(" proto=$proto(0x${proto.toString(16)})")
                append(" epCount=${iface.endpointCount}")
                // Same class, subclass and protocol test as in hasAppleUsbmuxInterface.
                if (cls == UsbConstants.USB_CLASS_VENDOR_SPEC && sub == 0xFE && proto == 2) {
                    append(" [APPLE_USBMUX]")
                }
                if (cls == UsbConstants.USB_CLASS_STILL_IMAGE) {
                    append(" [PTP/StillImage]")
                }
            }
            appendLog(AppLogLevel.DEBUG, line)
            for (j in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(j)
                appendLog(AppLogLevel.DEBUG, "    EP[$j]: addr=0x${ep.address.toString(16)} dir=${if (ep.direction == UsbConstants.USB_DIR_IN) "IN" else "OUT"} type=${ep.type} maxPkt=${ep.maxPacketSize}")
            }
        }
    }

    // Blacklist check
    private fun shouldIgnoreUsbDevice(device: UsbDevice): Boolean {
        // Exact vendor and product pair match. Other products from the same vendor are not
        // filtered.
        val pair = device.vendorId to device.productId
        if (pair in usbBlacklist) {
            appendLog(AppLogLevel.INFO, "[USB-Filter] Ignoring blacklisted device: vid=0x${device.vendorId.toString(16).uppercase()}, pid=0x${device.productId.toString(16).uppercase()}")
            return true
        }
        return false
    }

    /**
     * currentDevice is set first, so ensureUsbReadyOrHint and the detach handler can find this
     * device while permission is still pending.
     */
    private fun handleAppleDevice(device: UsbDevice) {
        currentDevice = device
        if (usbManager.hasPermission(device)) {
            permissionWaitJob?.cancel()
            permissionWaitJob = null
            clearPendingPermissionRequest(device)
            appendLog("已有 USB 权限，直接打开连接")
            showReadingGuide()
            openConnection(device)
        } else {
            showUsbPermissionGuide()
            // During a reconnect retry, an interrupted read or a configuration switch, the
            // re-enumerated device is asked for permission at once instead of being polled.
            if (pendingReadRetryAfterReconnect || isReadInProgress || awaitingReenumerationAfterConfigSwitch) {
                permissionWaitJob?.cancel()
                permissionWaitJob = null
                requestUsbPermissionWithDebounce(device, "读取重连阶段，立即申请 USB 权限")
                return
            }

            permissionWaitJob?.cancel()
            // Polls hasPermission every 120 ms for up to 1200 ms, about ten checks, because a
            // device that was just re-attached may get its permission back without a dialog.
            permissionWaitJob = lifecycleScope.launch {
                val waitStartedAt = System.currentTimeMillis()
                while (System.currentTimeMillis() - waitStartedAt < 1200L) {
                    if (usbManager.hasPermission(device)) {
                        appendLog(AppLogLevel.DEBUG, "USB 权限已自动恢复，跳过二次授权弹窗")
                        openConnection(device)
                        permissionWaitJob = null
                        return@launch
                    }
                    delay(120L)
                }
                // Checked once more after the loop, so a grant that lands just at the end does not
                // trigger a dialog.
                if (!usbManager.hasPermission(device)) {
                    requestUsbPermissionWithDebounce(device, "权限未自动恢复，发起 USB 授权请求")
                }
                permissionWaitJob = null
            }
        }
    }

    /**
     * Does nothing when permission is already held. Otherwise it sends at most one request per
     * device key within the debounce window.
     */
    private fun requestUsbPermissionWithDebounce(device: UsbDevice, reason: String) {
        if (usbManager.hasPermission(device)) {
            appendLog(AppLogLevel.DEBUG, "USB 已有授权，无需再次 requestPermission")
            return
        }

        val deviceKey = usbDeviceInstanceKey(device)
        val now = System.currentTimeMillis()
        // Example: a request for key K at t=0 blocks a second one for K at t=1500 ms, but one at
        // t=2100 ms goes through. A re-enumerated device has a new key and is never blocked.
        if (pendingPermissionDeviceKey == deviceKey && now - lastPermissionRequestAtMs < permissionRequestDebounceMs) {
            appendLog(AppLogLevel.DEBUG, "已在等待该设备的授权回调，跳过重复授权请求")
            return
        }

        // The system adds the device and grant extras to this intent, so it must stay mutable
        val permissionIntent = PendingIntent.getBroadcast(
            this,
            1,
            Intent(usbPermissionAction).apply {
                // Makes the broadcast explicit to this package, to match the non-exported
                // receiver.
                `package` = packageName
            },
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 the mutability flag has to be given explicitly.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )
        // Recorded before the request, so a quick repeat call from another path is debounced.
        pendingPermissionDeviceKey = deviceKey
        lastPermissionRequestAtMs = now
        usbManager.requestPermission(device, permissionIntent)
        showUsbPermissionGuide()
        appendLog("$reason，已发起 USB 授权请求，请在系统弹窗中点击'允许'")
    }

    /**
     * A null device clears the key unconditionally. Otherwise the key is cleared only when it
     * belongs to this device, so a callback for another device leaves the pending request in
     * place.
     */
    private fun clearPendingPermissionRequest(device: UsbDevice?) {
        if (device == null) {
            pendingPermissionDeviceKey = null
            return
        }
        val key = usbDeviceInstanceKey(device)
        if (pendingPermissionDeviceKey == key) {
            pendingPermissionDeviceKey = null
        }
    }

    /**
     * deviceId is part of the key, so the same phone re-enumerated under a new id counts as a
     * different instance.
     */
    private fun usbDeviceInstanceKey(device: UsbDevice): String {
        return "${device.deviceName}|${device.deviceId}|${device.vendorId}|${device.productId}"
    }

    /**
     * Always starts with clearConnection. That cancels the permission, auto-read and guide jobs,
     * closes any old connection, nulls currentDevice, bumps the generation and clears
     * isReadInProgress, so any earlier read's result is discarded.
     */
    private fun openConnection(device: UsbDevice) {
        clearConnection()
        appendLog(AppLogLevel.DEBUG, "正在打开 USB 设备连接...")

        // openDevice returns null when the device cannot be opened. The UI then goes back to
        // disconnected.
        val connection = usbManager.openDevice(device)
        if (connection == null) {
            appendLog(AppLogLevel.ERROR, "无法打开 USB 设备连接 (openDevice 返回 null)")
            renderDisconnected()
            return
        }

        val fd = connection.fileDescriptor
        appendLog("USB 连接已打开, fd=$fd")

        // If the current configuration already has the mux interface, the switch is skipped.
        // Otherwise the code tries to switch, and a successful switch ends this call early.
        if (hasAppleUsbmuxInterface(device)) {
            appendLog(AppLogLevel.DEBUG, "当前配置已包含 APPLE_USBMUX，跳过 SET_CONFIGURATION")
        } else if (switchToUsbmuxConfiguration(connection)) {
            // 丢弃本次连接并等待设备重新枚举，用新 fd 重新打开，再进入读取流程。
            awaitingReenumerationAfterConfigSwitch = true
            // The old fd will not work once the device re-enumerates, so it is closed, and reading
            // waits for the next attach, which comes with a new fd.
            appendLog(AppLogLevel.INFO, "已触发配置切换，等待设备重连后再读取（避免旧 fd 进入 JNI 超时）")
            binding.tvUsbStatus.text = "切换配置中，等待设备重连"
            connection.close()
            currentConnection = null
            // Kept even though the connection is closed, so the detach caused by the switch
            // matches in the receiver.
            currentDevice = device
            return
        } else {
            // Reached when no candidate configuration was accepted. The connection is used as-is.
            appendLog(AppLogLevel.WARN, "未切到包含 USBMUX 的配置，后续读取可能失败")
        }

        // 诊断：检查当前枚举中的 APPLE_USBMUX 接口
        diagnoseMuxInterfaces(device)

        // 注意：APPLE_USBMUX(0xFF/0xFE/0x02)接口不由 Java 层 claim，交给 native usbmuxd 接管。

        currentConnection = connection
        // From here the connection counts as ready. Both fields are set, because clearConnection
        // nulled currentDevice.
        currentDevice = device

        // A device that re-enumerated after a switch normally shows the mux interface and arrives
        // here, which clears the wait flag.
        if (awaitingReenumerationAfterConfigSwitch) {
            appendLog(AppLogLevel.INFO, "配置切换后的设备已重连，恢复读取")
            awaitingReenumerationAfterConfigSwitch = false
        }

        binding.tvUsbStatus.text = "已连接并授权 (fd=${fd})"
        appendLog("USB 连接已就绪，可以读取设备信息")

        // A reconnect retry takes priority over the other two paths below. It spends one unit of
        // the retry budget.
        if (pendingReadRetryAfterReconnect && autoRetryRemaining > 0) {
            pendingReadRetryAfterReconnect = false
            autoRetryRemaining -= 1
            appendLog(AppLogLevel.INFO, "设备已重新接入，使用新 fd 自动重试读取")
            // Waits in 200 ms steps while another read runs, then waits the reconnect delay, so
            // the retry never overlaps a read.
            lifecycleScope.launch {
                while (isReadInProgress) {
                    delay(200)
                }
                delay(autoRetryDelayAfterReconnectMs)
                readDeviceInfo(automatic = true)
            }
            return
        }

        // Resumes a read that was asked for before the connection existed, after a short 80 ms
        // pause.
        if (pendingReadAfterUsbReady && !isReadInProgress) {
            pendingReadAfterUsbReady = false
            appendLog(AppLogLevel.INFO, "USB 已就绪，继续执行刚才发起的读取请求")
            lifecycleScope.launch {
                delay(80)
                // readDeviceInfo may already be reading on this connection, since
                // ensureUsbReadyOrHint opens it synchronously.
                if (!isReadInProgress) readDeviceInfo(automatic = true)
            }
            return
        }

        // When nothing is pending, every new connection still triggers an automatic read after the
        // default delay.
        if (!isReadInProgress) {
            scheduleAutoRead("检测到 USB 已就绪，开始自动读取设备信息")
        }
    }

    /**
     * 依次尝试 SET_CONFIGURATION 3、4、5，切换到包含 APPLE_USBMUX（class=0xFF, sub=0xFE, proto=2）的配置。
     * 任一成功即返回 true。
     */
    private fun switchToUsbmuxConfiguration(conn: UsbDeviceConnection): Boolean {
        // 尝试 value 3（优先），再尝试 4、5 作为 fallback。
        val candidates = listOf(3, 4, 5)
        // Tries candidates in order and stops at the first one accepted, so 4 and 5 are only tried
        // after 3 fails.
        for (cfgValue in candidates) {
            // Standard SET_CONFIGURATION: request type 0x00 (host to device), request 0x09,
            // configuration value in wValue, no data stage, 5000 ms timeout. A negative result
            // means the transfer failed.
            val result = conn.controlTransfer(0x00, 0x09, cfgValue, 0, null, 0, 5000)
            if (result >= 0) {
                appendLog("✅ USB Configuration 切换成功: value=$cfgValue")
                // Blocks the calling thread for 300 ms before reporting success.
                Thread.sleep(300)
                return true
            }
            appendLog(AppLogLevel.DEBUG, "USB SET_CONFIGURATION($cfgValue) result=$result")
        }
        appendLog(AppLogLevel.WARN, "USB Configuration 切换失败，将使用默认配置（可能无法读取设备信息）")
        return false
    }

    /**
     * Checks only the interfaces of the configuration the device currently reports.
     */
    private fun hasAppleUsbmuxInterface(device: UsbDevice): Boolean {
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            if (iface.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC && iface.interfaceSubclass == 0xFE && iface.interfaceProtocol == 2) {
                return true
            }
        }
        return false
    }

    /**
     * 诊断：记录当前 USB 枚举中的 APPLE_USBMUX 接口。
     */
    private fun diagnoseMuxInterfaces(device: UsbDevice) {
        // Only logs. It does not claim any interface or change state.
        var foundMux = false
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            if (iface.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC && iface.interfaceSubclass == 0xFE && iface.interfaceProtocol == 2) {
                appendLog(AppLogLevel.DEBUG, "发现 APPLE_USBMUX 接口[$i]: class=${iface.interfaceClass} sub=${iface.interfaceSubclass} proto=${iface.interfaceProtocol} epCount=${iface.endpointCount}")
                foundMux = true
            }
        }
        if (!foundMux) {
            appendLog(AppLogLevel.WARN, "⚠️ 当前 USB 枚举中未发现 APPLE_USBMUX 接口")
        } else {
            appendLog(AppLogLevel.DEBUG, "Java 层跳过 APPLE_USBMUX claim，等待 native usbmuxd 接管")
        }
    }

    /**
     * Reads on the current connection, or gets one through ensureUsbReadyOrHint. Each read
     * captures the generation, and its result applies only if no clearConnection happened during
     * the native call. automatic suppresses the failure toast.
     */
    private fun readDeviceInfo(automatic: Boolean = false) {
        // Set before the readiness check, so a read that has to wait for permission or a
        // connection is resumed by openConnection.
        if (currentConnection == null) {
            pendingReadAfterUsbReady = true
        }
        // Returns null for a pending configuration switch, a missing device, missing permission or
        // a failed open. pendingReadAfterUsbReady then stays set.
        val activeConnection = ensureUsbReadyOrHint() ?: return
        pendingReadAfterUsbReady = false
        // Re-enumeration markers from an earlier read are reset, so only a detach during this read
        // counts.
        sawUsbReenumerationDuringRead = false
        ignoreCurrentReadResultBecauseReenumeration = false
        val device = currentDevice
        val fd = activeConnection.fileDescriptor
        // Snapshot used to tell whether this read still owns the connection when it finishes.
        val generation = deviceReadGeneration

        appendLog("开始读取设备信息, fd=$fd")
        if (currentGuideState != DeviceGuideState.WAITING_TRUST && currentGuideState != DeviceGuideState.DEVICE_LOCKED) {
            showReadingGuide()
        }

        appendLog(AppLogLevel.DEBUG, "跳过 Java 层重新 claim，避免与 native usbmuxd 抢占 APPLE_USBMUX 接口")

        // Runs on lifecycleScope, so the coroutine is cancelled when the activity is destroyed.
        // Only the wrapped blocks run on Dispatchers.IO.
        lifecycleScope.launch {
            isReadInProgress = true
            // Gives a fresh read one reconnect retry, and leaves any budget that is already set
            // unchanged.
            if (autoRetryRemaining == 0) {
                autoRetryRemaining = 1
            }
            // Disables the panel buttons, so a manual read cannot start on top of this one.
            setLoading(true)

            appendLog(AppLogLevel.DEBUG, "Step 1: 使用 Java USB 快照（跳过 JNI probe）")

            // A closed connection reports a negative fd, so this catches a connection closed after
            // the snapshot.
            val fdValid = withContext(Dispatchers.IO) {
                activeConnection.isUsbFdStillValid()
            }
            if (!fdValid) {
                appendLog(AppLogLevel.ERROR, "USB fd 在探测后已失效！请重新插拔设备")
                setLoading(false)
                // The flag is cleared only when no newer connection has taken over. Otherwise the
                // newer read owns it.
                if (generation == deviceReadGeneration) isReadInProgress = false
                return@launch
            }
            appendLog(AppLogLevel.DEBUG, "Step 1 完成, fd=$fd 仍然有效")

            appendLog(AppLogLevel.DEBUG, "Step 2: 准备 Native 读取环境")
            val paths = withContext(Dispatchers.IO) {
                prepareNativeReaderRuntime()
            }
            // A failure to prepare the directories ends the read and shows the error message.
            val (socketPath, configDir) = paths.getOrElse {
                setLoading(false)
                appendLog(AppLogLevel.ERROR, "Native 环境准备失败: ${it.message ?: "未知错误"}")
                toast("读取失败")
                if (generation == deviceReadGeneration) isReadInProgress = false
                return@launch
            }

            appendLog(AppLogLevel.DEBUG, "Step 3: JNI/libimobiledevice 读取 (fd=$fd, socket=$socketPath)")
            // The native read runs off the main thread. Everything after it runs on the main
            // thread again.
            val readResult = withContext(Dispatchers.IO) {
                readDetailedInfoLocked(
                    fd = fd,
                    socketPath = socketPath,
                    configDir = configDir
                )
            }

            try {
                // The connection was cleared or replaced while the native read ran. The buttons come
                // back unless a newer read has started and owns them.
                if (generation != deviceReadGeneration) {
                    // Buttons are re-enabled only when no other read holds them.
                    if (!isReadInProgress) setLoading(false)
                    return@launch
                }
                // The read was cut short by re-enumeration and a retry on the new fd is scheduled,
                // so this result is thrown away without touching the UI.
                if (ignoreCurrentReadResultBecauseReenumeration && pendingReadRetryAfterReconnect) {
                    appendLog(AppLogLevel.DEBUG, "本次读取结果已丢弃（读取中发生重枚举，等待新设备授权后自动重试）")
                    return@launch
                }
                // Re-enables the buttons before the result is rendered or classified.
                setLoading(false)

                // A failed Result, where the native call threw, shows the transient-retry card and
                // starts the retry loop. A completed result is rendered on success or classified
                // on failure.
                readResult.fold(
                    onSuccess = { result ->
                        if (result.success) {
                            // A success clears all retry and re-enumeration state and stops the
                            // guide loop.
                            autoRetryRemaining = 0
                            pendingReadRetryAfterReconnect = false
                            sawUsbReenumerationDuringRead = false
                            ignoreCurrentReadResultBecauseReenumeration = false
                            cancelGuideAutoRetry()

                            appendNativeSessionLog(result.debugLogText)
                            renderInfo(result.toIosDeviceInfo(device, fd))
                            hideGuide()
                            appendLog("✅ 设备信息读取成功！")
                        } else {
                            appendNativeSessionLog(result.debugLogText)
                            appendLog(AppLogLevel.ERROR, "读取失败: ${result.message}")

                            // Only timeout or device-not-found messages after a re-enumeration
                            // during this read skip normal failure handling, because the reconnect
                            // path is expected to retry.
                            if (sawUsbReenumerationDuringRead && (result.message.contains("等待设备超时") || result.message.contains("未检测到设备"))) {
                                appendLog(AppLogLevel.INFO, "检测到本次读取期间发生 USB 重枚举，跳过外部兜底，等待新 fd 自动重试")
                                if (!pendingReadRetryAfterReconnect && autoRetryRemaining <= 0) {
                                    appendLog(AppLogLevel.WARN, "未安排自动重试，请重新点击“读取信息”")
                                }
                                return@fold
                            }

                            // Picks the guide and decides whether the retry loop keeps running.
                            handleReadFailureResult(result)
                            // Automatic reads fail quietly. Only reads the user started show a
                            // toast.
                            if (!automatic) {
                                toast("读取失败: ${result.message.take(50)}")
                            }
                        }
                    },
                    onFailure = { error ->
                        appendLog(AppLogLevel.ERROR, "JNI 调用异常: ${error.message ?: "未知错误"}")
                        appendLog(AppLogLevel.DEBUG, "异常堆栈: ${error.stackTraceToString().take(500)}")
                        showTransientRetryGuide()
                        scheduleGuideAutoRetry("JNI 异常后等待自动恢复")

                        toast("读取失败")
                    }
                )
            } finally {
                // Runs on every exit after the native call, including the discard paths, but only
                // the read of the current generation releases the flag.
                if (generation == deviceReadGeneration) {
                    isReadInProgress = false
                }
            }
        }
    }

    /**
     * Builds the key map from rawInfoText by keeping trimmed "key: value" lines and skipping
     * blank, "===", error-prefixed and bracketed lines. Example: "Battery: 80%" becomes Battery to
     * 80%. Later duplicate keys overwrite the value but keep the first key's position.
     */
    private fun NativeIdeviceReadResult.toIosDeviceInfo(usbDevice: UsbDevice?, fd: Int): IosDeviceInfo {
        val raw = rawInfoText
            .lineSequence()
            .map { it.trim() }
            .filter { line ->
                line.isNotEmpty() &&
                    !line.startsWith("===") &&
                    !line.startsWith("读取错误") &&
                    !line.startsWith("[")
            }
            .mapNotNull { line ->
                val idx = line.indexOf(':')
                // A colon at index 0 (empty key) or as the last character (empty value) drops the
                // line. For example "Note:" is dropped.
                if (idx <= 0 || idx >= line.lastIndex) return@mapNotNull null
                // Splitting at the first colon keeps any later colons inside the value.
                val k = line.substring(0, idx).trim()
                val v = line.substring(idx + 1).trim()
                k to v
            }
            .toMap(linkedMapOf())

        // 如果 native 主路径未解析出结构化信息，直接降级到 UsbManager API 读取。
        if (raw.isEmpty() && usbDevice != null) {
            return usbDevice.toUsbApiFallbackInfo(fd)
        }

        // Each blank native field gets a readable placeholder. The name falls back to the USB
        // product name, then to a generic label.
        return IosDeviceInfo(
            deviceName = deviceName.ifBlank { usbDevice?.productName.orEmpty().ifBlank { "iOS Device" } },
            productType = productType.ifBlank { "未知型号" },
            productVersion = productVersion.ifBlank { "未知系统" },
            udid = udid.ifBlank { "N/A" },
            serialNumber = serialNumber.ifBlank { "N/A" },
            imei = imei.ifBlank { "不可用(未获取到IMEI)" },
            batteryInfo = batteryInfo.ifBlank { "未知" },
            storageTotal = storageTotal.ifBlank { "未知" },
            storageAvailable = storageAvailable.ifBlank { "未知" },
            memoryInfo = memoryInfo.ifBlank { "未知" },
            rawInfo = raw
        )
    }

    /**
     * Describes the device only from UsbManager data. Fields the USB API cannot provide get fixed
     * placeholders.
     */
    private fun UsbDevice.toUsbApiFallbackInfo(fd: Int): IosDeviceInfo {
        // Reading serialNumber can throw SecurityException on newer Android. Any failure or null
        // becomes an empty string.
        val serial = runCatching { this.serialNumber ?: "" }.getOrDefault("")
        val manufacturer = runCatching { this.manufacturerName ?: "" }.getOrDefault("")
        val productName = runCatching { this.productName ?: "" }.getOrDefault("")
        // Example: vendorId 0x5AC and productId 0x12 become productType "0x05ac:0x0012",
        // zero-padded to four hex digits.
        return IosDeviceInfo(
            deviceName = productName.ifBlank { manufacturer.ifBlank { "USB Device" } },
            productType = String.format(Locale.US, "0x%04x:0x%04x", vendorId, productId),
            productVersion = "class=$deviceClass sub=$deviceSubclass proto=$deviceProtocol fd=$fd",
            udid = serial.ifBlank { "N/A" },
            serialNumber = "N/A",
            imei = "N/A",
            batteryInfo = "未知",
            storageTotal = "未知",
            storageAvailable = "未知",
            memoryInfo = "N/A",
            rawInfo = linkedMapOf(
                "Source" to "Android/UsbManager",
                "DeviceName" to deviceName,
                "VendorId" to String.format(Locale.US, "0x%04x", vendorId),
                "ProductId" to String.format(Locale.US, "0x%04x", productId),
                "Manufacturer" to manufacturer,
                "ProductName" to productName,
                "SerialNumber" to serial,
                "DeviceClass" to deviceClass.toString(),
                "DeviceSubclass" to deviceSubclass.toString(),
                "DeviceProtocol" to deviceProtocol.toString(),
                "InterfaceCount" to interfaceCount.toString()
            )
        )
    }

    /**
     * Unlike the UsbManager fallback, hex values here are not padded, for example "0x5ac:0x12".
     * udid and serialNumber both take the probe's serial.
     */
    private fun NativeProbeResult.toFallbackInfo(): IosDeviceInfo {
        val name = probeDisplayName(this)
        return IosDeviceInfo(
            deviceName = name,
            productType = "0x${vendorId.toString(16)}:0x${productId.toString(16)}",
            productVersion = "bus=$busNumber addr=$deviceAddress",
            udid = serialNumber.ifBlank { "N/A" },
            serialNumber = serialNumber.ifBlank { "N/A" },
            imei = "N/A",
            batteryInfo = "未知",
            storageTotal = "未知",
            storageAvailable = "未知",
            memoryInfo = "N/A",
            rawInfo = linkedMapOf(
                "Source" to "JNI/libusb_wrap_sys_device",
                "VendorId" to "0x${vendorId.toString(16)}",
                "ProductId" to "0x${productId.toString(16)}",
                "BusNumber" to "$busNumber",
                "DeviceAddress" to "$deviceAddress",
                "SerialNumber" to serialNumber,
                "Manufacturer" to manufacturer,
                "ProductName" to productName
            )
        )
    }

    /**
     * Uses the product name first, then the manufacturer, then a generic label.
     */
    private fun probeDisplayName(probe: NativeProbeResult): String {
        return when {
            probe.productName.isNotBlank() -> probe.productName
            probe.manufacturer.isNotBlank() -> probe.manufacturer
            else -> "USB Device"
        }
    }

    /**
     * Exceptions from file operations come back as a failed Result, not thrown. mkdirs and delete
     * results are ignored. Success yields the socket path and the config directory path.
     */
    private fun prepareNativeReaderRuntime(): Result<Pair<String, String>> {
        return runCatching {
            nativeMuxConfigDir.mkdirs()
            // 清理上一次残留的 socket 文件
            nativeMuxSocketFile.delete()
            // The socket's parent is nativeMuxConfigDir, so this repeats the mkdirs above.
            nativeMuxSocketFile.parentFile?.mkdirs()
            nativeMuxSocketFile.absolutePath to nativeMuxConfigDir.absolutePath
        }
    }

    /**
     * Resets every info field to its placeholder. Used on attach, on disconnect and before any
     * failure guide.
     */
    private fun clearRenderedInfo() {
        binding.tvDeviceName.text = "设备名: -"
        binding.tvProduct.text = "型号/系统: -"
        binding.tvUdid.text = "UDID: -"
        binding.tvSerial.text = "序列号: -"
        binding.tvImei.text = "IMEI: -"
        binding.tvBattery.text = "电池: -"
        binding.tvStorage.text = "容量: -"
        binding.tvMemory.text = "内存: -"
        binding.tvStructured.text = "-"
        binding.tvRaw.text = "-"
    }

    /**
     * The first match wins, so order matters. A message with both the unlock and trust words shows
     * the locked guide. errorCode -8 with a trust word goes to the trust branch. "pair" is
     * case-sensitive, while "trust" ignores case.
     */
    private fun handleReadFailureResult(result: NativeIdeviceReadResult) {
        when {
            result.errorCode == -17 || result.message.contains("锁定") || result.message.contains("解锁") -> {
                clearRenderedInfo()
                appendLog(AppLogLevel.WARN, "💡 提示: 请先解锁 iPhone/iPad，保持屏幕常亮，App 会自动继续")
                showLockedGuide()
                scheduleGuideAutoRetry("等待 Apple 设备解锁")
            }
            result.errorCode == -19 || result.message.contains("信任") || result.message.contains("pair") || result.message.contains("trust", ignoreCase = true) -> {
                clearRenderedInfo()
                appendLog(AppLogLevel.WARN, "💡 提示: 请在 iPhone/iPad 上点击“信任此电脑”，完成后 App 会自动继续")
                showWaitingTrustGuide()
                scheduleGuideAutoRetry("等待用户在 Apple 设备上点击信任")
            }
            // Only this error code leads here. The loop is cancelled, because the card asks the
            // user to reconnect.
            result.errorCode == -18 -> {
                clearRenderedInfo()
                appendLog(AppLogLevel.WARN, "💡 提示: 本次信任已被拒绝，请重新插拔线材并重新点击“信任”")
                cancelGuideAutoRetry()
                showTrustDeniedGuide()
            }
            // Also stops retrying, and waits for the user to lift the restriction and reconnect.
            result.errorCode == -36 || result.message.contains("不允许配对") || result.message.contains("受限") || result.message.contains("限制模式") -> {
                clearRenderedInfo()
                appendLog(AppLogLevel.WARN, "💡 提示: 当前连接方式不允许配对，请检查 USB 限制模式、设备策略和连接链路")
                cancelGuideAutoRetry()
                showConnectionLimitedGuide()
            }
            // Treated as temporary: the loop keeps trying while the card is up.
            result.errorCode == -8 || result.message.contains("usbmuxd") || result.message.contains("socket") -> {
                clearRenderedInfo()
                appendLog(AppLogLevel.WARN, "💡 提示: 连接正在重新建立，App 会自动重试")
                showTransientRetryGuide()
                scheduleGuideAutoRetry("等待会话链路恢复")
            }
            else -> {
                clearRenderedInfo()
                appendLog(AppLogLevel.WARN, "💡 提示: 读取未完成，若设备已解锁并已信任，请保持连接稳定，App 会继续自动尝试")
                showTransientRetryGuide()
                scheduleGuideAutoRetry("等待设备状态稳定")
            }
        }
    }

    /**
     * Product and version share one line, and the structured block comes from DeviceInfoFormatter.
     */
    private fun renderInfo(info: IosDeviceInfo) {
        binding.tvDeviceName.text = info.deviceName
        binding.tvProduct.text = "${info.productType} / iOS ${info.productVersion}"
        binding.tvUdid.text = info.udid
        binding.tvSerial.text = info.serialNumber
        binding.tvImei.text = info.imei
        binding.tvBattery.text = "电池: ${info.batteryInfo}"
        binding.tvStorage.text = "总容量: ${info.storageTotal}，可用: ${info.storageAvailable}"
        binding.tvMemory.text = info.memoryInfo

        binding.tvStructured.text = DeviceInfoFormatter.buildStructuredDetailsText(info)
        // The raw map is shown in insertion order, so lines keep the order in which they were
        // parsed.
        binding.tvRaw.text = info.rawInfo.entries.joinToString("\n") { "${it.key}: ${it.value}" }
    }

    /**
     * Besides clearing the views, it stops both automatic read jobs and hides the guide, so
     * nothing retries after a disconnect.
     */
    private fun renderDisconnected() {
        binding.tvUsbStatus.text = "未连接"
        clearRenderedInfo()
        cancelGuideAutoRetry()
        cancelPendingAutoRead()
        hideGuide()
    }

    /**
     * Checks run in order: a pending configuration switch blocks the read, an existing connection
     * is reused, otherwise a device is found, permission is checked and a connection is opened
     * synchronously.
     */
    private fun ensureUsbReadyOrHint(): UsbDeviceConnection? {
        if (awaitingReenumerationAfterConfigSwitch) {
            appendLog(AppLogLevel.INFO, "正在等待配置切换后的 USB 重连，请稍后重试读取")
            showTransientRetryGuide()
            toast("设备正在重连，请稍后再读")
            return null
        }

        currentConnection?.let {
            appendLog(AppLogLevel.DEBUG, "使用已有 USB 连接 (fd=${it.fileDescriptor})")
            return it
        }

        // With no tracked device, it takes the first Apple device from the system list. This is
        // how a manual read recovers after a detach cleared currentDevice.
        val device = currentDevice ?: usbManager.deviceList.values.firstOrNull { it.vendorId == appleVendorId }
        if (device == null) {
            appendLog(AppLogLevel.WARN, "未检测到已连接的 iOS 设备")
            val allDevices = usbManager.deviceList
            if (allDevices.isEmpty()) {
                appendLog(AppLogLevel.DEBUG, "系统未报告任何 USB 设备（可能 OTG 未被识别）")
            } else {
                for ((_, dev) in allDevices) {
                    appendLog(AppLogLevel.DEBUG, "  已连接 USB: ${dev.deviceName} vid=0x${dev.vendorId.toString(16)} pid=0x${dev.productId.toString(16)}")
                }
            }
            // Nothing to connect to, so the UI goes back to disconnected.
            renderDisconnected()
            toast("未检测到 iOS 设备，请检查 OTG 连接")
            return null
        }

        currentDevice = device
        if (!usbManager.hasPermission(device)) {
            appendLog(AppLogLevel.WARN, "设备已连接但尚未授权，重新发起授权请求")
            showUsbPermissionGuide()
            // Starts the permission flow. The read continues from openConnection through
            // pendingReadAfterUsbReady.
            handleAppleDevice(device)
            toast("正在申请 USB 权限，请在系统弹窗中点击允许")
            return null
        }

        // Can leave currentConnection null, either because openDevice failed or because a
        // configuration switch closed the connection to wait for re-enumeration.
        openConnection(device)
        return currentConnection ?: run {
            appendLog(AppLogLevel.ERROR, "设备已授权但无法建立 USB 连接")
            toast("无法打开 USB 连接，请重插后重试")
            null
        }
    }

    /**
     * Copies a header followed by the visible log text. The header records build, device and USB
     * status at copy time.
     */
    private fun copyLogToClipboard() {
        val logText = binding.tvLog.text.toString()
        if (logText.isBlank()) {
            toast("日志为空")
            return
        }

        val header = buildString {
            appendLine("=== ObmeLix Android 日志 ===")
            appendLine("时间: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}")
            appendLine("设备: ${Build.MODEL} (${Build.MANUFACTURER})")
            appendLine("ABI: ${Build.SUPPORTED_ABIS.joinToString(",")}")
            appendLine("SDK: ${Build.VERSION.SDK_INT}")
            appendLine("USB: ${binding.tvUsbStatus.text}")
            appendLine("LogFile: ${sessionLogFile.absolutePath}")
            appendLine("===========================")
        }

        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(
            ClipData.newPlainText("obmelix-log", "$header$logText")
        )
        toast("日志已复制到剪贴板 (${logText.length} 字符)")
    }

    /**
     * Order matters: jobs are cancelled before the connection closes, and the generation bump
     * makes every read still running drop its result.
     */
    private fun clearConnection() {
        permissionWaitJob?.cancel()
        permissionWaitJob = null
        cancelPendingAutoRead()
        cancelGuideAutoRetry()
        currentConnection?.close()
        currentConnection = null
        currentDevice = null
        deviceReadGeneration += 1
        // Forced false here. The old read's own exit paths leave it alone, because their
        // generation no longer matches.
        isReadInProgress = false
    }

    private fun appendLog(message: String) {
        appendLog(AppLogLevel.INFO, message)
    }

    /**
     * Writes to a view, so callers must be on the main thread. A newline is added only if the
     * message lacks one, and a new formatter is built on each call.
     */
    private fun appendLog(level: AppLogLevel, message: String) {
        val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
        val ln = if (message.endsWith("\n")) "" else "\n"
        val line = "[$time][${level.name}] $message$ln"
        binding.tvLog.append(line)
        persistLogLine(line)
    }

    /**
     * Re-logs each non-blank native line at DEBUG with a "[native]" prefix, so it also reaches the
     * session file.
     */
    private fun appendNativeSessionLog(raw: String) {
        if (raw.isBlank()) return
        raw
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .forEach { line ->
                appendLog(AppLogLevel.DEBUG, "[native] $line")
            }
    }

    /**
     * Named by the local time of the first use, in the pattern yyyyMMdd-HHmmss, under
     * filesDir/logs.
     */
    private fun createSessionLogFile(): File {
        val dir = File(filesDir, "logs")
        dir.mkdirs()
        val ts = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        return File(dir, "obmelix-session-$ts.log")
    }

    /**
     * File errors are swallowed, so logging to the screen goes on even if the file cannot be
     * written.
     */
    private fun persistLogLine(line: String) {
        runCatching {
            sessionLogFile.parentFile?.mkdirs()
            sessionLogFile.appendText(line)
        }
    }

    /**
     * Dims the status text and disables all three panel buttons while a read runs.
     */
    private fun setLoading(loading: Boolean) {
        binding.btnReadInfo.isEnabled = !loading
        binding.btnCopyLog.isEnabled = !loading
        binding.btnClearLog.isEnabled = !loading
        binding.tvUsbStatus.alpha = if (loading) 0.7f else 1f
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * From Android 13 the typed overload is used. Older versions cast the untyped extra, which
     * gives null for a missing extra or a wrong type.
     */
    private fun Intent.usbDeviceCompat(): UsbDevice? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            getParcelableExtra<Parcelable>(UsbManager.EXTRA_DEVICE) as? UsbDevice
        }
    }
}

/**
 * A closed or lost connection reports a negative file descriptor.
 */
private fun UsbDeviceConnection.isUsbFdStillValid(): Boolean = fileDescriptor >= 0
