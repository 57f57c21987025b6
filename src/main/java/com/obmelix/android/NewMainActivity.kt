package com.obmelix.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.widget.RadioGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Job

class NewMainActivity : AppCompatActivity(), HomeFragment.Host, QueryFragment.Host, SettingsFragment.Host {

    companion object {
        private const val TAG = "NewMainActivity"
        private const val HOME_TAG = "home_fragment"
        private const val QUERY_TAG = "query_fragment"
        private const val SETTINGS_TAG = "settings_fragment"
        private const val LOGIN_PROBE_INTERVAL_MS = 60_000L
        /**
         * 5 * 60_000 = 300_000 ms, that is five minutes between service syncs.
         */
        private const val SERVICE_SYNC_INTERVAL_MS = 5 * 60_000L
        /**
         * With the poll interval below, the grace window allows at most 1200 / 100 = 12 checks.
         */
        private const val REENUM_PERMISSION_AUTO_RECOVERY_GRACE_WINDOW_MS = 1_200L
        private const val REENUM_PERMISSION_AUTO_RECOVERY_POLL_INTERVAL_MS = 100L
        private const val OFFLINE_TOAST_DEBOUNCE_MS = 30_000L
        private const val MAX_ENRICHMENT_ATTEMPTS = 4
        private const val GUIDE_AUTO_RETRY_FAST_INTERVAL_MS = 500L
        /**
         * Three limits: 6000 chars retained, 360 shown when collapsed, 2200 when expanded.
         */
        private const val SERIAL_MONITOR_MAX_CHARS = 6000
        private const val SERIAL_MONITOR_COLLAPSED_CHARS = 360
        private const val SERIAL_MONITOR_EXPANDED_CHARS = 2200
        private const val USB_CONFIG_SWITCH_TIMEOUT_MS = 2000
        private const val CONFIG_SWITCH_REENUM_ACTIVE_WINDOW_MS = 4000L

        // (vendorId, productId) pairs of USB devices that are ignored
        private val usbBlacklist = setOf(
            0x05AC to 0x1881,
        )
    }

    private lateinit var appPrefs: AppPrefs
    private val ultraQueryApi = UltraQueryApi()
    private val ultraDeviceInfoApi = UltraDeviceInfoApi()

    /**
     * Lazy because applicationInfo needs the base context, which an activity only has after
     * attach; reading it in a plain field initializer would fail. The bit test is true only when
     * FLAG_DEBUGGABLE is set in the manifest flags.
     */
    private val isDebugBuild: Boolean by lazy {
        (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }
    private val appleVendorId = 0x05AC
    /**
     * Lazy for the same reason: packageName is not available during construction. The action is
     * prefixed with the package so it is unique to this app.
     */
    private val usbPermissionAction by lazy { "$packageName.USB_PERMISSION" }
    /**
     * Lives under filesDir, the app's private storage, so the directory and the socket inside it
     * are resolved only once a context exists.
     */
    private val nativeMuxConfigDir by lazy { java.io.File(filesDir, "native-mux") }
    private val nativeMuxSocketFile by lazy { java.io.File(nativeMuxConfigDir, "usbmuxd.sock") }

    private var currentTab = MainTab.HOME
    private var bottomNavView: RadioGroup? = null
    private var suppressBottomNavCallback = false
    private var guideAutoRetryJob: Job? = null
    private var permissionWaitJob: Job? = null

    private var usbManager: UsbManager? = null
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }
    private var currentDevice: UsbDevice? = null
    private var currentConnection: UsbDeviceConnection? = null
    private var currentDeviceInfo: IosDeviceInfo? = null
    private var activeConnectionMode: DeviceConnectionMode? = null
    private var currentGuideState: DeviceGuideState? = null
    private var guideHintOverride: String? = null
    private var serialLinkState: SerialLinkState? = null
    private var serialHintOverride: String? = null
    private var currentSerialDriver: UsbSerialDriver? = null
    private var currentSerialDevice: UsbDevice? = null
    private var currentSerialPort: UsbSerialPort? = null
    private var currentSerialConnection: UsbDeviceConnection? = null
    private var currentSerialDetectedDevice: SerialDetectedDevice? = null
    private var activeSerialBaseLookupKey: String? = null
    private val serialParser = SerialLineStreamParser()
    /**
     * Starts empty, so the serial monitor shows nothing until data arrives.
     */
    private var serialMonitorText: String = ""
    private var serialMonitorExpanded = false
    private var serialMonitorLastDataAtMs = 0L
    private var serialMonitorReceivedBytes = 0L
    private var currentBaseInfo: UltraDeviceBaseInfo? = null
    private var activeBuiltInLookupKey: String? = null
    private var lastFinishedBuiltInLookupKey: String? = null
    private var builtInLookupJob: Job? = null
    private var builtInMergedQueryResult: UltraQueryQueryResult? = null
    private var suppressedSerialRequestKeyAfterUsbOverride: String? = null
    private var lastJailbreakProbeContext: DeviceReportActivity.Companion.JailbreakProbeContext? = null

    // ── Debounce & retry state ──────────────────────────────────────────
    private var pendingAutoReadJob: Job? = null
    /**
     * Volatile only makes writes from one thread visible to others. A read followed by a write,
     * such as decrementing autoRetryRemaining, is still not atomic.
     */
    @Volatile private var pendingReadAfterUsbReady = false
    @Volatile private var pendingReadRetryAfterReconnect = false
    private val autoRetryDelayAfterReconnectMs = 0L
    private val autoReadAfterReadyDelayMs = 0L
    @Volatile private var autoRetryRemaining = 0
    private var serialReadJob: Job? = null
    private val guideAutoRetryIntervalMs = GUIDE_AUTO_RETRY_FAST_INTERVAL_MS

    // ── Permission request state ────────────────────────────────────────
    @Volatile private var lastPermissionRequestAtMs = 0L
    @Volatile private var lastSerialPermissionRequestAtMs = 0L
    @Volatile private var pendingPermissionDeviceKey: String? = null
    private var pendingSerialPermissionDeviceKey: String? = null
    /**
     * Permission requests for a device are spaced at least 3 seconds apart.
     */
    private val permissionRequestDebounceMs = 3_000L

    // ── Enrichment with upper limit ─────────────────────────────────────
    private var enrichmentJob: Job? = null

    private var currentRemoteConfig: UltraQueryConfig? = null
    private var currentLockInfo: UltraDeviceLockInfo? = null
    private var currentDeviceAction: DeviceActionId? = null
    /**
     * Starts as NOT_LOGGED_IN until a login state is set.
     */
    private var accountLoginStatus = AccountLoginStatus.NOT_LOGGED_IN
    private var isAccountSyncing = false
    private var lastAccountOfflineToastAtMs = 0L
    private var isQuerySubmitting = false
    private var querySubmitJob: Job? = null
    private var serviceSyncJob: Job? = null
    private var publicConfigSyncJob: Job? = null
    @Volatile private var sawUsbReenumerationDuringRead = false
    @Volatile private var ignoreCurrentReadResultBecauseReenumeration = false
    @Volatile private var lastUsbAttachedAtMs = 0L

    // ── Generation counters ─────────────────────────────────────────────
    private var deviceReadGeneration = 0L
    /**
     * Each request generation is a Long counter that starts at 0.
     */
    private var queryRequestGeneration = 0L

    private var lastLoginProbeAtMs = 0L

    @Volatile
    private var lastConfigSwitchTimeMs = 0L

    @Volatile
    private var awaitingReenumerationAfterConfigSwitch = false

    @Volatile
    private var isReadInProgress = false

    private val printerStateListener: (PrinterConnectionSnapshot) -> Unit = { }

    /**
     * registerForActivityResult must be called before the activity reaches STARTED; field
     * initializers run during construction, which keeps every launcher inside that rule.
     */
    private val ultraQueryLoginLauncher: ActivityResultLauncher<android.content.Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    private val printerManagerLauncher: ActivityResultLauncher<android.content.Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    private val siteSettingsLauncher: ActivityResultLauncher<android.content.Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    private val printTemplateLauncher: ActivityResultLauncher<android.content.Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    private val cameraPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    private val barcodeScannerLauncher: ActivityResultLauncher<ScanOptions> =
        registerForActivityResult(ScanContract()) { }

    private var serviceList: List<UltraQueryService> = emptyList()
    /**
     * LinkedHashSet keeps ids in the order they were selected and stores each id once, even if it
     * is added twice.
     */
    private val selectedServiceIds = LinkedHashSet<Int>()
    private var queryServicesExpanded = false
    private var showRawQueryResults = false
    private var queryResults: List<UltraQueryQueryResult> = emptyList()
    private var templateList: List<UltraQueryTemplate> = emptyList()
    private var lastAutoSubmittedIdentifier: String = ""
    private var lastAutoPrintedDedupKey: String = ""
    private var queryIdentifierDraft: String = ""
    private var optimizedDeviceName: String = ""

    private var homeFragment: HomeFragment? = null
    private var queryFragment: QueryFragment? = null
    private var settingsFragment: SettingsFragment? = null

    // Private enums ──────────────────────────────────────────────────────────

    private enum class AccountLoginStatus {
        LOGGED_IN,
        NOT_LOGGED_IN,
        AUTH_INVALID,
    }

}
