package com.obmelix.android

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewMainActivity : AppCompatActivity(), HomeFragment.Host, QueryFragment.Host, SettingsFragment.Host {

    private val appleVendorId = 0x05AC

    private var serialLinkState: SerialLinkState = SerialLinkState.IDLE
    private var serialMonitorText: String = ""
    private var serialHintOverride: String = ""
    private var serialMonitorExpanded: Boolean = false
    private var serialMonitorReceivedBytes: Long = 0L
    var currentConnection: UsbDeviceConnection? = null
    var currentDevice: UsbDevice? = null
    private var currentDeviceInfo: IosDeviceInfo? = null
    @Volatile private var pendingReadAfterUsbReady: Boolean = false
    private var currentDeviceAction: DeviceActionId? = null

    // Classifies an Apple device by its USB product ID, falling back to the usbmux interface check.
    private fun detectAppleUsbMode(device: UsbDevice?): AppleUsbMode {
        // A null device or a non-Apple vendor always gives UNKNOWN.
        if (device == null || device.vendorId != appleVendorId) return AppleUsbMode.UNKNOWN
        val pid = device.productId
        return when {
            pid in 0x1280..0x1283 -> AppleUsbMode.RECOVERY
            pid == 0x1222 || pid == 0x1227 -> AppleUsbMode.DFU
            // Known product IDs are checked first. The interface probe runs only for unlisted IDs.
            pid in 0x1290..0x12AF, pid in 0x1901..0x1905, pid == 0x8600 -> AppleUsbMode.NORMAL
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

    private fun buildSerialMonitorSummary(): String {
        // Once any bytes have arrived, the byte count replaces the state text, even in ERROR.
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
        // Trailing whitespace is trimmed first, so text made only of newlines counts as blank.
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
        // Only the tail is kept. For example, 5000 characters collapsed shows the last 360;
        // expanded, it shows the last 2200.
        val limit = if (serialMonitorExpanded) 2200 else 360
        return raw.takeLast(limit)
    }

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
                // Normal-mode commands need device info already read. If the device is connected
                // but has no info yet, the user is asked to wait.
                if (mode == AppleUsbMode.NORMAL && currentDeviceInfo != null) {
                    confirmNormalModeDeviceAction(actionId)
                } else if (currentDevice != null && currentConnection != null) {
                    toast("设备信息读取完成后即可操作")
                } else {
                    toast("请先完成 USB 直连识别后再操作")
                }
            }
            DeviceActionId.EXIT_RECOVERY -> {
                // Exit recovery is only offered when the device reports recovery mode.
                if (mode != AppleUsbMode.RECOVERY) {
                    toast("当前未检测到恢复模式设备")
                    return
                }
                confirmExitRecoveryAction()
            }
        }
    }

    private fun confirmNormalModeDeviceAction(actionId: DeviceActionId) {
        val title = when (actionId) {
            DeviceActionId.ENTER_RECOVERY -> "进入恢复模式"
            DeviceActionId.RESTART -> "重启设备"
            DeviceActionId.SHUTDOWN -> "关闭设备"
            // Exit recovery has its own dialog in confirmExitRecoveryAction.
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

    private fun executeNormalModeDeviceAction(actionId: DeviceActionId) {
        val conn = ensureUsbReadyOrHint() ?: return
        // A missing native name ends here silently, before the busy flag is set, so nothing is
        // left locked.
        val nativeName = actionId.nativeName ?: return
        // The descriptor and device are captured now, so the coroutine acts on the device that was
        // confirmed even if the current fields change meanwhile.
        val fd = conn.fileDescriptor
        val targetDevice = currentDevice
        // This is the busy guard checked in handleHomeDeviceAction. Every path below clears it,
        // including a failed runtime init.
        currentDeviceAction = actionId
        renderAllStates()
        lifecycleScope.launch {
            val runtimeInit = withContext(Dispatchers.IO) { nativeRuntime(this@NewMainActivity) }
            if (runtimeInit.isFailure) {
                currentDeviceAction = null
                renderAllStates()
                toast("设备操作准备失败")
                return@launch
            }
            val (rtPtr, runtimeScope) = runtimeInit.getOrThrow()
            val totalStart = nowMs()
            val result = withContext(Dispatchers.IO) {
                nativeResult(fd, rtPtr, runtimeScope, nativeName)
            }
            logTiming("performDeviceAction[$nativeName native 总耗时(含等锁)]", totalStart)
            // Cleared before the result is handled, so a failure or a non-success result never
            // leaves actions blocked.
            currentDeviceAction = null
            result.onSuccess { res ->
                if (res.success) {
                    handleDeviceActionSuccess(actionId, targetDevice)
                } else {
                    // Native messages are cut to 60 characters to keep the toast short.
                    toast("操作失败: ${res.message.take(60)}")
                }
            }.onFailure { e ->
                toast("操作失败: ${e.message?.take(60) ?: "未知错误"}")
            }
            renderAllStates()
        }
    }

    private fun executeExitRecoveryAction() {
        val device = currentDevice
        val conn = currentConnection
        // Exit recovery uses the stored connection directly rather than ensureUsbReadyOrHint.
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
                    // Once the device boots normally, its info is read after USB is ready.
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

    private fun handleDeviceActionSuccess(actionId: DeviceActionId, targetDevice: UsbDevice?) {
        when (actionId) {
            DeviceActionId.ENTER_RECOVERY -> {
                toast("已发送进入恢复模式指令")
                // The current device is set back to the one the command went to, and its info is
                // dropped. The dialog warns that the device re-enumerates, so no info read is
                // queued.
                currentDevice = targetDevice
                currentDeviceInfo = null
                pendingReadAfterUsbReady = false
            }
            DeviceActionId.RESTART -> {
                toast("已发送重启指令")
                // After a restart, device info is read again once USB is ready.
                pendingReadAfterUsbReady = true
            }
            DeviceActionId.SHUTDOWN -> {
                toast("已发送关机指令")
                // Rendering is skipped here because renderAllStates runs after the result is
                // handled.
                clearConnection()
                clearRenderedInfo(render = false)
            }
            DeviceActionId.EXIT_RECOVERY -> { /* handled separately */ }
        }
    }

}
