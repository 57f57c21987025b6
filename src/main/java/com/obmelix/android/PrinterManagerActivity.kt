/*
 * Runs a Bluetooth printer management screen. It finds nearby devices with a BLE scan first and
 * classic (SPP) discovery afterwards, merges both result streams into one keyed map, and renders
 * that map as a recommended list and a collapsible list of other devices. Connection state comes
 * from CtPrinterManager snapshots, and a listener that is registered in onStart and removed in
 * onStop re-renders the status header and the device list whenever a snapshot arrives. A scan
 * starts only after checks for an active connection attempt, permissions, adapter presence and the
 * Bluetooth switch all pass, and each new scan stops the previous one first. The default printer
 * saved in AppPrefs drives auto-reconnect, sort order, recommendation, badges and row hints.
 */
package com.obmelix.android

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings
import android.view.View
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

import com.obmelix.android.databinding.ActivityPrinterManagerBinding
import com.obmelix.android.databinding.ItemPrinterDeviceBinding

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * API 33 added the typed overload, so older releases need the deprecated untyped call.
 */
private inline fun <reified T : Parcelable> Intent.getParcelableExtraCompat(key: String): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableExtra(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelableExtra(key)
    }

/**
 * Scan state lives in plain fields that are read and written from click handlers, the broadcast
 * receiver and lifecycleScope coroutines, all of which run on the main thread. The snapshot
 * listener hops to that thread through runOnUiThread before it touches the same state.
 */
class PrinterManagerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPrinterManagerBinding
    private lateinit var appPrefs: AppPrefs

    /**
     * Holds every device seen in the current scan, keyed by cacheKey(). It is cleared at each scan
     * start, and upsertPrinter merges repeated sightings. Rendering sorts the values, so the
     * insertion order of this map does not affect what is shown.
     */
    private val discoveredPrinters = linkedMapOf<String, DiscoveredPrinter>()
    /**
     * The scanner and callback are both kept so that stopScan receives the same callback instance
     * that startScan registered. startClassicDiscovery sets both fields to null once it has
     * stopped the BLE scan.
     */
    private var bleScanner: BluetoothLeScanner? = null
    private var bleScanCallback: ScanCallback? = null
    /**
     * Gates the delayed classic-discovery start and the DISCOVERY_FINISHED status text. After
     * stopScanning, a late broadcast or job therefore changes nothing.
     */
    private var isScanning = false
    /**
     * Stops the receiver from being registered twice. It stays registered across scans and is
     * removed only in onDestroy.
     */
    private var bluetoothReceiverRegistered = false
    /**
     * Both jobs are cancelled by stopScanning, so a stopped scan never starts classic discovery or
     * writes the timeout summary later.
     */
    private var pendingClassicScanJob: Job? = null
    private var scanStopJob: Job? = null
    /**
     * Marks the row the user just tapped as connecting before CtPrinterManager reports it. The
     * listener clears it once a snapshot shows neither connecting nor verifying.
     */
    private var pendingConnectKey: String? = null
    /**
     * Reset to collapsed at every scan start, so each new scan begins with the other-devices
     * section closed unless no recommended device exists.
     */
    private var showOtherDevicesExpanded = false

    /**
     * Prefers the BluetoothManager adapter and falls back to the deprecated default adapter. It
     * stays null on hardware without Bluetooth, and refreshDiscoveredPrinters uses that null to
     * report that Bluetooth is unsupported.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: runCatching { BluetoothAdapter.getDefaultAdapter() }.getOrNull()
    }

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity is started. On grant it starts a silent rescan; otherwise the message
     * depends on whether missingPermissions reports anything, and both panels are re-rendered.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            if (BluetoothPermissionHelper.hasRequiredPermissions(this)) {
                refreshDiscoveredPrinters(showToastWhenReady = false)
            } else {
                val message = if (BluetoothPermissionHelper.missingPermissions(this).isEmpty()) {
                    "蓝牙权限未开启，无法搜索打印机"
                } else {
                    "请先允许蓝牙权限后再搜索打印机"
                }
                toast(message)
                renderConnectionState(CtPrinterManager.currentSnapshot())
                renderDiscoveredPrinters(CtPrinterManager.currentSnapshot())
            }
        }

    /**
     * The result code is ignored, and the adapter state is read directly instead. Turning
     * Bluetooth on by any route therefore leads to a rescan.
     */
    private val bluetoothEnableLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (bluetoothAdapter?.isEnabled == true) {
                refreshDiscoveredPrinters(showToastWhenReady = false)
            } else {
                toast("请先开启安卓蓝牙")
            }
        }

    /**
     * Receives classic discovery broadcasts. It is registered by startScanning, and onReceive runs
     * on the main thread, so it can touch the views and the map directly.
     */
    private val classicReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    // A broadcast without a device returns early.
                    val device = intent.getParcelableExtraCompat<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                    val name = device.name.orEmpty()
                    // Devices without a name are dropped, because the list shows names and the
                    // recommendation check matches on them.
                    if (name.isBlank()) {
                        return
                    }
                    // LE-only devices are skipped here because the BLE scan callback reports them.
                    // Classic and dual-mode devices are recorded with the SPP transport.
                    if (device.type != BluetoothDevice.DEVICE_TYPE_CLASSIC && device.type != BluetoothDevice.DEVICE_TYPE_DUAL) {
                        return
                    }
                    upsertPrinter(
                        DiscoveredPrinter(
                            name = name,
                            mac = device.address.orEmpty(),
                            transport = PrinterTransport.SPP,
                            bonded = device.bondState == BluetoothDevice.BOND_BONDED,
                        )
                    )
                }

                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                    binding.tvPrinterManagerScanStatus.text = "正在搜索 SPP 蓝牙设备..."
                }

                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    // Ignored once scanning has stopped, for example after the 11 s timeout or
                    // onStop cancelled discovery. This keeps the summary text written by the
                    // timeout coroutine from being overwritten.
                    if (!isScanning) {
                        return
                    }
                    binding.tvPrinterManagerScanStatus.text = if (discoveredPrinters.isEmpty()) {
                        "已完成蓝牙搜索，未发现可用打印机"
                    } else {
                        "已完成蓝牙搜索，共发现 ${discoveredPrinters.size} 台蓝牙设备"
                    }
                }
            }
        }
    }

    /**
     * Kept as a val so that the same function instance passed to registerListener can later be
     * passed to unregisterListener. Snapshots may arrive off the main thread, so the work is
     * posted with runOnUiThread.
     */
    private val printerStateListener: (PrinterConnectionSnapshot) -> Unit = { snapshot ->
        runOnUiThread {
            // Once the manager is idle again, whether it connected or failed, the tapped row stops
            // showing as connecting.
            if (!snapshot.connecting && !snapshot.verifying) {
                pendingConnectKey = null
            }
            renderConnectionState(snapshot)
            renderDiscoveredPrinters(snapshot)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PrinterDiagnostics.info("页面生命周期: onCreate")
        binding = ActivityPrinterManagerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupSystemBars()
        // appPrefs must be ready before the first renderConnectionState call, because that call
        // reads the saved printer.
        appPrefs = AppPrefs(this)

        binding.btnPrinterManagerBack.setOnClickListener {
            finish()
        }

        binding.btnPrinterManagerCopyLog.setOnClickListener {
            copyPrinterLogToClipboard()
        }

        binding.btnPrinterManagerRefresh.setOnClickListener {
            refreshDiscoveredPrinters(showToastWhenReady = true)
        }

        // The saved printer is cleared before disconnecting, so the re-render shows no default and
        // the next onStart has nothing to auto-reconnect to.
        binding.btnPrinterManagerDisconnect.setOnClickListener {
            PrinterDiagnostics.info("用户点击: 断开连接")
            appPrefs.clearSelectedPrinter()
            CtPrinterManager.disconnect()
            renderConnectionState(CtPrinterManager.currentSnapshot())
            renderDiscoveredPrinters(CtPrinterManager.currentSnapshot())
        }

        // The debug commands return a Result synchronously. The toast reports only whether the
        // command was sent, not how the printer responded.
        binding.btnDebugFormFeed.setOnClickListener {
            PrinterDiagnostics.info("用户点击: 走纸一张")
            val result = CtPrinterManager.testFormFeed()
            toast(
                result.fold(
                    onSuccess = { "走纸指令已发送" },
                    onFailure = { "走纸指令发送失败: ${it.message}" },
                )
            )
        }

        binding.btnDebugSelfTest.setOnClickListener {
            PrinterDiagnostics.info("用户点击: 打印自检页")
            val result = CtPrinterManager.testSelfTest()
            toast(
                result.fold(
                    onSuccess = { "自检页指令已发送" },
                    onFailure = { "自检页指令发送失败: ${it.message}" },
                )
            )
        }

        // The model reply arrives later through a printer callback that writes to the diagnostics
        // log, which is why the toast points to the copy-log button.
        binding.btnDebugQueryModel.setOnClickListener {
            PrinterDiagnostics.info("用户点击: 查询型号")
            val result = CtPrinterManager.queryModel()
            if (result.isSuccess) {
                toast("查询型号指令已发送，回调结果会记录到右上角“复制日志”里的打印机日志")
            } else {
                toast("查询型号指令发送失败: ${result.exceptionOrNull()?.message}")
            }
        }

        binding.btnDebugQueryBattery.setOnClickListener {
            PrinterDiagnostics.info("用户点击: 查询电量")
            val result = CtPrinterManager.queryBattery()
            if (result.isSuccess) {
                toast("查询电量指令已发送，回调结果会记录到右上角“复制日志”里的打印机日志")
            } else {
                toast("查询电量指令发送失败: ${result.exceptionOrNull()?.message}")
            }
        }

        binding.btnDebugPrintBitmap.setOnClickListener {
            PrinterDiagnostics.info("用户点击: 测试图片打印")
            val result = CtPrinterManager.testPrint()
            toast(
                result.fold(
                    onSuccess = { "图片打印指令已发送" },
                    onFailure = { "图片打印失败: ${it.message}" },
                )
            )
        }

        binding.btnPrinterManagerToggleOther.setOnClickListener {
            toggleOtherDevices()
        }

        // The header and the button both toggle the same flag, so tapping either one expands or
        // collapses the section.
        binding.layoutPrinterManagerOtherHeader.setOnClickListener {
            toggleOtherDevices()
        }

        // Paints the state before any scan runs, so a connection that already exists shows
        // immediately.
        renderConnectionState(CtPrinterManager.currentSnapshot())
        renderDiscoveredPrinters(CtPrinterManager.currentSnapshot())
    }

    /**
     * A scan starts here only when no reconnect has begun and permissions and Bluetooth are
     * already on. As a result, onStart never opens the permission notice or the enable prompt.
     * Returning from system Bluetooth settings passes through here and rescans if the user turned
     * Bluetooth on.
     */
    override fun onStart() {
        super.onStart()
        PrinterDiagnostics.info("页面生命周期: onStart")
        CtPrinterManager.registerListener(printerStateListener)
        val reconnectStarted = attemptAutoReconnectIfPossible(force = false)
        // Runs after the reconnect attempt, so the status refresh sees any reconnect that attempt
        // started.
        CtPrinterManager.refreshConnectedPrinterStatus()

        if (!reconnectStarted && BluetoothPermissionHelper.hasRequiredPermissions(this) && bluetoothAdapter?.isEnabled == true) {
            refreshDiscoveredPrinters(showToastWhenReady = false)
        } else {
            renderConnectionState(CtPrinterManager.currentSnapshot())
            renderDiscoveredPrinters(CtPrinterManager.currentSnapshot())
        }
    }

    /**
     * Scanning stops before the listener is removed, so no Bluetooth activity continues while the
     * screen is hidden. The receiver stays registered until onDestroy.
     */
    override fun onStop() {
        PrinterDiagnostics.info("页面生命周期: onStop")
        stopScanning()
        CtPrinterManager.unregisterListener(printerStateListener)
        super.onStop()
    }

    override fun onDestroy() {
        PrinterDiagnostics.info("页面生命周期: onDestroy")
        unregisterClassicReceiverIfNeeded()
        super.onDestroy()
    }

    /** 检查连接状态、权限与蓝牙开关后重新开始扫描。 */
    private fun refreshDiscoveredPrinters(showToastWhenReady: Boolean) {
        PrinterDiagnostics.debug("请求刷新发现的打印机列表")
        val snapshot = CtPrinterManager.currentSnapshot()
        // While a connection is being set up or checked, no scan is started. The toast appears
        // only for a user-initiated refresh, not for automatic calls.
        if (snapshot.connecting || snapshot.verifying) {
            binding.tvPrinterManagerScanStatus.text = "打印机正在连接确认中，完成后再刷新附近设备"
            if (showToastWhenReady) {
                toast("打印机正在连接确认中，请稍后再刷新")
            }
            return
        }

        // The notice dialog receives whether the device runs Android 12 or later. It is given one
        // callback that launches the permission request and one that reports the denial.
        if (!BluetoothPermissionHelper.hasRequiredPermissions(this)) {
            PermissionNoticeDialog.showBluetoothNotice(
                this,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S,
                { permissionLauncher.launch(BluetoothPermissionHelper.requiredPermissions()) },
                { toast("未能获取蓝牙权限，无法刷新打印机列表") },
            )
            return
        }
        if (bluetoothAdapter == null) {
            toast("当前设备不支持蓝牙")
            return
        }
        // Leads to the enable flow, whose result callback calls refreshDiscoveredPrinters again
        // once the adapter is on.
        if (bluetoothAdapter?.isEnabled != true) {
            requestEnableBluetooth()
            return
        }
        // Location being off only changes the status text. Scanning still proceeds.
        if (!BluetoothPermissionHelper.isLocationEnabled(this)) {
            binding.tvPrinterManagerScanStatus.text = "部分机型需要先开启定位，才能完整搜索蓝牙设备"
        }
        startScanning(showToastWhenReady)
    }

    @SuppressLint("MissingPermission")
    private fun startScanning(showToastWhenReady: Boolean) {
        // Cancels any earlier scan and its jobs, so two timers never race on the same fields.
        stopScanning()

        discoveredPrinters.clear()
        showOtherDevicesExpanded = false
        // Bonded devices are added before the radio search, so paired printers appear immediately,
        // all marked bonded.
        seedBondedPrinters()
        renderDiscoveredPrinters(CtPrinterManager.currentSnapshot())

        // Must be set before the delayed jobs launch, because both of them check this flag.
        isScanning = true
        PrinterDiagnostics.info("开始蓝牙扫描打印机")
        binding.tvPrinterManagerScanStatus.text = "正在搜索 BLE 蓝牙打印机..."

        // The receiver is registered before classic discovery can begin, so the
        // ACTION_DISCOVERY_STARTED broadcast is not missed.
        registerClassicReceiverIfNeeded()
        startBleScan()

        // Timeline: BLE runs alone from 0 to 4.5 s. At 4.5 s, startClassicDiscovery stops BLE and
        // runs classic discovery until the 11 s timeout.
        pendingClassicScanJob = lifecycleScope.launch {
            delay(DISCOVERY_SPP_DELAY_MS)
            if (isScanning) {
                startClassicDiscovery()
            }
        }

        // At 11 s everything is stopped. The count covers every entry in the map, including bonded
        // devices seeded at the start. Calling stopScanning here cancels this coroutine's own job,
        // but the lines after it still run because there is no suspension point.
        scanStopJob = lifecycleScope.launch {
            delay(DISCOVERY_TIMEOUT_MS)
            stopScanning()
            binding.tvPrinterManagerScanStatus.text = if (discoveredPrinters.isEmpty()) {
                "已完成搜索，未发现可用打印机"
            } else {
                "已完成搜索，共发现 ${discoveredPrinters.size} 台蓝牙设备"
            }
        }

        if (showToastWhenReady) {
            toast("开始搜索蓝牙打印机")
        }
    }

    @SuppressLint("MissingPermission")
    private fun startBleScan() {
        // The scanner is null when the adapter is off or missing. Then startScan is never reached,
        // and the later stopScan calls do nothing.
        bleScanner = bluetoothAdapter?.bluetoothLeScanner
        bleScanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val device = result.device ?: return
                // Falls back to the name advertised in the scan record when the device has no
                // cached name.
                val name = device.name.orEmpty().ifBlank {
                    result.scanRecord?.deviceName.orEmpty()
                }
                if (name.isBlank()) {
                    return
                }
                // Only LE or dual-mode devices are recorded from the BLE scan, with the BLE
                // transport. Classic-only devices are left to the receiver.
                if (device.type != BluetoothDevice.DEVICE_TYPE_LE && device.type != BluetoothDevice.DEVICE_TYPE_DUAL) {
                    return
                }
                upsertPrinter(
                    DiscoveredPrinter(
                        name = name,
                        mac = device.address.orEmpty(),
                        transport = PrinterTransport.BLE,
                        bonded = device.bondState == BluetoothDevice.BOND_BONDED,
                    )
                )
            }
        }

        // If the BLE scan fails to start, classic discovery begins at once instead of waiting 4.5
        // s. The delayed job then calls startClassicDiscovery again, which cancels and restarts
        // the discovery that is already running.
        runCatching {
            bleScanner?.startScan(bleScanCallback)
        }.onFailure {
            PrinterDiagnostics.warn("BLE 扫描启动失败: ${it.message}")
            binding.tvPrinterManagerScanStatus.text = "BLE 扫描启动失败，继续尝试 SPP 搜索"
            startClassicDiscovery()
        }
    }

    @SuppressLint("MissingPermission")
    private fun startClassicDiscovery() {
        // Protects against a delayed call arriving after the scan has been stopped.
        if (!isScanning) {
            return
        }
        binding.tvPrinterManagerScanStatus.text = "正在搜索 SPP 蓝牙设备..."
        // BLE scanning ends before classic discovery starts. Setting both fields to null means
        // stopScanning will not try to stop that BLE scan a second time.
        runCatching {
            bleScanner?.stopScan(bleScanCallback)
        }
        bleScanner = null
        bleScanCallback = null

        runCatching {
            // Any discovery that is still running is cancelled first, so startDiscovery always
            // begins a fresh inquiry.
            if (bluetoothAdapter?.isDiscovering == true) {
                bluetoothAdapter?.cancelDiscovery()
            }
            bluetoothAdapter?.startDiscovery()
        }.onFailure {
            PrinterDiagnostics.warn("SPP 扫描启动失败: ${it.message}")
        }
    }

    @SuppressLint("MissingPermission")
    private fun seedBondedPrinters() {
        // A null set or a thrown exception, such as a missing permission, both yield an empty set,
        // and seeding then adds nothing.
        val bondedDevices = runCatching { bluetoothAdapter?.bondedDevices ?: emptySet() }.getOrDefault(emptySet())
        bondedDevices.forEach { device ->
            val name = device.name.orEmpty()
            val address = device.address.orEmpty()
            if (name.isBlank() || address.isBlank()) {
                return@forEach
            }
            // LE and dual-mode devices are seeded as BLE, and every other type, including unknown,
            // as SPP. A dual-mode device therefore starts as BLE, and the classic receiver may
            // later add an SPP sighting of it.
            val transport = if (device.type == BluetoothDevice.DEVICE_TYPE_LE || device.type == BluetoothDevice.DEVICE_TYPE_DUAL) {
                PrinterTransport.BLE
            } else {
                PrinterTransport.SPP
            }
            upsertPrinter(
                DiscoveredPrinter(
                    name = name,
                    mac = address,
                    transport = transport,
                    bonded = true,
                )
            )
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopScanning() {
        // Safe to call repeatedly. The jobs are always cancelled, but the radio calls run only
        // while isScanning is true, each wrapped so that a failure cannot stop the cleanup.
        pendingClassicScanJob?.cancel()
        pendingClassicScanJob = null
        scanStopJob?.cancel()
        scanStopJob = null
        if (isScanning) {
            runCatching { bluetoothAdapter?.cancelDiscovery() }
            runCatching { bleScanner?.stopScan(bleScanCallback) }
        }
        isScanning = false
        bleScanCallback = null
    }

    /**
     * On Android 13 and later the receiver is registered with RECEIVER_NOT_EXPORTED. System
     * Bluetooth broadcasts still reach it.
     */
    private fun registerClassicReceiverIfNeeded() {
        if (bluetoothReceiverRegistered) {
            return
        }
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothDevice.ACTION_FOUND)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(classicReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(classicReceiver, filter)
        }
        bluetoothReceiverRegistered = true
    }

    private fun unregisterClassicReceiverIfNeeded() {
        if (!bluetoothReceiverRegistered) {
            return
        }
        // The flag is cleared even if unregisterReceiver throws, so a later register call will not
        // be skipped.
        runCatching { unregisterReceiver(classicReceiver) }
        bluetoothReceiverRegistered = false
    }

    /**
     * Merging keeps the existing entry's MAC and transport, takes the new name unless it is blank,
     * and keeps bonded once it is true. Example: a seeded entry with bonded=true followed by a
     * scan result with bonded=false stays bonded. Each call re-renders the whole list.
     */
    private fun upsertPrinter(printer: DiscoveredPrinter) {
        val key = printer.cacheKey()
        val current = discoveredPrinters[key]
        discoveredPrinters[key] = if (current == null) {
            printer
        } else {
            current.copy(
                name = printer.name.ifBlank { current.name },
                bonded = current.bonded || printer.bonded,
            )
        }
        renderDiscoveredPrinters(CtPrinterManager.currentSnapshot())
    }

    /**
     * The displayed printer is the one the snapshot reports as connected, if any, and otherwise
     * the saved default. Its transport falls back from the snapshot to the saved printer and then
     * to BLE.
     */
    private fun renderConnectionState(snapshot: PrinterConnectionSnapshot) {
        val preferredPrinter = loadSavedPrinter()
        val activePrinter = if (snapshot.connectedName.isNotBlank()) {
            SavedPrinterTarget(
                name = snapshot.connectedName,
                mac = snapshot.connectedMac,
                transport = snapshot.connectedTransport ?: preferredPrinter?.transport ?: PrinterTransport.BLE,
            )
        } else {
            preferredPrinter
        }
        // Branch order matters: connecting wins over any connected state, and verifying is checked
        // before verified.
        binding.tvPrinterManagerStatus.text = when {
            snapshot.connecting -> "正在连接打印机..."
            snapshot.connected && snapshot.verifying -> "正在确认打印机..."
            snapshot.connected && snapshot.verified -> "打印机已连接，可打印"
            snapshot.connected -> "等待打印机确认"
            preferredPrinter != null -> "已保存默认打印机"
            else -> "未连接打印机"
        }
        // Receives verified rather than connected, so a link that is up but unconfirmed keeps the
        // idle styling.
        renderHeroStyle(snapshot.verified)
        binding.tvPrinterManagerCurrentName.text = activePrinter?.name ?: "未选择默认打印机"
        binding.tvPrinterManagerCurrentMeta.text =
            if (snapshot.connected && snapshot.verified) {
                "${activePrinter?.transport?.name ?: "BLE"} · ${activePrinter?.mac.orEmpty()} · 已确认可打印"
            } else if (snapshot.connected && snapshot.verifying) {
                "${activePrinter?.transport?.name ?: "BLE"} · ${activePrinter?.mac.orEmpty()} · 正在读取打印机信息"
            } else if (snapshot.connected) {
                "${activePrinter?.transport?.name ?: "BLE"} · ${activePrinter?.mac.orEmpty()} · 蓝牙已接通，等待打印机确认"
            } else {
                // When nothing is connected, the saved default's transport and MAC are shown, or a
                // pairing hint if no default is saved.
                if (preferredPrinter != null) {
                    "${preferredPrinter.transport.name} · ${preferredPrinter.mac}"
                } else {
                    "先让打印机蓝灯快闪，再刷新附近设备"
                }
            }
        val printerExtraSummary = buildPrinterExtraSummary(snapshot)
        // The extra line is hidden whenever the summary is empty, which always happens while idle.
        if (printerExtraSummary.isBlank()) {
            binding.tvPrinterManagerCurrentExtra.visibility = View.GONE
        } else {
            binding.tvPrinterManagerCurrentExtra.visibility = View.VISIBLE
            binding.tvPrinterManagerCurrentExtra.text = printerExtraSummary
        }
        binding.tvPrinterManagerTip.text = when {
            snapshot.connecting -> "正在尝试连接已选打印机，请让打印机保持蓝灯快闪，并尽量靠近手机。"
            snapshot.connected && snapshot.verifying -> "蓝牙已接通，正在向打印机读取硬件信息确认连接状态。"
            snapshot.connected && snapshot.verified -> "连接已经确认成功，后续在查询页选择模板后即可直接打印标签。"
            snapshot.connected -> "蓝牙链路已经接通，正在等待打印机确认；如果刚输入过连接码，请再稍等几秒。"
            else -> "打印机蓝灯快闪通常表示正在等待连接。系统会优先推荐 BLE 设备；如果没看到，再展开其他蓝牙设备查找。"
        }
        // The disconnect button is visible and enabled for any non-idle state, including
        // connecting, so a stalled attempt can be cancelled.
        binding.btnPrinterManagerDisconnect.visibility =
            if (snapshot.connected || snapshot.connecting || snapshot.verifying) {
                View.VISIBLE
            } else {
                View.GONE
            }
        binding.btnPrinterManagerDisconnect.isEnabled =
            snapshot.connected || snapshot.connecting || snapshot.verifying
        // The debug command card appears only after the printer has been verified.
        binding.cardPrinterManagerDebug.visibility = if (snapshot.verified) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Inverts the header palette between the two states. The refresh button's text and background
     * colors swap, so it stays readable on either background.
     */
    private fun renderHeroStyle(connected: Boolean) {
        binding.layoutPrinterManagerHero.setBackgroundResource(
            if (connected) R.drawable.bg_hero_gradient else R.drawable.bg_printer_hero_idle
        )
        val primaryTextColor = if (connected) Color.WHITE else ContextCompat.getColor(this, R.color.j4_text)
        val secondaryTextColor = if (connected) {
            Color.parseColor("#E8F2FF")
        } else {
            ContextCompat.getColor(this, R.color.j4_text_secondary)
        }
        val statusBackgroundColor = if (connected) {
            Color.parseColor("#26FFFFFF")
        } else {
            ContextCompat.getColor(this, R.color.j4_surface_low)
        }
        val statusTextColor = if (connected) Color.WHITE else ContextCompat.getColor(this, R.color.j4_primary)
        val refreshTextColor = if (connected) ContextCompat.getColor(this, R.color.j4_primary) else Color.WHITE
        val refreshBackgroundColor = if (connected) Color.WHITE else ContextCompat.getColor(this, R.color.j4_primary)

        ViewCompat.setBackgroundTintList(binding.tvPrinterManagerStatus, ColorStateList.valueOf(statusBackgroundColor))
        binding.tvPrinterManagerStatus.setTextColor(statusTextColor)
        binding.tvPrinterManagerCurrentName.setTextColor(primaryTextColor)
        binding.tvPrinterManagerCurrentMeta.setTextColor(secondaryTextColor)
        binding.tvPrinterManagerCurrentExtra.setTextColor(secondaryTextColor)
        binding.btnPrinterManagerRefresh.setTextColor(refreshTextColor)
        binding.btnPrinterManagerRefresh.backgroundTintList = ColorStateList.valueOf(refreshBackgroundColor)
    }

    /**
     * Rebuilds both lists from scratch on every call. The list is sorted once and split by
     * shouldRecommendPrinter, so every device lands in exactly one section.
     */
    private fun renderDiscoveredPrinters(snapshot: PrinterConnectionSnapshot) {
        binding.layoutPrinterManagerRecommended.removeAllViews()
        binding.layoutPrinterManagerOthers.removeAllViews()

        val savedPrinter = loadSavedPrinter()
        val sorted = discoveredPrinters.values.sortedWith(printerComparator(savedPrinter))
        val recommended = sorted.filter { shouldRecommendPrinter(it, savedPrinter) }
        val others = sorted.filterNot { shouldRecommendPrinter(it, savedPrinter) }

        binding.tvPrinterManagerRecommendedCount.text = "${recommended.size} 台"
        binding.tvPrinterManagerOtherCount.text = "${others.size} 台"
        binding.tvPrinterManagerRecommendedEmpty.visibility =
            if (recommended.isEmpty()) View.VISIBLE else View.GONE
        binding.layoutPrinterManagerOtherHeader.visibility =
            if (others.isEmpty()) View.GONE else View.VISIBLE
        binding.tvPrinterManagerOtherHint.visibility =
            if (others.isEmpty()) View.GONE else View.VISIBLE
        // The other-devices section opens automatically when nothing is recommended. Example: with
        // 0 recommended and 3 others, the section shows and the button reports that it is already
        // shown, even when the flag is false.
        val shouldExpandOthers = showOtherDevicesExpanded || (recommended.isEmpty() && others.isNotEmpty())
        binding.layoutPrinterManagerOthers.visibility =
            if (shouldExpandOthers && others.isNotEmpty()) View.VISIBLE else View.GONE
        binding.btnPrinterManagerToggleOther.text = when {
            recommended.isEmpty() && others.isNotEmpty() -> "已显示"
            showOtherDevicesExpanded -> "收起"
            else -> "展开"
        }

        renderPrinterSection(binding.layoutPrinterManagerRecommended, recommended, snapshot, savedPrinter, recommendedSection = true)
        // Rows for the other devices are inflated only while the section is expanded. Collapsed,
        // only the count and header are updated.
        if (shouldExpandOthers) {
            renderPrinterSection(binding.layoutPrinterManagerOthers, others, snapshot, savedPrinter, recommendedSection = false)
        }
    }

    /**
     * Each row is inflated against the container for correct layout params, without being
     * attached, and is then added explicitly.
     */
    private fun renderPrinterSection(
        container: android.widget.LinearLayout,
        printers: List<DiscoveredPrinter>,
        snapshot: PrinterConnectionSnapshot,
        savedPrinter: SavedPrinterTarget?,
        recommendedSection: Boolean,
    ) {
        printers.forEach { printer ->
            val itemBinding = ItemPrinterDeviceBinding.inflate(layoutInflater, container, false)
            bindPrinterItem(itemBinding, printer, snapshot, savedPrinter, recommendedSection)
            container.addView(itemBinding.root)
        }
    }

    /**
     * Per-row flags compare MACs case-insensitively against the snapshot. A row counts as
     * connecting either through pendingConnectKey or through the snapshot, so the tapped row
     * updates before the manager reports anything.
     */
    private fun bindPrinterItem(
        itemBinding: ItemPrinterDeviceBinding,
        printer: DiscoveredPrinter,
        snapshot: PrinterConnectionSnapshot,
        savedPrinter: SavedPrinterTarget?,
        recommendedSection: Boolean,
    ) {
        val isSaved = isSavedTarget(printer, savedPrinter)
        val isConnectedDevice = snapshot.connected && snapshot.connectedMac.equals(printer.mac, ignoreCase = true)
        val isVerified = snapshot.verified && isConnectedDevice
        val isConnectingThis = pendingConnectKey == printer.cacheKey() || (snapshot.connecting && snapshot.connectedMac.equals(printer.mac, ignoreCase = true))
        val isVerifyingThis = snapshot.verifying && snapshot.connectedMac.equals(printer.mac, ignoreCase = true)
        val isRecommended = shouldRecommendPrinter(printer, savedPrinter)
        itemBinding.tvPrinterDeviceName.text = printer.name
        itemBinding.tvPrinterDeviceMac.text = printer.mac
        itemBinding.tvPrinterDeviceTransport.text = if (printer.transport == PrinterTransport.BLE) "BLE 优先" else "SPP 兼容"
        // The first matching state wins: verified, then verifying, then connected but unconfirmed,
        // then connecting, then the saved default, then bonded or recommended devices.
        itemBinding.tvPrinterDeviceHint.text = when {
            isVerified -> "已连接并完成通信确认，可以直接打印"
            isVerifyingThis -> "蓝牙已连上，正在确认打印机响应"
            snapshot.connected && isConnectedDevice -> "蓝牙已接通，正在等待打印机确认；如刚输入连接码可稍等几秒"
            isConnectingThis -> "正在建立蓝牙连接..."
            isSaved && printer.transport == PrinterTransport.BLE -> "这是默认打印机，建议优先使用 BLE 直连"
            isSaved -> "这是默认打印机，如遇 BLE 异常可保留 SPP 备用"
            printer.bonded && isRecommended -> "已配对过的推荐设备，通常更容易快速连接"
            isRecommended && printer.transport == PrinterTransport.BLE -> "推荐优先尝试，BLE 连接更直接稳定"
            isRecommended -> "疑似打印机设备，可优先尝试连接"
            else -> "如果这是你的打印机，点连接即可设为默认"
        }
        itemBinding.btnPrinterDeviceConnect.text = when {
            isVerified -> "已连接"
            isVerifyingThis -> "确认中"
            snapshot.connected && isConnectedDevice -> "继续确认"
            isConnectingThis -> "连接中"
            else -> "连接"
        }
        // The button stays enabled for a connected but unconfirmed printer, so tapping it calls
        // connectPrinter again for that device.
        itemBinding.btnPrinterDeviceConnect.isEnabled = !(isVerified || isConnectingThis || isVerifyingThis)

        // Stroke and background colors follow the same priority order as the hint text, so the row
        // styling agrees with its message.
        val cardStrokeColor = when {
            isVerified -> ContextCompat.getColor(this, R.color.j4_success)
            snapshot.connected && isConnectedDevice -> ContextCompat.getColor(this, R.color.j4_warning)
            isVerifyingThis || isConnectingThis -> ContextCompat.getColor(this, R.color.j4_primary)
            isSaved -> ContextCompat.getColor(this, R.color.j4_primary)
            isRecommended -> ContextCompat.getColor(this, R.color.j4_primary_dark)
            else -> ContextCompat.getColor(this, R.color.j4_outline)
        }
        itemBinding.cardPrinterDevice.strokeColor = cardStrokeColor
        itemBinding.cardPrinterDevice.setCardBackgroundColor(
            ContextCompat.getColor(
                this,
                when {
                    isVerified -> R.color.j4_success_soft
                    snapshot.connected && isConnectedDevice -> R.color.j4_warning_soft
                    isVerifyingThis || isConnectingThis -> R.color.j4_primary_soft
                    isSaved -> R.color.j4_primary_soft
                    else -> R.color.j4_surface
                }
            )
        )

        val transportBackgroundColor = ContextCompat.getColor(
            this,
            if (printer.transport == PrinterTransport.BLE) R.color.j4_primary_soft else R.color.j4_surface_low
        )
        val transportTextColor = ContextCompat.getColor(
            this,
            if (printer.transport == PrinterTransport.BLE) R.color.j4_primary else R.color.j4_text_secondary
        )
        ViewCompat.setBackgroundTintList(itemBinding.tvPrinterDeviceTransport, ColorStateList.valueOf(transportBackgroundColor))
        itemBinding.tvPrinterDeviceTransport.setTextColor(transportTextColor)

        // An empty badge hides the view. Badge colors are set only when a badge is shown.
        val badgeText = when {
            isVerified -> "可打印"
            isVerifyingThis || isConnectingThis -> "处理中"
            snapshot.connected && isConnectedDevice -> "未确认"
            isSaved -> "默认"
            printer.bonded -> "已配对"
            isRecommended || recommendedSection -> "推荐"
            else -> ""
        }
        if (badgeText.isBlank()) {
            itemBinding.tvPrinterDeviceBadge.visibility = View.GONE
        } else {
            itemBinding.tvPrinterDeviceBadge.visibility = View.VISIBLE
            itemBinding.tvPrinterDeviceBadge.text = badgeText
            val badgeBackgroundColor = ContextCompat.getColor(
                this,
                when {
                    isVerified -> R.color.j4_success_soft
                    snapshot.connected && isConnectedDevice -> R.color.j4_warning_soft
                    isVerifyingThis || isConnectingThis -> R.color.j4_primary_soft
                    else -> R.color.j4_surface_low
                }
            )
            val badgeTextColor = ContextCompat.getColor(
                this,
                when {
                    isVerified -> R.color.j4_success
                    snapshot.connected && isConnectedDevice -> R.color.j4_warning
                    isVerifyingThis || isConnectingThis -> R.color.j4_primary
                    else -> R.color.j4_text_secondary
                }
            )
            ViewCompat.setBackgroundTintList(itemBinding.tvPrinterDeviceBadge, ColorStateList.valueOf(badgeBackgroundColor))
            itemBinding.tvPrinterDeviceBadge.setTextColor(badgeTextColor)
        }

        // The card and the button both connect. The card listener is always set, so the card stays
        // tappable even while the button is disabled.
        itemBinding.cardPrinterDevice.setOnClickListener { connectPrinter(printer) }
        itemBinding.btnPrinterDeviceConnect.setOnClickListener { connectPrinter(printer) }
    }

    /**
     * Flips the flag and re-renders. The section's visibility changes only when at least one
     * device is recommended.
     */
    private fun toggleOtherDevices() {
        showOtherDevicesExpanded = !showOtherDevicesExpanded
        renderDiscoveredPrinters(CtPrinterManager.currentSnapshot())
    }

    @SuppressLint("MissingPermission")
    private fun connectPrinter(printer: DiscoveredPrinter) {
        // Unlike refresh, this launches the permission request directly, without the notice
        // dialog. After a grant, the launcher rescans rather than resuming this connection.
        if (!BluetoothPermissionHelper.hasRequiredPermissions(this)) {
            permissionLauncher.launch(BluetoothPermissionHelper.requiredPermissions())
            return
        }

        val target = printer.asSavedTarget()
        PrinterDiagnostics.info("用户点击连接设备: ${target.name} ${target.mac} ${target.transport}")
        // Set before connect, so the render that follows already shows this row as connecting.
        pendingConnectKey = printer.cacheKey()
        CtPrinterManager.connect(target)
        renderConnectionState(CtPrinterManager.currentSnapshot())
        renderDiscoveredPrinters(CtPrinterManager.currentSnapshot())
    }

    /**
     * Returns false without contacting the manager when there is no saved printer, permissions are
     * missing or Bluetooth is off. Otherwise the manager decides and reports whether a reconnect
     * began.
     */
    private fun attemptAutoReconnectIfPossible(force: Boolean): Boolean {
        val savedPrinter = loadSavedPrinter() ?: return false
        if (!BluetoothPermissionHelper.hasRequiredPermissions(this)) {
            return false
        }
        if (bluetoothAdapter?.isEnabled != true) {
            return false
        }
        return CtPrinterManager.maybeReconnectDefault(savedPrinter, force)
    }

    /**
     * A device is recommended if it is the saved target, its name passes the printer name check,
     * or it is a bonded BLE device.
     */
    internal fun shouldRecommendPrinter(printer: DiscoveredPrinter, savedPrinter: SavedPrinterTarget?): Boolean {
        return isSavedTarget(printer, savedPrinter) ||
            CtPrinterManager.looksLikeCtPrinter(printer.name) ||
            (printer.bonded && printer.transport == PrinterTransport.BLE)
    }

    /**
     * Sorts the saved printer first, then recommended, name-matched, bonded and BLE devices. Name,
     * ignoring case, and then MAC break the remaining ties, so the order stays stable between
     * renders.
     */
    private fun printerComparator(savedPrinter: SavedPrinterTarget?): Comparator<DiscoveredPrinter> {
        return compareByDescending<DiscoveredPrinter> { isSavedTarget(it, savedPrinter) }
            .thenByDescending { shouldRecommendPrinter(it, savedPrinter) }
            .thenByDescending { CtPrinterManager.looksLikeCtPrinter(it.name) }
            .thenByDescending { it.bonded }
            .thenByDescending { it.transport == PrinterTransport.BLE }
            .thenBy { it.name.lowercase() }
            .thenBy { it.mac }
    }

    /**
     * The MAC must match, ignoring case, and the transport must match too. If the default was
     * saved as BLE, the same device found over SPP is not treated as the default.
     */
    private fun isSavedTarget(printer: DiscoveredPrinter, savedPrinter: SavedPrinterTarget?): Boolean {
        return savedPrinter != null &&
            savedPrinter.mac.equals(printer.mac, ignoreCase = true) &&
            savedPrinter.transport == printer.transport
    }

    /**
     * Returns null unless the MAC and name are non-blank and the stored transport parses. A
     * partial save therefore counts as having no default.
     */
    private fun loadSavedPrinter(): SavedPrinterTarget? {
        val mac = appPrefs.selectedPrinterMac
        val name = appPrefs.selectedPrinterName
        val transport = PrinterTransport.fromStorage(appPrefs.selectedPrinterTransport)
        if (mac.isBlank() || name.isBlank() || transport == null) {
            return null
        }
        return SavedPrinterTarget(
            name = name,
            mac = mac,
            transport = transport,
        )
    }

    /**
     * Returns an empty string while idle. Otherwise the model and battery are joined with " · ",
     * and a battery value of 0 is still listed because only null is skipped. With neither value
     * known, a placeholder depends on whether the printer is still connecting or already
     * connected.
     */
    private fun buildPrinterExtraSummary(snapshot: PrinterConnectionSnapshot): String {
        if (!snapshot.connected && !snapshot.connecting && !snapshot.verifying) {
            return ""
        }

        val extraParts = mutableListOf<String>()

        if (snapshot.connectedModel.isNotBlank()) {
            extraParts.add("型号 ${snapshot.connectedModel}")
        }

        snapshot.connectedBatteryPercent?.let { batteryPercent ->
            extraParts.add("剩余电量 $batteryPercent%")
        }

        return if (extraParts.isNotEmpty()) {
            extraParts.joinToString(" · ")
        } else if (snapshot.connecting || snapshot.verifying) {
            "连接完成后会自动补充打印机型号和电量"
        } else if (snapshot.connected) {
            "已连接，正在补充打印机型号和电量"
        } else {
            ""
        }
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The clip is labelled for the printer log, and its text is whatever
     * PrinterDiagnostics.copyableText returns at the moment of the tap.
     */
    private fun copyPrinterLogToClipboard() {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager
        clipboard?.setPrimaryClip(
            ClipData.newPlainText(
                "obmelix-printer-log",
                PrinterDiagnostics.copyableText(),
            )
        )
        toast("打印机日志已复制")
    }

    /**
     * If an app can handle the enable request, it runs through bluetoothEnableLauncher, whose
     * callback rescans. Otherwise the system Bluetooth settings open with no result callback, and
     * the rescan happens in onStart when the user comes back.
     */
    private fun requestEnableBluetooth() {
        val enableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        if (enableIntent.resolveActivity(packageManager) != null) {
            bluetoothEnableLauncher.launch(enableIntent)
        } else {
            startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
            toast("请先开启安卓蓝牙")
        }
    }

    /**
     * Bars take the background color. The light-appearance flags ask for dark icons so they stay
     * visible on that color.
     */
    private fun setupSystemBars() {
        val barColor = ContextCompat.getColor(this, R.color.j4_background)
        window.statusBarColor = barColor
        window.navigationBarColor = barColor
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true
    }

    companion object {
        /**
         * Builds the intent that other screens use to open this activity.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, PrinterManagerActivity::class.java)
        }

        /**
         * BLE runs for the first 4.5 s and classic discovery covers the rest, up to the 11 s
         * timeout that stops both.
         */
        private const val DISCOVERY_SPP_DELAY_MS = 4_500L
        private const val DISCOVERY_TIMEOUT_MS = 11_000L
    }
}
