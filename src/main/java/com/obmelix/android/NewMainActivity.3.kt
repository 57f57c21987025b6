package com.obmelix.android

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.util.Log
import android.widget.RadioGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Job
import java.io.File

class NewMainActivity : AppCompatActivity(), HomeFragment.Host, QueryFragment.Host, SettingsFragment.Host {
    private lateinit var homeFragment: HomeFragment
    private lateinit var queryFragment: QueryFragment
    private lateinit var settingsFragment: SettingsFragment

    private lateinit var bottomNavView: RadioGroup

    private lateinit var appPrefs: AppPrefs
    private lateinit var usbManager: UsbManager

    private enum class AccountLoginStatus {
        LOGGED_IN,
        NOT_LOGGED_IN,
        AUTH_INVALID
    }
    private var accountLoginStatus: AccountLoginStatus = AccountLoginStatus.NOT_LOGGED_IN

    private var serviceList: List<UltraQueryService> = emptyList()
    private val selectedServiceIds = linkedSetOf<Int>()
    private var queryServicesExpanded = false
    private var serialMonitorExpanded = false
    private var showRawQueryResults = false
    private var templateList: List<UltraQueryTemplate> = emptyList()
    private var queryIdentifierDraft: String = ""

    private var currentDevice: UsbDevice? = null
    private var currentSerialPort: UsbSerialPort? = null
    private var currentRemoteConfig: UltraQueryConfig? = null
    private var activeConnectionMode: DeviceConnectionMode? = null

    private var builtInLookupJob: Job? = null
    private var querySubmitJob: Job? = null
    private var enrichmentJob: Job? = null

    /**
     * Reflects the manifest's debuggable flag at runtime, not a build constant.
     */
    private val isDebugBuild: Boolean by lazy {
        (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    /**
     * Prefixed with the package name so the broadcast action is specific to this app.
     */
    private val usbPermissionAction: String by lazy {
        "$packageName.USB_PERMISSION"
    }

    private val nativeMuxConfigDir: File by lazy {
        File(filesDir, "native_mux")
    }

    private val nativeMuxSocketFile: File by lazy {
        File(nativeMuxConfigDir, "mux.sock")
    }

    /**
     * Rendering is posted to the UI thread whichever thread the printer manager notifies on.
     */
    private val printerStateListener: (PrinterConnectionSnapshot) -> Unit = {
        runOnUiThread { renderAllStates() }
    }

    // Reacts to USB permission results and device attach/detach broadcasts
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                usbPermissionAction, UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    scanExistingSerialDevices(false)
                    if (activeConnectionMode != DeviceConnectionMode.SERIAL_LINE && currentDevice == null) {
                        scanExistingAppleDevices()
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    // Rendering is suppressed here so the screen is redrawn once, by
                    // renderDisconnected, after both the serial and the general connection state
                    // are cleared.
                    closeSerialConnection(clearDeviceData = true, render = false)
                    clearConnection()
                    renderDisconnected()
                }
            }
        }
    }

    /**
     * Registered as a property initializer because activity result launchers must be registered
     * before the activity reaches STARTED; registering later throws.
     */
    private val cameraPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                launchBarcodeScanner()
            } else {
                toast("未能获取相机权限，无法使用扫码功能")
            }
        }

    private val barcodeScannerLauncher: ActivityResultLauncher<ScanOptions> =
        registerForActivityResult(ScanContract()) { result ->
            val contents = result.contents
            // A cancelled scan yields null contents. Null or blank results leave the existing
            // draft untouched.
            if (!contents.isNullOrBlank()) {
                queryIdentifierDraft = contents.trim()
                renderAllStates()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_new_main)

        appPrefs = AppPrefs(this)
        // Derived only from whether a token is stored. AUTH_INVALID is never set here, so a stale
        // token still starts as LOGGED_IN.
        accountLoginStatus = if (appPrefs.userToken.isNotBlank()) {
            AccountLoginStatus.LOGGED_IN
        } else {
            AccountLoginStatus.NOT_LOGGED_IN
        }
        templateList = UltraQueryTemplateCache.load(appPrefs)
        usbManager = getSystemService(USB_SERVICE) as UsbManager

        bottomNavView = findViewById(R.id.bottom_nav_view)
        ensureDefaultDomainConfigured()
        
        // Initialize Fragments
        homeFragment = supportFragmentManager.findFragmentByTag("home_fragment") as? HomeFragment
            ?: HomeFragment()
        queryFragment = supportFragmentManager.findFragmentByTag("query_fragment") as? QueryFragment
            ?: QueryFragment()
        settingsFragment = supportFragmentManager.findFragmentByTag("settings_fragment") as? SettingsFragment
            ?: SettingsFragment()

        selectedServiceIds.addAll(appPrefs.loadSelectedServiceIds())

        
        // True only on a fresh launch. After recreation the fragments found above already exist in
        // the manager.
        setupBottomNavigation(savedInstanceState == null)
        renderDisconnected()

        CtPrinterManager.registerListener(printerStateListener)
        registerUsbReceiver()
        scanExistingSerialDevices(false)
        if (activeConnectionMode != DeviceConnectionMode.SERIAL_LINE && currentDevice == null) {
            scanExistingAppleDevices()
        }
        // Public config and the catalog need only a domain. Remote state also needs a token, so it
        // is skipped when logged out.
        if (appPrefs.fullDomainUrl.isNotBlank()) {
            syncPublicConfigInBackground(force = true)
            syncServiceCatalogInBackground(true, false)
        }
        if (appPrefs.fullDomainUrl.isNotBlank() && appPrefs.userToken.isNotBlank()) {
            syncRemoteState(false)
        }
        AppUpdateManager.maybeCheckOnLaunch(this, appPrefs)
    }

    override fun onResume() {
        super.onResume()
        // A sync is forced only while nothing is cached: no config loaded yet, or an empty service
        // list. Otherwise the calls may reuse existing data.
        syncPublicConfigInBackground(force = currentRemoteConfig == null)
        syncServiceCatalogInBackground(
            serviceList.isEmpty(),
            false
        )
        probeLoginStatusIfNeeded()
        // An open serial line is not rescanned on every resume. onCreate scans unconditionally
        // because no mode is set yet.
        if (activeConnectionMode != DeviceConnectionMode.SERIAL_LINE) {
            scanExistingSerialDevices(false)
        }
        if (activeConnectionMode != DeviceConnectionMode.SERIAL_LINE && currentDevice == null) {
            scanExistingAppleDevices()
        }
    }

    override fun onDestroy() {
        CtPrinterManager.unregisterListener(printerStateListener)
        // unregisterReceiver throws if the receiver was never registered, so a failure here must
        // not stop the cleanup below.
        runCatching { unregisterReceiver(usbReceiver) }
        builtInLookupJob?.cancel()
        querySubmitJob?.cancel()
        enrichmentJob?.cancel()
        // Device data is kept here (clearDeviceData = false), unlike on detach where it is
        // cleared.
        closeSerialConnection(clearDeviceData = false, render = false)
        clearConnection()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this USB attach rather than the
        // launch intent.
        setIntent(intent)
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
            Log.d("NewMainActivity", "onNewIntent: Received ACTION_USB_DEVICE_ATTACHED")
            if (activeConnectionMode != DeviceConnectionMode.SERIAL_LINE) {
                scanExistingAppleDevices()
            }
        }
    }

    override fun getHomeUiState(): HomeUiState {
        return buildHomeUiState()
    }

    override fun onHomeSerialMonitorToggleRequested() {
        // The monitor can only be toggled while a port is open or serial-line mode is active.
        // Otherwise the request is ignored.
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

    override fun onQueryServiceChecked(serviceId: Int, checked: Boolean) {
        if (checked) {
            // The set ignores duplicate ids and keeps selection order. Every change is persisted
            // immediately.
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
        // With nothing to show, the raw/display mode is left unchanged so it cannot flip silently.
        if (buildDisplayQueryResults().isEmpty()) {
            return
        }
        showRawQueryResults = !showRawQueryResults
        renderAllStates()
    }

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
        // The copied text follows the mode currently shown, raw or display.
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

    companion object

}
