package com.obmelix.android

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import androidx.appcompat.app.AppCompatActivity
import com.hoho.android.usbserial.driver.UsbSerialPort

/**
 * Builds the home screen state from USB, serial-line and guide state held as mutable fields.
 */
class NewMainActivity : AppCompatActivity(), HomeFragment.Host, QueryFragment.Host, SettingsFragment.Host {
    internal var currentDevice: UsbDevice? = null
    internal var currentConnection: UsbDeviceConnection? = null
    private var currentDeviceInfo: IosDeviceInfo? = null
    private var currentRemoteConfig: UltraQueryConfig? = null
    internal var currentSerialPort: UsbSerialPort? = null
    private var currentSerialDetectedDevice: SerialDetectedDevice? = null
    private var serialMonitorExpanded = false
    private var currentDeviceAction: DeviceActionId? = null
    /**
     * These lateinit fields must be assigned before buildHomeUiState runs. Reading them earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var currentGuideState: DeviceGuideState
    /**
     * When non-blank, this replaces the computed footer hint.
     */
    internal var guideHintOverride: String = ""
    private lateinit var activeConnectionMode: DeviceConnectionMode
    private lateinit var serialLinkState: SerialLinkState
    /**
     * Shown as the status description on a serial ERROR, falling back to "请重新插拔线材" when blank. It
     * is also the footer hint in serial mode when no earlier branch matches.
     */
    private var serialHintOverride: String = ""
    /**
     * When non-blank, this replaces the identifier resolved from the device info.
     */
    private var queryIdentifierDraft: String = ""
    private var optimizedDeviceName: String? = null

    // Collects everything the home screen shows from the USB, serial-line and guide state.
    private fun buildHomeUiState(): HomeUiState {
        val info = currentDeviceInfo
        val isSerial = isSerialLineInfo(info)
        val isRecovery = isRecoveryModeInfo(info)
        // The trimmed notice feeds both the ticker and announcementLinkUrl. The ticker is built
        // only for non-blank text, so a blank notice hides the announcement.
        val noticeText = currentRemoteConfig?.appSoftNotice.orEmpty().trim()
        val tickerText = if (noticeText.isNotBlank()) toAnnouncementTickerText(noticeText) else ""
        // Branch order decides the label: a serial-line info wins over recovery, and recovery or
        // DFU wins over USB direct. The USB-direct branch also matches when a device is attached
        // with any guide state other than HIDDEN, even before info has been read.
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

        // Guide states are checked before device info, so a pending prompt hides the connected
        // title. The serial link state is only consulted when no info was read and no recovery or
        // DFU device is attached.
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
            // WAITING_STREAM reads as connected because the channel is open; only the description
            // says data has not arrived yet.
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
        // Any active guide state forces CONNECTING, even when info is already present. Otherwise
        // info yields READY before the recovery and DFU check, so a recovery-mode device with read
        // info is READY. A serial ERROR still counts as CONNECTING.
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
            // Recovery or DFU with no info read stays CONNECTING rather than IDLE.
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
        // This set leaves out TRUST_DENIED and CONNECTION_LIMITED, so those states hide the guide
        // panel and are reported only through the status title and description. guideTitle and
        // guideDescription fall back to "" for them as well.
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
        // Numbered steps are only produced for the photos prompt; every other state gets "".
        val guideSteps = if (currentGuideState == DeviceGuideState.PHOTOS_PROMPT) {
            "① 在 iPhone 弹窗中点击“不允许”\n② iPhone 随后会弹出“信任此电脑”提示\n③ 点击“信任”，并在需要时输入锁屏密码\n④ App 会自动重新读取设备信息"
        } else {
            ""
        }

        // Every segment after the mode label is appended only if non-blank. For example, a serial
        // device with model and version gives "工程线模式 / <name> / <version>", and one with neither
        // gives just "工程线模式".
        val deviceSubtitle = if (info == null) {
            ""
        } else if (isSerial) {
            buildString {
                append(modeText)
                // The raw iBoot model is shown when the catalog has no display name for it.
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

        // A non-blank user draft replaces the resolved identifier. Without info the result is
        // always "".
        val queryIdentifier = info?.let {
            queryIdentifierDraft.takeIf { draft -> draft.isNotBlank() } ?: DeviceInfoFormatter.resolveBestIdentifier(it)
        }.orEmpty()
        // For the serial line, the detected serialDisplay is preferred over the draft or resolved
        // identifier.
        val keyValue = if (info == null) {
            ""
        } else if (isSerial) {
            "查询标识: ${currentSerialDetectedDevice?.serialDisplay ?: queryIdentifier}"
        } else {
            "查询标识: $queryIdentifier"
        }
        // Querying is enabled whenever info exists, even if queryIdentifier resolves to blank.
        val hasIdentifier = info != null

        val mode = detectAppleUsbMode(currentDevice)
        val actions = DeviceActionCatalog.buildActions(
            mode = mode,
            hasDeviceInfo = info != null && !isSerial && currentConnection != null,
            preferredAction = currentDeviceAction
        )

        // A non-blank guideHintOverride beats every other hint, including the photos-prompt and
        // reading states.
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
            statusDesc = statusDesc,
            footerHint = footerHint,
            hasAnnouncement = tickerText.isNotBlank(),
            announcementText = tickerText,
            announcementLinkUrl = noticeText,
            hasDeviceInfo = info != null,
            deviceTitle = if (info == null) "" else DeviceInfoFormatter.bestDeviceTitle(
                info,
                optimizedDeviceName,
                activeConnectionMode == DeviceConnectionMode.SERIAL_LINE
            ),
            deviceSubtitle = deviceSubtitle,
            deviceKeyValue = keyValue,
            canQueryDevice = hasIdentifier,
            heroState = heroState,
            readActionText = if (isSerial || isRecovery) "查看基础信息" else "查看验机详情",
            showSerialMonitorCard = currentSerialPort != null || activeConnectionMode == DeviceConnectionMode.SERIAL_LINE,
            serialMonitorExpanded = serialMonitorExpanded,
            serialMonitorTitle = buildSerialMonitorTitle(),
            serialMonitorSummary = buildSerialMonitorSummary(),
            serialMonitorContent = buildSerialMonitorContent(),
            showClearIdentifierAction = canClearRecognizedIdentifier(),
            showActions = actions.isNotEmpty(),
            actions = actions,
            isGuideVisible = isBusy,
            guideTitle = guideTitle,
            guideDescription = guideDescription,
            guideSteps = guideSteps
        )
    }

}
