package com.obmelix.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.journeyapps.barcodescanner.ScanContract
import java.io.File
import kotlinx.coroutines.Job

class NewMainActivity : AppCompatActivity(), HomeFragment.Host, QueryFragment.Host, SettingsFragment.Host {

    private enum class AccountLoginStatus {
        LOGGED_IN,
        NOT_LOGGED_IN,
        AUTH_INVALID
    }

    /**
     * Lazy because applicationInfo, packageName and filesDir need the attached context, which is
     * not available while field initializers run.
     */
    private val isDebugBuild: Boolean by lazy { (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 }

    private lateinit var appPrefs: AppPrefs
    private lateinit var usbManager: UsbManager

    private var currentDevice: UsbDevice? = null
    private var currentConnection: UsbDeviceConnection? = null
    private var currentSerialDevice: UsbDevice? = null

    private val appleVendorId = 0x05AC
    private val usbPermissionAction: String by lazy { packageName + ".USB_PERMISSION" }
    private val nativeMuxConfigDir: File by lazy { File(filesDir, "native-usbmuxd") }
    private val nativeMuxSocketFile: File by lazy { File(nativeMuxConfigDir, "usbmuxd.sock") }

    private var currentTab: MainTab = MainTab.HOME
    private var activeConnectionMode: DeviceConnectionMode = DeviceConnectionMode.NONE
    private var currentGuideState: DeviceGuideState = DeviceGuideState.HIDDEN
    private var guideHintOverride: String = ""
    private var serialLinkState: SerialLinkState = SerialLinkState.IDLE
    private var serialHintOverride: String = ""
    private var activeSerialBaseLookupKey: String = ""
    private var currentDeviceInfo: IosDeviceInfo? = null
    @Volatile private var isReadInProgress: Boolean = false
    private var serialMonitorText: String = ""
    private var serviceList: List<UltraQueryService> = emptyList()
    /**
     * Keeps selection order and drops duplicate ids.
     */
    private val selectedServiceIds = linkedSetOf<Int>()
    private var accountLoginStatus: AccountLoginStatus = AccountLoginStatus.NOT_LOGGED_IN
    private var queryResults: List<UltraQueryQueryResult> = emptyList()
    private var showRawQueryResults: Boolean = false
    private var templateList: List<UltraQueryTemplate> = UltraQueryTemplateCache.defaultTemplates()
    private var queryRequestGeneration: Long = 0L
    private var querySubmitJob: Job? = null
    private var lastAutoSubmittedIdentifier: String = ""
    private var lastAutoPrintedDedupKey: String = ""
    @Volatile private var lastPermissionRequestAtMs: Long = 0L
    @Volatile private var lastUsbAttachedAtMs: Long = 0L
    private var lastAccountOfflineToastAtMs: Long = 0L
    private var permissionWaitJob: Job? = null
    private var queryIdentifierDraft: String = ""
    private var optimizedDeviceName: String = ""
    private var activeBuiltInLookupKey: String = ""
    private var lastFinishedBuiltInLookupKey: String = ""
    private var suppressedSerialRequestKeyAfterUsbOverride: String = ""
    private val serialParser = SerialLineStreamParser()
    @Volatile private var sawUsbReenumerationDuringRead: Boolean = false
    @Volatile private var ignoreCurrentReadResultBecauseReenumeration: Boolean = false
    @Volatile private var pendingReadRetryAfterReconnect: Boolean = false
    @Volatile private var autoRetryRemaining: Int = 0
    /**
     * The snapshot is ignored; any printer change triggers a full rerender on the UI thread
     * regardless of the calling thread.
     */
    private val printerStateListener: (PrinterConnectionSnapshot) -> Unit = {
        runOnUiThread { renderAllStates() }
    }
    private val autoRetryDelayAfterReconnectMs: Long = 200L
    private val permissionRequestDebounceMs: Long = 2_000L
    private val guideAutoRetryIntervalMs: Long = 1_000L
    private val autoReadAfterReadyDelayMs: Long = 120L

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts that carry no device are dropped.
            val device = intent.usbDeviceCompat() ?: return
            if (shouldIgnoreUsbDevice(device)) return
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    // The serial probe runs before the vendor check, so an Apple-vendor device
                    // with a serial driver takes the serial path, and unknown non-Apple devices
                    // fall back to the serial path too.
                    val serialDriver = UsbSerialProber.getDefaultProber().probeDevice(device)
                    if (serialDriver != null) {
                        handleSerialUsbDeviceAttached(device)
                    } else if (device.vendorId == appleVendorId) {
                        lastUsbAttachedAtMs = nowMs()
                        logi("[耗时] >>> 收到 Apple 设备 ATTACHED 广播 device=${device.deviceName}，流程开始")
                        // Only normal mode shows the reading guide
                        if (detectAppleUsbMode(device) == AppleUsbMode.NORMAL) {
                            showReadingGuide()
                        }
                        handleAppleDevice(device)
                    } else {
                        handleSerialUsbDeviceAttached(device)
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    // Only the Apple device currently held triggers cleanup, matched by deviceId
                    // since the UsbDevice instance can differ.
                    val expectedAppleSerial = currentDevice?.deviceId == device.deviceId
                    if (expectedAppleSerial) {
                        clearPendingPermissionRequest(device)
                        val reason = "Apple 设备已断开: ${device.deviceName}"
                        logUsbReenum(reason)
                        val suppressRed = isAwaitingConfigSwitchReenumeration()
                        // A detach while a read is running and retries remain marks the read's
                        // result as void and queues a retry for when the device comes back.
                        if (isReadInProgress && autoRetryRemaining > 0) {
                            sawUsbReenumerationDuringRead = true
                            ignoreCurrentReadResultBecauseReenumeration = true
                            pendingReadRetryAfterReconnect = true
                        }
                        // During a config-switch re-enumeration the same phone is expected back,
                        // so only the connection and references are dropped and the guide UI stays
                        // up.
                        if (suppressRed) {
                            // 静默：只关闭连接和清引用，不 renderDisconnected
                            logUsbReenum("保留重枚举期间的 transient UI 引导")
                            currentConnection?.close()
                            currentConnection = null
                            currentDevice = null
                        } else {
                            // 正常 USB 拔掉：完整清理并显示断开状态
                            clearConnection()
                            renderDisconnected()
                        }
                        // Apple 设备断开后，扫描剩余工程线设备
                        scanExistingSerialDevices(autoConnect = false)
                    } else if (currentSerialDevice?.deviceId == device.deviceId) {
                        clearPendingSerialPermissionRequest(device)
                        logi("工程线设备已断开: ${device.deviceName}")
                        closeSerialConnection(showDisconnectedState = true, showToast = true)
                    }
                }
                usbPermissionAction -> {
                    // Permission counts as granted if either the broadcast extra says so or the
                    // manager already reports it, so a missing extra does not block a device that
                    // has access.
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) || usbManager.hasPermission(device)
                    // Serial takes precedence over Apple here as well, matching the attach
                    // routing.
                    val isSerialDevice = UsbSerialProber.getDefaultProber().probeDevice(device) != null
                    val isAppleDevice = device.vendorId == appleVendorId
                    if (isSerialDevice) {
                        clearPendingSerialPermissionRequest(device)
                        if (granted) {
                            checkWhitelistAndConnectSerial(device)
                        } else {
                            // A denied serial permission keeps the app in serial mode with a hint
                            // instead of disconnecting.
                            serialLinkState = SerialLinkState.WAITING_PERMISSION
                            serialHintOverride = "请在安卓系统 USB 权限弹窗中允许当前工程线设备。"
                            enterSerialMode()
                            renderAllStates()
                            toast("请先允许安卓访问工程线设备")
                        }
                    } else if (isAppleDevice) {
                        clearPendingPermissionRequest(device)
                        // Stays -1 when no request was recorded and is clamped to 0 only for the
                        // log line.
                        val requestElapsed = if (lastPermissionRequestAtMs > 0L) nowMs() - lastPermissionRequestAtMs else -1L
                        logi("[耗时] Apple 设备 USB 权限回调 granted=${granted} 距上次请求=${fmtMs(requestElapsed.coerceAtLeast(0L))} device=${device.deviceName}")
                        if (granted) {
                            // Granting permission ends the wait, so the pending wait job is
                            // cancelled before connecting.
                            permissionWaitJob?.cancel()
                            permissionWaitJob = null
                            // Only normal mode shows the reading guide
                            if (detectAppleUsbMode(device) == AppleUsbMode.NORMAL) {
                                showReadingGuide()
                            }
                            openConnection(device)
                        } else {
                            showUsbPermissionGuide()
                            toast("请先允许安卓访问这台 Apple 设备")
                        }
                    }
                }
            }
        }
    }

    /**
     * These launchers are fields because registerForActivityResult must be called before the
     * activity reaches STARTED.
     */
    private val ultraQueryLoginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val data = result.data ?: return@registerForActivityResult
        val token = data.getStringExtra("extra_user_token")?.trim().orEmpty()
        val userInfoPayload = data.getStringExtra("extra_user_info_json")?.trim().orEmpty()
        if (token.isBlank()) {
            toast("网页登录未返回 Token")
            return@registerForActivityResult
        }
        appPrefs.userToken = token
        applyUserInfoFromLoginPayload(userInfoPayload)
        accountLoginStatus = AccountLoginStatus.LOGGED_IN
        // Resetting the offline-toast timestamp and lookup keys lets the new account rerun the
        // built-in lookup and show offline notices immediately.
        lastAccountOfflineToastAtMs = 0L
        activeBuiltInLookupKey = ""
        lastFinishedBuiltInLookupKey = ""
        renderAllStates()
        currentDeviceInfo?.let { maybeAutoFetchCurrentDeviceBaseInfo(it, force = true) }
        syncServiceCatalogInBackground(showSuccessToast = true, showFailureToast = false)
        syncRemoteState(
            showSuccessToast = true,
            successMessage = "登录成功，账户信息已同步",
            failureMessage = "登录成功，但部分账户数据同步失败"
        )
    }

    private val printerManagerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        renderAllStates()
    }

    private val siteSettingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        renderAllStates()
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        activeBuiltInLookupKey = ""
        lastFinishedBuiltInLookupKey = ""
        syncPublicConfigInBackground(forceRefresh = true)
        syncServiceCatalogInBackground(showSuccessToast = true, showFailureToast = false)
        // Account-bound sync and the device lookup need a token, so they are skipped when logged
        // out.
        if (appPrefs.userToken.isNotBlank()) {
            syncRemoteState(showSuccessToast = false)
            currentDeviceInfo?.let { maybeAutoFetchCurrentDeviceBaseInfo(it, force = true) }
        }
    }

    private val printTemplateLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Templates are reloaded from the local cache whatever the result, and synced remotely
        // only with both a domain and a token.
        templateList = UltraQueryTemplateCache.load(appPrefs)
        renderAllStates()
        if (appPrefs.fullDomainUrl.isNotBlank() && appPrefs.userToken.isNotBlank()) {
            syncTemplatesOnly(showFailureToast = false)
        }
    }

    private val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            launchBarcodeScanner()
        } else {
            toast("相机权限已被拒绝，无法使用扫码功能")
        }
    }

    private val barcodeScannerLauncher = registerForActivityResult(ScanContract()) { result ->
        var rawContent = result.contents
        if (rawContent == null) {
            // Falls back to the raw SCAN_RESULT extra when the contract gives no contents.
            rawContent = result.originalIntent?.getStringExtra("SCAN_RESULT")
        }

        if (rawContent != null) {
            val trimmed = rawContent.trim()
            logi("扫描识别到原始内容: $trimmed")

            // isLetterOrDigit is Unicode-aware, so non-ASCII letters and digits survive the
            // filter.
            val filtered = trimmed.filter { it.isLetterOrDigit() }
            logi("过滤后内容: $filtered")

            if (filtered.isBlank()) {
                toast("识别内容为空，请换一张图片或重新扫描")
                return@registerForActivityResult
            }

            // Accepted forms are 8 to 20 characters, either with at least one letter or digits
            // only; "F2L XY-12 34AB" filters to "F2LXY1234AB", 11 characters with letters, and
            // passes, while "ABC-12" becomes "ABC12" and is rejected.
            val isLikelySerial = filtered.any { it.isLetter() } && filtered.length in 8..20 && filtered.all { it.isLetterOrDigit() }
            val isLikelySN = filtered.length in 8..20 && filtered.all { it.isDigit() }

            if (!isLikelySerial && !isLikelySN) {
                // At most 30 characters of the content are echoed in the toast.
                toast("未识别到有效的序列号或串号（内容: ${filtered.take(30)}）")
                return@registerForActivityResult
            }

            queryIdentifierDraft = filtered
            // Clearing this lets the same identifier be auto-submitted again after a rescan.
            lastAutoSubmittedIdentifier = ""
            // Previous results are only dropped when some are shown; advancing the generation and
            // cancelling the submit job keeps the old query from populating the new identifier's
            // view.
            if (queryResults.isNotEmpty()) {
                queryRequestGeneration++
                querySubmitJob?.cancel()
                querySubmitJob = null
                queryResults = emptyList()
                showRawQueryResults = false
            }
            renderAllStates()
            toast("识别成功: $filtered")
        }
    }

}
