/*
 * Hosts the home, query and settings tab fragments and owns all the state behind them; each change
 * ends in renderAllStates, which rebuilds one state object per fragment and pushes it to all
 * three. Apple-vendor devices are opened over USB, switched to a usbmux configuration when needed,
 * and read through a native runtime, with permission, trust and lock guides and automatic retries.
 * Usb-serial adapters are opened at 115200 baud, and their text stream is parsed into a serial
 * number and iBoot data. Whichever source wins sets currentDeviceInfo, whose identifier drives a
 * built-in lookup, automatic queries and automatic label printing. Generation counters and lookup
 * keys discard coroutine results once the device or identifier has changed.
 */
package com.obmelix.android

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.method.LinkMovementMethod
import android.util.Log
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import java.util.Locale
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NewMainActivity : AppCompatActivity(), HomeFragment.Host, QueryFragment.Host, SettingsFragment.Host {

    companion object {
        private const val TAG = "NewMainActivity"
        private const val HOME_TAG = "home_fragment"
        private const val QUERY_TAG = "query_fragment"
        private const val SETTINGS_TAG = "settings_fragment"
        /**
         * Minimum gap between account probes in probeLoginStatusIfNeeded. A resume 30 s after the
         * last probe does nothing, while one 61 s after it fetches user info again.
         */
        private const val LOGIN_PROBE_INTERVAL_MS = 60_000L
        /**
         * Five minutes (300,000 ms). Both syncPublicConfigInBackground and
         * syncServiceCatalogInBackground skip an unforced run while appPrefs.lastServiceSyncAtMs
         * is younger than this. applyServiceCatalog writes that timestamp, so the public config
         * throttle follows the catalog's last success.
         */
        private const val SERVICE_SYNC_INTERVAL_MS = 5 * 60_000L
        /**
         * Length of the poll in handleAppleDevice that waits for a re-enumerated device to regain
         * USB permission without a dialog. With the 100 ms poll interval below, that is about 12
         * checks before an explicit permission request is sent.
         */
        private const val REENUM_PERMISSION_AUTO_RECOVERY_GRACE_WINDOW_MS = 1_200L
        private const val REENUM_PERMISSION_AUTO_RECOVERY_POLL_INTERVAL_MS = 100L
        /**
         * notifyAccountOffline shows at most one expired-login toast per 30 s. Login and logout
         * reset the stamp to 0, so the next failure toasts at once.
         */
        private const val OFFLINE_TOAST_DEBOUNCE_MS = 30_000L
        /**
         * Upper bound on rounds in startEnrichmentLoopIfNeeded. Each round waits 2 s before
         * reading, so a loop that runs every round spans at least 8 s. The loop's progress and log
         * text write the total as a literal 4.
         */
        private const val MAX_ENRICHMENT_ATTEMPTS = 4
        /**
         * Retry delay scheduleGuideAutoRetry uses while the guide shows WAITING_TRUST,
         * DEVICE_LOCKED or PHOTOS_PROMPT, so a read follows within half a second of the user
         * acting on the device. Other states use guideAutoRetryIntervalMs (2.5 s).
         */
        private const val GUIDE_AUTO_RETRY_FAST_INTERVAL_MS = 500L
        /**
         * The serial monitor keeps only the newest 6000 characters. The home card shows the final
         * 360 of them when collapsed and the final 2200 when expanded.
         */
        private const val SERIAL_MONITOR_MAX_CHARS = 6000
        private const val SERIAL_MONITOR_COLLAPSED_CHARS = 360
        private const val SERIAL_MONITOR_EXPANDED_CHARS = 2200
        /**
         * Per-attempt timeout for the SET_CONFIGURATION transfers in switchToUsbmuxConfiguration.
         * Configurations 3, 4 and 5 are tried in turn, so a device that rejects all of them can
         * hold the caller for up to 6 s.
         */
        private const val USB_CONFIG_SWITCH_TIMEOUT_MS = 2000
        private const val CONFIG_SWITCH_REENUM_ACTIVE_WINDOW_MS = 4000L

        // (vendorId, productId) pairs of USB devices that are ignored
        private val usbBlacklist = setOf(
            0x05AC to 0x1881,
        )
        /**
         * Tags under which the tab fragments are added. onCreate, resolveInitialTab and
         * fragmentForTab look fragments up by these tags, so instances the FragmentManager
         * restored after recreation are reused rather than duplicated.
         */
        private const val HOME_FRAGMENT_TAG = "home_fragment"
        private const val QUERY_FRAGMENT_TAG = "query_fragment"
        private const val SETTINGS_FRAGMENT_TAG = "settings_fragment"
        /**
         * Window after a successful SET_CONFIGURATION during which
         * isAwaitingConfigSwitchReenumeration reports true. A detach or read attempt inside these
         * 4 s is treated as the expected re-enumeration, and the first check made after the window
         * clears the state.
         */
        private const val USB_CONFIG_SWITCH_GRACE_MS = 4_000L
    }

    /**
     * Assigned first in onCreate. The activity-result callbacks, renders and sync methods all read
     * it, so none of them may run before onCreate.
     */
    internal lateinit var appPrefs: AppPrefs
    internal val ultraQueryApi = UltraQueryApi()
    private val ultraDeviceInfoApi = UltraDeviceInfoApi()

    /**
     * True when the installed package is debuggable; buildSettingsUiState uses it to show the
     * developer tools entry.
     */
    private val isDebugBuild: Boolean by lazy {
        (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }
    private val appleVendorId = 0x05AC
    /**
     * Broadcast action for USB permission results. Apple and serial requests both use it (with
     * request codes 1 and 2), and usbReceiver filters on it, so the receiver probes the device
     * again to learn which flow a callback belongs to.
     */
    private val usbPermissionAction by lazy { "$packageName.USB_PERMISSION" }
    /**
     * Private directory handed to the native reader as its config dir. prepareNativeReaderRuntime
     * creates it and deletes any socket file left inside before each use.
     */
    private val nativeMuxConfigDir: File by lazy { File(filesDir, "native-usbmuxd") }
    private val nativeMuxSocketFile: File by lazy { File(nativeMuxConfigDir, "usbmuxd.sock") }

    private var currentTab = MainTab.HOME
    private lateinit var bottomNavView: RadioGroup
    /**
     * Raised only while updateBottomNavSelection checks a radio button from code, so the change
     * listener does not call switchToTab a second time.
     */
    private var suppressBottomNavCallback = false
    /**
     * The looping retry started by scheduleGuideAutoRetry. At most one runs at a time; a
     * successful read, serial mode, clearConnection, renderDisconnected or a denied/limited guide
     * cancels it.
     */
    private var guideAutoRetryJob: Job? = null
    /**
     * Holds the permission grace-window poll from handleAppleDevice. The permission broadcast,
     * clearConnection and serial mode cancel it, so it cannot open a second connection.
     */
    private var permissionWaitJob: Job? = null

    private lateinit var usbManager: UsbManager
    /**
     * Receives attach, detach and permission broadcasts for every USB device and routes each one
     * to the serial-line path or the Apple-vendor path.
     */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The device comes from EXTRA_DEVICE. A broadcast without one, or one for a
            // blacklisted vendor/product pair, is dropped before any handling.
            val device = usbDeviceCompat(intent) ?: return
            if (shouldIgnoreUsbDevice(device)) return
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    // The serial probe runs before the vendor check, so any device a usb-serial
                    // driver claims takes the serial-line path, even one with appleVendorId.
                    val serialDriver = UsbSerialProber.getDefaultProber().probeDevice(device)
                    if (serialDriver != null) {
                        handleSerialUsbDeviceAttached(device)
                    } else if (device.vendorId == appleVendorId) {
                        // Start stamp for the [耗时] timing logs; readDeviceInfo and the enrichment
                        // loop report elapsed time from here.
                        lastUsbAttachedAtMs = nowMs()
                        logi("[耗时] >>> 收到 Apple 设备 ATTACHED 广播 device=${device.deviceName}，流程开始")
                        // Only normal mode shows the reading guide
                        if (detectAppleUsbMode(device) == AppleUsbMode.NORMAL) {
                            showReadingGuide()
                        }
                        handleAppleDevice(device)
                    } else {
                        // Devices that are neither serial nor Apple-vendor land here.
                        // handleSerialUsbDeviceAttached probes again, gets null and returns
                        // without touching state.
                        handleSerialUsbDeviceAttached(device)
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    // A detach matters only for the device currently held. deviceId is compared
                    // because the broadcast carries its own UsbDevice object.
                    val isCurrentAppleDevice = currentDevice?.deviceId == device.deviceId
                    if (isCurrentAppleDevice) {
                        clearPendingPermissionRequest(device)
                        val reason = "Apple 设备已断开: ${device.deviceName}"
                        logUsbReenum(reason)
                        // Read before any clearing, because this call also clears an expired
                        // config-switch window. A detach within 4 s of SET_CONFIGURATION counts as
                        // the expected re-enumeration.
                        val awaitingReenumeration = isAwaitingConfigSwitchReenumeration()
                        // A detach in the middle of a read that still has a retry left marks that
                        // read's result as stale. It also arms pendingReadRetryAfterReconnect,
                        // which openConnection consumes when the device returns with its usbmux
                        // interface.
                        if (isReadInProgress && autoRetryRemaining > 0) {
                            sawUsbReenumerationDuringRead = true
                            ignoreCurrentReadResultBecauseReenumeration = true
                            pendingReadRetryAfterReconnect = true
                        }
                        // The branches differ in what survives. The re-enumeration branch keeps
                        // currentGuideState and deviceReadGeneration. clearConnection bumps the
                        // generation, and renderDisconnected hides the guide and resets the shown
                        // device.
                        if (awaitingReenumeration) {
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
                        scanExistingSerialDevices(forcePermissionPrompt = false)
                    } else if (currentSerialDevice?.deviceId == device.deviceId) {
                        // A serial-line detach clears only the serial pending key.
                        // closeSerialConnection then drops the port, the detection and the shown
                        // device info, and falls back to USB_DIRECT when an Apple connection is
                        // still open.
                        clearPendingSerialPermissionRequest(device)
                        logi("工程线设备已断开: ${device.deviceName}")
                        closeSerialConnection(clearDeviceData = true, render = true)
                    }
                }
                usbPermissionAction -> {
                    // Counted as granted when either the broadcast extra says so or the manager
                    // already reports permission for the device.
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) || usbManager.hasPermission(device)
                    // Both request paths share usbPermissionAction, so the device is probed again
                    // to decide whether this result belongs to the serial-line flow or the
                    // Apple-vendor flow.
                    val isSerialDevice = UsbSerialProber.getDefaultProber().probeDevice(device) != null
                    val isAppleDevice = device.vendorId == appleVendorId
                    if (isSerialDevice) {
                        clearPendingSerialPermissionRequest(device)
                        if (granted) {
                            connectSerialDevice(device)
                        } else {
                            serialLinkState = SerialLinkState.WAITING_PERMISSION
                            serialHintOverride = "请在安卓系统 USB 权限弹窗中允许当前工程线设备。"
                            enterSerialMode()
                            renderAllStates()
                            toast("请先允许安卓访问工程线设备")
                        }
                    } else if (isAppleDevice) {
                        clearPendingPermissionRequest(device)
                        // Time since the last Apple permission request, or -1 when none was
                        // recorded; the log clamps the value to 0.
                        val requestElapsed = if (lastPermissionRequestAtMs > 0L) nowMs() - lastPermissionRequestAtMs else -1L
                        logi("[耗时] Apple 设备 USB 权限回调 granted=${granted} 距上次请求=${fmtMs(requestElapsed.coerceAtLeast(0L))} device=${device.deviceName}")
                        if (granted) {
                            // Stops the grace-window poll first, so it cannot also call
                            // openConnection for the same device.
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
     * Apple-vendor device being handled. It can be set while currentConnection is null, for
     * example during a permission wait or after a config switch has closed the connection.
     */
    internal var currentDevice: UsbDevice? = null
    internal var currentConnection: UsbDeviceConnection? = null
    private var currentDeviceInfo: IosDeviceInfo? = null
    /**
     * Which source owns currentDeviceInfo: NONE, USB_DIRECT or SERIAL_LINE. When either side
     * closes, the mode falls back to the other side if its connection or port is still open.
     */
    private var activeConnectionMode: DeviceConnectionMode = DeviceConnectionMode.NONE
    /**
     * Drives the modal, titles and hints in buildHomeUiState. The show…Guide helpers set it, and
     * hideGuide resets it to HIDDEN.
     */
    private var currentGuideState: DeviceGuideState = DeviceGuideState.HIDDEN
    /**
     * When not blank, it overrides every other footer hint on the home screen.
     */
    internal var guideHintOverride: String = ""
    private var serialLinkState: SerialLinkState = SerialLinkState.IDLE
    private var serialHintOverride: String = ""
    private var currentSerialDriver: UsbSerialDriver? = null
    internal var currentSerialDevice: UsbDevice? = null
    internal var currentSerialPort: UsbSerialPort? = null
    private var currentSerialConnection: UsbDeviceConnection? = null
    /**
     * Last device parsed from the serial stream. Its requestKey is compared with new detections to
     * tell repeats from a different device.
     */
    private var currentSerialDetectedDevice: SerialDetectedDevice? = null
    /**
     * Key of the serial built-in lookup in flight. It is cleared whenever the detection, device or
     * shown identifier changes.
     */
    private var activeSerialBaseLookupKey: String = ""
    /**
     * Parses the serial text across chunks. reset clears it, and startSession begins a new session
     * id, which consumeSerialChunk compares before and after each chunk to notice a new stream.
     */
    private val serialParser = SerialLineStreamParser()
    private var serialMonitorText: String = ""
    private var serialMonitorExpanded = false
    private var serialMonitorLastDataAtMs = 0L
    private var serialMonitorReceivedBytes = 0L
    private var currentBaseInfo: UltraDeviceBaseInfo? = null
    /**
     * Lookup key of the built-in lookup in flight. Each lookup coroutine compares it after every
     * network call and stops once it has changed; blank means no lookup is running.
     */
    private var activeBuiltInLookupKey: String = ""
    /**
     * Key of the last lookup that finished with meaningful base info; an unforced lookup with the
     * same key is skipped. Clearing it together with activeBuiltInLookupKey makes the next lookup
     * run again.
     */
    private var lastFinishedBuiltInLookupKey: String = ""
    private var builtInLookupJob: Job? = null
    /**
     * Synthetic result with service id -9100 that buildDisplayQueryResults places ahead of the
     * remote query results.
     */
    private var builtInMergedQueryResult: UltraQueryQueryResult? = null
    /**
     * requestKey of the serial detection that a later USB direct read replaced. While USB direct
     * still holds the device, the same key arriving from the serial stream is ignored.
     */
    private var suppressedSerialRequestKeyAfterUsbOverride: String = ""
    /**
     * Native handles of the last successful read. They are handed to DeviceReportActivity through
     * its pending map when the report page opens.
     */
    private var lastJailbreakProbeContext: DeviceReportActivity.Companion.JailbreakProbeContext? = null

    // ── Debounce & retry state ──────────────────────────────────────────
    private var pendingAutoReadJob: Job? = null
    /**
     * Set when a read is wanted but no connection exists: readDeviceInfo without a connection,
     * after RESTART, or after EXIT_RECOVERY. openConnection starts a read 80 ms after the device
     * shows its usbmux interface, then clears the flag.
     */
    @Volatile private var pendingReadAfterUsbReady = false
    /**
     * Armed by a detach during a read; openConnection consumes it to run one delayed retry.
     * readDeviceInfo drops a finished result while this flag and
     * ignoreCurrentReadResultBecauseReenumeration are both set.
     */
    @Volatile private var pendingReadRetryAfterReconnect = false
    // 重连重试前的稳定延迟
    private val autoRetryDelayAfterReconnectMs = 800L
    /**
     * Debounce in scheduleAutoRead between a ready connection and the first automatic read.
     */
    private val autoReadAfterReadyDelayMs = 800L
    // 自动重试剩余次数
    @Volatile private var autoRetryRemaining = 0
    private var serialReadJob: Job? = null
    /**
     * Normal interval of the guide auto-retry loop when no trust, lock or photos prompt is
     * showing.
     */
    private val guideAutoRetryIntervalMs = 2500L

    // ── Permission request state ────────────────────────────────────────
    @Volatile private var lastPermissionRequestAtMs = 0L
    @Volatile private var lastSerialPermissionRequestAtMs = 0L
    /**
     * Key of the Apple device whose permission request is outstanding. Together with
     * lastPermissionRequestAtMs, it suppresses repeat requests for the same device within
     * permissionRequestDebounceMs.
     */
    @Volatile private var pendingPermissionDeviceKey: String? = null
    private var pendingSerialPermissionDeviceKey: String? = null
    /**
     * A second request for the same device key within 1.2 s is dropped. Requests at t=0 and t=800
     * ms send one dialog; a request at t=1300 ms sends another. A different key is never held
     * back.
     */
    private val permissionRequestDebounceMs = 1200L

    // ── Enrichment with upper limit ─────────────────────────────────────
    private var enrichmentJob: Job? = null

    /**
     * Null until a config sync succeeds; onResume forces the public config sync while it is null.
     */
    private var currentRemoteConfig: UltraQueryConfig? = null
    private var currentLockInfo: UltraDeviceLockInfo? = null
    private var currentDeviceAction: DeviceActionId? = null
    /**
     * Stored login state. buildSettingsUiState derives the shown state from it plus token
     * presence, and only a message that looksLikeAuthFailure accepts sets AUTH_INVALID.
     */
    private var accountLoginStatus = AccountLoginStatus.NOT_LOGGED_IN
    private var isAccountSyncing = false
    /**
     * Stamp for the offline toast debounce; 0 means the next expired-login failure toasts
     * immediately.
     */
    private var lastAccountOfflineToastAtMs = 0L
    /**
     * True while a full or single-service query runs. It blocks new submissions and retries, adds
     * placeholder rows to the results, and holds back auto print.
     */
    internal var isQuerySubmitting = false
    internal var querySubmitJob: Job? = null
    private var serviceSyncJob: Job? = null
    private var publicConfigSyncJob: Job? = null
    /**
     * Set by a detach that happened during a read. A failed read with a timeout or no-device
     * message is then dropped silently instead of changing the guide.
     */
    @Volatile private var sawUsbReenumerationDuringRead = false
    @Volatile private var ignoreCurrentReadResultBecauseReenumeration = false
    @Volatile private var lastUsbAttachedAtMs = 0L

    // ── Generation counters ─────────────────────────────────────────────
    // 设备读取代次：异步读取结果落地时用于判断设备是否已变更
    internal var deviceReadGeneration: Long = 0L
    /**
     * Bumped whenever query results become invalid, such as an identifier edit, a device change, a
     * clear or a logout. Submission and retry coroutines are launched with the value current at
     * that moment.
     */
    internal var queryRequestGeneration = 0L

    private var lastLoginProbeAtMs = 0L

    /**
     * Time of the last successful SET_CONFIGURATION; isAwaitingConfigSwitchReenumeration measures
     * the 4 s window from it.
     */
    @Volatile
    private var lastConfigSwitchTimeMs = 0L

    /**
     * True from a successful SET_CONFIGURATION until the device comes back with usbmux, the window
     * expires, the permission poll gives up, or serial mode starts.
     */
    @Volatile
    private var awaitingReenumerationAfterConfigSwitch = false

    /**
     * True from the start of a read coroutine until its finally block or clearConnection clears
     * it. It keeps automatic reads from overlapping and shows the built-in loading row.
     */
    @Volatile
    private var isReadInProgress = false

    /**
     * Re-posts every printer snapshot to the UI thread before rendering, since the fragments'
     * views may only be touched there.
     */
    private val printerStateListener: (PrinterConnectionSnapshot) -> Unit = {
        runOnUiThread { renderAllStates() }
    }

    /**
     * Handles the web login result. A blank token is rejected; otherwise the token and user info
     * are stored, the status becomes LOGGED_IN, and the built-in lookup, service catalog and
     * account state are all fetched again.
     */
    private val ultraQueryLoginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val data = result.data ?: return@registerForActivityResult
        val token = data.getStringExtra(UltraQueryLoginActivity.EXTRA_RESULT_TOKEN)?.trim().orEmpty()
        val userInfoPayload = data.getStringExtra(UltraQueryLoginActivity.EXTRA_RESULT_USER_INFO_JSON)?.trim().orEmpty()
        if (token.isBlank()) {
            toast("网页登录未返回 Token")
            return@registerForActivityResult
        }
        appPrefs.userToken = token
        applyUserInfoFromLoginPayload(userInfoPayload)
        accountLoginStatus = AccountLoginStatus.LOGGED_IN
        lastAccountOfflineToastAtMs = 0L
        // Clearing both lookup keys drops the lookup cache, so the forced fetch below runs for the
        // current device under the new token.
        activeBuiltInLookupKey = ""
        lastFinishedBuiltInLookupKey = ""
        renderAllStates()
        currentDeviceInfo?.let { maybeAutoFetchCurrentDeviceBaseInfo(it, force = true) }
        syncServiceCatalogInBackground(force = true, showToast = false)
        syncRemoteState(
            showToast = true,
            successToast = "登录成功，账户信息已同步",
            failureToast = "登录成功，但部分账户数据同步失败"
        )
    }

    /**
     * Re-renders on return whatever the result, so printer summaries reflect changes made on that
     * screen.
     */
    private val printerManagerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        renderAllStates()
    }

    /**
     * Renders even on cancel. Only RESULT_OK means the site may have changed; that clears the
     * lookup cache and forces a config and catalog sync, plus an account and device re-sync when a
     * token exists.
     */
    private val siteSettingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        renderAllStates()
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        activeBuiltInLookupKey = ""
        lastFinishedBuiltInLookupKey = ""
        syncPublicConfigInBackground(force = true)
        syncServiceCatalogInBackground(force = true, showToast = false)
        if (appPrefs.userToken.isNotBlank()) {
            syncRemoteState(showToast = false, successToast = "", failureToast = "")
            currentDeviceInfo?.let { maybeAutoFetchCurrentDeviceBaseInfo(it, force = true) }
        }
    }

    /**
     * Reloads templates from the local cache first so the screen updates at once, then refreshes
     * them from the server when a site and token exist.
     */
    private val printTemplateLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        templateList = UltraQueryTemplateCache.load(appPrefs)
        renderAllStates()
        if (appPrefs.fullDomainUrl.isNotBlank() && appPrefs.userToken.isNotBlank()) {
            syncTemplatesOnly(showToast = false)
        }
    }

    private val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            launchBarcodeScanner()
        } else {
            toast("相机权限已被拒绝，无法使用扫码功能")
        }
    }

    /**
     * Takes the decoded text, falling back to the SCAN_RESULT extra of the returned intent, and
     * reduces it to letters and digits before using it as the query identifier.
     */
    private val barcodeScannerLauncher = registerForActivityResult(ScanContract()) { result ->
        var rawContent = result.contents
        if (rawContent == null) {
            rawContent = result.originalIntent?.getStringExtra("SCAN_RESULT")
        }

        if (rawContent != null) {
            val trimmed = rawContent.trim()
            logi("扫描识别到原始内容: $trimmed")

            // Only letters and digits survive; ' SN: ABCD1234EF ' becomes 'SNABCD1234EF'.
            val filtered = trimmed.filter { it.isLetterOrDigit() }
            logi("过滤后内容: $filtered")

            if (filtered.isBlank()) {
                toast("识别内容为空，请换一张图片或重新扫描")
                return@registerForActivityResult
            }

            // filtered already holds only letters and digits, so together the two tests accept any
            // result of 8 to 20 characters. 'ABC12345' counts as a serial, '356789012345678' as an
            // SN, and a 7-character result is rejected.
            val isLikelySerial = filtered.any { it.isLetter() } && filtered.length in 8..20 && filtered.all { it.isLetterOrDigit() }
            val isLikelySN = filtered.length in 8..20 && filtered.all { it.isDigit() }

            if (!isLikelySerial && !isLikelySN) {
                toast("未识别到有效的序列号或串号（内容: ${filtered.take(30)}）")
                return@registerForActivityResult
            }

            // The scanned value replaces the draft and clears lastAutoSubmittedIdentifier. Old
            // results are dropped with a generation bump, so a running submission no longer
            // matches the current generation.
            queryIdentifierDraft = filtered
            lastAutoSubmittedIdentifier = ""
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

    private var serviceList: List<UltraQueryService> = emptyList()
    /**
     * Ordered set of chosen service ids. It is saved to preferences on every change and pruned to
     * the catalog's ids in applyServiceCatalog.
     */
    private val selectedServiceIds = LinkedHashSet<Int>()
    private var queryServicesExpanded = false
    private var showRawQueryResults = false
    internal var queryResults: List<UltraQueryQueryResult> = emptyList()
    private var templateList: List<UltraQueryTemplate> = emptyList()
    /**
     * Identifier last sent to, or considered for, automatic submission. maybeAutoSubmitQuery skips
     * a repeat, and with auto query on, maybeAutoPrintLabel waits until this matches the current
     * identifier.
     */
    private var lastAutoSubmittedIdentifier: String = ""
    /**
     * 'mode|identifier' of the last auto-printed label. renderDisconnected clears it, so
     * reconnecting the same device can print again.
     */
    private var lastAutoPrintedDedupKey: String = ""
    /**
     * Identifier shown in the query box and used for queries and labels. A non-blank draft wins
     * over the device's own identifier everywhere it is resolved.
     */
    private var queryIdentifierDraft: String = ""
    /**
     * Best display name that refreshBuiltInIdentificationResult computes from the device, remote
     * results and base info; it stays blank until a lookup has produced base info.
     */
    private var optimizedDeviceName: String = ""

    private lateinit var homeFragment: HomeFragment
    private lateinit var queryFragment: QueryFragment
    private lateinit var settingsFragment: SettingsFragment

    // Login state shown on the settings screen, derived from the stored token and the last auth check.
    private enum class AccountLoginStatus {
        LOGGED_IN,
        NOT_LOGGED_IN,
        AUTH_INVALID,
    }

    /**
     * Order matters. Prefs, the USB manager and the fragment instances must exist before
     * setupBottomNavigation, because switchToTab renders all three fragments. The first device
     * scans run after the receiver is registered.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_new_main)

        appPrefs = AppPrefs(this)
        // Login state starts from token presence alone; probeLoginStatusIfNeeded and
        // syncRemoteState can later demote it to AUTH_INVALID.
        accountLoginStatus = if (appPrefs.userToken.isNotBlank()) {
            AccountLoginStatus.LOGGED_IN
        } else {
            AccountLoginStatus.NOT_LOGGED_IN
        }
        templateList = UltraQueryTemplateCache.load(appPrefs)
        usbManager = getSystemService(USB_SERVICE) as UsbManager

        bottomNavView = findViewById(R.id.bottom_nav_view)
        // Seeds the default site before the syncs below, which all return early when fullDomainUrl
        // is blank.
        ensureDefaultDomainConfigured()
        
        // Initialize Fragments
        homeFragment = supportFragmentManager.findFragmentByTag(HOME_FRAGMENT_TAG) as? HomeFragment
            ?: HomeFragment()
        // After recreation the FragmentManager restores fragments by tag, and reusing them keeps
        // renders going to the visible instances. New instances are added only later by
        // switchToTab.
        queryFragment = supportFragmentManager.findFragmentByTag(QUERY_FRAGMENT_TAG) as? QueryFragment
            ?: QueryFragment()
        settingsFragment = supportFragmentManager.findFragmentByTag(SETTINGS_FRAGMENT_TAG) as? SettingsFragment
            ?: SettingsFragment()

        // Restores the persisted service selection; applyServiceCatalog prunes it once the catalog
        // arrives.
        selectedServiceIds.addAll(appPrefs.loadSelectedServiceIds())

        
        // A fresh start always opens HOME; a restored activity keeps whichever tab fragment is
        // still visible.
        setupBottomNavigation(savedInstanceState == null)
        renderDisconnected()

        CtPrinterManager.registerListener(printerStateListener)
        registerUsbReceiver()
        // Serial adapters are scanned first. The Apple scan runs only when the serial scan did not
        // take over the connection mode and no Apple device is already held.
        scanExistingSerialDevices(false)
        if (activeConnectionMode != DeviceConnectionMode.SERIAL_LINE && currentDevice == null) {
            scanExistingAppleDevices()
        }
        if (appPrefs.fullDomainUrl.isNotBlank()) {
            syncPublicConfigInBackground(force = true)
            syncServiceCatalogInBackground(true, false)
        }
        if (appPrefs.fullDomainUrl.isNotBlank() && appPrefs.userToken.isNotBlank()) {
            syncRemoteState(false, "", "")
        }
        AppUpdateManager.maybeCheckOnLaunch(this, appPrefs)
    }

    override fun onResume() {
        super.onResume()
        // Forces the public config sync only until a config has loaded, and the catalog sync only
        // while no services are known; otherwise both obey the five-minute throttle.
        syncPublicConfigInBackground(force = currentRemoteConfig == null)
        syncServiceCatalogInBackground(
            serviceList.isEmpty(),
            false
        )
        probeLoginStatusIfNeeded()
        // While a serial line is active its open port is left alone. Otherwise a resume picks up
        // adapters or Apple devices attached while the activity was in the background.
        if (activeConnectionMode != DeviceConnectionMode.SERIAL_LINE) {
            scanExistingSerialDevices(false)
        }
        if (activeConnectionMode != DeviceConnectionMode.SERIAL_LINE && currentDevice == null) {
            scanExistingAppleDevices()
        }
    }

    override fun onDestroy() {
        CtPrinterManager.unregisterListener(printerStateListener)
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the call is wrapped.
        runCatching { unregisterReceiver(usbReceiver) }
        builtInLookupJob?.cancel()
        querySubmitJob?.cancel()
        enrichmentJob?.cancel()
        // Both connections are closed without rendering or clearing the shown data, because the
        // activity is going away.
        closeSerialConnection(clearDeviceData = false, render = false)
        clearConnection()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Handles an attach intent delivered to this running instance; the Apple scan is skipped
        // while a serial line owns the mode.
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
            Log.d(TAG, "onNewIntent: Received ACTION_USB_DEVICE_ATTACHED")
            if (activeConnectionMode != DeviceConnectionMode.SERIAL_LINE) {
                scanExistingAppleDevices()
            }
        }
    }

    override fun getHomeUiState(): HomeUiState {
        return buildHomeUiState()
    }

    /**
     * The monitor card is hidden when there is neither an open serial port nor serial mode, so the
     * toggle is ignored then.
     */
    override fun onHomeSerialMonitorToggleRequested() {
        if (currentSerialPort == null && activeConnectionMode != DeviceConnectionMode.SERIAL_LINE) {
            return
        }
        serialMonitorExpanded = !serialMonitorExpanded
        renderAllStates()
    }

    override fun onHomeClearIdentifierRequested() {
        clearRecognizedIdentifierState(showToast = true)
    }

    override fun onHomeDeviceActionRequested(actionId: DeviceActionId) {
        handleHomeDeviceAction(actionId)
    }

    override fun onHomeOpenQueryRequested() {
        selectTab(MainTab.QUERY)
    }

    override fun onHomeOpenLocalReportRequested() {
        openDeviceReportPage()
    }

    override fun onHomeConnectionHelpRequested() {
        MaterialAlertDialogBuilder(this)
            .setTitle("连接指引")
            .setMessage(
                """
                USB 直连模式：
                1. 使用支持数据传输的线材连接安卓设备与 iPhone/iPad。
                2. 安卓侧看到 USB 弹窗时点击“允许”。
                3. 如果苹果设备处于锁屏状态，请先点亮并解锁。
                4. 如果苹果设备弹出“信任此电脑”，请点击“信任”并输入锁屏密码。

                工程线连接模式：
                1. 先插入工程线设备，安卓侧看到 USB 弹窗时点击“允许”。
                2. 工程线设备连接苹果设备后，等待手机向工程线持续写入数据流。
                3. App 会自动提取序列号、iBoot 版本和型号，并联动联网查询。
                4. 工程线识别期间如果手机完成开机并枚举为 USB 直连设备，App 会以最后成功识别到的标识为准，并自动清掉旧查询结果。
                """.trimIndent()
            )
            .setPositiveButton("知道了", null)
            .show()
    }

    override fun onHomeNoticeRequested(noticeHtml: String) {
        showAnnouncementDialog(noticeHtml)
    }

    override fun getQueryUiState(): QueryUiState {
        return buildQueryUiState()
    }

    override fun onQueryAutoModeChanged(enabled: Boolean) {
        appPrefs.autoQueryEnabled = enabled
        renderAllStates()
    }

    override fun onQueryToggleServicesExpanded() {
        if (serviceList.isEmpty()) {
            toast("查询项目正在后台同步，请稍后再试")
            return
        }
        queryServicesExpanded = !queryServicesExpanded
        renderAllStates()
    }

    /**
     * The set ignores duplicate adds and missing removes, and the whole set is persisted after
     * each tap.
     */
    override fun onQueryServiceChecked(serviceId: Int, checked: Boolean) {
        if (checked) {
            selectedServiceIds += serviceId
        } else {
            selectedServiceIds -= serviceId
        }
        appPrefs.saveSelectedServiceIds(selectedServiceIds)
        renderAllStates()
    }

    override fun onQueryOpenLocalReportRequested() {
        openDeviceReportPage()
    }

    override fun onQueryToggleResultMode() {
        if (buildDisplayQueryResults().isEmpty()) {
            return
        }
        showRawQueryResults = !showRawQueryResults
        renderAllStates()
    }

    /**
     * Copies the same rows the query screen shows, in the raw or formatted mode currently
     * selected.
     */
    override fun onQueryCopyResultsRequested() {
        if (buildDisplayQueryResults().isEmpty()) {
            toast("暂无可复制的查询结果")
            return
        }
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager
        if (clipboard == null) {
            toast("当前设备不支持剪贴板")
            return
        }
        val content = buildQueryResultCopyText(showRawQueryResults)
        clipboard.setPrimaryClip(
            ClipData.newPlainText("query_result", content)
        )
        toast("查询结果已复制")
    }

    override fun onQueryCopyLogRequested() {
        val logs = ApiRequestLogger.readTodayLogs()
        if (logs.isBlank()) {
            toast("暂无查询日志")
            return
        }
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager
        if (clipboard == null) {
            toast("当前设备不支持剪贴板")
            return
        }
        clipboard.setPrimaryClip(
            ClipData.newPlainText("query_log", logs)
        )
        toast("查询日志已复制，可发送给管理员分析")
    }

    /**
     * With camera permission already granted, the scanner opens at once. Otherwise a notice dialog
     * runs first, and its confirm action starts the system request, whose result lands in
     * cameraPermissionLauncher.
     */
    override fun onQueryScanRequested() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            launchBarcodeScanner()
        } else {
            PermissionNoticeDialog.showCameraNotice(
                this,
                { cameraPermissionLauncher.launch(Manifest.permission.CAMERA) },
                { toast("未能获取相机权限，无法使用扫码功能") }
            )
        }
    }

    /**
     * Configures the barcode scanner for all code types on camera 0, with a beep, a saved barcode
     * image and locked orientation through VerticalCaptureActivity; the result arrives in
     * barcodeScannerLauncher.
     */
    private fun launchBarcodeScanner() {
        val options = ScanOptions()
        options.setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES)
        options.setPrompt("请对准二维码或条形码")
        options.setCameraId(0)
        options.setBeepEnabled(true)
        options.setBarcodeImageEnabled(true)
        options.setOrientationLocked(true)
        options.setCaptureActivity(VerticalCaptureActivity::class.java)
        barcodeScannerLauncher.launch(options)
    }

    override fun onQuerySubmit(identifier: String) {
        queryIdentifierDraft = identifier.trim()
        submitSelectedQueries(triggeredAutomatically = false)
    }

    /**
     * Called as the query box text changes. Identical trimmed text is ignored. A real change stops
     * a running submission, clears lastAutoSubmittedIdentifier and drops shown results. An empty
     * box clears all recognition state, like the clear button but without a toast.
     */
    override fun onQueryIdentifierChanged(identifier: String) {
        val normalized = identifier.trim()
        if (queryIdentifierDraft == normalized) return
        // A running submission belongs to the old identifier, so it is cancelled and its
        // generation retired.
        if (isQuerySubmitting) {
            queryRequestGeneration += 1
            querySubmitJob?.cancel()
            querySubmitJob = null
            isQuerySubmitting = false
        }
        queryIdentifierDraft = normalized
        lastAutoSubmittedIdentifier = ""
        if (normalized.isBlank()) {
            clearRecognizedIdentifierState(showToast = false)
            return
        }
        if (queryResults.isNotEmpty()) {
            queryRequestGeneration += 1
            querySubmitJob?.cancel()
            querySubmitJob = null
            queryResults = emptyList()
            showRawQueryResults = false
            renderAllStates()
        }
    }

    override fun onQueryClearIdentifierRequested() {
        clearRecognizedIdentifierState(showToast = true)
    }

    override fun onQueryOpenPrinterManagerRequested() {
        printerManagerLauncher.launch(PrinterManagerActivity.createIntent(this))
    }

    override fun onQueryOpenPrintTemplatesRequested() {
        printTemplateLauncher.launch(PrintTemplateSettingsActivity.createIntent(this))
    }

    override fun onQueryPrintRequested() {
        handlePrintAction()
    }

    override fun onQueryRetryRequested(serviceId: Int) {
        retrySingleQuery(serviceId)
    }

    /**
     * Re-runs one service for the current identifier. It refuses while any query runs, marks only
     * that service's row as processing, and launches runSingleQuery with the current generation.
     */
    private fun retrySingleQuery(serviceId: Int) {
        if (isQuerySubmitting) {
            toast("已有查询任务在执行，请稍候")
            return
        }
        // The draft wins; a blank draft falls back to the device's best identifier. Both pass
        // through normalizedIdentifierValue, so placeholder texts count as blank.
        val identifier = normalizedIdentifierValue(queryIdentifierDraft).ifBlank {
            currentDeviceInfo?.let { DeviceInfoFormatter.resolveBestIdentifier(it) }.orEmpty()
        }.let(::normalizedIdentifierValue)
        if (identifier.isBlank() || identifier == "不能获取") {
            toast("标识为空，无法查询")
            return
        }
        val service = serviceList.firstOrNull { it.id == serviceId } ?: return
        queryResults = queryResults.map { result ->
            if (result.serviceId == serviceId) {
                result.copy(
                    status = "processing",
                    statusText = "查询中",
                    shouldPoll = true
                )
            } else {
                result
            }
        }
        isQuerySubmitting = true
        renderAllStates()
        val generation = queryRequestGeneration
        lifecycleScope.launch {
            runSingleQuery(generation, this@NewMainActivity, identifier, service, serviceId)
        }
    }

    // ================================================================
    // SettingsFragment.Host

    override val settingsUiState: SettingsUiState
        get() = buildSettingsUiState()

    override fun onSettingsOpenWebLogin() {
        openUltraQueryWebLogin()
    }

    override fun onSettingsOpenSiteSettings() {
        siteSettingsLauncher.launch(SiteSettingsActivity.createIntent(this))
    }

    override fun onSettingsOpenPrinterManager() {
        printerManagerLauncher.launch(PrinterManagerActivity.createIntent(this))
    }

    override fun onSettingsOpenPrintTemplates() {
        printTemplateLauncher.launch(PrintTemplateSettingsActivity.createIntent(this))
    }

    override fun onSettingsLogout() {
        handleLogout()
    }

    override fun onSettingsAutoQueryChanged(enabled: Boolean) {
        appPrefs.autoQueryEnabled = enabled
        renderAllStates()
    }

    override fun onSettingsAutoPrintChanged(enabled: Boolean) {
        appPrefs.autoPrintEnabled = enabled
        renderAllStates()
    }

    override fun onSettingsOpenDebugTools() {
        startActivity(Intent(this, DebugToolsActivity::class.java))
    }

    override fun onSettingsOpenApiLogs() {
        startActivity(ApiRequestLogsActivity.createIntent(this))
    }

    /**
     * Unlocks the API log entry once; later calls do nothing and show no toast.
     */
    override fun onSettingsUnlockApiLogsRequested() {
        if (!appPrefs.apiLogMenuUnlocked) {
            appPrefs.apiLogMenuUnlocked = true
            toast("API请求日志入口已开启")
            renderAllStates()
        }
    }

    override fun onSettingsCheckUpdate() {
        AppUpdateManager.checkManually(this)
    }

    override fun onSettingsOpenUserAgreement() {
        startActivity(
            SimpleWebViewActivity.createIntent(
                this,
                "https://app.example/agreement.html",
                "用户协议"
            )
        )
    }

    override fun onSettingsOpenPrivacyPolicy() {
        startActivity(
            SimpleWebViewActivity.createIntent(
                this,
                "https://app.example/privacy.html",
                "隐私政策"
            )
        )
    }

    // ================================================================
    // Bottom Navigation ↔ Fragment synchronization

    private fun setupBottomNavigation(forceHomeTab: Boolean) {
        // Maps radio ids to tabs; the listener is skipped while updateBottomNavSelection checks a
        // button from code.
        bottomNavView.setOnCheckedChangeListener { _, checkedId ->
            if (suppressBottomNavCallback) return@setOnCheckedChangeListener
            when (checkedId) {
                R.id.nav_home -> switchToTab(MainTab.HOME)
                R.id.nav_query -> switchToTab(MainTab.QUERY)
                R.id.nav_settings -> switchToTab(MainTab.SETTINGS)
            }
        }
        val initialTab = if (forceHomeTab) MainTab.HOME else resolveInitialTab()
        switchToTab(initialTab)
        updateBottomNavSelection(initialTab)
    }

    /**
     * Programmatic tab change. When the tab and the checked radio already agree, it only
     * re-renders through switchToTab; otherwise it also moves the radio selection without firing
     * the listener.
     */
    private fun selectTab(tab: MainTab) {
        if (currentTab == tab && bottomNavView.checkedRadioButtonId == navIdForTab(tab)) {
            switchToTab(tab)
        } else {
            switchToTab(tab)
            updateBottomNavSelection(tab)
        }
    }

    /**
     * Shows one tab's fragment and hides the others in a single transaction, then renders every
     * fragment. A target that is already visible is only re-rendered.
     */
    private fun switchToTab(tab: MainTab) {
        currentTab = tab
        // Flushes queued transactions so that isAdded and isHidden below reflect them; otherwise a
        // fragment added by a pending transaction could be added twice.
        supportFragmentManager.executePendingTransactions()
        val targetFragment = fragmentForTab(tab)
        if (targetFragment.isAdded && !targetFragment.isHidden) {
            renderAllStates()
            return
        }
        val transaction = supportFragmentManager.beginTransaction()
        // distinct keeps the same instance from appearing twice in the hide loop.
        val allTabFragments = listOf(
            fragmentForTab(MainTab.HOME),
            fragmentForTab(MainTab.QUERY),
            fragmentForTab(MainTab.SETTINGS),
        ).distinct()
        allTabFragments.forEach { fragment ->
            if (fragment.isAdded && fragment != targetFragment) transaction.hide(fragment)
        }
        if (targetFragment.isAdded) {
            transaction.show(targetFragment)
        } else {
            transaction.add(R.id.nav_host_fragment, targetFragment, tagForTab(tab))
        }
        // Commits synchronously so the following render sees the new visibility, and allows state
        // loss so a switch after onSaveInstanceState does not throw.
        transaction.commitNowAllowingStateLoss()
        renderAllStates()
    }

    /**
     * Picks the tab whose restored fragment is visible, checking QUERY before SETTINGS and falling
     * back to HOME.
     */
    private fun resolveInitialTab(): MainTab {
        val queryVisible = (supportFragmentManager.findFragmentByTag(QUERY_FRAGMENT_TAG) as? QueryFragment)
            ?.let { it.isAdded && !it.isHidden } == true
        if (queryVisible) return MainTab.QUERY
        val settingsVisible = (supportFragmentManager.findFragmentByTag(SETTINGS_FRAGMENT_TAG) as? SettingsFragment)
            ?.let { it.isAdded && !it.isHidden } == true
        if (settingsVisible) return MainTab.SETTINGS
        return MainTab.HOME
    }

    private fun updateBottomNavSelection(tab: MainTab) {
        val expectedId = navIdForTab(tab)
        if (bottomNavView.checkedRadioButtonId == expectedId) return
        suppressBottomNavCallback = true
        bottomNavView.check(expectedId)
        suppressBottomNavCallback = false
    }

    private fun navIdForTab(tab: MainTab): Int = when (tab) {
        MainTab.HOME -> R.id.nav_home
        MainTab.QUERY -> R.id.nav_query
        MainTab.SETTINGS -> R.id.nav_settings
    }

    private fun tagForTab(tab: MainTab): String = when (tab) {
        MainTab.HOME -> HOME_FRAGMENT_TAG
        MainTab.QUERY -> QUERY_FRAGMENT_TAG
        MainTab.SETTINGS -> SETTINGS_FRAGMENT_TAG
    }

    /**
     * Returns the FragmentManager's instance when one is registered under the tab's tag and stores
     * it in the lateinit field, so renders after recreation reach the restored fragment rather
     * than a detached one.
     */
    private fun fragmentForTab(tab: MainTab): Fragment = when (tab) {
        MainTab.HOME -> (supportFragmentManager.findFragmentByTag(HOME_FRAGMENT_TAG) as? HomeFragment)?.also { homeFragment = it } ?: homeFragment
        MainTab.QUERY -> (supportFragmentManager.findFragmentByTag(QUERY_FRAGMENT_TAG) as? QueryFragment)?.also { queryFragment = it } ?: queryFragment
        MainTab.SETTINGS -> (supportFragmentManager.findFragmentByTag(SETTINGS_FRAGMENT_TAG) as? SettingsFragment)?.also { settingsFragment = it } ?: settingsFragment
    }

    // Collects everything the home screen shows from the USB, serial-line and guide state.
    private fun buildHomeUiState(): HomeUiState {
        // Builds everything the home screen shows from device info, guide state, serial link state
        // and the USB product id. Every when below is ordered: guide states first, then recognised
        // info, then recovery or DFU product ids, then serial link states.
        val info = currentDeviceInfo
        val isSerial = isSerialLineInfo(info)
        val isRecovery = isRecoveryModeInfo(info)
        val noticeText = currentRemoteConfig?.appSoftNotice.orEmpty().trim()
        val tickerText = if (noticeText.isNotBlank()) noticeText.toAnnouncementTickerText() else ""
        // Mode label precedence: serial-line info, then recovery (by info flag or product id),
        // then DFU, then any sign of a USB direct session, then bare serial mode, else
        // auto-detect.
        val modeText = when {
            isSerial -> "工程线模式"
            isRecovery || detectAppleUsbMode(currentDevice) == AppleUsbMode.RECOVERY -> "恢复模式"
            detectAppleUsbMode(currentDevice) == AppleUsbMode.DFU -> "DFU 模式"
            (currentConnection != null && info != null && !info.udid.isNullOrBlank()) ||
                (currentDevice != null && currentGuideState != DeviceGuideState.HIDDEN) ||
                activeConnectionMode == DeviceConnectionMode.USB_DIRECT -> "USB 直连"
            activeConnectionMode == DeviceConnectionMode.SERIAL_LINE -> "工程线模式"
            else -> "自动识别"
        }

        // A guide state wins over connected text, so a device that already has info but is waiting
        // for trust still shows the trust title.
        val statusTitle = when {
            currentGuideState == DeviceGuideState.USB_PERMISSION -> "等待 USB 授权"
            currentGuideState == DeviceGuideState.WAITING_TRUST -> "请点击“信任”"
            currentGuideState == DeviceGuideState.DEVICE_LOCKED -> "请解锁手机"
            currentGuideState == DeviceGuideState.TRUST_DENIED -> "信任被拒绝"
            currentGuideState == DeviceGuideState.CONNECTION_LIMITED -> "连接受限"
            currentGuideState == DeviceGuideState.PHOTOS_PROMPT -> "请点击“不允许”"
            currentGuideState == DeviceGuideState.READING || currentGuideState == DeviceGuideState.TRANSIENT_RETRY -> "正在读取设备"
            activeConnectionMode == DeviceConnectionMode.SERIAL_LINE && info != null -> "[$modeText] 已连接"
            info != null -> "[$modeText] 已连接"
            detectAppleUsbMode(currentDevice) == AppleUsbMode.RECOVERY -> "检测到恢复模式"
            detectAppleUsbMode(currentDevice) == AppleUsbMode.DFU -> "检测到 DFU 模式"
            activeConnectionMode == DeviceConnectionMode.SERIAL_LINE &&
                serialLinkState == SerialLinkState.WAITING_PERMISSION -> "[$modeText] 等待授权"
            activeConnectionMode == DeviceConnectionMode.SERIAL_LINE &&
                serialLinkState == SerialLinkState.CONNECTING -> "[$modeText] 正在连接"
            activeConnectionMode == DeviceConnectionMode.SERIAL_LINE &&
                serialLinkState == SerialLinkState.WAITING_STREAM -> "[$modeText] 已连接"
            activeConnectionMode == DeviceConnectionMode.SERIAL_LINE &&
                serialLinkState == SerialLinkState.READING -> "[$modeText] 正在接收数据"
            activeConnectionMode == DeviceConnectionMode.SERIAL_LINE &&
                serialLinkState == SerialLinkState.ERROR -> "[$modeText] 连接断开"
            else -> "等待接入设备"
        }
        val statusDesc = when {
            currentGuideState == DeviceGuideState.USB_PERMISSION -> "请在弹窗中允许访问 USB 设备"
            currentGuideState == DeviceGuideState.WAITING_TRUST -> "信任并输入密码后自动继续"
            currentGuideState == DeviceGuideState.DEVICE_LOCKED -> "解锁并保持亮屏后自动继续"
            currentGuideState == DeviceGuideState.TRUST_DENIED -> "请重新插拔线材并信任设备"
            currentGuideState == DeviceGuideState.CONNECTION_LIMITED -> "请检查 USB 限制或系统策略"
            currentGuideState == DeviceGuideState.PHOTOS_PROMPT -> "点击“不允许”，之后 iPhone 将弹出信任提示"
            currentGuideState == DeviceGuideState.READING -> "正在读取序列号和完整设备信息"
            currentGuideState == DeviceGuideState.TRANSIENT_RETRY -> "正在恢复读取链路，请保持连接"
            activeConnectionMode == DeviceConnectionMode.SERIAL_LINE && info != null -> ""
            info != null -> ""
            detectAppleUsbMode(currentDevice) == AppleUsbMode.RECOVERY -> "可尝试退出恢复模式并重新开机"
            detectAppleUsbMode(currentDevice) == AppleUsbMode.DFU -> "DFU 模式无法读取设备信息，请手动重启或走刷机流程"
            activeConnectionMode == DeviceConnectionMode.SERIAL_LINE &&
                serialLinkState == SerialLinkState.WAITING_PERMISSION -> "请在弹窗中允许访问工程线设备"
            activeConnectionMode == DeviceConnectionMode.SERIAL_LINE &&
                serialLinkState == SerialLinkState.CONNECTING -> "正在建立通信通道"
            activeConnectionMode == DeviceConnectionMode.SERIAL_LINE &&
                serialLinkState == SerialLinkState.WAITING_STREAM -> "通道已打开，等待苹果设备输出字符串"
            activeConnectionMode == DeviceConnectionMode.SERIAL_LINE &&
                serialLinkState == SerialLinkState.READING -> "已收到工程线字符串，正在提取序列号和 iBoot 信息"
            activeConnectionMode == DeviceConnectionMode.SERIAL_LINE &&
                serialLinkState == SerialLinkState.ERROR -> serialHintOverride.ifBlank { "请重新插拔线材" }
            else -> "支持 USB 直连或工程线识别"
        }
        // TRUST_DENIED and CONNECTION_LIMITED count as connecting here, but isBusy below leaves
        // them out, so they get the connecting hero without the modal.
        val heroState = when {
            currentGuideState in setOf(
                DeviceGuideState.USB_PERMISSION,
                DeviceGuideState.READING,
                DeviceGuideState.WAITING_TRUST,
                DeviceGuideState.DEVICE_LOCKED,
                DeviceGuideState.TRUST_DENIED,
                DeviceGuideState.CONNECTION_LIMITED,
                DeviceGuideState.TRANSIENT_RETRY,
                DeviceGuideState.PHOTOS_PROMPT
            ) -> HomeHeroState.CONNECTING
            info != null -> HomeHeroState.READY
            detectAppleUsbMode(currentDevice) in setOf(AppleUsbMode.RECOVERY, AppleUsbMode.DFU) -> HomeHeroState.CONNECTING
            activeConnectionMode == DeviceConnectionMode.SERIAL_LINE &&
                serialLinkState in setOf(
                    SerialLinkState.WAITING_PERMISSION,
                    SerialLinkState.CONNECTING,
                    SerialLinkState.WAITING_STREAM,
                    SerialLinkState.READING,
                    SerialLinkState.ERROR
                ) -> HomeHeroState.CONNECTING
            else -> HomeHeroState.IDLE
        }
        // Drives showModal: only states where the user must answer a dialog, or wait for a read,
        // block the screen.
        val isBusy = (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE &&
            serialLinkState == SerialLinkState.WAITING_PERMISSION) ||
            currentGuideState == DeviceGuideState.WAITING_TRUST ||
            currentGuideState == DeviceGuideState.DEVICE_LOCKED ||
            currentGuideState == DeviceGuideState.USB_PERMISSION ||
            currentGuideState == DeviceGuideState.READING ||
            currentGuideState == DeviceGuideState.TRANSIENT_RETRY ||
            currentGuideState == DeviceGuideState.PHOTOS_PROMPT

        val guideTitle = when (currentGuideState) {
            DeviceGuideState.USB_PERMISSION -> "请允许 USB 访问"
            DeviceGuideState.WAITING_TRUST -> "请点击“信任此电脑”"
            DeviceGuideState.DEVICE_LOCKED -> "请解锁 Apple 设备"
            DeviceGuideState.TRANSIENT_RETRY -> "正在恢复读取"
            DeviceGuideState.READING -> "正在读取设备信息"
            DeviceGuideState.PHOTOS_PROMPT -> "iPhone 弹出了照片访问请求"
            else -> if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE && serialLinkState == SerialLinkState.WAITING_PERMISSION) {
                "请允许工程线设备访问"
            } else {
                ""
            }
        }
        val guideDescription = when (currentGuideState) {
            DeviceGuideState.USB_PERMISSION -> "请在安卓系统的 USB 权限弹窗中点击“允许”，允许后 App 会自动继续。"
            DeviceGuideState.WAITING_TRUST -> "请在 iPhone/iPad 弹窗中点击“信任”，并在需要时输入锁屏密码，App 会自动继续。"
            DeviceGuideState.DEVICE_LOCKED -> "检测到设备处于锁屏状态，请在 iPhone/iPad 上解锁并保持屏幕常亮，App 会自动继续。"
            DeviceGuideState.TRANSIENT_RETRY -> "USB 读取链路正在自动恢复，请保持线材稳定连接。"
            DeviceGuideState.READING -> "已获得 USB 授权，正在读取序列号和完整设备信息，请保持线材稳定。"
            DeviceGuideState.PHOTOS_PROMPT -> "iPhone 弹出的是“照片访问”提示而非“信任”，请按下方步骤操作，否则无法读取设备信息。"
            else -> if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE && serialLinkState == SerialLinkState.WAITING_PERMISSION) {
                "请在安卓系统 USB 权限弹窗中点击“允许”，允许后会自动连接当前工程线设备。"
            } else {
                ""
            }
        }
        // Step-by-step text appears only for the photos prompt, the one state where the user must
        // refuse a dialog before the trust dialog appears.
        val guideSteps = if (currentGuideState == DeviceGuideState.PHOTOS_PROMPT) {
            "① 在 iPhone 弹窗中点击“不允许”\n② iPhone 随后会弹出“信任此电脑”提示\n③ 点击“信任”，并在需要时输入锁屏密码\n④ App 会自动重新读取设备信息"
        } else {
            ""
        }

        // The serial subtitle joins the mode, the catalog display name for the iBoot model (or the
        // raw model when the catalog does not know it) and the iBoot version with ' / '. The
        // recovery subtitle skips the placeholder product type and adds hardware model and CPID
        // when present.
        val deviceSubtitle = if (info == null) {
            ""
        } else if (isSerial) {
            buildString {
                append(modeText)
                currentSerialDetectedDevice?.iBootModel
                    ?.let { iBootModel -> RecoveryDeviceCatalog.findByHardwareModel(iBootModel)?.displayName ?: iBootModel }
                    ?.takeIf { it.isNotBlank() }
                    ?.let {
                        append(" / ")
                        append(it)
                    }
                currentSerialDetectedDevice?.iBootVersion
                    ?.takeIf { it.isNotBlank() }
                    ?.let {
                        append(" / ")
                        append(it)
                    }
            }
        } else if (isRecovery) {
            buildString {
                append(modeText)
                (RecoveryDeviceCatalog.findByProductType(info.productType)?.displayName
                    ?: info.productType.takeIf { it.isNotBlank() && it != "恢复模式" })
                    ?.let {
                        append(" / ")
                        append(it)
                    }
                info.rawInfo["base.HardwareModel"]
                    ?.takeIf { it.isNotBlank() }
                    ?.let {
                        append(" / ")
                        append(it)
                    }
                info.rawInfo["recovery.CPID"]
                    ?.takeIf { it.isNotBlank() }
                    ?.let {
                        append(" / ")
                        append(it)
                    }
            }
        } else {
            "$modeText / ${DeviceInfoFormatter.bestDeviceTitle(info, isSerialMode = activeConnectionMode == DeviceConnectionMode.SERIAL_LINE)} / iOS ${info.productVersion}"
        }

        // A non-blank draft is shown instead of the device's own identifier.
        val queryIdentifier = info?.let {
            queryIdentifierDraft.takeIf { draft -> draft.isNotBlank() } ?: DeviceInfoFormatter.resolveBestIdentifier(it)
        }.orEmpty()
        val identifierLine = if (info == null) {
            ""
        } else if (isSerial) {
            "查询标识: ${currentSerialDetectedDevice?.serialDisplay ?: queryIdentifier}"
        } else {
            "查询标识: $queryIdentifier"
        }
        val hasIdentifier = info != null

        val mode = detectAppleUsbMode(currentDevice)
        // Rich device actions need parsed info from a live USB direct connection; serial-line info
        // never enables them.
        val actions = DeviceActionCatalog.buildActions(
            mode = mode,
            hasRichDeviceInfo = info != null && !isSerial && currentConnection != null,
            actionInProgress = currentDeviceAction
        )

        // guideHintOverride outranks every other hint, including the serial hint further down.
        val footerHint = when {
            guideHintOverride.isNotBlank() -> guideHintOverride
            currentGuideState == DeviceGuideState.PHOTOS_PROMPT -> "iPhone 弹出了照片访问请求，请点击“不允许”后等待信任弹窗"
            currentGuideState == DeviceGuideState.READING ->
                "正在读取序列号和完整设备信息，请保持线材稳定。"
            currentGuideState == DeviceGuideState.TRANSIENT_RETRY ->
                "USB 读取链路正在自动恢复，请保持线材稳定。"
            activeConnectionMode == DeviceConnectionMode.SERIAL_LINE && info != null ->
                "工程线模式只支持基础信息与联网查询，不提供本机全量验机详情。"
            isRecovery ->
                "恢复模式已读取基础信息，可用序列号联网查询；完整验机需退出恢复模式后读取。"
            info != null ->
                "识别完成后可直接查看验机详情"
            mode == AppleUsbMode.RECOVERY ->
                "当前设备处于恢复模式，正在尝试读取序列号等基础信息。"
            mode == AppleUsbMode.DFU ->
                "当前设备处于 DFU 模式，请手动重启或连接电脑处理。"
            activeConnectionMode == DeviceConnectionMode.SERIAL_LINE && serialLinkState == SerialLinkState.WAITING_STREAM ->
                "工程线设备已连接，等待数据流。"
            activeConnectionMode == DeviceConnectionMode.SERIAL_LINE && serialLinkState == SerialLinkState.READING ->
                "正在接收工程线数据；可展开查看。"
            activeConnectionMode == DeviceConnectionMode.SERIAL_LINE && serialHintOverride.isNotBlank() ->
                serialHintOverride
            else ->
                "确保 OTG 功能已开启，或插入工程线设备"
        }

        return HomeUiState(
            statusTitle = statusTitle,
            statusSubtitle = statusDesc,
            hintText = footerHint,
            showNoticeBar = tickerText.isNotBlank(),
            noticeTickerText = tickerText,
            noticeDialogHtml = noticeText,
            showDeviceSummary = info != null,
            deviceName = if (info == null) "" else DeviceInfoFormatter.bestDeviceTitle(
                info,
                optimizedDeviceName,
                activeConnectionMode == DeviceConnectionMode.SERIAL_LINE
            ),
            deviceMeta = deviceSubtitle,
            deviceIdentifier = identifierLine,
            connected = hasIdentifier,
            heroState = heroState,
            localReportActionText = if (isSerial || isRecovery) "查看基础信息" else "查看验机详情",
            showSerialMonitor = currentSerialPort != null || activeConnectionMode == DeviceConnectionMode.SERIAL_LINE,
            serialMonitorExpanded = serialMonitorExpanded,
            serialMonitorTitle = buildSerialMonitorTitle(),
            serialMonitorSummary = buildSerialMonitorSummary(),
            serialMonitorContent = buildSerialMonitorContent(),
            canClearIdentifier = canClearRecognizedIdentifier(),
            showDeviceActions = actions.isNotEmpty(),
            deviceActions = actions,
            showModal = isBusy,
            modalTitle = guideTitle,
            modalSubtitle = guideDescription,
            modalExtraHint = guideSteps
        )
    }

    // Classifies an Apple device by its USB product ID, falling back to the usbmux interface check.
    private fun detectAppleUsbMode(device: UsbDevice?): AppleUsbMode {
        // Classification order: a null or non-Apple-vendor device gives UNKNOWN, then fixed
        // product id ranges are checked, then the interface scan. pid 0x1281 gives RECOVERY,
        // 0x12A8 gives NORMAL, and an unlisted pid gives NORMAL only when the usbmux interface is
        // present.
        if (device == null || device.vendorId != appleVendorId) return AppleUsbMode.UNKNOWN
        val pid = device.productId
        return when {
            pid in 0x1280..0x1283 -> AppleUsbMode.RECOVERY
            pid == 0x1222 || pid == 0x1227 -> AppleUsbMode.DFU
            pid in 0x1290..0x12AF || pid in 0x1901..0x1905 || pid == 0x8600 -> AppleUsbMode.NORMAL
            hasAppleUsbmuxInterface(device) -> AppleUsbMode.NORMAL
            else -> AppleUsbMode.UNKNOWN
        }
    }

    private fun buildSerialMonitorTitle(): String {
        return when (serialLinkState) {
            SerialLinkState.WAITING_PERMISSION -> "工程线设备待授权"
            SerialLinkState.CONNECTING -> "正在打开通道"
            SerialLinkState.WAITING_STREAM -> "工程线已连接"
            SerialLinkState.READING -> "工程线数据接收中"
            SerialLinkState.ERROR -> "连接异常"
            SerialLinkState.IDLE -> "工程线未连接"
        }
    }

    /**
     * Once any bytes have arrived, the summary shows the count; 1536 bytes reads '已接收 1.5 KB 数据'.
     * Before that, it describes the link state.
     */
    private fun buildSerialMonitorSummary(): String {
        if (serialMonitorReceivedBytes > 0L) {
            return "已接收 ${formatByteCount(serialMonitorReceivedBytes)} 数据"
        }
        return when (serialLinkState) {
            SerialLinkState.WAITING_PERMISSION -> "等待安卓 USB 授权"
            SerialLinkState.CONNECTING -> "正在建立 115200 通信通道"
            SerialLinkState.WAITING_STREAM -> "已打开通道，尚未收到字符串"
            SerialLinkState.READING -> "正在等待下一段数据"
            SerialLinkState.ERROR -> serialHintOverride.takeIf { it.isNotBlank() } ?: "请重新插拔工程线"
            SerialLinkState.IDLE -> "插入工程线后会自动显示"
        }
    }

    private fun buildSerialMonitorContent(): String {
        val raw = serialMonitorText.trimEnd()
        if (raw.isBlank()) {
            return when (serialLinkState) {
                SerialLinkState.WAITING_PERMISSION -> "等待授权后开始显示工程线字符串。"
                SerialLinkState.CONNECTING -> "正在打开工程线设备..."
                SerialLinkState.WAITING_STREAM -> "工程线设备已连接。\n等待苹果设备通过工程线输出字符串..."
                SerialLinkState.ERROR -> serialHintOverride.takeIf { it.isNotBlank() } ?: "连接异常"
                else -> "暂无工程线数据"
            }
        }
        // Shows the tail of the already capped buffer: the last 360 characters collapsed or the
        // last 2200 expanded. A blank buffer shows a state message instead.
        val limit = if (serialMonitorExpanded) SERIAL_MONITOR_EXPANDED_CHARS else SERIAL_MONITOR_COLLAPSED_CHARS
        return raw.takeLast(limit)
    }

    /**
     * Only one device action may run at a time; currentDeviceAction is cleared when its coroutine
     * ends. ENTER_RECOVERY, RESTART and SHUTDOWN need a NORMAL-mode device with info, and
     * EXIT_RECOVERY needs a RECOVERY-mode device.
     */
    private fun handleHomeDeviceAction(actionId: DeviceActionId) {
        if (currentDeviceAction != null) {
            toast("设备操作正在执行，请稍候")
            return
        }
        val mode = detectAppleUsbMode(currentDevice)
        when (actionId) {
            DeviceActionId.ENTER_RECOVERY,
            DeviceActionId.RESTART,
            DeviceActionId.SHUTDOWN -> {
                // A NORMAL device with info gets the confirm dialog. A connection without info yet
                // is asked to wait, and no connection is asked to finish USB direct recognition
                // first.
                if (mode == AppleUsbMode.NORMAL && currentDeviceInfo != null) {
                    confirmNormalModeDeviceAction(actionId)
                } else if (currentDevice != null && currentConnection != null) {
                    toast("设备信息读取完成后即可操作")
                } else {
                    toast("请先完成 USB 直连识别后再操作")
                }
            }
            DeviceActionId.EXIT_RECOVERY -> {
                if (mode != AppleUsbMode.RECOVERY) {
                    toast("当前未检测到恢复模式设备")
                    return
                }
                confirmExitRecoveryAction()
            }
        }
    }

    /**
     * EXIT_RECOVERY never reaches this dialog because handleHomeDeviceAction routes it to
     * confirmExitRecoveryAction, so that case returns without showing anything.
     */
    private fun confirmNormalModeDeviceAction(actionId: DeviceActionId) {
        val title = when (actionId) {
            DeviceActionId.ENTER_RECOVERY -> "进入恢复模式"
            DeviceActionId.RESTART -> "重启设备"
            DeviceActionId.SHUTDOWN -> "关闭设备"
            DeviceActionId.EXIT_RECOVERY -> return
        }
        val message = when (actionId) {
            DeviceActionId.ENTER_RECOVERY -> "设备会立即进入恢复模式，当前 USB 连接会断开并重新枚举。"
            DeviceActionId.RESTART -> "将通过当前 USB 直连通道让这台 Apple 设备重新启动。"
            DeviceActionId.SHUTDOWN -> "将通过当前 USB 直连通道关闭这台 Apple 设备。关机后需要手动开机。"
            DeviceActionId.EXIT_RECOVERY -> ""
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton("取消", null)
            .setPositiveButton("确认") { _, _ ->
                executeNormalModeDeviceAction(actionId)
            }
            .show()
    }

    private fun confirmExitRecoveryAction() {
        MaterialAlertDialogBuilder(this)
            .setTitle("退出恢复模式")
            .setMessage("将向当前恢复模式设备发送退出指令，设备会尝试重新正常开机。")
            .setNegativeButton("取消", null)
            .setPositiveButton("确认") { _, _ ->
                executeExitRecoveryAction()
            }
            .show()
    }

    /**
     * Runs ENTER_RECOVERY, RESTART or SHUTDOWN through the native runtime on IO and applies the
     * outcome back on the main thread.
     */
    private fun executeNormalModeDeviceAction(actionId: DeviceActionId) {
        // ensureUsbReadyOrHint may start a connection, show a guide or request permission, and
        // then returns null. An action without a nativeName also does nothing.
        val conn = ensureUsbReadyOrHint() ?: return
        val nativeName = actionId.nativeName ?: return
        val fd = conn.fileDescriptor
        // Captured before the coroutine so ENTER_RECOVERY can keep referring to this device after
        // the connection state moves on.
        val targetDevice = currentDevice
        // Set before launch and cleared on every outcome, so repeated taps are refused and
        // DeviceActionCatalog can mark the action as in progress.
        currentDeviceAction = actionId
        renderAllStates()
        lifecycleScope.launch {
            val runtimeInit = withContext(Dispatchers.IO) { prepareNativeRuntimeForRead(this@NewMainActivity) }
            if (runtimeInit.isFailure) {
                currentDeviceAction = null
                renderAllStates()
                toast("设备操作准备失败")
                return@launch
            }
            val (socketPath, configDir) = runtimeInit.getOrThrow()
            val totalStart = nowMs()
            val result = withContext(Dispatchers.IO) {
                performDeviceActionLocked(fd, socketPath, configDir, nativeName)
            }
            logTiming("performDeviceAction[$nativeName native 总耗时(含等锁)]", totalStart)
            currentDeviceAction = null
            result.onSuccess { res ->
                if (res.success) {
                    handleDeviceActionSuccess(actionId, targetDevice)
                } else {
                    toast("操作失败: ${res.message.take(60)}")
                }
            }.onFailure { e ->
                toast("操作失败: ${e.message?.take(60) ?: "未知错误"}")
            }
            renderAllStates()
        }
    }

    /**
     * Sends the recovery exit sequence on IO through exitRecoveryResult, using the connection held
     * since openConnection took the recovery path.
     */
    private fun executeExitRecoveryAction() {
        // Needs both the device and its open connection; the recovery path of openConnection keeps
        // both.
        val device = currentDevice
        val conn = currentConnection
        if (device == null || conn == null) {
            toast("恢复模式设备连接不可用")
            return
        }
        currentDeviceAction = DeviceActionId.EXIT_RECOVERY
        renderAllStates()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                exitRecoveryResult(this@NewMainActivity, conn, device)
            }
            currentDeviceAction = null
            result.onSuccess { success ->
                if (success) {
                    toast("已发送退出恢复模式指令")
                    // The device should return in normal mode, and this flag makes openConnection
                    // start a read once the device shows its usbmux interface.
                    pendingReadAfterUsbReady = true
                } else {
                    toast("退出恢复模式失败，请尝试手动重启设备")
                }
            }.onFailure { e ->
                toast("退出恢复模式失败: ${e.message?.take(50) ?: "未知错误"}")
            }
            renderAllStates()
        }
    }

    /**
     * ENTER_RECOVERY keeps the device but drops its info and any pending read. RESTART arms a read
     * for when the device returns. SHUTDOWN releases the connection and clears the shown device
     * without rendering, leaving that to the caller.
     */
    private fun handleDeviceActionSuccess(actionId: DeviceActionId, targetDevice: UsbDevice?) {
        when (actionId) {
            DeviceActionId.ENTER_RECOVERY -> {
                toast("已发送进入恢复模式指令")
                currentDevice = targetDevice
                currentDeviceInfo = null
                pendingReadAfterUsbReady = false
            }
            DeviceActionId.RESTART -> {
                toast("已发送重启指令")
                pendingReadAfterUsbReady = true
            }
            DeviceActionId.SHUTDOWN -> {
                toast("已发送关机指令")
                clearConnection()
                clearRenderedInfo(render = false)
            }
            DeviceActionId.EXIT_RECOVERY -> { /* handled separately */ }
        }
    }

    /**
     * Sends three NUL-terminated commands as vendor OUT control transfers, each with a 1.5 s
     * timeout and a 120 ms pause after it, so the calling thread blocks at least 360 ms. Devices
     * not in RECOVERY mode are refused at once. Thread.sleep is why InterruptedException is
     * declared.
     */
    @Throws(InterruptedException::class)
    internal fun sendRecoveryExitCommands(
        connection: UsbDeviceConnection,
        device: UsbDevice
    ): Boolean {
        if (detectAppleUsbMode(device) != AppleUsbMode.RECOVERY) return false

        val commands = listOf(
            "setenv auto-boot true",
            "saveenv",
            "reboot"
        )
        // Each command is sent as a NUL-terminated ASCII string via a vendor control request.
        val responses = commands.map { command ->
            val data = (command.toByteArray(Charsets.US_ASCII) + 0x00.toByte())
            connection.controlTransfer(
                UsbConstants.USB_DIR_OUT or UsbConstants.USB_TYPE_VENDOR,
                0x00,
                0x0000,
                0x0000,
                data,
                data.size,
                1500
            ).also { result ->
                logi("Recovery command '$command' controlTransfer=$result/${data.size}")
                Thread.sleep(120)
            }
        }

        // The payloads are 22, 8 and 7 bytes. Results [22, 8, -1] give true because the env
        // commands succeeded, while [-1, 8, 7] give false.
        val setEnvAccepted = responses.getOrNull(0)?.let { it >= 0 } == true &&
            responses.getOrNull(1)?.let { it >= 0 } == true
        // The reboot transfer may fail as the device drops off the bus; accept it once the env commands succeeded.
        val rebootAccepted = responses.getOrNull(2)?.let { it >= 0 || setEnvAccepted } == true
        return setEnvAccepted && rebootAccepted
    }

    private fun appendSerialMonitorText(text: String) {
        // Strips NUL characters and turns CRLF and lone CR into LF, so text ending 'A\rB\r\n' ends
        // 'A\nB\n'.
        val cleanText = text
            .replace("\u0000", "")
            .replace("\r\n", "\n")
            .replace('\r', '\n')
        // Blank chunks change nothing, not even the byte counter.
        if (cleanText.isBlank()) return
        serialMonitorText = (serialMonitorText + cleanText).takeLast(SERIAL_MONITOR_MAX_CHARS)
        // Counts the UTF-8 size of the decoded chunk before cleaning, so the figure approximates
        // the bytes read from the port.
        serialMonitorReceivedBytes += text.toByteArray(Charsets.UTF_8).size.toLong()
        serialMonitorLastDataAtMs = System.currentTimeMillis()
    }

    /**
     * Also collapses the monitor, so a new session starts compact.
     */
    private fun resetSerialMonitor() {
        serialMonitorText = ""
        serialMonitorReceivedBytes = 0L
        serialMonitorLastDataAtMs = 0L
        serialMonitorExpanded = false
    }

    /**
     * Binary units with one decimal: 900 gives '900 B', 1536 gives '1.5 KB', and 1,048,576 gives
     * '1.0 MB'.
     */
    private fun formatByteCount(bytes: Long): String {
        return when {
            bytes >= 1024L * 1024L -> String.format(Locale.US, "%.1f MB", bytes / 1024f / 1024f)
            bytes >= 1024L -> String.format(Locale.US, "%.1f KB", bytes / 1024f)
            else -> "${bytes} B"
        }
    }

    /**
     * Builds the query screen state positionally, so the argument order must follow QueryUiState's
     * constructor.
     */
    private fun buildQueryUiState(): QueryUiState {
        // Rendering has a side effect: the draft may be replaced by the device identifier before
        // the state is built.
        syncQueryIdentifierFromDeviceIfNeeded()

        val currentDeviceInfo = this.currentDeviceInfo
        val isSerialLineMode = isSerialLineInfo(currentDeviceInfo)
        val isRecoveryInfo = isRecoveryModeInfo(currentDeviceInfo)
        val displayQueryResults = buildDisplayQueryResults()
        val template = resolveSelectedTemplate()
        val templateSize = LabelTemplateRenderer.resolveTemplateSizeMm(template)
        val templateWidthMm = templateSize.first
        val templateHeightMm = templateSize.second

        val printerSnapshot = CtPrinterManager.currentSnapshot()
        // Printing needs a printer that is both connected and verified; connecting or verifying
        // only changes the label text.
        val printerReady = printerSnapshot.connected && printerSnapshot.verified

        // The label preview is rendered only when there is device info or a result to print.
        val previewBitmap = if (this.currentDeviceInfo != null || queryResults.isNotEmpty()) {
            LabelTemplateRenderer.renderPreviewBitmap(template, buildLabelRenderModel())
        } else {
            null
        }

        return QueryUiState(
            queryIdentifierDraft,
            appPrefs.autoQueryEnabled,
            when {
                currentDeviceInfo != null -> DeviceInfoFormatter.bestDeviceTitle(
                    currentDeviceInfo,
                    optimizedDeviceName,
                    activeConnectionMode == DeviceConnectionMode.SERIAL_LINE
                )
                activeConnectionMode == DeviceConnectionMode.SERIAL_LINE -> optimizedDeviceName
                    .takeIf { it.isNotBlank() }
                    ?: "工程线设备已连接"
                else -> "未识别设备"
            },
            run {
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

    /**
     * Settings screen state, derived from prefs, the stored login status and the printer snapshot.
     */
    private fun buildSettingsUiState(): SettingsUiState {
        val savedSiteUrl = UltraQuerySiteResolver.toDisplayInput(
            appPrefs.showDomainUrl,
            appPrefs.fullDomainUrl
        ).ifBlank {
            UltraQuerySiteResolver.defaultDomain().showDomainUrl
        }
        // Falls back to the count cached by the last catalog sync, so the site summary shows a
        // number before this session's sync finishes.
        val serviceCount = serviceList.size.takeIf { it > 0 } ?: appPrefs.cachedServiceCount
        val isTokenPresent = appPrefs.userToken.isNotBlank()
        // No token always means NOT_LOGGED_IN, whatever the stored status. With a token, only
        // AUTH_INVALID is shown as such, and anything else as logged in.
        val authStatus = when {
            !isTokenPresent -> AccountLoginStatus.NOT_LOGGED_IN
            accountLoginStatus == AccountLoginStatus.AUTH_INVALID -> AccountLoginStatus.AUTH_INVALID
            else -> AccountLoginStatus.LOGGED_IN
        }
        val isAccountActionVisible = isTokenPresent
        val accountDisplayName = when (authStatus) {
            AccountLoginStatus.NOT_LOGGED_IN -> "登录账号"
            else -> {
                val rawName = appPrefs.nickname.ifBlank { appPrefs.username.ifBlank { "用户" } }
                // With a user id the name reads like 'ID:42 | nickname'; the nickname falls back
                // to the username, then to a generic label.
                if (appPrefs.userId.isNotBlank()) "ID:${appPrefs.userId} | $rawName" else rawName
            }
        }
        val (loginStatusText, loginStatusTone) = when (authStatus) {
            AccountLoginStatus.LOGGED_IN -> "已登录" to LoginStatusTone.NORMAL
            AccountLoginStatus.AUTH_INVALID -> "登录已失效，点此重新登录" to LoginStatusTone.WARNING
            AccountLoginStatus.NOT_LOGGED_IN -> "未登录，点此登录" to LoginStatusTone.NEUTRAL
        }
        val avatarData = when (authStatus) {
            AccountLoginStatus.NOT_LOGGED_IN -> ""
            else -> appPrefs.avatarUrl
        }
        // The balance line shows only for a token whose login is not known to be invalid.
        val isLoggedInForUi = isAccountActionVisible && authStatus != AccountLoginStatus.AUTH_INVALID
        val printerSnapshot = CtPrinterManager.currentSnapshot()
        val printerStatus = when {
            printerSnapshot.connected -> {
                val name = printerSnapshot.connectedName.ifBlank { appPrefs.selectedPrinterName.ifBlank { "打印机" } }
                "$name · 已连接"
            }
            appPrefs.selectedPrinterName.isNotBlank() -> "${appPrefs.selectedPrinterName} · 未连接"
            else -> "未连接打印机"
        }
        val balanceStatus = "余额 " + appPrefs.balanceText.ifBlank { "--" }
        val quickAccessSubtitle = if (serviceCount > 0) {
            "$savedSiteUrl · $serviceCount 项查询项目"
        } else {
            savedSiteUrl
        }
        val templateDisplay = templateDisplayName(appPrefs.selectedTemplateName)
        return SettingsUiState(
            accountName = accountDisplayName,
            accountMeta = balanceStatus,
            showAccountMeta = isLoggedInForUi,
            avatarUrl = avatarData,
            loginStatusText = loginStatusText,
            loginStatusTone = loginStatusTone,
            isAccountSyncing = isAccountSyncing,
            siteSummary = quickAccessSubtitle,
            printerSummary = printerStatus,
            templateSummary = templateDisplay,
            versionSummary = "当前 0.1.25 (39)",
            autoQueryEnabled = appPrefs.autoQueryEnabled,
            autoPrintEnabled = appPrefs.autoPrintEnabled,
            showDeveloperTools = isDebugBuild,
            showApiLogsEntry = appPrefs.apiLogMenuUnlocked,
            showLoginButton = authStatus != AccountLoginStatus.LOGGED_IN,
            showLogout = authStatus == AccountLoginStatus.LOGGED_IN
        )
    }

    internal fun renderAllStates() {
        // Every fragment is rendered, not only the visible one, so hidden tabs are already current
        // when shown.
        homeFragment.render(buildHomeUiState())
        queryFragment.render(buildQueryUiState())
        settingsFragment.render(buildSettingsUiState())
        // Auto print is posted as a new main-thread coroutine instead of being called inline, so
        // it runs after the current call chain has finished changing state. Nearly every change
        // ends in renderAllStates, so this is where auto print gets checked; its dedup key limits
        // it to one print per mode and identifier.
        lifecycleScope.launch(Dispatchers.Main) {
            maybeAutoPrintLabel()
        }
    }

    private fun clearRecognizedIdentifierState(showToast: Boolean) {
        // Computed before clearing, so the toast appears only when something was actually removed.
        val hadState = queryIdentifierDraft.isNotBlank() ||
            queryResults.isNotEmpty() ||
            builtInMergedQueryResult != null ||
            currentDeviceInfo != null ||
            currentSerialDetectedDevice != null ||
            serialMonitorText.isNotBlank() ||
            serialMonitorReceivedBytes > 0L
        // Both generations advance, so an in-flight device read or query submission can no longer
        // apply its results. The open USB and serial connections stay up, and the API request log
        // is cleared as well.
        queryRequestGeneration += 1L
        deviceReadGeneration += 1L
        querySubmitJob?.cancel()
        querySubmitJob = null
        isQuerySubmitting = false
        builtInLookupJob?.cancel()
        builtInLookupJob = null
        builtInMergedQueryResult = null
        currentBaseInfo = null
        currentLockInfo = null
        optimizedDeviceName = ""
        activeBuiltInLookupKey = ""
        activeSerialBaseLookupKey = ""
        lastFinishedBuiltInLookupKey = ""
        currentDeviceInfo = null
        currentSerialDetectedDevice = null
        suppressedSerialRequestKeyAfterUsbOverride = ""
        queryIdentifierDraft = ""
        queryResults = emptyList()
        showRawQueryResults = false
        lastAutoSubmittedIdentifier = ""
        lastAutoPrintedDedupKey = ""
        resetSerialMonitor()
        serialParser.reset()
        ApiRequestLogger.clearLogs()
        guideHintOverride = ""
        // In serial mode the port stays open: with a port, the link waits for a fresh stream;
        // without one, it goes idle.
        if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE) {
            serialHintOverride = if (currentSerialPort != null) {
                "已手动清空查询标识和缓存，等待新的设备数据。"
            } else {
                ""
            }
            serialLinkState = if (currentSerialPort != null) SerialLinkState.WAITING_STREAM else SerialLinkState.IDLE
        } else {
            serialHintOverride = ""
        }
        renderAllStates()
        if (showToast && hadState) {
            toast("已清空查询标识和旧识别数据")
        }
    }

    /**
     * Two placeholder texts count as no identifier: '不能获取' and '无序列号' both normalise to blank, and
     * other values are only trimmed.
     */
    private fun normalizedIdentifierValue(value: String): String {
        val normalized = value.trim()
        return if (normalized == "不能获取" || normalized == "无序列号") "" else normalized
    }

    /**
     * Identifier currently presented: the draft first, else the device's best identifier,
     * normalised.
     */
    private fun currentPresentedIdentifier(): String {
        return normalizedIdentifierValue(
            queryIdentifierDraft.ifBlank {
                currentDeviceInfo?.let { DeviceInfoFormatter.resolveBestIdentifier(it) }.orEmpty()
            }
        )
    }

    /**
     * True only when both sides are real identifiers and they differ. A current 'A1' with a new
     * 'B2' conflicts; a blank current or blank new value never does.
     */
    private fun hasConflictingPresentedIdentifier(newIdentifier: String): Boolean {
        val normalizedNew = normalizedIdentifierValue(newIdentifier)
        val currentPresented = currentPresentedIdentifier()
        return normalizedNew.isNotBlank() &&
            currentPresented.isNotBlank() &&
            normalizedNew != currentPresented
    }

    private fun adoptRecognizedIdentifier(identifier: String) {
        val normalized = normalizedIdentifierValue(identifier)
        // A blank identifier clears the draft but leaves lastAutoSubmittedIdentifier as it was. A
        // real one resets that field, so the identifier may be auto-submitted again.
        if (normalized.isBlank()) {
            queryIdentifierDraft = ""
            return
        }
        queryIdentifierDraft = normalized
        lastAutoSubmittedIdentifier = ""
    }

    /**
     * Same conditions as hadState in clearRecognizedIdentifierState; it feeds canClearIdentifier
     * on the home and query screens.
     */
    private fun canClearRecognizedIdentifier(): Boolean {
        return queryIdentifierDraft.isNotBlank() ||
            queryResults.isNotEmpty() ||
            builtInMergedQueryResult != null ||
            currentDeviceInfo != null ||
            currentSerialDetectedDevice != null ||
            serialMonitorText.isNotBlank() ||
            serialMonitorReceivedBytes > 0L
    }

    /**
     * Called when USB recognition replaces serial data. The old serial requestKey is remembered
     * for suppression, serial parsing restarts, and an open port goes back to waiting for a new
     * stream.
     */
    private fun clearSerialRecognitionCacheAfterUsbRecognition(previousSerialRequestKey: String) {
        if (previousSerialRequestKey.isNotBlank()) {
            suppressedSerialRequestKeyAfterUsbOverride = previousSerialRequestKey
        }
        currentSerialDetectedDevice = null
        activeSerialBaseLookupKey = ""
        resetSerialMonitor()
        serialParser.reset()
        if (currentSerialPort != null) {
            serialLinkState = SerialLinkState.WAITING_STREAM
            serialHintOverride = "USB 直连已识别，已清空旧工程线数据，等待新的数据流。"
        }
    }

    private fun isSerialLineInfo(info: IosDeviceInfo?): Boolean {
        // buildSerialDeviceInfo marks serial-line info with serial.Mode = serial_line, and this
        // check is how the rest of the class tells it apart from USB info.
        return info?.rawInfo?.get("serial.Mode") == "serial_line"
    }

    private fun isRecoveryModeInfo(info: IosDeviceInfo?): Boolean {
        return info?.rawInfo?.get("recovery.Mode") == "recovery"
    }

    private fun buildDisplayQueryResults(): List<UltraQueryQueryResult> {
        // Row order: the built-in result (or a loading row while a USB read or reading guide is
        // active), then one placeholder per selected service while submitting, then the real
        // results.
        return buildList {
            builtInMergedQueryResult?.let(::add)
                ?: if (
                    isReadInProgress ||
                    currentGuideState == DeviceGuideState.READING ||
                    currentGuideState == DeviceGuideState.TRANSIENT_RETRY
                ) {
                    add(buildBuiltInMergedLoadingResult("正在读取设备信息"))
                } else {
                    Unit
                }
            if (isQuerySubmitting) {
                addAll(buildPendingQueryResults())
            }
            addAll(queryResults)
        }
    }

    /**
     * Placeholder rows for the selected services, shown only while isQuerySubmitting, in catalog
     * order.
     */
    private fun buildPendingQueryResults(): List<UltraQueryQueryResult> {
        return serviceList
            .filter { selectedServiceIds.contains(it.id) }
            .map { service ->
                UltraQueryQueryResult(
                    service.id,
                    service.softServiceName,
                    service.serviceIdentifier,
                    "processing",
                    "查询中",
                    "正在查询，请稍候",
                    "正在查询，请稍候",
                    "正在查询，请稍候",
                    "",
                    true,
                    true
                )
            }
    }

    private fun openDeviceReportPage() {
        val deviceInfo = currentDeviceInfo
        if (deviceInfo == null) {
            toast("请先连接并读取 Apple 设备信息")
            return
        }

        val launchIntent = DeviceReportActivity.createIntent(this, deviceInfo)
        // The report intent carries a token, and the jailbreak context is parked in
        // DeviceReportActivity's pending map under it. Nothing is parked when the intent has no
        // token.
        val token = launchIntent.getStringExtra("extra_report_token").orEmpty()
        lastJailbreakProbeContext?.let { context ->
            if (token.isNotBlank()) {
                DeviceReportActivity.pendingJailbreakContexts[token] = context
            }
        }
        startActivity(launchIntent)
    }

    private fun syncQueryIdentifierFromDeviceIfNeeded() {
        val deviceInfo = currentDeviceInfo ?: return
        val deviceIdentifier = DeviceInfoFormatter.resolveBestIdentifier(deviceInfo)
        val normalizedDeviceIdentifier = normalizedIdentifierValue(deviceIdentifier)
        val normalizedDraft = normalizedIdentifierValue(queryIdentifierDraft)

        // Nothing to do when the draft already equals the device identifier.
        if (normalizedDeviceIdentifier.isNotBlank() && normalizedDraft == normalizedDeviceIdentifier) {
            return
        }

        // The device identifier replaces the draft only when the draft is blank, was the last
        // auto-submitted value, is the placeholder, or equals the udid; anything the user typed
        // stays.
        val shouldAdoptNewIdentifier = queryIdentifierDraft.isBlank() ||
            queryIdentifierDraft == lastAutoSubmittedIdentifier ||
            queryIdentifierDraft == "不能获取" ||
            queryIdentifierDraft == deviceInfo.udid

        if (shouldAdoptNewIdentifier) {
            adoptRecognizedIdentifier(deviceIdentifier)
        }
    }

    private fun ensureDefaultDomainConfigured() {
        // Only an install with neither URL stored gets the default site.
        if (appPrefs.fullDomainUrl.isNotBlank() || appPrefs.showDomainUrl.isNotBlank()) {
            return
        }
        val config = UltraQuerySiteResolver.defaultDomain()
        appPrefs.fullDomainUrl = config.fullDomainUrl
        appPrefs.showDomainUrl = config.showDomainUrl
    }

    private fun openUltraQueryWebLogin() {
        // Resolves the stored display input (or the default site) into a full URL, refuses blank
        // or non-HTTP results, saves the normalised pair, then opens the web login screen.
        val raw = UltraQuerySiteResolver.toDisplayInput(appPrefs.showDomainUrl, appPrefs.fullDomainUrl).trim()
            .ifBlank { UltraQuerySiteResolver.defaultDomain().showDomainUrl }
        val config = UltraQuerySiteResolver.resolveInput(raw)
        if (config.fullDomainUrl.isBlank()) {
            toast("请先填写站点域名")
            return
        }
        if (!UltraQuerySiteResolver.isHttpUrl(config.fullDomainUrl)) {
            toast("请填写完整站点域名，例如 https://example.com")
            return
        }
        appPrefs.fullDomainUrl = config.fullDomainUrl
        appPrefs.showDomainUrl = config.showDomainUrl
        renderAllStates()
        ultraQueryLoginLauncher.launch(
            UltraQueryLoginActivity.createIntent(this, config.fullDomainUrl)
        )
    }

    private fun applyUserInfoFromLoginPayload(userInfoJson: String) {
        if (userInfoJson.isBlank()) return
        try {
            val json = JSONObject(userInfoJson)
            // optString with the stored value as its default keeps an existing field when the
            // payload lacks that key.
            appPrefs.userId = json.optString("id", appPrefs.userId)
            appPrefs.username = json.optString("username", appPrefs.username)
            appPrefs.avatarUrl = json.optString("avatar", appPrefs.avatarUrl)
            // The nickname falls back to the payload's username before the stored nickname.
            appPrefs.nickname = json.optString("nickname", json.optString("username", appPrefs.nickname))
            // The balance takes 'money', then 'balance', then the stored text; a parse error is
            // only logged.
            appPrefs.balanceText = json.opt("money")?.toString().orEmpty().ifBlank { json.opt("balance")?.toString().orEmpty().ifBlank { appPrefs.balanceText } }
        } catch (error: Throwable) {
            logw("网页登录用户信息解析失败: ${error.message}")
        }
    }

    /**
     * Decides whether an error message means the login is no longer valid. Checks run in order:
     * exact HTTP 401/403 means yes, any other HTTP status means no, network wording means no, then
     * login or token wording means yes. 'timeout while refreshing token' is no, 'token expired' is
     * yes, and 'HTTP 500' is no.
     */
    private fun looksLikeAuthFailure(message: String?): Boolean {
        val text = message?.trim().orEmpty()
        if (text.isBlank()) return false
        val normalized = text.lowercase(Locale.ROOT)
        if (text == "HTTP 401" || text == "HTTP 403") return true
        if (text.startsWith("HTTP ")) return false
        if (listOf(
                "timeout",
                "timed out",
                "unable to resolve host",
                "network",
                "connection reset",
                "connection refused",
                "connect exception",
                "unknownhost",
                "broken pipe",
                "eof"
            ).any { normalized.contains(it) }
        ) {
            return false
        }
        return listOf(
            "登录",
            "login",
            "token",
            "unauthorized",
            "授权",
            "失效",
            "过期",
            "请先",
            "身份",
            "鉴权",
            "认证"
        ).any { normalized.contains(it) }
    }

    private fun notifyAccountOffline(showToast: Boolean) {
        if (!showToast) return
        val now = System.currentTimeMillis()
        // Toasts only when asked and not within 30 s of the last toast.
        if (now - lastAccountOfflineToastAtMs < OFFLINE_TOAST_DEBOUNCE_MS) return
        lastAccountOfflineToastAtMs = now
        toast("账号登录已失效，请前往“我的”重新登录")
    }

    private fun probeLoginStatusIfNeeded() {
        // Skipped without a site or token, when the login is already known to be invalid, during a
        // full sync, or within 60 s of the last probe. A failure that does not look like an auth
        // error leaves the status unchanged.
        if (appPrefs.fullDomainUrl.isBlank()) return
        if (appPrefs.userToken.isBlank()) return
        if (accountLoginStatus == AccountLoginStatus.AUTH_INVALID) return
        if (isAccountSyncing) return

        val now = System.currentTimeMillis()
        if (now - lastLoginProbeAtMs < LOGIN_PROBE_INTERVAL_MS) return
        lastLoginProbeAtMs = now

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ultraQueryApi.fetchUserInfo(appPrefs.fullDomainUrl, appPrefs.userToken)
            }
            result.onSuccess { info ->
                appPrefs.balanceText = info.balanceText
                accountLoginStatus = AccountLoginStatus.LOGGED_IN
            }.onFailure { error ->
                val message = error.message
                if (looksLikeAuthFailure(message)) {
                    accountLoginStatus = AccountLoginStatus.AUTH_INVALID
                    notifyAccountOffline(showToast = true)
                }
            }
            renderAllStates()
        }
    }

    private fun syncRemoteState(showToast: Boolean, successToast: String, failureToast: String) {
        // Without a site or token there is nothing to sync, so the status drops to NOT_LOGGED_IN
        // and the syncing flag clears.
        if (appPrefs.fullDomainUrl.isBlank() || appPrefs.userToken.isBlank()) {
            accountLoginStatus = AccountLoginStatus.NOT_LOGGED_IN
            isAccountSyncing = false
            renderAllStates()
            if (showToast) toast("请先完成站点验证并登录")
            return
        }
        isAccountSyncing = true
        renderAllStates()
        lifecycleScope.launch {
            // User info, config and templates are fetched one after another, and each result is
            // applied on its own, so one failure does not discard the others.
            val userResult = withContext(Dispatchers.IO) { ultraQueryApi.fetchUserInfo(appPrefs.fullDomainUrl, appPrefs.userToken) }
            val configResult = withContext(Dispatchers.IO) { fetchRemoteConfig() }
            val templateResult = withContext(Dispatchers.IO) { ultraQueryApi.fetchTemplates(appPrefs.fullDomainUrl, appPrefs.userToken) }

            userResult.onSuccess { userInfo ->
                if (userInfo.userId.isNotBlank()) {
                    appPrefs.userId = userInfo.userId
                }
                appPrefs.username = userInfo.username
                appPrefs.nickname = userInfo.nickname
                appPrefs.avatarUrl = userInfo.avatarUrl
                appPrefs.balanceText = userInfo.balanceText
                accountLoginStatus = AccountLoginStatus.LOGGED_IN
            }.onFailure { error ->
                logw("账户信息同步失败: ${error.message}")
                if (looksLikeAuthFailure(error.message)) {
                    accountLoginStatus = AccountLoginStatus.AUTH_INVALID
                    notifyAccountOffline(showToast)
                }
            }

            configResult.onSuccess { config ->
                currentRemoteConfig = config
            }.onFailure { error ->
                logw("配置同步失败: ${error.message}")
            }

            templateResult.onSuccess { templates ->
                applyTemplateList(templates, persist = true)
            }.onFailure { error ->
                logw("模板同步失败: ${error.message}")
            }

            isAccountSyncing = false
            renderAllStates()
            // Once account data is in, the built-in lookup and auto query get another chance for
            // the device already shown.
            currentDeviceInfo?.let { info ->
                maybeAutoFetchCurrentDeviceBaseInfo(info)
            }
            currentDeviceInfo?.let { info ->
                maybeAutoSubmitQuery(info)
            }

            // The success toast needs all three fetches to succeed; any failure shows the failure
            // toast.
            if (showToast) {
                toast(if (userResult.isSuccess && configResult.isSuccess && templateResult.isSuccess) successToast else failureToast)
            }
        }
    }

    private fun syncPublicConfigInBackground(force: Boolean) {
        if (appPrefs.fullDomainUrl.isBlank()) return
        // A running sync is never duplicated. Unforced runs are skipped while the catalog synced
        // less than five minutes ago and a config already exists.
        if (publicConfigSyncJob?.isActive == true) return
        val now = System.currentTimeMillis()
        // Skip when synced within the last five minutes and a config is already loaded
        if (!force && appPrefs.lastServiceSyncAtMs > 0L && (now - appPrefs.lastServiceSyncAtMs) < SERVICE_SYNC_INTERVAL_MS && currentRemoteConfig != null) {
            return
        }
        publicConfigSyncJob = lifecycleScope.launch {
            val configResult = withContext(Dispatchers.IO) { checkPublicDomain() }
            // Blank fields in the public config keep the previous values, and softVersions always
            // carries over from the current config.
            configResult.onSuccess { publicConfig ->
                currentRemoteConfig = UltraQueryConfig(
                    softName = publicConfig.softName.ifBlank { currentRemoteConfig?.softName ?: "验机宝" },
                    appSoftNotice = publicConfig.appSoftNotice.ifBlank { currentRemoteConfig?.appSoftNotice.orEmpty() },
                    softVersions = currentRemoteConfig?.softVersions.orEmpty()
                )
                renderAllStates()
            }.onFailure { error ->
                logw("公共配置同步失败: ${error.message}")
            }
        }
    }

    private fun syncServiceCatalogInBackground(
        force: Boolean,
        showToast: Boolean,
        successToast: String = "查询项目已同步",
        failureToast: String = "查询项目同步失败"
    ) {
        if (appPrefs.fullDomainUrl.isBlank()) return
        // A running catalog sync is never duplicated, and unforced runs within five minutes of the
        // last success are skipped.
        if (serviceSyncJob?.isActive == true) return
        val now = System.currentTimeMillis()
        // Skip when synced within the last five minutes
        if (!force && appPrefs.lastServiceSyncAtMs > 0L && (now - appPrefs.lastServiceSyncAtMs) < SERVICE_SYNC_INTERVAL_MS) {
            return
        }
        serviceSyncJob = lifecycleScope.launch {
            val serviceResult = withContext(Dispatchers.IO) { ultraQueryApi.fetchServices(appPrefs.fullDomainUrl, appPrefs.userToken) }
            serviceResult.onSuccess { services ->
                applyServiceCatalog(services)
                renderAllStates()
                currentDeviceInfo?.let { info ->
                    maybeAutoSubmitQuery(info)
                }
                scanExistingSerialDevices(forcePermissionPrompt = false)
                if (showToast) {
                    toast(successToast)
                }
            }.onFailure { error ->
                logw("服务列表同步失败: ${error.message}")
                if (showToast) {
                    toast(error.message?.takeIf { it.isNotBlank() } ?: failureToast)
                }
            }
        }
    }

    private fun applyServiceCatalog(services: List<UltraQueryService>) {
        serviceList = services
        appPrefs.cachedServiceCount = services.size
        appPrefs.lastServiceSyncAtMs = System.currentTimeMillis()
        // Drops selections whose service no longer exists: selected {3, 7} with catalog ids {3, 5}
        // leaves {3}.
        selectedServiceIds.retainAll(services.map(UltraQueryService::id).toSet())
        appPrefs.saveSelectedServiceIds(selectedServiceIds)
    }

    /**
     * Finds an attached usb-serial adapter and connects to it, asking for permission when needed.
     * With none attached, it leaves serial mode only if no serial device is held.
     */
    private fun scanExistingSerialDevices(forcePermissionPrompt: Boolean) {
        // Only the first driver found is used; further adapters are ignored.
        val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)
        if (drivers.isEmpty()) {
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
        // The same adapter with an open port needs no reconnect; only the mode is reasserted.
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
            // With no port open, permission is always requested (debounced). With a port already
            // open, it is requested for another adapter only when forced.
            if (forcePermissionPrompt || currentSerialPort == null) {
                requestSerialPermissionWithDebounce(device)
            }
            return
        }
        connectSerialDevice(device)
    }

    private fun shouldIgnoreUsbDevice(device: UsbDevice): Boolean {
        val vendorId = device.vendorId
        val productId = device.productId
        // Matches the exact (vendor, product) pair in usbBlacklist; every broadcast for such a
        // device is dropped before any handling.
        if ((vendorId to productId) in usbBlacklist) {
            fun toUpperHex(n: Int) = Integer.toHexString(n).uppercase()
            logi("[USB-Filter] Ignoring blacklisted device: vid=0x${toUpperHex(vendorId)}, pid=0x${toUpperHex(productId)}")
            return true
        }
        return false
    }

    private fun handleSerialUsbDeviceAttached(device: UsbDevice) {
        // Unlike the scan, an attach always requests permission when it is missing.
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
        connectSerialDevice(device)
    }

    private fun connectSerialDevice(device: UsbDevice) {
        currentSerialDevice = device
        openSerialConnection(device)
    }

    private fun enterSerialMode() {
        // Entering serial mode again only hides the Apple guide. The first switch also stops all
        // Apple-side read activity: retry loops, pending reads, the permission wait,
        // re-enumeration tracking and retry flags.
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
        ignoreCurrentReadResultBecauseReenumeration = true
        activeConnectionMode = DeviceConnectionMode.SERIAL_LINE
        currentGuideState = DeviceGuideState.HIDDEN
        guideHintOverride = ""
    }

    private fun requestSerialPermissionWithDebounce(device: UsbDevice) {
        if (usbManager.hasPermission(device)) return
        // Debounced like the Apple request but with its own key and timestamp, so a serial request
        // never blocks an Apple one.
        val deviceKey = usbDeviceInstanceKey(device)
        val now = System.currentTimeMillis()
        if (pendingSerialPermissionDeviceKey == deviceKey && now - lastSerialPermissionRequestAtMs < permissionRequestDebounceMs) {
            return
        }
        // From Android 12 the PendingIntent must be mutable, because UsbManager adds the device
        // and grant extras to it. setPackage keeps the broadcast inside the app.
        val permissionIntent = PendingIntent.getBroadcast(
            this,
            2,
            Intent(usbPermissionAction).setPackage(packageName),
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
        // A null device clears the pending key unconditionally. Otherwise only a matching key is
        // cleared, so a result for one device does not reset another device's debounce.
        if (device == null) {
            pendingSerialPermissionDeviceKey = null
            return
        }
        val deviceKey = usbDeviceInstanceKey(device)
        if (pendingSerialPermissionDeviceKey == deviceKey) {
            pendingSerialPermissionDeviceKey = null
        }
    }

    private fun openSerialConnection(device: UsbDevice) {
        // Reuses the current driver when it belongs to this device, otherwise probes again. A
        // device without a driver or without ports is left untouched.
        val driver = currentSerialDriver?.takeIf { it.device.deviceId == device.deviceId }
            ?: UsbSerialProber.getDefaultProber().probeDevice(device)
            ?: return
        val port = driver.ports.firstOrNull() ?: return
        // Closing first also wipes the previously shown device info, so each opened adapter starts
        // from an empty recognition state.
        closeSerialConnection(clearDeviceData = true, render = false)
        currentSerialDriver = driver
        currentSerialDevice = device
        enterSerialMode()
        resetSerialMonitor()
        serialLinkState = SerialLinkState.CONNECTING
        serialHintOverride = "正在打开设备并等待数据流。"
        renderAllStates()
        // openDevice returns null without permission or when the device has gone; the link then
        // shows an error.
        val connection = usbManager.openDevice(device)
        if (connection == null) {
            serialLinkState = SerialLinkState.ERROR
            serialHintOverride = "连接失败，请确认已授权并重试。"
            renderAllStates()
            return
        }
        try {
            port.open(connection)
            // The port runs at 115200 baud, 8 data bits, 1 stop bit and no parity.
            port.setParameters(115200, 8, 1, UsbSerialPort.PARITY_NONE)
            currentSerialConnection = connection
            currentSerialPort = port
            serialParser.reset()
            serialParser.startSession("serial_port_opened")
            serialLinkState = SerialLinkState.WAITING_STREAM
            serialHintOverride = "工程线已连接，正在等待苹果设备输出数据。"
            renderAllStates()
            startSerialReadLoop(port, device)
        } catch (error: Throwable) {
            // On any open or configure failure, both port and connection are closed and the
            // references reset, so no half-open port stays held.
            runCatching { port.close() }
            connection.close()
            currentSerialConnection = null
            currentSerialPort = null
            serialLinkState = SerialLinkState.ERROR
            serialHintOverride = "连接失败: ${error.message.orEmpty().ifBlank { "请重新插拔线材后重试" }}"
            renderAllStates()
        }
    }

    /**
     * Reads the port on IO with a 4096-byte buffer and a 500 ms timeout and hands each chunk to
     * the main thread. A read error is reported on the main thread and ends the loop.
     */
    private fun startSerialReadLoop(port: UsbSerialPort, device: UsbDevice) {
        serialReadJob?.cancel()
        serialReadJob = lifecycleScope.launch(Dispatchers.IO) {
            val buffer = ByteArray(4096)
            while (isActive) {
                // Stop once another port has replaced this one.
                if (currentSerialPort !== port) break
                val length = try {
                    port.read(buffer, 500)
                } catch (error: Throwable) {
                    withContext(Dispatchers.Main) {
                        handleSerialReadError(port = port, device = device, throwable = error)
                    }
                    break
                }
                // A read with no data within 500 ms gives a length of 0 or less, and the loop
                // simply reads again.
                if (length <= 0) continue
                // Each chunk is decoded as UTF-8 on its own.
                val chunkText = String(buffer, 0, length, Charsets.UTF_8)
                withContext(Dispatchers.Main) { consumeSerialChunk(chunkText) }
            }
        }
    }

    /**
     * Main-thread handler for each serial chunk: it feeds the monitor and the parser, then updates
     * the link state.
     */
    internal fun consumeSerialChunk(chunkText: String) {
        appendSerialMonitorText(chunkText)
        // Session ids taken before and after the chunk show whether the parser started a new
        // stream inside it.
        val previousSessionId = serialParser.currentSessionId()
        val detected = serialParser.onChunk(chunkText)
        val currentSessionId = serialParser.currentSessionId()
        if (detected != null) {
            handleSerialDetectedDevice(detected)
            return
        }
        // Without a recognised device, the link reports READING. With one, only a new session
        // changes the hint, and the current result stays until a new detection arrives.
        if (currentDeviceInfo == null) {
            serialLinkState = SerialLinkState.READING
            serialHintOverride = "已检测到数据流，正在提取序列号和 iBoot 信息。"
            renderAllStates()
            return
        }
        if (currentSessionId != previousSessionId) {
            serialLinkState = SerialLinkState.READING
            serialHintOverride = "已检测到新的工程线数据流，当前识别结果会保持，直到识别到新的序列号。"
            renderAllStates()
        }
    }

    internal fun handleSerialRuntimeError(message: String) {
        // Classifies the message by substring. 'status request failed', 'Device not found' or
        // 'closed' mean the link is gone, so the state goes idle; anything else keeps serial mode
        // in ERROR and shows the message.
        val isLinkClosed = message.contains("status request failed") ||
            message.contains("Device not found") ||
            message.contains("closed")
        // Evaluated before the teardown: shown device data is cleared only when the serial line
        // owned it and no USB direct connection can take over.
        val shouldResetDevice = activeConnectionMode == DeviceConnectionMode.SERIAL_LINE && currentConnection == null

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
        serialParser.reset()

        if (shouldResetDevice) {
            clearCurrentDevicePresentationState(renderAfterReset = false)
        } else {
            activeSerialBaseLookupKey = ""
        }

        // After a closed link the mode falls back to USB_DIRECT when an Apple connection is open,
        // else NONE.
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
            activeConnectionMode = DeviceConnectionMode.SERIAL_LINE
            serialLinkState = SerialLinkState.ERROR
            serialHintOverride = message.ifBlank { "请重新插拔线材" }
        }
        renderAllStates()
    }

    /**
     * Applies a device parsed from the serial stream. A key that USB direct replaced is ignored
     * while USB direct holds the device, and a repeat of the current key only refreshes the hint.
     * A new key may clear old query data and then becomes the shown device, unless USB direct
     * already shows the same serial number.
     */
    private fun handleSerialDetectedDevice(detected: SerialDetectedDevice) {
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
        // Same requestKey as the current detection: keep the result and update the stored object
        // and hint, but start no new lookup or query.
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

        // True only when a different device replaces an earlier detection; a first detection is
        // not a change.
        val isIdentifierChanged = currentDetected != null && currentDetected.requestKey() != detected.requestKey()
        val detectedIdentifier = if (detected.hasSerialNumber) detected.serialNumber else ""
        // A real serial number that differs from the presented identifier triggers the
        // invalidation below; a detection without a serial number never conflicts.
        val identifierConflicted = hasConflictingPresentedIdentifier(detectedIdentifier)
        // USB 直连已持有同一序列号的完整信息时，由 USB 直连接管
        val isHeldByUsbDirect = currentConnection != null && detected.hasSerialNumber &&
                detected.serialNumber == currentDeviceInfo?.serialNumber &&
                !currentDeviceInfo?.serialNumber.isNullOrBlank() &&
                currentDeviceInfo?.serialNumber != "不能获取" && !isSerialLineInfo(currentDeviceInfo)

        // The device read keeps running (cancelDeviceRead = false); only queries, lookups and
        // results are dropped.
        if (identifierConflicted) {
            logi("工程线识别到不同标识，清空旧查询数据: ${currentPresentedIdentifier()} -> $detectedIdentifier")
            invalidateAsyncDeviceState(cancelDeviceRead = false)
            ApiRequestLogger.clearLogs()
        }

        suppressedSerialRequestKeyAfterUsbOverride = ""
        currentSerialDetectedDevice = detected
        if (isIdentifierChanged) {
            activeSerialBaseLookupKey = ""
        }
        // When USB direct already shows this serial number with full info, the serial detection
        // does not replace it.
        if (!isHeldByUsbDirect) {
            currentDeviceInfo = buildSerialDeviceInfo(detected, baseInfo = null)
            activeConnectionMode = DeviceConnectionMode.SERIAL_LINE
            adoptRecognizedIdentifier(detectedIdentifier)
        }
        serialLinkState = SerialLinkState.WAITING_STREAM
        serialHintOverride = when {
            isHeldByUsbDirect -> {
                "工程线识别完成，当前已由 USB 直连接管并显示全量信息。"
            }
            isIdentifierChanged && detected.hasSerialNumber -> "已识别到新的序列号，已切换当前设备。"
            isIdentifierChanged -> "已识别到新的 iBoot 信息，已切换当前设备。"
            detected.hasSerialNumber -> "工程线识别完成，已自动同步基础信息并进入查询流程。"
            else -> "工程线已识别到 iBoot 信息，但当前设备未返回序列号。"
        }
        renderAllStates()

        // A newly shown serial device opens the query tab and forces a built-in lookup. It is then
        // auto-submitted, unless the detection is a recycle device, in which case its notice is
        // toasted and no query runs.
        if (!isHeldByUsbDirect) {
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
                    return
                }
                currentDeviceInfo?.let { latestInfo ->
                    maybeAutoSubmitQuery(latestInfo)
                }
            }
        }
    }

    /**
     * Tears down the serial side: stops the read loop, closes port and connection, and forgets the
     * driver, device, detection, monitor and parser state.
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

        // Clearing device data also hands the mode back to USB_DIRECT when an Apple connection is
        // open.
        if (clearDeviceData) {
            clearCurrentDevicePresentationState(renderAfterReset = false)
            if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE) {
                activeConnectionMode = if (currentConnection != null) DeviceConnectionMode.USB_DIRECT else DeviceConnectionMode.NONE
            }
        }

        if (render) renderAllStates()
    }

    private fun clearCurrentDevicePresentationState(renderAfterReset: Boolean) {
        // The device read is cancelled only when no USB connection exists, so clearing serial data
        // does not retire a USB read in progress.
        invalidateAsyncDeviceState(cancelDeviceRead = currentConnection == null)
        currentDeviceInfo = null
        queryIdentifierDraft = ""
        if (renderAfterReset) renderAllStates()
    }

    /**
     * Retires async work tied to the shown identifier. It bumps the query generation (and the read
     * generation when asked), cancels the submission, enrichment and lookup jobs, and clears
     * results, lookup keys and derived names.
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

    /**
     * Rebuilds optimizedDeviceName and the built-in result row from currentBaseInfo and
     * currentLockInfo, then renders.
     */
    internal fun refreshBuiltInIdentificationResult() {
        // Needs base info from a lookup; until one has produced it, nothing is rebuilt.
        val baseInfo = currentBaseInfo ?: return
        val lockInfo = currentLockInfo

        val resolvedIdentifier = normalizedIdentifierValue(queryIdentifierDraft)
            .ifBlank { currentDeviceInfo?.let { DeviceInfoFormatter.resolveBestIdentifier(it) }.orEmpty() }

        // Recomputed on each call, so query results that arrive later can improve the device name.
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
                
            if (localModelName != null) {
                logi("[ModelIdent] USB直连模式 - [本地成功识别]: $localModelName, 原始型号: $rawProductTypeValue")
            } else {
                logi("[ModelIdent] USB直连模式 - [本地未匹配]: 使用网络或兜底名称: $optimizedDeviceName, 原始型号: $rawProductTypeValue")
            }
        }

        // Serial mode builds the serial body only when a detection exists. Every other mode builds
        // the USB body, which marks the lock part as pending and sets shouldPoll while a lookup
        // key is still active.
        when (activeConnectionMode) {
            DeviceConnectionMode.SERIAL_LINE -> {
                val detected = currentSerialDetectedDevice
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

    /**
     * Routes to the serial lookup (by iBoot data) in serial mode and to the USB lookup (by device
     * payload) otherwise.
     */
    private fun maybeAutoFetchCurrentDeviceBaseInfo(
        info: IosDeviceInfo,
        force: Boolean = false,
        forceSkipPartialCheck: Boolean = false,
    ) {
        if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE) {
            maybeAutoFetchSerialBuiltInDeviceInfo(info, force)
        } else {
            maybeAutoFetchBuiltInDeviceInfo(info, force, forceSkipPartialCheck)
        }
    }

    /**
     * Two-step built-in lookup for USB info: base info first, then lock info, each shown in
     * builtInMergedQueryResult as it arrives. Partial data is skipped unless told otherwise, since
     * enrichment may still fill it in.
     */
    private fun maybeAutoFetchBuiltInDeviceInfo(
        deviceInfo: IosDeviceInfo,
        forceRefresh: Boolean,
        skipPartialCheck: Boolean = false
    ) {
        // 检测设备数据是否完整
        if (!skipPartialCheck && isDeviceInfoPartial(deviceInfo)) {
            logi("内置识别：检测到设备数据不完整，跳过接口调用 fetchDeviceBaseInfoByDeviceInfo，等待增量轮询完成")
            return
        }

        // Without a site or token, the built-in row is removed and the cache reset, so a later
        // login starts clean.
        val fullDomainUrl = appPrefs.fullDomainUrl.trim()
        val userToken = appPrefs.userToken.trim()
        if (fullDomainUrl.isBlank() || userToken.isBlank()) {
            logi("内置识别：未登录或未配置站点，跳过请求 (domain=${fullDomainUrl.isNotBlank()}, token=${userToken.isNotBlank()})")
            builtInLookupJob?.cancel()
            builtInLookupJob = null
            builtInMergedQueryResult = null
            activeBuiltInLookupKey = ""
            lastFinishedBuiltInLookupKey = ""
            renderAllStates()
            return
        }

        val lookupPayload = UltraDeviceInfoMapper.buildLookupPayload(deviceInfo)
        // Key preference: the payload's request key, then the best identifier, then the udid. A
        // blank or placeholder result means no lookup.
        val preferredUdid = lookupPayload.requestKey()
            .takeIf { it.isNotBlank() }
            ?: DeviceInfoFormatter.resolveBestIdentifier(deviceInfo)
                .takeIf { it.isNotBlank() }
            ?: deviceInfo.udid.trim()

        if (preferredUdid.isBlank() || preferredUdid == "不能获取") {
            return
        }

        // Cache key 'domain|last 12 token characters|identifier'; a different site, login or
        // device gives a new key.
        val lookupKey = listOf(
            fullDomainUrl,
            userToken.takeLast(12),
            preferredUdid
        ).joinToString("|")

        // An unforced call whose key already finished is served from the shown result.
        if (!forceRefresh && lookupKey == lastFinishedBuiltInLookupKey) {
            logi("内置识别：命中缓存，跳过请求 ($preferredUdid)")
            return
        }

        builtInLookupJob?.cancel()
        activeBuiltInLookupKey = lookupKey
        activeSerialBaseLookupKey = ""
        // A placeholder built from local data is shown at once, with the lock part marked as
        // pending.
        builtInMergedQueryResult = buildBuiltInMergedResult(
            body = formatUsbBuiltInMergedBody(
                UltraDeviceBaseInfo.fallbackFromLocal(deviceInfo, lookupPayload),
                null,
                "正在识别..."
            ),
            statusText = "识别中",
            isSuccess = true,
            shouldPoll = true
        )
        renderAllStates()

        builtInLookupJob = lifecycleScope.launch {
            val baseResult = withContext(Dispatchers.IO) {
                ultraDeviceInfoApi.fetchDeviceBaseInfoByDeviceInfo(
                    fullDomainUrl = fullDomainUrl,
                    userToken = userToken,
                    payload = lookupPayload
                )
            }
            // A newer lookup or a reset changed the key during the request, so this result belongs
            // to an old device and is dropped.
            if (activeBuiltInLookupKey != lookupKey) return@launch
            // Remote base info counts only when it has meaningful content; otherwise local
            // fallback data is shown.
            val fetchedBaseInfo = baseResult.getOrNull()?.takeIf { it.hasMeaningfulContent() }
            val baseInfo = fetchedBaseInfo
                ?: UltraDeviceBaseInfo.fallbackFromLocal(deviceInfo, lookupPayload)

            if (fetchedBaseInfo != null) {
                // 处理 USB 直连五码匹配集成结果
                fetchedBaseInfo.fiveCodeMatch?.let { match ->
                    if (currentDeviceInfo?.udid == deviceInfo.udid) {
                        currentDeviceInfo = currentDeviceInfo?.copy(fiveCodeMatchResult = match)
                        logi("USB 直连五码匹配集成结果: ${match.status}")
                    }
                }

                // Merged only into the same device (matching udid), because currentDeviceInfo may
                // have changed while the request ran.
                if (currentDeviceInfo?.udid == deviceInfo.udid) {
                    val mergedRawInfo = currentDeviceInfo!!.rawInfo.toMutableMap()
                    if (baseInfo.deviceName.isNotBlank()) mergedRawInfo["query.DeviceName"] = baseInfo.deviceName
                    if (baseInfo.regionInfo.isNotBlank()) mergedRawInfo["query.RegionInfo"] = baseInfo.regionInfo
                    currentDeviceInfo = currentDeviceInfo!!.copy(rawInfo = mergedRawInfo)
                }
            }

            currentBaseInfo = baseInfo
            currentLockInfo = null
            refreshBuiltInIdentificationResult()

            // Without a serial number the lock lookup is skipped and the lookup is recorded as
            // finished.
            if (lookupPayload.serialNumber.isBlank()) {
                currentLockInfo = UltraDeviceLockInfo.failed("无序列号，已跳过")
                activeBuiltInLookupKey = ""
                lastFinishedBuiltInLookupKey = lookupKey
                refreshBuiltInIdentificationResult()
                return@launch
            }

            val lockResult = withContext(Dispatchers.IO) {
                ultraDeviceInfoApi.fetchLockInfoByDeviceInfo(
                    fullDomainUrl = fullDomainUrl,
                    userToken = userToken,
                    payload = lookupPayload
                )
            }
            // Checked again after the second request, for the same reason as after the first.
            if (activeBuiltInLookupKey != lookupKey) return@launch
            val lockInfo = lockResult.getOrNull()

            // A failed lock request shows its error, and a lock result with no raw text gets two
            // fallback lines built from its fields.
            currentLockInfo = if (lockInfo == null) {
                UltraDeviceLockInfo.failed(lockResult.exceptionOrNull()?.message ?: "识别失败")
            } else if (lockInfo.toRawResultText().isBlank()) {
                val fallbackLockLines = listOf(
                    "网络锁: ${lockInfo.lockSimLock.ifBlank { "未知" }}",
                    "运营商锁: ${lockInfo.lockCarrier.ifBlank { "未知" }}"
                )
                lockInfo.copy(resultLines = fallbackLockLines)
            } else {
                lockInfo
            }

            // Only meaningful base info marks the key as finished, so a lookup that fell back to
            // local data is tried again next time.
            if (baseInfo.hasMeaningfulContent()) {
                lastFinishedBuiltInLookupKey = lookupKey
            }
            activeBuiltInLookupKey = ""
            refreshBuiltInIdentificationResult()
        }
    }

    /**
     * Serial-line variant of the built-in lookup, keyed by the serial detection and queried by
     * iBoot version, model and serial number; the answer rebuilds the serial device info.
     */
    private fun maybeAutoFetchSerialBuiltInDeviceInfo(usbDeviceInfo: IosDeviceInfo, force: Boolean) {
        val baseUrl = appPrefs.fullDomainUrl.trim()
        val token = appPrefs.userToken.trim()
        val serialDetected = currentSerialDetectedDevice
        if (baseUrl.isBlank() || token.isBlank() || serialDetected == null) {
            builtInLookupJob?.cancel()
            builtInLookupJob = null
            builtInMergedQueryResult = null
            activeBuiltInLookupKey = ""
            lastFinishedBuiltInLookupKey = ""
            renderAllStates()
            return
        }

        // Key 'serial|domain|last 12 token characters|requestKey'. Unforced calls skip a key that
        // is running or already finished.
        val lookupKey = listOf("serial", baseUrl, token.takeLast(12), serialDetected.requestKey()).joinToString("|")
        if (!force && (lookupKey == activeBuiltInLookupKey || lookupKey == lastFinishedBuiltInLookupKey)) {
            return
        }

        builtInLookupJob?.cancel()
        activeBuiltInLookupKey = lookupKey
        activeSerialBaseLookupKey = lookupKey
        // A fallback built from the detection alone shows at once while the remote lookup runs.
        val fallbackBase = UltraDeviceBaseInfo.fallbackFromSerial(serialDetected)
        builtInMergedQueryResult = buildBuiltInMergedResult(
            body = formatSerialBuiltInMergedBody(
                detected = serialDetected,
                base = fallbackBase,
                optimizedName = ""
            ),
            statusText = "识别中",
            isSuccess = true,
            shouldPoll = true
        )
        renderAllStates()

        builtInLookupJob = lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ultraDeviceInfoApi.fetchDeviceBaseInfoByIboot(
                    fullDomainUrl = baseUrl,
                    userToken = token,
                    iBootVersion = serialDetected.iBootVersion,
                    iBootModel = serialDetected.iBootModel,
                    serialNumber = serialDetected.serialNumber
                )
            }

            // Dropped when a newer lookup has started or the serial line no longer owns the mode.
            if (activeBuiltInLookupKey != lookupKey || activeConnectionMode != DeviceConnectionMode.SERIAL_LINE) {
                return@launch
            }

            val queriedBase = result.getOrNull()?.takeIf { it.hasMeaningfulContent() }
            queriedBase
                ?.fiveCodeMatch
                ?.let { match ->
                    if (currentDeviceInfo?.udid == usbDeviceInfo.udid) {
                        currentDeviceInfo = currentDeviceInfo?.copy(fiveCodeMatchResult = match)
                        logi("USB 直连五码匹配集成结果: ${match.status}")
                    }
                }
            // Carry the queried name and region into the raw info of the same device
            if (queriedBase != null && currentDeviceInfo?.udid == usbDeviceInfo.udid) {
                val rawInfo = currentDeviceInfo!!.rawInfo.toMutableMap()
                if (queriedBase.deviceName.isNotBlank()) {
                    rawInfo["query.DeviceName"] = queriedBase.deviceName
                }
                if (queriedBase.regionInfo.isNotBlank()) {
                    rawInfo["query.RegionInfo"] = queriedBase.regionInfo
                }
                currentDeviceInfo = currentDeviceInfo!!.copy(rawInfo = rawInfo)
            }
            // The shown device info is rebuilt from the detection plus whichever base info was
            // chosen.
            val baseInfo = queriedBase ?: UltraDeviceBaseInfo.fallbackFromSerial(serialDetected)
            currentDeviceInfo = buildSerialDeviceInfo(
                rawDetected = serialDetected,
                baseInfo = baseInfo
            )
            currentBaseInfo = baseInfo
            currentLockInfo = null
            // As in the USB lookup, only meaningful base info marks the key as finished.
            if (baseInfo.hasMeaningfulContent()) {
                lastFinishedBuiltInLookupKey = lookupKey
            }
            activeBuiltInLookupKey = ""
            activeSerialBaseLookupKey = ""
            refreshBuiltInIdentificationResult()
        }
    }

    /**
     * Loading placeholder with the built-in id -9100, so it takes the slot the finished built-in
     * result will later fill.
     */
    private fun buildBuiltInMergedLoadingResult(message: String): UltraQueryQueryResult {
        val body = "${message}…\n\n正在尝试读取设备型号、版本及硬件参数...\n正在检测网络锁与运营商状态..."
        return UltraQueryQueryResult(
            -9100,
            "内置识别",
            "",
            "processing",
            "识别中",
            message,
            "",
            body,
            "",
            true,
            true
        )
    }

    /**
     * Wraps a built-in body as a query result with id -9100; isSuccess picks the 'completed' or
     * 'abnormal' status.
     */
    private fun buildBuiltInMergedResult(
        body: String,
        statusText: String,
        isSuccess: Boolean,
        shouldPoll: Boolean
    ): UltraQueryQueryResult {
        return UltraQueryQueryResult(
            -9100,
            "内置识别",
            "",
            if (isSuccess) "completed" else "abnormal",
            statusText,
            "内置识别已完成",
            body,
            body,
            "",
            isSuccess,
            shouldPoll
        )
    }

    /**
     * Builds the USB built-in text in two sections, basic info and carrier. Each field comes from
     * the structured details, then base.raw keys, then device info, through firstMeaningful.
     */
    private fun formatUsbBuiltInMergedBody(
        base: UltraDeviceBaseInfo,
        lock: UltraDeviceLockInfo?,
        lockNote: String,
        optimizedName: String = ""
    ): String {
        val info = currentDeviceInfo
        val raw = base.raw
        
        // 尝试从结构化详情中获取更准确的物理信息 (如外壳颜色、销售信息)
        val details = info?.let { DeviceInfoFormatter.buildStructuredDetails(it) }

        val storage = DeviceInfoFormatter.beautifyStorage(
            firstMeaningful(
                raw["extend.TotalDiskCapacity"],
                raw["storage_capacity"],
                info?.storageTotal
            )
        ).orEmpty()

        val colorStr = firstMeaningful(
            details?.get("外壳颜色"),
            raw["extend.DeviceEnclosureColor"],
            raw["device_color"]
        )

        val region = firstMeaningful(
            details?.get("销售地区"),
            base.regionInfo
        )

        return buildString {
            append("USB识别：基础信息（免费）").append('\n')

            append("设备型号 ：")
            val finalName = optimizedName.ifBlank { base.deviceName }
            append(
                DeviceInfoFormatter.assembleDeviceModelLine(
                    rawName = finalName,
                    storage = storage,
                    color = colorStr,
                    regionInfo = region,
                    productType = info?.productType
                )
            )

            append('\n').append("系统版本：").append(base.softVer)
            if (base.buildVer.isNotBlank()) {
                append(" (").append(base.buildVer).append(")")
            }

            append('\n').append("型号号码：")
            // Model number sources in order: the structured sale model, then the extend, base,
            // model_number and mpn raw keys.
            val modelNumber = firstMeaningful(
                details?.get("销售型号"),
                raw["extend.ModelNumber"],
                raw["base.ModelNumber"],
                raw["model_number"],
                raw["mpn"]
            )
            if (modelNumber.isBlank().not()) {
                append(modelNumber)
                // The region is appended unless the model number already contains it; 'MQ8X3' with
                // 'CH/A' gives 'MQ8X3 CH/A'.
                if (region.isBlank().not() && modelNumber.contains(region).not()) {
                    append(" ").append(region)
                }
            } else {
                append(region.ifBlank { "未知" })
            }

            val batStatus = details?.get("电池寿命")
            val cycles = details?.get("充电次数")
            
            // Battery text is cut after its first '%', so '87% (正常)' becomes '87%'. The cycle
            // count is shown only on the battery line, so it disappears when health is unknown.
            val batHealth = firstMeaningful(batStatus, raw["battery_health"], raw["battery_efficiency"], info?.batteryInfo)
                .let { if (it.contains("%")) it.substringBefore("%") + "%" else it }

            val cycleCount = firstMeaningful(cycles, raw["battery_cycle_count"], raw["cycle_count"], raw["extend.BatteryCycleCount"])

            if (batHealth.isNotBlank()) {
                append('\n').append("电池效率：").append(batHealth)
                if (cycleCount.isBlank().not()) {
                    append("       充电次数：").append(cycleCount).append("次")
                }
            }
            append('\n').append('\n').append("USB识别：运营商（免费）").append('\n')
            append("序列号：").append(
                firstMeaningful(
                    raw["extend.SerialNumber"],
                    raw["serial_number"],
                    info?.serialNumber
                )
            )
            append('\n').append("IMEI：").append(
                firstMeaningful(
                    raw["extend.InternationalMobileEquipmentIdentity"],
                    raw["imei"],
                    info?.imei
                )
            )
            val imei2 = firstMeaningful(
                raw["extend.InternationalMobileEquipmentIdentity2"],
                raw["imei2"]
            )
            if (imei2.isBlank().not()) {
                append('\n').append("IMEI2：").append(imei2)
            }

            // Finished lock info prints its fields. While the lookup runs, lockNote fills both
            // lines; with neither, both lines are left out.
            if (lock != null) {
                append('\n').append("网络锁：").append(
                    lock.lockSimLock.ifBlank { "未知" }
                )
                append('\n').append("运营商：").append(lock.lockCarrier.ifBlank { "" })
            } else if (lockNote.isBlank().not()) {
                append('\n').append("网络锁：").append(lockNote)
                append('\n').append("运营商：").append(lockNote)
            }
        }.trim()
    }

    /**
     * Builds the serial-line built-in text. The device name depends on serial length: an optimized
     * name wins, no serial gives the iBoot model, 10 characters use the model, 12 characters join
     * model, color and capacity, and any other length uses the iBoot model.
     */
    private fun formatSerialBuiltInMergedBody(
        detected: SerialDetectedDevice,
        base: UltraDeviceBaseInfo,
        optimizedName: String
    ): String {
        val details = currentDeviceInfo?.let { DeviceInfoFormatter.buildStructuredDetails(it) }
        
        // 1. 设备区域：优先取结构化详情中的销售地区，其次基础区域信息
        val regionName = firstMeaningful(
            details?.get("销售地区")?.takeIf { it != "不能获取" },
            base.regionInfo
        )

        // 2. 设备名称：按序列号长度 12 与 10 长度返回不同结果 
        val deviceName = when {
            optimizedName.isNotBlank() -> optimizedName
            !detected.hasSerialNumber -> detected.iBootModel
            detected.serialNumber.length == 10 -> {
                // 对于长度为10的序列号，使用设备型号
                details?.get("设备型号")?.takeIf { it != "不能获取" }
                ?: base.deviceModel.ifBlank { detected.iBootModel }
            }
            detected.serialNumber.length == 12 -> {
                // 对于长度为12的序列号,使用格式 设备型号 + 外壳颜色 + 总容量
                val parts = mutableListOf<String>()
                
                // 设备型号 (deviceModel)
                val model = details?.get("设备型号")?.takeIf { it != "不能获取" } ?: base.deviceModel
                if (model.isNotBlank() && model != "串口识别设备" && model != "工程线识别设备") {
                    parts.add(model)
                }
                
                // 外壳颜色 (extend.DeviceEnclosureColor)
                val color = details?.get("外壳颜色")?.takeIf { it != "不能获取" }
                    ?: base.raw["extend.DeviceEnclosureColor"]
                if (!color.isNullOrBlank()) {
                    parts.add(color)
                }
                
                // 总容量 (extend.TotalDiskCapacity)
                val capacity = details?.get("总容量")?.takeIf { it != "不能获取" }
                    ?: base.raw["extend.TotalDiskCapacity"]
                if (!capacity.isNullOrBlank()) {
                    parts.add(capacity)
                }
                
                // Parts are joined with spaces, so ['ModelA', '银色', '256GB'] gives 'ModelA 银色
                // 256GB'; with no parts, the iBoot model is used.
                if (parts.isNotEmpty()) parts.joinToString(" ") else detected.iBootModel
            }
            else -> detected.iBootModel
        }

        val sb = StringBuilder()
        sb.appendLine("工程线识别：基础信息（免费）")

        // Without an optimized name, a real product name that deviceName does not already contain
        // replaces it.
        val productName = if (optimizedName.isNotBlank()) "" else
            (details?.get("产品名称")?.takeIf { it != "不能获取" } ?: base.deviceName)

        // 产品名称有效且未包含在设备名称中时，以产品名称替换设备名称
        val fixedDeviceName = when {
            optimizedName.isNotBlank() -> optimizedName
            productName.isNotBlank() && productName != "串口识别设备" && productName != "工程线识别设备" &&
                !deviceName.contains(productName) -> productName
            else -> deviceName
        }
        val finalStorage = DeviceInfoFormatter.beautifyStorage(
            firstMeaningful(
                details?.get("总容量"),
                base.raw["extend.TotalDiskCapacity"],
                base.raw["storage_capacity"]
            )
        ) ?: ""
        
        val colorCN = firstMeaningful(
            details?.get("外壳颜色"),
            base.raw["extend.DeviceEnclosureColor"],
            base.raw["device_color"]
        )
        
        sb.appendLine(
            "设备型号：${
                DeviceInfoFormatter.assembleDeviceModelLine(
                    fixedDeviceName,
                    finalStorage,
                    colorCN,
                    regionName,
                    currentDeviceInfo?.productType
                )
            }"
        )
        sb.append("系统版本：${detected.iBootVersion}")
        // The software version is added in full-width brackets only when it differs from the iBoot
        // version; iBoot 'X1' with softVer '17.0' and build '21A' gives 'X1（17.0 21A）'.
        val softwareVersion = base.softVer.ifBlank { details?.get("固件版本")?.takeIf { it != "不能获取" && it != detected.iBootVersion } ?: "" }
        if (softwareVersion.isNotBlank() && softwareVersion != detected.iBootVersion) {
            sb.append("（$softwareVersion")
            if (base.buildVer.isNotBlank()) sb.append(" ${base.buildVer}")
            sb.append("）")
        }
        sb.appendLine()
        sb.appendLine("型号号码：CPFM:${detected.cpfm}")
        sb.appendLine()

        sb.appendLine("工程线识别：运营商（免费）")
        sb.append("不支持免费查询")
        return sb.toString().trim()
    }

    private fun syncTemplatesOnly(showToast: Boolean = true) {
        // Template refresh needs a site and a token; on failure the cached list stays.
        if (appPrefs.fullDomainUrl.isBlank() || appPrefs.userToken.isBlank()) {
            if (showToast) toast("请先完成账户同步")
            return
        }
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ultraQueryApi.fetchTemplates(appPrefs.fullDomainUrl, appPrefs.userToken)
            }
            if (result.isSuccess) {
                applyTemplateList(result.getOrDefault(templateList), true)
                renderAllStates()
                if (showToast) toast("模板已同步")
            } else {
                renderAllStates()
                if (showToast) toast("模板同步失败")
            }
        }
    }

    /**
     * Validates and launches a full query over the selected services. Automatic calls fail
     * silently, while manual calls explain the problem and may open the settings tab.
     */
    private fun submitSelectedQueries(triggeredAutomatically: Boolean) {
        if (isQuerySubmitting) return
        // Recycle devices from the serial line are never queried.
        if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE && currentSerialDetectedDevice?.isRecycleDevice == true) {
            if (!triggeredAutomatically) toast(currentSerialDetectedDevice?.recycleNotice ?: "此设备无法查询,但是联系管理员询价!")
            return
        }
        val identifier = normalizedIdentifierValue(queryIdentifierDraft).ifBlank {
            currentDeviceInfo?.let { DeviceInfoFormatter.resolveBestIdentifier(it) }.orEmpty()
        }.let(::normalizedIdentifierValue)
        if (identifier.isBlank() || identifier == "不能获取") {
            if (!triggeredAutomatically) toast("请先连接设备或手动输入序列号/IMEI")
            return
        }
        if (appPrefs.fullDomainUrl.isBlank()) {
            if (!triggeredAutomatically) {
                toast("请先在设置页完成站点配置")
                selectTab(MainTab.SETTINGS)
            }
            return
        }
        if (appPrefs.userToken.isBlank()) {
            if (!triggeredAutomatically) {
                toast("当前未登录，请前往“我的”登录账号后再查询")
                selectTab(MainTab.SETTINGS)
            }
            return
        }
        if (accountLoginStatus == AccountLoginStatus.AUTH_INVALID) {
            if (!triggeredAutomatically) {
                toast("当前账号登录已失效，请前往“我的”重新登录")
                selectTab(MainTab.SETTINGS)
            }
            return
        }

        val selectedServices = serviceList.filter { selectedServiceIds.contains(it.id) }
        if (selectedServices.isEmpty()) {
            if (!triggeredAutomatically) {
                queryServicesExpanded = true
                renderAllStates()
                toast("请点击查询项目进行选中")
            }
            return
        }

        // State is set before launch: the submitting flag, the adopted identifier, cleared results
        // and the query tab. lastAutoSubmittedIdentifier records this identifier for manual runs
        // too.
        isQuerySubmitting = true
        adoptRecognizedIdentifier(identifier)
        queryResults = emptyList()
        showRawQueryResults = false
        renderAllStates()
        selectTab(MainTab.QUERY)
        lastAutoSubmittedIdentifier = identifier
        // Captured before launch and passed along with the identifier and the selected services.
        val requestGeneration = queryRequestGeneration
        querySubmitJob?.cancel()
        querySubmitJob = lifecycleScope.launch {
            finishQuerySubmission(
                requestGeneration = requestGeneration,
                triggeredAutomatically = triggeredAutomatically,
                identifier = identifier,
                services = selectedServices
            )
        }
    }

    /**
     * Auto-submits a device's identifier at most once per identifier, and only when auto query is
     * on.
     */
    private fun maybeAutoSubmitQuery(info: IosDeviceInfo) {
        if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE) {
            val serialDevice = currentSerialDetectedDevice
            if (serialDevice?.isRecycleDevice == true) {
                return
            }
        }
        if (!appPrefs.autoQueryEnabled) {
            return
        }
        val identifier = normalizedIdentifierValue(DeviceInfoFormatter.resolveBestIdentifier(info))
        if (identifier.isBlank() || identifier == "不能获取" || identifier == lastAutoSubmittedIdentifier) {
            return
        }
        // With any prerequisite missing, the identifier is still marked as handled, so later calls
        // for the same identifier return early at the check above.
        if (appPrefs.fullDomainUrl.isBlank() || appPrefs.userToken.isBlank() || accountLoginStatus == AccountLoginStatus.AUTH_INVALID || serviceList.isEmpty() || selectedServiceIds.isEmpty()) {
            lastAutoSubmittedIdentifier = identifier
            renderAllStates()
            return
        }
        lifecycleScope.launch {
            // Submission runs 180 ms later on the main thread, after the current call has
            // returned; the identifier is adopted again right before submitting.
            delay(180)
            adoptRecognizedIdentifier(identifier)
            submitSelectedQueries(triggeredAutomatically = true)
        }
    }

    /**
     * Prints a label once per mode and identifier when every precondition holds: auto print is on,
     * the identifier is real, there is something to print, no lookup or query is running, auto
     * query (if on) has already submitted this identifier, and the printer is verified.
     */
    private fun maybeAutoPrintLabel() {
        if (!appPrefs.autoPrintEnabled) {
            return
        }

        val rawIdentifier = normalizedIdentifierValue(queryIdentifierDraft)
            .ifBlank {
                currentDeviceInfo?.let(DeviceInfoFormatter::resolveBestIdentifier).orEmpty()
            }
        val identifier = normalizedIdentifierValue(rawIdentifier)

        if (identifier.isBlank() || identifier == "不能获取") {
            logi("[自动打印] 已退出：标识符无效 ($identifier)")
            return
        }

        // A key such as 'USB_DIRECT|ABC123'; the same device seen over the serial line gets a
        // separate key.
        val dedupKey = "$activeConnectionMode|$identifier"
        if (dedupKey == lastAutoPrintedDedupKey) {
            return
        }

        // Nothing to print: no device info, no built-in row and no results.
        if (currentDeviceInfo == null && builtInMergedQueryResult == null && queryResults.isEmpty()) {
            logi("[自动打印] 已退出：没有可打印的数据")
            return
        }

        logi("[自动打印] 开始检查触发条件... (标识符: $identifier)")

        // 检查异步任务
        if (builtInLookupJob?.isActive == true) {
            logi("[自动打印] 已退出：内置信息查询任务仍在运行中")
            return
        }
        if (isQuerySubmitting || querySubmitJob?.isActive == true) {
            logi("[自动打印] 已退出：网络查询正在进行中 (isQuerySubmitting=$isQuerySubmitting, querySubmitJob.isActive=${querySubmitJob?.isActive})")
            return
        }

        // With auto query on, printing waits until the current identifier has been auto-submitted,
        // so it does not run ahead of that identifier's query.
        if (appPrefs.autoQueryEnabled && identifier != lastAutoSubmittedIdentifier) {
            logi("[自动打印] 已退出：自动查询已开启，但尚未提交。当前=$identifier，上次提交=$lastAutoSubmittedIdentifier")
            return
        }

        val snapshot = CtPrinterManager.currentSnapshot()
        if (!snapshot.connected || !snapshot.verified) {
            logi("[自动打印] 已退出：蓝牙打印机未连接或未完成验证 (connected=${snapshot.connected}, verified=${snapshot.verified})")
            return
        }

        logi("[自动打印] 条件均已满足，准备生成打印位图...")

        val template = resolveSelectedTemplate()
        val renderModel = buildLabelRenderModel()
        val bitmap = LabelTemplateRenderer.renderPrintBitmap(template, renderModel)
        if (bitmap == null) {
            loge("[自动打印] 异常退出：生成打印位图失败 (bitmap == null)")
            return
        }

        // The key is stored before printing, so a failed print is not retried automatically.
        lastAutoPrintedDedupKey = dedupKey
        logi("[自动打印] 位图生成成功，正在下发打印指令...")
        val (widthMm, heightMm) = LabelTemplateRenderer.resolveTemplateSizeMm(template)
        val result = CtPrinterManager.printBitmap(bitmap, widthMm, heightMm)
        if (result.isSuccess) {
            logi("[自动打印] 标签打印指令已成功发送！")
            toast("已自动打印标签")
        } else {
            loge("[自动打印] 标签打印指令发送失败！异常: ${result.exceptionOrNull()?.message}")
        }
    }

    private fun handlePrintAction() {
        // A manual print needs device info or results. Without a ready printer, it explains why
        // and opens the printer manager.
        if (currentDeviceInfo == null && queryResults.isEmpty()) {
            toast("没有可打印的设备信息，请先连接设备或完成查询")
            return
        }

        val snapshot = CtPrinterManager.currentSnapshot()

        if (snapshot.connected && snapshot.verified) {
            val template = resolveSelectedTemplate()
            val bitmap = LabelTemplateRenderer.renderPrintBitmap(template, buildLabelRenderModel())
            if (bitmap == null) {
                toast("当前模板预览生成失败，无法打印")
                return
            }
            val (widthMm, heightMm) = LabelTemplateRenderer.resolveTemplateSizeMm(template)
            val result = CtPrinterManager.printBitmap(bitmap, widthMm, heightMm)
            toast(if (result.isSuccess) "打印任务已发送" else (result.exceptionOrNull()?.message ?: "打印失败"))
        } else {
            if (appPrefs.selectedPrinterName.isBlank()) {
                toast("请先前往打印机管理页面选择并连接打印机")
            } else {
                toast("打印机尚未连接完成，请先前往打印机管理页面确认连接")
            }
            printerManagerLauncher.launch(PrinterManagerActivity.createIntent(this))
        }
    }

    /**
     * Logs out: clears the web session and stored login, cancels lookups and queries, and resets
     * templates, but keeps the recognised device and its draft identifier.
     */
    private fun handleLogout() {
        UltraQueryLoginActivity.clearWebLoginSession()
        appPrefs.clearLogin()
        accountLoginStatus = AccountLoginStatus.NOT_LOGGED_IN
        isAccountSyncing = false
        lastAccountOfflineToastAtMs = 0L
        builtInLookupJob?.cancel()
        builtInLookupJob = null
        querySubmitJob?.cancel()
        querySubmitJob = null
        isQuerySubmitting = false
        queryRequestGeneration += 1L
        builtInMergedQueryResult = null
        activeBuiltInLookupKey = ""
        lastFinishedBuiltInLookupKey = ""
        // Only the first default template survives logout, and the cached server templates are
        // removed.
        templateList = listOf(UltraQueryTemplateCache.defaultTemplates().first())
        appPrefs.clearCachedTemplates()
        queryResults = emptyList()
        showRawQueryResults = false
        renderAllStates()
        toast("已退出登录")
    }

    private fun applyTemplateList(
        templates: List<UltraQueryTemplate>,
        persist: Boolean
    ) {
        // An empty list falls back to the defaults, and a saved template name that is no longer
        // present is replaced by the first template's name.
        templateList = templates.ifEmpty { UltraQueryTemplateCache.defaultTemplates() }
        if (persist) {
            UltraQueryTemplateCache.save(appPrefs, templateList)
        }
        val savedTemplate = appPrefs.selectedTemplateName
        if (templateList.none { it.name == savedTemplate }) {
            appPrefs.selectedTemplateName = templateList.firstOrNull()?.name.orEmpty()
        }
    }

    private fun templateDisplayName(templateName: String): String {
        // An unknown name is displayed as itself; a blank name shows the built-in label.
        return templateList.firstOrNull { it.name == templateName }?.displayName
            ?: templateName.ifBlank { "系统模板(内置)" }
    }

    private fun String.toAnnouncementTickerText(): String {
        // Flattens notice HTML to one line: '<p>A&nbsp;B</p><p>C</p>' becomes 'A B C'.
        return HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)
            .toString()
            .replace('\u00A0', ' ')
            .replace(Regex("""\s+"""), " ")
            .trim()
    }

    private fun showAnnouncementDialog(noticeHtml: String) {
        // The notice renders as HTML in a TextView inside a ScrollView. LinkMovementMethod makes
        // its links clickable, and the padding is in pixels.
        val messageView = layoutInflater.inflate(android.R.layout.simple_list_item_1, null)
            .findViewById<TextView>(android.R.id.text1)
        messageView.text = HtmlCompat.fromHtml(noticeHtml, HtmlCompat.FROM_HTML_MODE_COMPACT)
        messageView.setTextColor(getColor(R.color.j4_text))
        messageView.textSize = 15f
        messageView.setLineSpacing(0f, 1.24f)
        messageView.setPadding(24, 24, 24, 24)
        messageView.movementMethod = LinkMovementMethod.getInstance()
        val scrollView = ScrollView(this).apply {
            addView(messageView)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("公告")
            .setView(scrollView)
            .setPositiveButton("知道了", null)
            .show()
    }

    private fun buildLabelRenderModel(): LabelTemplateRenderer.RenderModel {
        // Same identifier rule as for queries: the draft first, then the device identifier, with
        // placeholders treated as blank.
        val resolvedIdentifier = normalizedIdentifierValue(
            normalizedIdentifierValue(queryIdentifierDraft).ifBlank {
                currentDeviceInfo?.let(DeviceInfoFormatter::resolveBestIdentifier).orEmpty()
            }
        )
        // The version comes from base info first, then from the device's productVersion unless
        // that contains 'iboot' in any case.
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
        // The built-in row is printed only when its raw text mentions a lock (锁) or carrier (运营商);
        // remote results always follow it.
        val preferredBuiltIn = builtInMergedQueryResult?.takeIf {
            it.rawResult.contains("锁") || it.rawResult.contains("运营商")
        }
        return buildList {
            preferredBuiltIn?.let(::add)
            addAll(queryResults)
        }
    }

    private fun resolveSelectedTemplate(): UltraQueryTemplate {
        // Fallbacks: the selected name, then the first template, then the first default.
        return templateList.firstOrNull { it.name == appPrefs.selectedTemplateName }
            ?: templateList.firstOrNull()
            ?: UltraQueryTemplateCache.defaultTemplates().first()
    }

    /**
     * Plain text for the clipboard: a header with device name, identifier and result mode, then
     * numbered entries 'n. name (#id) - status', each followed by its result text.
     */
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
            // Entries are numbered from 1 and separated by one blank line, with no separator after
            // the last.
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
            addAction(usbPermissionAction)
        }
        // From Android 13 the register call takes an export flag, and this receiver is registered
        // as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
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
        // Picks the first Apple-vendor device that no serial driver claims, the same split the
        // attach handler makes.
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

    /**
     * Takes an Apple-vendor device. With permission it opens the connection; without it, it shows
     * the permission guide and starts the retry loop, then requests permission at once or after a
     * grace window.
     */
    private fun handleAppleDevice(device: UsbDevice) {
        // currentDevice is set before permission is known, so guides and ensureUsbReadyOrHint
        // refer to this device.
        currentDevice = device
        if (usbManager.hasPermission(device)) {
            permissionWaitJob?.cancel()
            permissionWaitJob = null
            clearPendingPermissionRequest(device)
            val modeForDevice = detectAppleUsbMode(device)
            if (modeForDevice == AppleUsbMode.NORMAL) {
                showReadingGuide()
            }
            openConnection(device)
        } else {
            showUsbPermissionGuide()
            scheduleGuideAutoRetry()
            // Only reconnect situations (a pending retry, a running read, or a config-switch
            // window) get the grace window; a newly attached device is asked at once below.
            if (pendingReadRetryAfterReconnect || isReadInProgress || isAwaitingConfigSwitchReenumeration()) {
                permissionWaitJob?.cancel()
                // Give the system a short window to restore permission on its own before asking explicitly.
                permissionWaitJob = lifecycleScope.launch {
                    val monitorStartAt = System.currentTimeMillis()
                    while (System.currentTimeMillis() - monitorStartAt < REENUM_PERMISSION_AUTO_RECOVERY_GRACE_WINDOW_MS) {
                        if (usbManager.hasPermission(device)) {
                            logUsbPermission("重枚举后成功自动恢复 USB 权限: ${device.deviceName}")
                            openConnection(device)
                            permissionWaitJob = null
                            return@launch
                        }
                        delay(REENUM_PERMISSION_AUTO_RECOVERY_POLL_INTERVAL_MS)
                    }

                    // After the window, the config-switch state is cleared so later calls no
                    // longer treat the device as re-enumerating.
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

    /**
     * Sends the Apple permission dialog unless permission already exists or the same device was
     * asked within 1.2 s.
     */
    private fun requestUsbPermissionWithDebounce(device: UsbDevice) {
        if (usbManager.hasPermission(device)) {
            return
        }

        val key = usbDeviceInstanceKey(device)
        val nowMs = System.currentTimeMillis()
        if (pendingPermissionDeviceKey == key && nowMs - lastPermissionRequestAtMs < permissionRequestDebounceMs) {
            return
        }

        // Request code 1 keeps this PendingIntent apart from the serial one (2), though both carry
        // usbPermissionAction.
        val pendingIntent = PendingIntent.getBroadcast(
            this,
            1,
            Intent(usbPermissionAction).setPackage(packageName),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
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

    /**
     * Clears the pending Apple request key; a null device clears it unconditionally, otherwise
     * only a matching key is cleared.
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

    private fun usbDeviceInstanceKey(device: UsbDevice): String {
        // Includes deviceName and deviceId besides vendor and product, so the key names one
        // attachment of a device rather than a model.
        return "${device.deviceName}|${device.deviceId}|${device.vendorId}|${device.productId}"
    }

    // ── openConnection ────────────────────────────────────────────────────────

    private fun openConnection(device: UsbDevice) {

        // Opens an Apple-vendor device and decides how to proceed. Recovery and DFU get a bare
        // connection, and a device already exposing usbmux starts a read. Any other device is
        // switched to configuration 3, 4 or 5 and then awaited as it re-enumerates. If no switch
        // works, the photos-prompt guide is shown.
        val t0 = nowMs()
        // clearConnection runs first: old jobs are cancelled and deviceReadGeneration advances, so
        // reads on the previous connection discard their results.
        clearConnection()
        val connection = usbManager.openDevice(device)
        if (connection == null) {
            logTiming("openConnection[openDevice 失败]", t0)
            renderDisconnected(); return
        }

        // Recovery gets a recovery read; DFU only keeps the connection, and no read is made in
        // that mode.
        val mode = detectAppleUsbMode(device)
        if (mode == AppleUsbMode.RECOVERY || mode == AppleUsbMode.DFU) {
            currentConnection = connection; currentDevice = device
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
                // Consumes the retry: the flag clears and one retry is spent.
                pendingReadRetryAfterReconnect = false
                autoRetryRemaining--
                lifecycleScope.launch {
                    // 等待上次读取结束，再等设备稳定
                    val tWait = nowMs()
                    // Waits for the previous read coroutine to clear isReadInProgress, polling
                    // every 200 ms, then adds the settle delay.
                    while (isReadInProgress) { delay(200L) }
                    delay(autoRetryDelayAfterReconnectMs)
                    logTiming("重连重试[等待上次读取结束+稳定延迟]", tWait)
                    readDeviceInfo(automatic = true)
                }
            } else if (pendingReadAfterUsbReady && !isReadInProgress) {
                // A read requested while the device was away runs 80 ms after it returns.
                logi("[耗时] openConnection 命中【待读分支】 pendingReadAfterUsbReady=true")
                pendingReadAfterUsbReady = false
                lifecycleScope.launch { delay(80); readDeviceInfo(automatic = true) }
            } else if (!isReadInProgress) {
                // First connection with usbmux already present: the read follows after the
                // debounce.
                logi("[耗时] openConnection 命中【默认首读分支】 调用 scheduleAutoRead")
                scheduleAutoRead()
            }
            return
        }

        // ── 首选路径：快速发送标准 SET_CONFIGURATION(3) ──────────
        val t1 = nowMs()
        // Quick attempt with a 500 ms timeout; when it fails, switchToUsbmuxConfiguration below
        // retries with 2 s timeouts.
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
        // The connection is closed but the device reference is kept, so the guide and a later
        // ensureUsbReadyOrHint still refer to it.
        connection.close(); currentDevice = device
        scheduleGuideAutoRetry()
        logTiming("openConnection[配置切换失败→照片弹窗引导]", t0)
    }

    private fun hasAppleUsbmuxInterface(device: UsbDevice): Boolean {
        // Looks for a vendor-specific interface with subclass 0xFE and protocol 0x02 among the
        // device's current interfaces.
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            if (iface.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC && iface.interfaceSubclass == 0xFE && iface.interfaceProtocol == 0x02) return true
        }
        return false
    }

    private fun switchToUsbmuxConfiguration(connection: UsbDeviceConnection): Boolean {
        // Returns at the first configuration the device accepts; three rejections cost up to 6 s.
        for (cfg in listOf(3, 4, 5)) {
            // 依次尝试 SET_CONFIGURATION，超时较长
            if (connection.controlTransfer(0x00, 0x09, cfg, 0, null, 0, USB_CONFIG_SWITCH_TIMEOUT_MS) >= 0) return true
        }
        return false
    }


    /**
     * Debounced first read: each call restarts the 800 ms wait, and the read runs only if a
     * connection and device exist and no read is running.
     */
    private fun scheduleAutoRead() {
        cancelPendingAutoRead()
        showReadingGuide()  // 等待期间显示读取中引导
        pendingAutoReadJob = lifecycleScope.launch {
            delay(autoReadAfterReadyDelayMs)
            if (currentConnection != null && currentDevice != null && !isReadInProgress) {
                readDeviceInfo(automatic = true)
            }
        }
    }

    private fun scheduleGuideAutoRetry() {
        // Only one loop runs. It reads whenever a connection exists and no read is running, and
        // picks 500 ms or 2.5 s before each next round from the guide state at that moment. It
        // loops until cancelled.
        if (guideAutoRetryJob?.isActive == true) return
        guideAutoRetryJob = lifecycleScope.launch {
            // 信任/锁屏/照片弹窗状态下首次重试较快（500ms）
            val isTrustStateAtStart = currentGuideState in listOf(
                DeviceGuideState.WAITING_TRUST,
                DeviceGuideState.DEVICE_LOCKED,
                DeviceGuideState.PHOTOS_PROMPT
            )
            delay(if (isTrustStateAtStart) GUIDE_AUTO_RETRY_FAST_INTERVAL_MS else guideAutoRetryIntervalMs)
            while (true) {
                if (currentConnection != null && currentDevice != null && !isReadInProgress) readDeviceInfo(automatic = true)
                val isTrustState = currentGuideState in listOf(
                    DeviceGuideState.WAITING_TRUST,
                    DeviceGuideState.DEVICE_LOCKED,
                    DeviceGuideState.PHOTOS_PROMPT
                )
                delay(if (isTrustState) GUIDE_AUTO_RETRY_FAST_INTERVAL_MS else guideAutoRetryIntervalMs)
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
        // The generation is captured before launch, so a device change in between marks the result
        // as stale.
        val generation = deviceReadGeneration
        lifecycleScope.launch {
            // The blocking read runs on IO, and the result is applied back on lifecycleScope's
            // dispatcher.
            // 读取期间设备已变更则丢弃结果
            readRecoveryDeviceInfo(this@NewMainActivity, generation, connection, device)
        }
    }

    // ===== 设备读取（核心流程） =====

    private fun readDeviceInfo(automatic: Boolean) {
        // Core USB read. It gets a connection through ensureUsbReadyOrHint, then prepares the
        // native runtime and reads on IO. The result applies only when the read generation is
        // unchanged and no re-enumeration invalidated it. Success renders the info and stops
        // retries; a failure picks a guide through handleReadFailureResult.
        if (lastUsbAttachedAtMs > 0) logi("[耗时] readDeviceInfo 启动 automatic=$automatic 距 ATTACHED=${fmtMs(nowMs() - lastUsbAttachedAtMs)}")
        else logi("[耗时] readDeviceInfo 启动 automatic=$automatic (非 ATTACHED 触发，如 onResume 扫描)")
        // Without a connection the read is remembered, so openConnection can run it once the
        // device is ready.
        if (currentConnection == null) { pendingReadAfterUsbReady = true }

        val conn = ensureUsbReadyOrHint() ?: return
        pendingReadAfterUsbReady = false
        sawUsbReenumerationDuringRead = false
        ignoreCurrentReadResultBecauseReenumeration = false
        val device = currentDevice
        val fd = conn.fileDescriptor
        // Captured so that a clearConnection or device change during the read makes this result
        // stale.
        val generation = deviceReadGeneration
        showReadingGuide()

        lifecycleScope.launch {
            isReadInProgress = true
            showReadingGuide()
            // A count of 0 is raised to 1, giving this read sequence one reconnect retry; a
            // successful read sets it back to 0.
            if (autoRetryRemaining == 0) autoRetryRemaining = 1
            // If prepareNativeRuntimeForRead fails, the try/finally below has not started yet, so
            // isReadInProgress must be cleared here or it would stay true.
            val (socketPath, configDir) = withContext(Dispatchers.IO) { prepareNativeRuntimeForRead(this@NewMainActivity).getOrNull() }
                ?: run { toast("读取失败"); isReadInProgress = false; return@launch }
            val queryStartMs = nowMs()
            if (lastUsbAttachedAtMs > 0) logi("[耗时] >>> 正式开始 native 读取前，距设备检测到已流逝 ${fmtMs(queryStartMs - lastUsbAttachedAtMs)}")

            val result = withContext(Dispatchers.IO) {
                readDeviceInfoResult(fd, socketPath, configDir)
            }
            logTiming("readDeviceInfo[native readDetailedInfo 总耗时(含等锁)]", queryStartMs)

            try {
                // A newer read or a USB re-enumeration makes this result stale
                if (generation != deviceReadGeneration) return@launch
                // A read cut off by re-enumeration is dropped while its reconnect retry is still
                // pending.
                if (ignoreCurrentReadResultBecauseReenumeration && pendingReadRetryAfterReconnect) return@launch
                result.fold(
                    onSuccess = {
                        if (!it.success) {
                            // Timeout or no-device failures after a re-enumeration are expected,
                            // so they are dropped without changing the guide.
                            if (sawUsbReenumerationDuringRead && (it.message.contains("等待设备超时") || it.message.contains("未检测到设备"))) return@launch
                            handleReadFailureResult(it)
                            if (!automatic) toast("读取失败: ${it.message.take(50)}")
                        } else {
                            if (lastUsbAttachedAtMs > 0) {
                                val totalElapsed = nowMs() - lastUsbAttachedAtMs
                                logi("[耗时] >>> 完全读取成功，流程结束，总累计耗时: ${fmtMs(totalElapsed)}")
                                logi("[耗时] >>> ================================== <<< ")
                            }
                            // Success clears every retry and re-enumeration flag and stops the
                            // guide loop before rendering.
                            autoRetryRemaining = 0
                            pendingReadRetryAfterReconnect = false
                            sawUsbReenumerationDuringRead = false
                            ignoreCurrentReadResultBecauseReenumeration = false
                            cancelGuideAutoRetry()
                            val mappedInfo = toIosDeviceInfo(it, device, fd)
                            // Keeps the fd, socket and config paths plus the udid for the report
                            // page's probe.
                            lastJailbreakProbeContext = DeviceReportActivity.Companion.JailbreakProbeContext(fd, socketPath, configDir, mappedInfo.udid)
                            renderInfo(mappedInfo)
                            hideGuide()
                        }
                    },
                    onFailure = {
                        showTransientRetryGuide()
                        scheduleGuideAutoRetry()
                        toast("读取失败")
                    }
                )
            } finally {
                // Only the read that still owns the generation clears the flag; a newer
                // connection's read keeps it set.
                if (generation == deviceReadGeneration) { isReadInProgress = false; renderAllStates() }
            }
        }
    }

    /**
     * When key hardware fields are missing, re-reads the device up to four times, 2 s apart,
     * rendering each read that adds data and stopping once nothing is missing. Afterwards it
     * forces a base lookup if none ever ran.
     */
    private fun startEnrichmentLoopIfNeeded(info: IosDeviceInfo) {
        if (!isDeviceInfoPartial(info)) { enrichmentJob?.cancel(); enrichmentJob = null; return }
        if (enrichmentJob?.isActive == true) return
        logi("检测到设备数据不完整(WiFi/BT/DieID/相机等缺失)，启动后台增量读取轮询...")
        // A loading row appears only if no built-in result exists yet.
        if (builtInMergedQueryResult == null) {
            builtInMergedQueryResult = buildBuiltInMergedLoadingResult("正在补全设备硬件信息")
            renderAllStates()
        }
        enrichmentJob = lifecycleScope.launch {
            for (round in 1..MAX_ENRICHMENT_ATTEMPTS) {
                if (!isActive) break
                delay(2000)
                updateBuiltInResultStatus("增量识别中($round/4)...")
                // A closed connection ends the loop.
                val conn = currentConnection ?: break
                val device = currentDevice
                val fd = conn.fileDescriptor
                // Enrichment prepares its own runtime, and a failure there ends the loop.
                val (socketPath, configDir) = withContext(Dispatchers.IO) { prepareNativeRuntimeForEnrichment(this@NewMainActivity).getOrNull() } ?: break
                val enrichStartMs = nowMs()
                val newResult = withContext(Dispatchers.IO) { readDetailedInfoLocked(fd, socketPath, configDir).getOrNull() }
                logTiming("增量读取第 $round/4 轮[底层重新发起 lockdown/diagnostics 请求以补全 WiFi/BT/Camera 等缺失字段总耗时(含等锁)]", enrichStartMs)
                if (newResult != null && newResult.success) {
                    val newMapped = toIosDeviceInfo(newResult, device, fd)
                    // Only a read that has more data than the shown info replaces it.
                    if (newMapped.hasMoreDataThan(currentDeviceInfo)) {
                        logi("增量读取成功：在第 $round 次重试中捕获到新增硬件信息")
                        if (lastUsbAttachedAtMs > 0) {
                            val totalElapsed = nowMs() - lastUsbAttachedAtMs
                            logi("[耗时] >>> 增量读取成功并捕获新增信息，距初始检测总累计耗时: ${fmtMs(totalElapsed)}")
                        }
                        renderInfo(newMapped)
                        maybeAutoFetchCurrentDeviceBaseInfo(newMapped, force = true)
                        // Stops early once no field group is missing.
                        if (!isDeviceInfoPartial(newMapped)) {
                            logi("设备关键数据已补齐(缺失少于2个)，停止增量轮询")
                            break
                        }
                    }
                }
            }
            // Restores the built-in row's status to its final text.
            updateBuiltInResultStatus(null)
            enrichmentJob = null
            // 兜底：整个循环结束仍未触发基础信息查询
            val info = currentDeviceInfo
            // When partial data kept maybeAutoFetchBuiltInDeviceInfo from running, this forces it
            // with the partial check skipped.
            if (info != null && currentConnection != null && currentBaseInfo == null && activeBuiltInLookupKey.isBlank() && lastFinishedBuiltInLookupKey.isBlank()) {
                logi("增量轮询结束，设备数据仍不完整，触发基础信息兜底查询")
                maybeAutoFetchCurrentDeviceBaseInfo(info, force = true, forceSkipPartialCheck = true)
            }
        }
    }

    private fun updateBuiltInResultStatus(statusText: String?) {
        // null restores '已识别' or '识别异常' from the result's success flag.
        val current = builtInMergedQueryResult ?: return
        val replacement = statusText
            ?: if (current.isSuccess) "已识别" else "识别异常"
        builtInMergedQueryResult = current.copy(statusText = replacement)
        renderAllStates()
    }

    /**
     * Partial when any of four groups (Wi-Fi address, Bluetooth address, rear camera serial, front
     * camera serial) lacks a usable value.
     */
    private fun isDeviceInfoPartial(info: IosDeviceInfo): Boolean {
        val keys = listOf(
            listOf("WifiAddress"),
            listOf("BluetoothAddress"),
            listOf("RearFacingCameraModuleSerialNumber", "BackCameraModuleSerialNumString"),
            listOf("FrontFacingCameraModuleSerialNumber", "FrontCameraModuleSerialNumString")
        )
        for (keyGroup in keys) {
            // A key matches by case-insensitive substring, and only the first matching entry is
            // inspected.
            val entry = info.rawInfo.entries.firstOrNull { e -> keyGroup.any { k -> e.key.contains(k, ignoreCase = true) } }
            val value = entry?.value?.trim().orEmpty()
            // Blank, 'N/A' and the two Chinese unavailable texts all count as missing.
            if (value.isBlank() || value == "N/A" || value == "不可用" || value == "不能获取") {
                return true
            }
        }
        return false
    }

    internal fun prepareNativeReaderRuntime(): Result<Pair<String, String>> {
        return try {
            // Creates the config dir and deletes any old socket file, so the native side starts
            // with a fresh socket path.
            nativeMuxConfigDir.mkdirs()
            nativeMuxSocketFile.delete()
            nativeMuxSocketFile.parentFile?.mkdirs()
            Result.success(
                nativeMuxSocketFile.absolutePath to nativeMuxConfigDir.absolutePath
            )
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    private fun handleReadFailureResult(result: NativeIdeviceReadResult) {
        val message = result.message.trim()
        val normalizedMessage = message.lowercase(Locale.US)
        // Classification order: locked first, then trust prompt, then denied (-18), then limited
        // (-36 or matching text), else transient. A message that matches both locked and trust
        // wording shows the locked guide.
        val isLockedState = result.errorCode == -17 ||
            message.contains("锁定") ||
            message.contains("解锁") ||
            normalizedMessage.contains("password protected")
        // Any of these error codes, or pairing or trust wording, counts as the trust prompt.
        val isTrustPromptState = result.errorCode in setOf(-19, -4, -20, -21, -29, -30, -31) ||
            message.contains("信任") ||
            message.contains("配对") ||
            normalizedMessage.contains("pair") ||
            normalizedMessage.contains("trust") ||
            normalizedMessage.contains("hostid")

        // Any failed read drops the shown USB info.
        currentDeviceInfo = null
        if (isLockedState) {
            showLockedGuide()
            guideHintOverride = "检测到设备处于锁屏状态。请在 iPhone/iPad 上解锁并保持亮屏，App 会自动重试。"
            scheduleGuideAutoRetry()
        } else if (isTrustPromptState) {
            showWaitingTrustGuide()
            guideHintOverride = "检测到尚未完成信任。请在 iPhone/iPad 上点击“信任”，并在需要时输入锁屏密码，完成后自动进入查询流程。"
            scheduleGuideAutoRetry()
        } else if (result.errorCode == -18) {
            // Denied and limited states need the user to act outside the app, so the retry loop is
            // stopped.
            cancelGuideAutoRetry()
            showTrustDeniedGuide()
            guideHintOverride = "本次信任被拒绝，请重新插拔线材后再次点击“信任”。"
        } else if (result.errorCode == -36 || result.message.contains("不允许配对") || result.message.contains("受限") || result.message.contains("限制模式")) {
            cancelGuideAutoRetry()
            showConnectionLimitedGuide()
            guideHintOverride = "当前连接方式受限，请检查 iOS 设备的 USB 限制模式或系统策略。"
        } else {
             // Error -8 or a usbmuxd/socket message gets a fixed hint; any other message is shown
             // as it is.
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

    /**
     * Shows a successful USB read. It clears conflicting query data and serial caches, makes
     * USB_DIRECT own the device, adopts its identifier and opens the query tab, then starts the
     * built-in lookup, auto query and, for partial data, enrichment.
     */
    private fun renderInfo(info: IosDeviceInfo) {
        val nextIdentifier = normalizedIdentifierValue(DeviceInfoFormatter.resolveBestIdentifier(info))
        val previousIdentifier = currentPresentedIdentifier()
        val previousSerialRequestKey = currentSerialDetectedDevice?.requestKey().orEmpty()
        if (hasConflictingPresentedIdentifier(nextIdentifier)) {
            logi("USB 直连识别到不同标识，清空旧查询数据: $previousIdentifier -> $nextIdentifier")
            // The read keeps its generation; only query data tied to the old identifier goes.
            invalidateAsyncDeviceState(cancelDeviceRead = false)
        }
        // Runs even without a conflict, so serial data from before the USB read is always cleared.
        clearSerialRecognitionCacheAfterUsbRecognition(previousSerialRequestKey)
        ApiRequestLogger.clearLogs()
        activeConnectionMode = DeviceConnectionMode.USB_DIRECT
        currentDeviceInfo = info
        adoptRecognizedIdentifier(nextIdentifier)
        guideHintOverride = ""
        renderAllStates()
        // Only full USB reads open the query tab; renderRecoveryInfo stays on the current tab.
        if (currentTab != MainTab.QUERY) {
            // 识别成功后切换到查询页
            selectTab(MainTab.QUERY)
        }
        maybeAutoFetchCurrentDeviceBaseInfo(info)
        maybeAutoSubmitQuery(info)
        startEnrichmentLoopIfNeeded(info)
    }

    /**
     * Recovery counterpart of renderInfo, with the same invalidation and adoption but no tab
     * switch and no enrichment loop.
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

    /**
     * Shows the state after the Apple device is gone, stopping guides and automatic reads. If a
     * serial detection exists, its info is rebuilt and shown again; otherwise all shown data is
     * cleared and the mode follows the serial port.
     */
    private fun renderDisconnected() {
        cancelGuideAutoRetry()
        cancelPendingAutoRead()
        hideGuide()
        lastAutoPrintedDedupKey = ""
        val detected = currentSerialDetectedDevice
        // With a serial detection on record, the serial device takes over the display as soon as
        // the Apple device leaves.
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
        clearCurrentDevicePresentationState(renderAfterReset = false)
        guideHintOverride = ""
        if (render) {
            renderAllStates()
        }
    }

    private fun ensureUsbReadyOrHint(): UsbDeviceConnection? {
        val now = System.currentTimeMillis()
        // Order of checks: inside the re-enumeration window nothing is opened, and an open
        // connection is returned as it is. Otherwise a device is picked, permission is handled,
        // and openConnection runs.
        if (isAwaitingConfigSwitchReenumeration(now)) {
            showTransientRetryGuide()
            return null
        }
        currentConnection?.let { return it }
        // Without a current device, the first attached device with appleVendorId is taken.
        val selectedDevice = currentDevice ?: usbManager.deviceList.values.firstOrNull {
            it.vendorId == appleVendorId
        }
        if (selectedDevice == null) {
            renderDisconnected()
            toast("未检测到 iOS 设备，请检查 OTG 连接")
            return null
        }
        currentDevice = selectedDevice
        // Without permission, the Apple flow handles the request and guide, and this call returns
        // null for now.
        if (!usbManager.hasPermission(selectedDevice)) {
            showUsbPermissionGuide()
            handleAppleDevice(selectedDevice)
            return null
        }
        // openConnection may close the connection again after a config switch, so
        // currentConnection can still be null here.
        openConnection(selectedDevice)
        return currentConnection
    }

    private fun clearConnection() {
        // Stops every USB-direct job and closes the connection. Bumping deviceReadGeneration makes
        // any running read discard its result.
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
        deviceReadGeneration += 1L
        isReadInProgress = false
        // The mode falls back to the serial line when its port is open.
        if (activeConnectionMode == DeviceConnectionMode.USB_DIRECT) {
            activeConnectionMode = if (currentSerialPort != null) {
                DeviceConnectionMode.SERIAL_LINE
            } else {
                DeviceConnectionMode.NONE
            }
        }
    }

    /**
     * Opens the re-enumeration window that the detach handler, handleAppleDevice and
     * ensureUsbReadyOrHint consult.
     */
    private fun beginConfigSwitchReenumeration() {
        awaitingReenumerationAfterConfigSwitch = true
        lastConfigSwitchTimeMs = System.currentTimeMillis()
        logUsbReenum("记录配置切换重枚举开始，进入恢复等待窗口")
    }

    private fun clearConfigSwitchReenumerationState() {
        // Logs only when a window was actually open.
        if (awaitingReenumerationAfterConfigSwitch) {
            logUsbReenum("清理配置切换重枚举状态")
        }
        awaitingReenumerationAfterConfigSwitch = false
        lastConfigSwitchTimeMs = 0L
    }

    private fun isAwaitingConfigSwitchReenumeration(now: Long = System.currentTimeMillis()): Boolean {
        // The window check clears itself: the first call at or after 4 s resets the state and
        // returns false.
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
        // Every guide helper except hideGuide does nothing in serial mode without an Apple device,
        // so Apple guides never cover a serial session.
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
        // Trust and lock guides are not replaced by the reading guide, so a background retry does
        // not hide an instruction the user still needs.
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

    private fun showConnectionLimitedGuide() {
        if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE && currentDevice == null) return
        currentGuideState = DeviceGuideState.CONNECTION_LIMITED
        renderAllStates()
    }

    private fun showPhotosPromptGuide() {
        if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE && currentDevice == null) return
        currentGuideState = DeviceGuideState.PHOTOS_PROMPT
        guideHintOverride = ""
        renderAllStates()
    }

    private fun showTransientRetryGuide() {
        if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE && currentDevice == null) return
        currentGuideState = DeviceGuideState.TRANSIENT_RETRY
        renderAllStates()
    }

    private fun hideGuide() {
        // No serial-mode guard here; it always resets to HIDDEN and renders.
        currentGuideState = DeviceGuideState.HIDDEN
        renderAllStates()
    }

    /**
     * Builds device info from a serial detection plus optional base info. rawInfo carries the
     * iBoot values under the same keys USB info uses; udid stays empty, and fields the serial line
     * cannot read hold a fixed unavailable text.
     */
    private fun buildSerialDeviceInfo(rawDetected: SerialDetectedDevice, baseInfo: UltraDeviceBaseInfo?): IosDeviceInfo {
        val extra = linkedMapOf<String, String>().apply {
            put("serial.Source", "Android/UsbSerial")
            // This marker is what isSerialLineInfo checks.
            put("serial.Mode", "serial_line")
            put("serial.SessionId", rawDetected.sessionId.toString())
            put("serial.RawText", rawDetected.rawText)
            put("base.FirmwareVersion", rawDetected.iBootVersion)
            put("mobilegestalt.HardwareModel", rawDetected.iBootModel)
            put("base.HardwareModel", rawDetected.iBootModel)
            put("derived.CPFM", rawDetected.cpfm)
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
        // Names from base info win unless they are the generic serial labels; otherwise the iBoot
        // model is used, then a generic label.
        return IosDeviceInfo(
            deviceName = baseInfo?.deviceName?.takeIf { it.isNotBlank() && it != "串口识别设备" && it != "工程线识别设备" }
                ?: rawDetected.iBootModel.ifBlank { "串口识别设备" },
            productType = baseInfo?.deviceModel?.takeIf { it.isNotBlank() } ?: rawDetected.iBootModel.ifBlank { "未知型号" },
            productVersion = baseInfo?.softVer?.takeIf { it.isNotBlank() } ?: rawDetected.iBootVersion.ifBlank { "未知系统" },
            udid = "",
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
        // getSerialNumber can throw SecurityException without permission, so all three reads are
        // guarded the same way.
        val safeSerial = runCatching { device.serialNumber.orEmpty() }.getOrDefault("")
        val safeManufacturer = runCatching { device.manufacturerName.orEmpty() }.getOrDefault("")
        val safeProduct = runCatching { device.productName.orEmpty() }.getOrDefault("")
        val displayName = safeProduct.ifBlank { safeManufacturer.ifBlank { "USB Device" } }
        // Lower-case four-digit hex; vendor 1 with product 255 gives '0x0001:0x00ff'.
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
        // In this fallback the USB serial goes into udid and serialNumber stays "N/A".
        return IosDeviceInfo(
            deviceName = displayName,
            productType = vidPid,
            productVersion = usbClass,
            udid = safeSerial.ifBlank { "N/A" },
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
        // Parses 'key: value' lines, with the key ending at the first colon, so 'WifiAddress:
        // aa:bb' maps WifiAddress to 'aa:bb'. Lines that start or end with the colon are skipped,
        // and a repeated key keeps its last value.
        raw.lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .forEach { line ->
                val idx = line.indexOf(':')
                if (idx <= 0 || idx >= line.lastIndex) {
                    return@forEach
                }
                val key = line.substring(0, idx).trim()
                val value = line.substring(idx + 1).trim()
                kv[key] = value
            }

        // raw 无法产出 key-value 时，回退到 UsbApi 采集。
        if (kv.isEmpty() && usbDevice != null) {
            // No parsable line means the native text was unusable, so the device fields come from
            // UsbDevice alone.
            return toUsbApiFallbackInfo(usbDevice, fd)
        }

        // Returns the first non-blank of primary and alt, else the fallback.
        fun pick(primary: String, alt: String = "", fallback: String = ""): String {
            if (primary.isNotBlank()) return primary
            if (alt.isNotBlank()) return alt
            return fallback
        }

        // The name falls back to the USB product name, then a generic label; the other fields go
        // straight to their fallback text.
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
        return IosDeviceInfo(
            deviceName = rawName,
            productType = rawModel,
            productVersion = rawVersion,
            udid = rawUdid,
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
        Log.i(TAG, message)
    }

    internal fun loge(message: String) {
        Log.e(TAG, message)
    }

    internal fun logw(message: String) {
        Log.w(TAG, message)
    }

    private fun fmtMs(ms: Long): String {
        // 850 gives '850ms' and 1234 gives '1.23s'; the decimal mark follows the default locale.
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

    private fun firstMeaningful(vararg values: String?): String {
        // Returns the first value that is neither blank nor a placeholder: (' ', 'N/A', '128GB')
        // gives '128GB', and all placeholders give ''.
        for (value in values) {
            val text = value?.trim().orEmpty()
            if (text.isBlank()) continue
            if (text == "N/A" || text == "未知" || text == "串口模式不可用" || text == "串口识别设备" || text == "工程线识别设备" || text == "不能获取") continue
            return text
        }
        return ""
    }

    private fun usbDeviceCompat(intent: Intent): UsbDevice? {
        // Android 13 added the typed getParcelableExtra; older versions use the untyped call with
        // a cast.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Parcelable>(UsbManager.EXTRA_DEVICE) as? UsbDevice
        }
    }

    internal fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

}
