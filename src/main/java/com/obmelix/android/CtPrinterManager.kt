/*
 * Tracks and drives the connection to a Bluetooth label printer through the CTPL SDK, publishing
 * each state change as a PrinterConnectionSnapshot to registered listeners. A connect request sets
 * a connecting snapshot and may first drop an old link and wait out a cooldown. The SDK then calls
 * back with a reason code. The callback either marks the link connected and verified, retries once
 * after a 514 reset, falls back once to the other transport, or clears the state. Delayed work
 * runs as runnables on the main-thread handler and is cancelled through stored references and
 * tokens. Status queries for model and battery run on a single background thread and repeat as a
 * heartbeat while the SDK reports a connection.
 */
package com.obmelix.android

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.pelrotor.ctprinter.protocol.CTPL
import com.pelrotor.ctprinter.protocol.Device
import com.pelrotor.ctprinter.protocol.RespCallback
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

object CtPrinterManager {
    private const val CT_BLE_SERVICE_UUID = "49535343-fe7d-4ae5-8fa9-9fafd205e455"
    /**
     * How long the watchdog waits for any connect callback before it asks the SDK directly whether
     * the link is up.
     */
    private const val CONNECT_CALLBACK_TIMEOUT_MS = 20000L
    /**
     * Minimum wait between an SDK disconnect and the following connect. It is also the delay
     * before a transport fallback attempt.
     */
    private const val DISCONNECT_SETTLE_MS = 900L
    /**
     * Measured from lastDisconnectAt. A connect issued sooner than this after a disconnect is
     * delayed by the remaining time.
     */
    private const val RECONNECT_AFTER_DISCONNECT_COOLDOWN_MS = 5000L
    /**
     * Automatic reconnects through maybeReconnectDefault are skipped within this window after any
     * connect attempt, unless forced.
     */
    private const val RECONNECT_THROTTLE_MS = 15000L
    /**
     * Delay between repeated model and battery queries while the status loop stays active.
     */
    private const val HEARTBEAT_INTERVAL_MS = 30000L
    private const val VERIFY_DELAY_MS = 450L
    private const val VERIFY_RETRY_INTERVAL_MS = 1500L
    /**
     * Counted from the first verification dispatch, so the timeout fires VERIFY_DELAY_MS +
     * VERIFY_TIMEOUT_MS = 12450 ms after scheduling.
     */
    private const val VERIFY_TIMEOUT_MS = 12000L
    /**
     * Shared by the post-disconnect connector reset and the one-time reconnect after a
     * verification timeout.
     */
    private const val VERIFY_TIMEOUT_RECOVERY_DELAY_MS = 1200L
    // Serializes command sequences sent through the CTPL SDK.
    private val ctplLock = Any()

    /**
     * Copy-on-write lets notifyListeners iterate while listeners register or unregister. Being a
     * set, adding the same lambda instance twice keeps only one entry.
     */
    private val listeners = CopyOnWriteArraySet<(PrinterConnectionSnapshot) -> Unit>()
    /**
     * Every delayed step (reconnects, watchdog, verification, status scheduling) is posted here,
     * so those runnables run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single daemon thread, so status queries never overlap each other and never keep the
     * process alive. They also keep the blocking sleep and execute calls off the main thread.
     */
    private val statusQueryExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "CtPrinterStatusQuery").apply { isDaemon = true }
    }

    /**
     * Only ever replaced with a new instance or a copy. Listeners and currentSnapshot() therefore
     * see one consistent value.
     */
    @Volatile private var snapshot = PrinterConnectionSnapshot()
    @Volatile private var initialized = false
    /**
     * The most recent connect target. Callbacks use it, since the SDK reason callback does not say
     * which device it belongs to.
     */
    @Volatile private var lastTarget: SavedPrinterTarget? = null
    /**
     * One-shot permission to try the other transport after a failed connect. maybeFallback clears
     * it, and disconnect() clears it too.
     */
    @Volatile private var allowTransportFallback = true
    /**
     * Set only by disconnect(). It makes the next disconnect callback reset state fully instead of
     * treating the drop as part of a reconnect. That callback clears it, and so does the next
     * connect.
     */
    @Volatile private var manualDisconnectRequested = false
    /**
     * Starts at 0, so the first automatic reconnect is never throttled, given elapsedRealtime has
     * long passed 15000 ms.
     */
    @Volatile private var lastReconnectAttemptAt = 0L
    @Volatile private var lastDisconnectAt = 0L
    /**
     * 0 means no verification is in progress. Otherwise it holds the System.nanoTime value of the
     * active round, and stale runnables compare against it and do nothing.
     */
    @Volatile private var verificationToken = 0L
    @Volatile private var verificationStartRunnable: Runnable? = null
    @Volatile private var verificationTimeoutRunnable: Runnable? = null
    @Volatile private var verificationRetryRunnable: Runnable? = null
    /**
     * Holds whichever single delayed action is pending: a reconnect, a fallback, a 514 retry, a
     * timeout recovery or a post-disconnect reset. Scheduling a new one through
     * cancelPendingReconnect removes the old one.
     */
    @Volatile private var delayedReconnectRunnable: Runnable? = null
    @Volatile private var connectWatchdogRunnable: Runnable? = null
    @Volatile private var statusSnapshotQueryRunnable: Runnable? = null
    /**
     * Same role as verificationToken for the status-query loop. 0 means the loop is stopped.
     */
    @Volatile private var statusSnapshotQueryToken = 0L
    /**
     * Set when a reason-514 reset has been used for the current connect request, so it is tried at
     * most once per public connect().
     */
    @Volatile private var staleRecoverAttempted = false
    /**
     * Set when the BLE verification-timeout reconnect has been used, limiting it to one per public
     * connect().
     */
    @Volatile private var timeoutRecoveryAttempted = false
    /**
     * The target to connect once the old link is gone. A disconnect callback that arrives while
     * this is set keeps the snapshot in the connecting state instead of clearing it.
     */
    @Volatile private var pendingReconnectTarget: SavedPrinterTarget? = null

    /**
     * Reason codes from onConnectRespsonse that handleConnectResponse counts as a successful
     * connect. Any other code except 4 and a first 514 leads to fallback or failure.
     */
    private val successReasons = setOf(
        0x0100,
        0x0101,
        0x0102
    )

    /**
     * Synchronized and guarded by initialized, so repeated calls register the SDK callback only
     * once. The first snapshot copies whatever connection the SDK already reports.
     */
    @Synchronized
    fun initialize(application: Application) {
        if (initialized) {
            return
        }
        PrinterDiagnostics.info("调用 SDK: CTPL.init (初始化)")
        CTPL.getInstance().init(application, object : RespCallback {
            override fun onConnectRespsonse(connectionType: Int, reason: Int) {
                // Every connect-state callback goes through one handler. Reason 4 is routed from
                // there to the disconnect path.
                handleConnectResponse(reason)
            }

            override fun onDataResponse(result: HashMap<String, String>) {
                val formattedResult = formatDeviceResponse(result)
                PrinterDiagnostics.info("收到打印机回传数据 (onDataResponse): $formattedResult")
                // Merging runs before the emptiness check, but mergeLivePrinterTelemetry ignores
                // empty maps itself, so an empty result changes nothing.
                mergeLivePrinterTelemetry(result)
                if (result.isEmpty()) return
                // Any non-empty data reply counts as proof the printer answers. It completes a
                // verification round, if one is active.
                handleVerificationResponse()
            }

            override fun autoSPPBond(): Boolean = true
        })
        initialized = true
        PrinterDiagnostics.info("SDK 初始化完成, SDK 版本号 (getSdkVersion): ${CTPL.getInstance().getSdkVersion()}")
        // With no prior connect(), lastTarget is null, so connectedTransport starts null even when
        // the SDK already reports a connection. verified simply mirrors isConnected().
        snapshot = PrinterConnectionSnapshot(
            initialized = true,
            connected = CTPL.getInstance().isConnected(),
            verified = CTPL.getInstance().isConnected(),
            connectedTransport = lastTarget?.transport,
            connectedName = CTPL.getInstance().getConnectedBLEName().orEmpty(),
            connectedMac = CTPL.getInstance().getConnectedBLEMac().orEmpty()
        )
        notifyListeners()
        if (snapshot.connected) {
            // Starts the model/battery heartbeat for a link that existed before this manager was
            // initialised.
            scheduleConnectedPrinterStatusSnapshot("初始化时检测到已连接打印机")
        }
    }

    /**
     * The listener is called immediately with the current snapshot on the caller's thread, so it
     * never waits for the next change to learn the state.
     */
    fun registerListener(listener: (PrinterConnectionSnapshot) -> Unit) {
        listeners.add(listener)
        listener(snapshot)
    }

    fun unregisterListener(listener: (PrinterConnectionSnapshot) -> Unit) {
        listeners.remove(listener)
    }

    fun currentSnapshot(): PrinterConnectionSnapshot = snapshot

    /**
     * The public entry point. It always resets the one-shot 514 and timeout recovery flags and
     * re-enables a single transport fallback.
     */
    fun connect(target: SavedPrinterTarget) {
        connectInternal(
            target = target,
            allowFallback = true,
            preserveTimeoutRecoveryState = false
        )
    }

    /**
     * Internal retries reuse this with preserveTimeoutRecoveryState = true. That way a recovery
     * already spent in this connect cycle is not granted again, while every retry still goes
     * through the same disconnect-first and cooldown rules.
     */
    private fun connectInternal(
        target: SavedPrinterTarget,
        allowFallback: Boolean,
        preserveTimeoutRecoveryState: Boolean
    ) {
        PrinterDiagnostics.info("请求连接打印机: ${target.name} ${target.mac} 通道=${target.transport} 是否允许降级通道=${allowFallback}")
        lastTarget = target
        lastReconnectAttemptAt = SystemClock.elapsedRealtime()
        allowTransportFallback = allowFallback
        manualDisconnectRequested = false
        // Retries pass true so a timeout or reason-514 recovery already spent is not granted again.
        if (!preserveTimeoutRecoveryState) {
            staleRecoverAttempted = false
            timeoutRecoveryAttempted = false
        }
        // Pending verification, reconnect and status work belong to the previous attempt.
        // Cancelling it stops stale runnables from overwriting the new connecting snapshot.
        cancelPendingVerification()
        cancelPendingReconnect()
        cancelStatusSnapshotQuery()
        // Must be read before the snapshot below is overwritten, because afterwards connecting is
        // always true.
        val shouldDisconnectFirst = snapshot.connected || snapshot.connecting || snapshot.verifying

        val sinceLastDisconnect = SystemClock.elapsedRealtime() - lastDisconnectAt
        // Example: a disconnect 2000 ms ago gives 5000 - 2000 = 3000 ms to wait. A disconnect 8000
        // ms ago gives -3000, which is clamped to 0, so there is no wait.
        val cooldownWait = (RECONNECT_AFTER_DISCONNECT_COOLDOWN_MS - sinceLastDisconnect).coerceAtLeast(0L)
        
        // Model and battery are cleared because they may describe a different printer. reason is
        // reset so listeners do not show the previous result during this attempt.
        snapshot = snapshot.copy(
            initialized = true,
            connecting = true,
            connected = false,
            verifying = false,
            verified = false,
            connectedTransport = target.transport,
            connectedName = target.name,
            connectedMac = target.mac,
            connectedModel = "",
            connectedBatteryPercent = null,
            reason = null
        )
        notifyListeners()

        if (shouldDisconnectFirst) {
            // Drop the old link first and connect again once it has settled
            pendingReconnectTarget = target
            PrinterDiagnostics.debug("重连前先断开旧的连接链路")
            runCatching { CTPL.getInstance().disconnect() }
            // Example: with cooldownWait 3000 the reconnect waits max(900, 3000) = 3000 ms. Right
            // after the cooldown has passed it still waits the 900 ms settle time.
            val disconnectWait = maxOf(DISCONNECT_SETTLE_MS, cooldownWait)
            val runnable = Runnable {
                val pending = pendingReconnectTarget
                // disconnect(), cancelPendingReconnect or a finished attempt clears
                // pendingReconnectTarget or connecting. When that happens this delayed connect
                // does nothing instead of reopening a link.
                if (pending == null || !snapshot.connecting) {
                    delayedReconnectRunnable = null
                    return@Runnable
                }
                pendingReconnectTarget = null
                delayedReconnectRunnable = null
                PrinterDiagnostics.info("调用 SDK: CTPL.connect(device) (重连): ${pending.name} ${pending.transport}")
                // The watchdog is armed just before each SDK connect call, so a missing callback
                // is detected 20 s after the actual attempt, not after the request.
                scheduleConnectCallbackWatchdog(pending)
                CTPL.getInstance().connect(buildDevice(pending))
            }
            delayedReconnectRunnable = runnable
            mainHandler.postDelayed(runnable, disconnectWait)
        } else {
            pendingReconnectTarget = null
            // No old link to drop, but a recent disconnect still forces the remaining cooldown
            // before connecting.
            if (cooldownWait > 0L) {
                PrinterDiagnostics.debug("重连冷却中，等待 ${cooldownWait}ms 后发起连接")
                val runnable = Runnable {
                    delayedReconnectRunnable = null
                    PrinterDiagnostics.info("调用 SDK: CTPL.connect(device) (冷却后连接): ${target.name} ${target.transport}")
                    scheduleConnectCallbackWatchdog(target)
                    CTPL.getInstance().connect(buildDevice(target))
                }
                delayedReconnectRunnable = runnable
                mainHandler.postDelayed(runnable, cooldownWait)
            } else {
                PrinterDiagnostics.info("调用 SDK: CTPL.connect(device) (直接连接): ${target.name} ${target.transport}")
                scheduleConnectCallbackWatchdog(target)
                CTPL.getInstance().connect(buildDevice(target))
            }
        }
    }

    /**
     * Cancels all pending work first, so no delayed reconnect fires after the user disconnects.
     * The manual flag makes the SDK's disconnect callback take the full-reset branch, and fallback
     * is disabled so a failure callback cannot start another transport.
     */
    fun disconnect() {
        cancelPendingVerification()
        cancelPendingReconnect()
        cancelStatusSnapshotQuery()
        manualDisconnectRequested = true
        allowTransportFallback = false
        pendingReconnectTarget = null
        lastDisconnectAt = SystemClock.elapsedRealtime()
        PrinterDiagnostics.info("收到手动断开请求，调用 SDK: CTPL.disconnect() (断开连接)")
        runCatching { CTPL.getInstance().disconnect() }
        // The reset is stored in delayedReconnectRunnable. A connect() within 1200 ms therefore
        // cancels it instead of resetting the connector under the new attempt.
        scheduleForceResetAfterDisconnect()
        // A fresh snapshot with reason 0 drops the name, MAC, model and battery of the old
        // printer.
        snapshot = PrinterConnectionSnapshot(initialized = true, reason = 0)
        notifyListeners()
    }

    fun isConnected(): Boolean = snapshot.connected

    /**
     * Returns whether a connect was started. Example: an attempt 10 s ago gives 10000 < 15000, so
     * it is skipped unless force is true. Any connecting, connected or verifying state is never
     * interrupted, even with force.
     */
    fun maybeReconnectDefault(target: SavedPrinterTarget, force: Boolean = false): Boolean {
        val current = snapshot
        if (current.connected || current.connecting || current.verifying) {
            PrinterDiagnostics.debug("跳过自动重连: 当前已有连接任务正在进行")
            return false
        }
        val now = SystemClock.elapsedRealtime()
        if (!force && now - lastReconnectAttemptAt < RECONNECT_THROTTLE_MS) {
            PrinterDiagnostics.debug("跳过自动重连: 触发了重连频率限制")
            return false
        }
        PrinterDiagnostics.info("自动重连默认打印机: ${target.name} ${target.mac} 通道=${target.transport} 强制=${force}")
        connect(target)
        return true
    }

    /**
     * A name heuristic only. The name is trimmed and upper-cased, then checked for several
     * label-printer keywords in English or Chinese, so generic names containing PRINTER or LABEL
     * also match. A blank name matches nothing and returns false.
     */
    fun looksLikeCtPrinter(name: String): Boolean {
        val normalized = name.trim().uppercase()
        return normalized.contains("驰腾") ||
            normalized.startsWith("CT") ||
            normalized.contains("CTP") ||
            normalized.contains("PRINTER") ||
            normalized.contains("LABEL") ||
            normalized.contains("打印") ||
            normalized.contains("标签") ||
            normalized.contains("条码") ||
            normalized.contains("热敏")
    }

    /**
     * Requires a verified snapshot and reports every failure, including SDK exceptions, as a
     * failed Result. The calling thread blocks for at least 200 ms plus the SDK send time, and the
     * lock keeps status queries and verification commands from interleaving with the print job.
     */
    fun printBitmap(bitmap: Bitmap, widthMm: Int, heightMm: Int): Result<Unit> {
        return runCatching {
            if (!snapshot.verified) {
                error("打印机连接尚未确认完成")
            }
            PrinterDiagnostics.info("调用 SDK (打印图片): 确保图片宽度按 8 像素对齐. 原尺寸: ${bitmap.width}x${bitmap.height}")
            val alignedBitmap = ensureBitmapWidthAligned(bitmap)
            PrinterDiagnostics.info("调用 SDK (打印图片): 对齐后尺寸: ${alignedBitmap.width}x${alignedBitmap.height}")
            synchronized(ctplLock) {
                PrinterDiagnostics.info("调用 SDK (打印图片): 准备打印状态 (启用背压限制)")
                CTPL.getInstance().setBackpressure(true)
                // Gives the backpressure setting time to take effect before the buffer is cleaned
                // and new commands are queued.
                Thread.sleep(200)
                PrinterDiagnostics.info("调用 SDK (打印图片): CTPL.clean() (清除缓存)")
                CTPL.getInstance().clean()
                PrinterDiagnostics.info("调用 SDK (打印图片): 设置纸张尺寸 ${widthMm}x${heightMm} 并且绘制")
                // Draws the bitmap at its pixel size from the top-left corner and prints one copy
                // of the widthMm x heightMm label in a single execute.
                CTPL.getInstance()
                    .setSize(widthMm, heightMm)
                    .drawBitmap(Rect(0, 0, alignedBitmap.width, alignedBitmap.height), alignedBitmap, true, null)
                    .print(1)
                    .execute()
                PrinterDiagnostics.info("调用 SDK (打印图片): CTPL.execute() 执行完毕")
            }
        }
    }

    /**
     * Like the other test commands, it checks verified, runs under ctplLock, logs the outcome and
     * returns the failure instead of throwing.
     */
    fun testFormFeed(): Result<Unit> {
        PrinterDiagnostics.info("调试指令: 走纸一张 (setFormFeed)")
        return runCatching {
            if (!snapshot.verified) error("打印机连接尚未确认完成")
            synchronized(ctplLock) {
                CTPL.getInstance().setFormFeed().execute()
            }
            PrinterDiagnostics.info("调试指令执行成功: 走纸一张")
        }.onFailure { e ->
            PrinterDiagnostics.error("调试指令执行失败: 走纸一张 - ${e.message}")
        }
    }

    fun testSelfTest(): Result<Unit> {
        PrinterDiagnostics.info("调试指令: 打印自检页 (selfTest)")
        return runCatching {
            if (!snapshot.verified) error("打印机连接尚未确认完成")
            synchronized(ctplLock) {
                CTPL.getInstance().selfTest().execute()
            }
            PrinterDiagnostics.info("调试指令执行成功: 打印自检页")
        }.onFailure { e ->
            PrinterDiagnostics.error("调试指令执行失败: 打印自检页 - ${e.message}")
        }
    }

    fun queryModel(): Result<Unit> {
        PrinterDiagnostics.info("调试指令: 查询硬件型号 (queryHardwareModel)")
        return runCatching {
            if (!snapshot.verified) error("打印机连接尚未确认完成")
            synchronized(ctplLock) {
                // Clears previously queued commands and pauses 200 ms so the query is sent alone.
                // The reply arrives later through onDataResponse, not in this Result.
                CTPL.getInstance().clean()
                Thread.sleep(200)
                CTPL.getInstance().queryHardwareModel().execute()
            }
            PrinterDiagnostics.info("调试指令执行成功: 查询硬件型号已下发，请在日志中查看回调 (onDataResponse)")
        }.onFailure { e ->
            PrinterDiagnostics.error("调试指令执行失败: 查询硬件型号 - ${e.message}")
        }
    }

    fun queryBattery(): Result<Unit> {
        PrinterDiagnostics.info("调试指令: 查询电量 (queryBattery)")
        return runCatching {
            if (!snapshot.verified) error("打印机连接尚未确认完成")
            synchronized(ctplLock) {
                CTPL.getInstance().clean()
                Thread.sleep(200)
                CTPL.getInstance().queryBattery().execute()
            }
            PrinterDiagnostics.info("调试指令执行成功: 查询电量已下发，请在日志中查看回调 (onDataResponse)")
        }.onFailure { e ->
            PrinterDiagnostics.error("调试指令执行失败: 查询电量 - ${e.message}")
        }
    }

    fun testPrint(): Result<Unit> {
        PrinterDiagnostics.info("开始测试打印. 当前设备状态是否已确认(Verified): ${snapshot.verified}")
        return runCatching {
            if (!snapshot.verified) {
                error("打印机连接尚未确认完成")
            }

            PrinterDiagnostics.info("测试打印: 正在手动创建 Bitmap 图像 (大小: 320x240 px, 对应 40x30 mm)")
            // 320 x 240 px for a 40 x 30 mm label is 8 px per millimetre. 320 is already a
            // multiple of 8, so printBitmap sends this bitmap without padding.
            val bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            val paint = Paint().apply {
                color = Color.BLACK
                textSize = 32f
                isAntiAlias = false
            }
            canvas.drawText("蓝牙打印测试成功！", 20f, 60f, paint)
            canvas.drawText("ObmeLix 测试打印", 20f, 120f, paint)
            
            // 画一个边框作为标签边距
            val rect = Rect(10, 10, 310, 230)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 4f
            canvas.drawRect(rect, paint)

            PrinterDiagnostics.info("测试打印: 将生成的 Bitmap 交给 printBitmap 函数下发")
            // getOrThrow turns a failed print into an exception inside this runCatching, so the
            // failure is logged here and returned to the caller.
            printBitmap(bitmap, widthMm = 40, heightMm = 30).getOrThrow()
            PrinterDiagnostics.info("测试打印: 指令下发执行成功")
        }.onFailure { e ->
            PrinterDiagnostics.error("测试打印失败: ${e.message}")
        }
    }

    /**
     * Both transports address the printer by name and MAC. Only BLE also needs the service UUID,
     * while SPP sets just the port.
     */
    private fun buildDevice(target: SavedPrinterTarget): Device {
        return Device().apply {
            setName(target.name)
            setBluetoothMacAddr(target.mac)
            when (target.transport) {
                PrinterTransport.BLE -> {
                    setPort(CTPL.Port.BLE)
                    setBleServiceUUID(CT_BLE_SERVICE_UUID)
                }
                PrinterTransport.SPP -> setPort(CTPL.Port.SPP)
            }
        }
    }

    /**
     * Called for every SDK connect callback. Reason 4 is treated as a disconnect. A first 514
     * triggers a connector reset and retry. Other failures try one transport fallback. Anything
     * left ends in a snapshot built from the SDK's own isConnected() answer.
     */
    internal fun handleConnectResponse(reason: Int) {
        val target = lastTarget
        PrinterDiagnostics.info("收到连接回调 (onConnectRespsonse), reason=$reason 目标设备=${target?.name}/${target?.transport}")
        if (reason == 4) {
            handleDisconnectResponse(reason)
            return
        }
        // The watchdog is cancelled only after reason 4 has been ruled out. A disconnect callback
        // cancels it separately inside handleDisconnectResponse.
        cancelConnectWatchdog()
        // staleRecoverAttempted is set before the retry and stays set through its retries; only a
        // new connect clears it.
        if (
            reason == 514 &&
            recoverFromStaleConnectedState(target)
        ) {
            return
        }

        val connectSucceeded = reason in successReasons
        if (!connectSucceeded && maybeFallback(target)) {
            return
        }

        // Success needs both a success reason code and the SDK reporting a live link. An exception
        // from isConnected() counts as not connected.
        val sdkConnected = connectSucceeded && runCatching { CTPL.getInstance().isConnected() }.getOrDefault(false)
        val displayTransport = if (sdkConnected) target?.transport else null
        // The SDK's BLE name and MAC are used only when no target is known. On failure the name
        // and MAC are blanked.
        val displayName = if (sdkConnected) target?.name ?: CTPL.getInstance().getConnectedBLEName().orEmpty() else ""
        val displayMac = if (sdkConnected) target?.mac ?: CTPL.getInstance().getConnectedBLEMac().orEmpty() else ""
        // Model and battery survive only a successful connect, so values from a failed attempt are
        // not shown.
        val retainedModel = if (sdkConnected) snapshot.connectedModel else ""
        val retainedBattery = if (sdkConnected) snapshot.connectedBatteryPercent else null

        // This path marks the link verified directly from isConnected(), without a separate
        // verification round.
        snapshot = PrinterConnectionSnapshot(
            initialized = true,
            connecting = false,
            connected = sdkConnected,
            verifying = false,
            verified = sdkConnected,
            connectedTransport = displayTransport,
            connectedName = displayName,
            connectedMac = displayMac,
            connectedModel = retainedModel,
            connectedBatteryPercent = retainedBattery,
            reason = reason
        )
        notifyListeners()
        if (sdkConnected) {
            PrinterDiagnostics.debug("连接成功，根据 SDK isConnected() 状态直接标记为已确认(Verified)")
            scheduleConnectedPrinterStatusSnapshot("连接建立后自动查询型号与电量")
        } else {
            PrinterDiagnostics.warn("连接不成功或 isConnected() 返回 false, 错误码 reason=$reason")
            cancelPendingVerification()
        }
    }

    /**
     * The start runnable sends the first query after 450 ms. The timeout fires at 450 + 12000 =
     * 12450 ms and downgrades the link unless a reply has consumed the token first.
     */
    private fun scheduleVerification() {
        val token = System.nanoTime()
        verificationToken = token
        val startRunnable = Runnable {
            dispatchVerificationQuery(token)
        }
        verificationStartRunnable = startRunnable
        mainHandler.postDelayed(startRunnable, VERIFY_DELAY_MS)

        val timeoutRunnable = Runnable {
            if (verificationToken != token || !snapshot.connected) return@Runnable
            degradeVerification(token)
        }
        verificationTimeoutRunnable = timeoutRunnable
        mainHandler.postDelayed(timeoutRunnable, VERIFY_DELAY_MS + VERIFY_TIMEOUT_MS)
    }

    /**
     * With no active round the token is 0, so data replies outside verification, such as heartbeat
     * answers, do not complete anything.
     */
    internal fun handleVerificationResponse() {
        val activeToken = verificationToken
        if (activeToken == 0L || !snapshot.connected) return
        PrinterDiagnostics.info("确认成功: 收到设备 ${snapshot.connectedName} (${snapshot.connectedTransport}) 的响应")
        completeVerification(activeToken, stillConnected = true, verified = true)
    }

    private fun completeVerification(
        token: Long,
        stillConnected: Boolean,
        verified: Boolean
    ) {
        // The token check discards late replies from an earlier round. Leaving the start and
        // timeout runnables posted is harmless because they re-check the token and do nothing.
        if (verificationToken != token || !snapshot.connected) return
        verificationToken = 0L
        verificationStartRunnable = null
        verificationTimeoutRunnable = null
        // The retry runnable is removed explicitly, because dispatchVerificationQuery would
        // otherwise keep re-posting itself until its token check fails.
        verificationRetryRunnable?.let { mainHandler.removeCallbacks(it) }
        verificationRetryRunnable = null
        PrinterDiagnostics.info("状态确认流程结束: connected=$stillConnected verified=$verified transport=${snapshot.connectedTransport}")
        snapshot = snapshot.copy(
            connecting = false,
            connected = stillConnected,
            verifying = false,
            verified = verified,
            connectedTransport = if (stillConnected) snapshot.connectedTransport else null,
            connectedName = if (stillConnected) snapshot.connectedName else "",
            connectedMac = if (stillConnected) snapshot.connectedMac else ""
        )
        notifyListeners()
        if (stillConnected) {
            scheduleConnectedPrinterStatusSnapshot("确认完成后刷新型号与电量")
        }
    }

    /**
     * Unlike degradeVerification, this drops the link entirely. It records the disconnect time, so
     * the next connect waits out the cooldown.
     */
    private fun failVerification(token: Long) {
        if (verificationToken != token) return
        verificationToken = 0L
        verificationStartRunnable = null
        verificationTimeoutRunnable = null
        verificationRetryRunnable?.let { mainHandler.removeCallbacks(it) }
        verificationRetryRunnable = null
        lastDisconnectAt = SystemClock.elapsedRealtime()
        PrinterDiagnostics.warn("确认失败: 主动断开当前链路并标记为未连接状态")
        runCatching { CTPL.getInstance().disconnect() }
        snapshot = snapshot.copy(
            connecting = false,
            connected = false,
            verifying = false,
            verified = false,
            connectedTransport = null,
            connectedName = "",
            connectedMac = ""
        )
        notifyListeners()
    }

    /**
     * Reason 4 callbacks land here. If a reconnect is pending and the user did not ask to
     * disconnect, the drop is the expected first half of a reconnect, so the snapshot stays
     * connecting and the delayed runnable makes the new connect.
     */
    private fun handleDisconnectResponse(reason: Int) {
        cancelConnectWatchdog()
        cancelPendingVerification()
        lastDisconnectAt = SystemClock.elapsedRealtime()
        PrinterDiagnostics.info("收到断开回调 (reason=$reason), 是否手动断开=$manualDisconnectRequested 是否有待重连目标=${pendingReconnectTarget != null}")
        val pendingReconnect = pendingReconnectTarget
        if (pendingReconnect != null && !manualDisconnectRequested) {
            snapshot = snapshot.copy(
                connecting = true,
                connected = false,
                verifying = false,
                verified = false,
                connectedTransport = pendingReconnect.transport,
                connectedName = pendingReconnect.name,
                connectedMac = pendingReconnect.mac,
                reason = reason
            )
            notifyListeners()
            return
        }

        // A manual or unexpected drop clears the pending target and resets the manual flag, so the
        // next disconnect callback is judged fresh.
        pendingReconnectTarget = null
        manualDisconnectRequested = false
        snapshot = PrinterConnectionSnapshot(
            initialized = true,
            connecting = false,
            connected = false,
            verifying = false,
            verified = false,
            connectedTransport = null,
            reason = reason
        )
        notifyListeners()
    }

    /**
     * Used at most once per public connect(). It resets the SDK connector and retries the same
     * target after 1500 ms. Because the retry preserves the flag, a second 514 falls through to
     * fallback or failure instead of looping.
     */
    private fun recoverFromStaleConnectedState(target: SavedPrinterTarget?): Boolean {
        if (target == null || staleRecoverAttempted) {
            PrinterDiagnostics.warn("跳过僵尸连接状态恢复, target=${target} 是否尝试过=$staleRecoverAttempted")
            return false
        }
        staleRecoverAttempted = true
        PrinterDiagnostics.warn("SDK 返回错误码 514 (表示已连接). 强制重置内部连接器状态并重试相同通道.")
        forceResetSdkConnectionState()
        cancelPendingVerification()
        cancelPendingReconnect()
        // The snapshot stays connecting during the 1500 ms wait. When connectInternal runs the
        // retry, it therefore disconnects first and waits at least another 900 ms before
        // connecting.
        snapshot = snapshot.copy(
            connecting = true,
            connected = false,
            verifying = false,
            verified = false,
            connectedTransport = target.transport,
            connectedName = target.name,
            connectedMac = target.mac,
            reason = 514
        )
        notifyListeners()

        val retryRunnable = Runnable {
            delayedReconnectRunnable = null
            PrinterDiagnostics.debug("僵尸状态重置后重试连接: ${target.name} ${target.transport}")
            connectInternal(
                target = target,
                allowFallback = allowTransportFallback,
                preserveTimeoutRecoveryState = true
            )
        }
        delayedReconnectRunnable = retryRunnable
        mainHandler.postDelayed(retryRunnable, VERIFY_RETRY_INTERVAL_MS)
        return true
    }

    /**
     * Swaps the transport once. Example: a failed BLE target retries as SPP. The flag is cleared
     * here and the retry passes allowFallback = false, so SPP failing afterwards does not swap
     * back to BLE. Returns false when fallback is disabled or the target is unknown.
     */
    private fun maybeFallback(target: SavedPrinterTarget?): Boolean {
        if (!allowTransportFallback || target == null) {
            return false
        }
        val fallbackTransport = when (target.transport) {
            PrinterTransport.BLE -> PrinterTransport.SPP
            PrinterTransport.SPP -> PrinterTransport.BLE
        }
        allowTransportFallback = false
        cancelPendingVerification()
        PrinterDiagnostics.warn("确认/连接失败, 尝试降级通道 ${target.transport} -> $fallbackTransport")
        snapshot = snapshot.copy(
            connecting = true,
            connected = false,
            verifying = false,
            verified = false,
            connectedTransport = fallbackTransport,
            connectedName = target.name,
            connectedMac = target.mac
        )
        notifyListeners()

        // Must run before pendingReconnectTarget is set, since cancelPendingReconnect clears that
        // field.
        cancelPendingReconnect()
        pendingReconnectTarget = target.copy(transport = fallbackTransport)
        // The snapshot is still connecting when this runs, so connectInternal disconnects first
        // and waits at least another 900 ms. The fallback connect therefore starts about 1.8 s or
        // more after the failure.
        val fallbackRunnable = Runnable {
            delayedReconnectRunnable = null
            connectInternal(
                target = target.copy(transport = fallbackTransport),
                allowFallback = false,
                preserveTimeoutRecoveryState = true
            )
        }
        delayedReconnectRunnable = fallbackRunnable
        mainHandler.postDelayed(fallbackRunnable, DISCONNECT_SETTLE_MS)
        return true
    }

    private fun scheduleForceResetAfterDisconnect() {
        val forceResetRunnable = Runnable {
            delayedReconnectRunnable = null
            PrinterDiagnostics.debug("手动断开后，强制重置 SDK 底层 Connector 状态")
            forceResetSdkConnectionState()
        }
        delayedReconnectRunnable = forceResetRunnable
        // Reset the SDK connector state 1.2 seconds after the manual disconnect
        mainHandler.postDelayed(forceResetRunnable, VERIFY_TIMEOUT_RECOVERY_DELAY_MS)
    }

    /**
     * Locates the SDK's Connector class by reflection. It calls its static method named extends
     * with a null receiver to get an instance, then calls the method named String on that
     * instance. Any lookup or invocation failure is caught and only logged.
     */
    private fun forceResetSdkConnectionState() {
        runCatching {
            val connectorClass = Class.forName("com.pelrotor.ctprinter.ctpl.Connector")
            val getConnectorMethod = connectorClass.getDeclaredMethod("extends").apply {
                isAccessible = true
            }
            val connectorInstance = getConnectorMethod.invoke(null)
            val cleanAllMethod = connectorClass.getDeclaredMethod("String").apply {
                isAccessible = true
            }
            cleanAllMethod.invoke(connectorInstance)
        }.onSuccess {
            PrinterDiagnostics.info("成功反射调用 Connector 硬重置")
        }.onFailure { e ->
            PrinterDiagnostics.error("反射调用 Connector 硬重置失败: ${e.message}")
        }
    }

    /**
     * Re-posts itself every 1500 ms until the token is cleared or the link drops. A reply, the
     * timeout, or cancelPendingVerification ends the loop. A failed send is only logged, so the
     * loop keeps trying.
     */
    private fun dispatchVerificationQuery(token: Long) {
        if (verificationToken != token || !snapshot.connected) {
            return
        }
        PrinterDiagnostics.debug("下发设备确认指令: ${snapshot.connectedName} ${snapshot.connectedTransport}")
        runCatching {
            synchronized(ctplLock) {
                CTPL.getInstance().clean()
                CTPL.getInstance()
                    .queryHardwareModel()
                    .queryBinaryInfo()
                    .queryVidAndPid()
                    .queryPrintState()
                    .execute()
            }
        }.onFailure { e ->
            PrinterDiagnostics.warn("下发设备确认指令失败: ${e.message}")
        }
        // The next retry is posted after execute returns, so the real interval is 1500 ms plus the
        // send time.
        val retryRunnable = Runnable {
            dispatchVerificationQuery(token)
        }
        verificationRetryRunnable = retryRunnable
        mainHandler.postDelayed(retryRunnable, VERIFY_RETRY_INTERVAL_MS)
    }

    /**
     * A verification timeout keeps the link but marks it unverified, which makes the print and
     * test calls fail. BLE links get one reconnect attempt per public connect(). SPP links, or a
     * second timeout, just stay in this state.
     */
    private fun degradeVerification(token: Long) {
        if (verificationToken != token || !snapshot.connected) return
        verificationToken = 0L
        verificationStartRunnable = null
        verificationTimeoutRunnable = null
        verificationRetryRunnable?.let { mainHandler.removeCallbacks(it) }
        verificationRetryRunnable = null
        snapshot = snapshot.copy(
            connecting = false,
            connected = true,
            verifying = false,
            verified = false
        )
        notifyListeners()

        val target = lastTarget
        if (!timeoutRecoveryAttempted && snapshot.connectedTransport == PrinterTransport.BLE && target != null) {
            timeoutRecoveryAttempted = true
            PrinterDiagnostics.warn("设备确认超时(BLE 已连接); 调度一次自我修复重连尝试")
            scheduleVerificationTimeoutRecovery(target)
            return
        }
        PrinterDiagnostics.warn("设备确认超时; 保持连接并停止自动恢复尝试")
    }

    /**
     * Reconnects the same target after 1200 ms with fallback allowed again. The preserved flags
     * stop a second timeout recovery or 514 reset in this cycle.
     */
    private fun scheduleVerificationTimeoutRecovery(target: SavedPrinterTarget) {
        cancelPendingReconnect()
        val recoveryRunnable = Runnable {
            delayedReconnectRunnable = null
            PrinterDiagnostics.debug("设备确认超时后的自动恢复重连: ${target.name} ${target.transport}")
            connectInternal(
                target = target,
                allowFallback = true,
                preserveTimeoutRecoveryState = true
            )
        }
        delayedReconnectRunnable = recoveryRunnable
        mainHandler.postDelayed(recoveryRunnable, VERIFY_TIMEOUT_RECOVERY_DELAY_MS)
    }

    /**
     * If no connect callback arrives within 20 s while still connecting, the SDK is asked
     * directly. A live link is marked connected and verified. Otherwise one fallback is tried, or
     * the state is cleared. Any earlier watchdog is cancelled first, so only one is ever armed.
     */
    private fun scheduleConnectCallbackWatchdog(target: SavedPrinterTarget) {
        cancelConnectWatchdog()
        val watchdog = Runnable {
            connectWatchdogRunnable = null
            if (!snapshot.connecting) return@Runnable
            val sdkConnected = runCatching { CTPL.getInstance().isConnected() }.getOrDefault(false)
            PrinterDiagnostics.warn("连接回调看门狗触发: sdk是否已连接=$sdkConnected 目标=${target.name}/${target.transport}")
            if (sdkConnected) {
                snapshot = snapshot.copy(
                    connecting = false,
                    connected = true,
                    verifying = false,
                    verified = true,
                    connectedTransport = target.transport,
                    connectedName = target.name,
                    connectedMac = target.mac
                )
                notifyListeners()
                scheduleConnectedPrinterStatusSnapshot("连接看门狗确认后自动查询型号与电量")
            } else if (!maybeFallback(target)) {
                snapshot = snapshot.copy(
                    connecting = false,
                    connected = false,
                    verifying = false,
                    verified = false,
                    connectedTransport = null,
                    connectedName = "",
                    connectedMac = ""
                )
                notifyListeners()
            }
        }
        connectWatchdogRunnable = watchdog
        mainHandler.postDelayed(watchdog, CONNECT_CALLBACK_TIMEOUT_MS)
    }

    private fun cancelConnectWatchdog() {
        connectWatchdogRunnable?.let { mainHandler.removeCallbacks(it) }
        connectWatchdogRunnable = null
    }

    /**
     * Zeroing the token first makes any verification runnable already dequeued on the handler exit
     * at its token check.
     */
    private fun cancelPendingVerification() {
        verificationToken = 0L
        verificationStartRunnable?.let { mainHandler.removeCallbacks(it) }
        verificationTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        verificationRetryRunnable?.let { mainHandler.removeCallbacks(it) }
        verificationStartRunnable = null
        verificationTimeoutRunnable = null
        verificationRetryRunnable = null
    }

    /**
     * Clearing pendingReconnectTarget also turns any delayed reconnect that is already running
     * into a no-op, and it stops the disconnect callback from keeping the snapshot connecting.
     */
    private fun cancelPendingReconnect() {
        delayedReconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        delayedReconnectRunnable = null
        pendingReconnectTarget = null
    }

    /**
     * Zeroing the token also stops a query already handed to the executor, at its next token
     * check.
     */
    private fun cancelStatusSnapshotQuery() {
        statusSnapshotQueryRunnable?.let { mainHandler.removeCallbacks(it) }
        statusSnapshotQueryRunnable = null
        statusSnapshotQueryToken = 0L
    }

    fun refreshConnectedPrinterStatus() {
        scheduleConnectedPrinterStatusSnapshot("手动刷新已连接打印机摘要")
    }

    /**
     * Listeners run on whichever thread changed the state: the main handler, the SDK callback
     * thread or the status-query thread. The snapshot is read once so every listener receives the
     * same value.
     */
    private fun notifyListeners() {
        val current = snapshot
        listeners.forEach { it.invoke(current) }
    }

    /**
     * Rounds the width up to a multiple of 8 and pads on the right with white. Example: 385 px
     * gives (392 / 8) * 8 = 392. 384 px is returned as the same bitmap.
     */
    private fun ensureBitmapWidthAligned(bitmap: Bitmap): Bitmap {
        val alignedWidth = ((bitmap.width + 7) / 8) * 8
        if (alignedWidth == bitmap.width) return bitmap
        val paddedBitmap = Bitmap.createBitmap(alignedWidth, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(paddedBitmap)
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        return paddedBitmap
    }

    /**
     * Each call replaces any previous loop with a new token. After delayMs the main handler hands
     * the query to the background executor, and a successful send schedules the next one 30 s
     * later, which forms the heartbeat.
     */
    private fun scheduleConnectedPrinterStatusSnapshot(
        reason: String,
        delayMs: Long = 500L
    ) {
        cancelStatusSnapshotQuery()
        val token = System.nanoTime()
        statusSnapshotQueryToken = token
        val runnable = Runnable {
            statusSnapshotQueryRunnable = null
            if (!isStatusSnapshotQueryActive(token)) {
                return@Runnable
            }
            statusQueryExecutor.execute {
                dispatchConnectedPrinterStatusSnapshot(token, reason)
            }
        }
        statusSnapshotQueryRunnable = runnable
        mainHandler.postDelayed(runnable, delayMs)
    }

    /**
     * A zero token is never active, so a query scheduled before a cancel cannot match a stopped
     * loop.
     */
    private fun isStatusSnapshotQueryActive(token: Long): Boolean {
        return token != 0L && statusSnapshotQueryToken == token
    }

    private fun dispatchConnectedPrinterStatusSnapshot(token: Long, reason: String) {
        if (!isStatusSnapshotQueryActive(token)) {
            return
        }
        // If the SDK reports no link, the method returns before rescheduling, so the heartbeat
        // stops until a new snapshot query is scheduled.
        val sdkConnectedNow = runCatching { CTPL.getInstance().isConnected() }.getOrDefault(false)
        if (!sdkConnectedNow) {
            PrinterDiagnostics.debug("跳过打印机摘要查询: 当前 SDK 未连接")
            return
        }
        PrinterDiagnostics.info("下发打印机摘要查询: $reason")
        runCatching {
            synchronized(ctplLock) {
                CTPL.getInstance().clean()
                // The token is checked again after the sleep because cancellation can happen while
                // this thread waits for the lock or sleeps. A cancelled query then sends nothing.
                Thread.sleep(120)
                if (!isStatusSnapshotQueryActive(token)) {
                    return@synchronized
                }
                CTPL.getInstance()
                    .queryHardwareModel()
                    .queryBattery()
                    .execute()
            }
        }.onFailure { e ->
            PrinterDiagnostics.warn("下发打印机摘要查询失败: ${e.message}")
        }
        // Reschedules even when the send failed, so a single failure does not end the heartbeat
        // while the token stays current.
        if (isStatusSnapshotQueryActive(token)) {
            scheduleConnectedPrinterStatusSnapshot(
                reason = "心跳保活循环查询",
                delayMs = HEARTBEAT_INTERVAL_MS
            )
        }
    }

    /**
     * Only applies when some connection exists in the snapshot or the SDK. Missing fields keep
     * their old values, and an unchanged result causes no notification. The map is replies from
     * the SDK data callback.
     */
    internal fun mergeLivePrinterTelemetry(result: Map<String, String>) {
        if (result.isEmpty()) {
            return
        }

        val currentSnapshot = snapshot
        val sdkConnectedNow = runCatching { CTPL.getInstance().isConnected() }.getOrDefault(false)
        if (!currentSnapshot.connected && !currentSnapshot.connecting && !currentSnapshot.verifying && !sdkConnectedNow) {
            return
        }

        val model = extractPrinterModel(result)
        val batteryPercent = extractPrinterBatteryPercent(result)
        if (model == null && batteryPercent == null) {
            return
        }

        val updatedSnapshot = currentSnapshot.copy(
            connectedModel = model ?: currentSnapshot.connectedModel,
            connectedBatteryPercent = batteryPercent ?: currentSnapshot.connectedBatteryPercent
        )
        // Structural equality of the copied snapshot skips redundant notifications when the
        // heartbeat reports the same model and battery.
        if (updatedSnapshot == currentSnapshot) {
            return
        }

        snapshot = updatedSnapshot
        PrinterDiagnostics.info(
            "更新打印机摘要: 型号=${updatedSnapshot.connectedModel.ifBlank { "-" }} 电量=${updatedSnapshot.connectedBatteryPercent?.let { "$it%" } ?: "-"}"
        )
        notifyListeners()
    }

    /**
     * Keys are tried in order Model, HardwareModel, DeviceModel. The first non-blank trimmed value
     * wins, and it is null when none has text.
     */
    private fun extractPrinterModel(result: Map<String, String>): String? {
        return sequenceOf("Model", "HardwareModel", "DeviceModel")
            .mapNotNull { key -> result[key]?.trim() }
            .firstOrNull { value -> value.isNotEmpty() }
    }

    /**
     * Takes the first integer in the Battery value and keeps it only within 0..100. Examples: 85%
     * gives 85, 120 gives null, -5 gives null, and text without digits or a number too large for
     * Int gives null.
     */
    private fun extractPrinterBatteryPercent(result: Map<String, String>): Int? {
        val raw = result["Battery"]?.trim().orEmpty()
        if (raw.isBlank()) {
            return null
        }
        val numeric = Regex("-?\\d+").find(raw)?.value?.toIntOrNull() ?: return null
        return numeric.takeIf { it in 0..100 }
    }

    /**
     * Builds a log line, replacing known keys with Chinese labels and keeping unknown keys as they
     * are. Entry order follows the map's iteration order, not the order the device sent them.
     */
    internal fun formatDeviceResponse(result: HashMap<String, String>): String {
        if (result.isEmpty()) {
            return "[]"
        }
        val list = ArrayList<String>(result.size)
        result.forEach { (rawKey, rawValue) ->
            val nameCn = when (rawKey) {
                "Model" -> "打印机型号"
                "PrintAlignment" -> "卡纸器方向"
                "Dpi" -> "打印机分辨率"
                "HardwareVersion" -> "硬件版本"
                "FirmwareVersion" -> "固件版本"
                "PrintDirection" -> "打印方向"
                "PrintOffsetXMM" -> "水平偏移(毫米)"
                "PrintOffsetYMM" -> "垂直偏移(毫米)"
                "PaperReady" -> "纸张检测正常"
                "CarbonReady" -> "碳带检测正常"
                "PaperType" -> "纸张类型"
                "CutterReady" -> "切刀就绪"
                "DeviceCutter" -> "支持切刀"
                "DeviceIdle" -> "设备空闲"
                "DevicePrintMaxWidthMM" -> "最大打印宽度(毫米)"
                "DevicePrintMaxHeightMM" -> "最大打印高度(毫米)"
                "GapHeightMM" -> "间隙高度(毫米)"
                "MemoryPrint" -> "记忆打印开关"
                "Speed" -> "打印速度"
                "Density" -> "打印浓度"
                "SmartVelocity" -> "变速打印开关"
                "SupportCarbonDetection" -> "支持碳带检测"
                "CalibrationMM" -> "校准走纸长度(毫米)"
                "FeedOffsetMM" -> "送纸偏移(毫米)"
                "DeviceOverHeat" -> "设备过热"
                "DeviceCover" -> "设备开盖"
                "SupportCompress" -> "支持压缩算法"
                "SupportBeep" -> "支持蜂鸣器"
                "PrintMethod" -> "打印方式"
                "CommandMode" -> "指令模式"
                "PrintMode" -> "打印模式"
                "DevicePause" -> "设备暂停"
                "AutoShutdownMinute" -> "自动关机时间"
                "Battery" -> "当前电量"
                else -> rawKey
            }
            list.add("$nameCn=$rawValue")
        }
        return list.joinToString(", ", "[", "]")
    }
}
