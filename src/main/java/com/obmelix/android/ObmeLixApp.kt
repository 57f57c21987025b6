package com.obmelix.android

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import kotlin.ranges.coerceAtLeast

class ObmeLixApp : Application() {
    private lateinit var appPrefs: AppPrefs
    private var startedActivityCount = 0

    override fun onCreate() {
        super.onCreate()
        appPrefs = AppPrefs(this)
        ApiRequestLogger.initialize(this)
        PrinterDiagnostics.initialize(this)
        CtPrinterManager.initialize(this)
        PrinterDiagnostics.info("App created, printer manager initialized")
        // A snapshot is saved only when verified with name, MAC and transport all present, so a
        // partial or unverified connection never overwrites the stored printer.
        CtPrinterManager.registerListener { snapshot ->
            if (snapshot.verified &&
                snapshot.connectedName.isNotBlank() &&
                snapshot.connectedMac.isNotBlank() &&
                snapshot.connectedTransport != null
            ) {
                appPrefs.selectedPrinterName = snapshot.connectedName
                appPrefs.selectedPrinterMac = snapshot.connectedMac
                appPrefs.selectedPrinterTransport = snapshot.connectedTransport.name
                PrinterDiagnostics.info(
                    "Verified printer persisted: ${snapshot.connectedName} ${snapshot.connectedMac} ${snapshot.connectedTransport}"
                )
            }
        }
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

            override fun onActivityStarted(activity: Activity) {
                // Only the first started activity (count 0 to 1) reconnects, i.e. the app coming
                // to the foreground; moving between activities does not.
                val shouldReconnect = startedActivityCount == 0
                startedActivityCount += 1
                if (!shouldReconnect) {
                    return
                }
                attemptReconnectDefaultPrinter(force = false)
            }

            override fun onActivityResumed(activity: Activity) = Unit

            override fun onActivityPaused(activity: Activity) = Unit

            override fun onActivityStopped(activity: Activity) {
                // Clamped at zero so an unmatched stop cannot drive the count negative and block
                // the next foreground reconnect.
                startedActivityCount = (startedActivityCount - 1).coerceAtLeast(0)
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    // Receivers registered via the application context also pass through the overrides below.
    override fun getApplicationContext(): Context = this

    /**
     * Both registerReceiver overloads run the same filtering, so the SDK receiver loses the detach
     * action whichever one it calls.
     */
    override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter?): Intent? {
        val filtered = filterCtplUsbDetached(receiver, filter)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            super.registerReceiver(receiver, filtered, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            super.registerReceiver(receiver, filtered)
        }
    }

    override fun registerReceiver(
        receiver: BroadcastReceiver?,
        filter: IntentFilter?,
        broadcastPermission: String?,
        scheduler: Handler?
    ): Intent? {
        val filtered = filterCtplUsbDetached(receiver, filter)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            super.registerReceiver(receiver, filtered, broadcastPermission, scheduler, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            super.registerReceiver(receiver, filtered, broadcastPermission, scheduler)
        }
    }

    /**
     * Receivers whose class is in the com.pelrotor.ctprinter package get a copy of the filter
     * without USB_DEVICE_DETACHED, so they never hear of USB detach. Any other receiver keeps the
     * filter unchanged, as does a null receiver. A null filter stays null.
     */
    private fun filterCtplUsbDetached(receiver: BroadcastReceiver?, filter: IntentFilter?): IntentFilter? {
        if (filter == null) return null
        val className = receiver?.javaClass?.name ?: return filter
        if (className.startsWith("com.pelrotor.ctprinter")) {
            if (filter.hasAction(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                // Only actions are copied: categories, data and priority of the original filter
                // are not kept.
                val newFilter = IntentFilter()
                val iterator = filter.actionsIterator()
                if (iterator != null) {
                    while (iterator.hasNext()) {
                        val action = iterator.next()
                        if (action != UsbManager.ACTION_USB_DEVICE_DETACHED) {
                            newFilter.addAction(action)
                        }
                    }
                }
                PrinterDiagnostics.info("拦截了 SDK ($className) 对 ACTION_USB_DEVICE_DETACHED 的监听，防止干扰蓝牙打印机")
                return newFilter
            }
        }
        return filter
    }

    private fun attemptReconnectDefaultPrinter(force: Boolean) {
        val mac = appPrefs.selectedPrinterMac
        val name = appPrefs.selectedPrinterName
        val transport = PrinterTransport.fromStorage(appPrefs.selectedPrinterTransport)
        // Nothing to reconnect until a verified printer has been stored, and an unrecognised
        // stored transport also skips.
        if (mac.isNullOrBlank() || name.isNullOrBlank() || transport == null) {
            return
        }
        if (!BluetoothPermissionHelper.hasRequiredPermissions(this)) {
            return
        }

        // A missing system service falls back to the default adapter; if that throws, it counts as
        // no adapter.
        val bluetoothAdapter = (getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            ?: runCatching { BluetoothAdapter.getDefaultAdapter() }.getOrNull()
        // A missing or disabled adapter ends the attempt silently, with no log.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            return
        }

        CtPrinterManager.maybeReconnectDefault(
            SavedPrinterTarget(
                name = name,
                mac = mac,
                transport = transport,
            ),
            force = force,
        )
        PrinterDiagnostics.debug("Foreground auto reconnect requested: $name $mac $transport force=$force")
    }
}
