package com.obmelix.android

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.hoho.android.usbserial.driver.UsbSerialPort
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class NewMainActivity : AppCompatActivity(),
    HomeFragment.Host,
    QueryFragment.Host,
    SettingsFragment.Host {

    internal lateinit var appPrefs: AppPrefs

    private var serviceList: List<UltraQueryService> = emptyList()
    private var accountLoginStatus: AccountLoginStatus = AccountLoginStatus.LOGGED_IN
    private var isAccountSyncing: Boolean = false
    private var activeBuiltInLookupKey: String = ""
    private var activeSerialBaseLookupKey: String = ""
    private var lastFinishedBuiltInLookupKey: String = ""
    internal var queryRequestGeneration: Long = 0L
    internal var deviceReadGeneration: Long = 0L
    internal var querySubmitJob: Job? = null
    internal var isQuerySubmitting: Boolean = false
    private var builtInLookupJob: Job? = null
    internal var queryResults: List<UltraQueryQueryResult> = emptyList()
    private var builtInMergedQueryResult: UltraQueryQueryResult? = null
    private lateinit var activeConnectionMode: DeviceConnectionMode
    private lateinit var currentGuideState: DeviceGuideState
    internal var guideHintOverride: String = ""
    private var serialHintOverride: String = ""
    private var serialLinkState: SerialLinkState = SerialLinkState.IDLE
    private var lastAutoSubmittedIdentifier: String = ""
    private var lastAutoPrintedDedupKey: String = ""
    private var queryIdentifierDraft: String = ""
    private var showRawQueryResults: Boolean = false
    private var optimizedDeviceName: String = ""
    private var currentBaseInfo: UltraDeviceBaseInfo? = null
    private var currentLockInfo: UltraDeviceLockInfo? = null
    private var currentDeviceInfo: IosDeviceInfo? = null
    private var currentSerialDetectedDevice: SerialDetectedDevice? = null
    private var suppressedSerialRequestKeyAfterUsbOverride: String = ""
    private var serialMonitorReceivedBytes: Long = 0L
    private var serialMonitorText: String = ""
    private val serialParser = SerialLineStreamParser()
    internal var currentSerialPort: UsbSerialPort? = null
    @Volatile
    private var isReadInProgress: Boolean = false
    private lateinit var homeFragment: HomeFragment
    private lateinit var queryFragment: QueryFragment
    private lateinit var settingsFragment: SettingsFragment

    // Login state shown on the settings screen, derived from the stored token and the last auth check.
    private enum class AccountLoginStatus {
        LOGGED_IN,
        NOT_LOGGED_IN,
        AUTH_INVALID
    }

    private fun buildSettingsUiState(): SettingsUiState {
        val savedSiteUrl = UltraQuerySiteResolver.toDisplayInput(
            appPrefs.showDomainUrl,
            appPrefs.fullDomainUrl
        ).ifBlank {
            UltraQuerySiteResolver.defaultDomain().showDomainUrl
        }
        // An empty in-memory list falls back to the cached count, so the subtitle still shows a
        // count before the services are loaded.
        val serviceCount = serviceList.size.takeIf { it > 0 } ?: appPrefs.cachedServiceCount
        val isTokenPresent = appPrefs.userToken.isNotBlank()
        // A missing token wins over AUTH_INVALID. With a token, the stored status only matters
        // when it is AUTH_INVALID.
        val authStatus = when {
            !isTokenPresent -> AccountLoginStatus.NOT_LOGGED_IN
            accountLoginStatus == AccountLoginStatus.AUTH_INVALID -> AccountLoginStatus.AUTH_INVALID
            else -> AccountLoginStatus.LOGGED_IN
        }
        val isAccountActionVisible = isTokenPresent
        val accountDisplayName = when (authStatus) {
            AccountLoginStatus.NOT_LOGGED_IN -> "登录账号"
            else -> {
                // The name falls back from nickname to username to a generic label. A non-blank
                // user id is prefixed, for example "ID:42 | name".
                val rawName = appPrefs.nickname.ifBlank { appPrefs.username.ifBlank { "用户" } }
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
        // This is true exactly when authStatus is LOGGED_IN, because a visible action implies a
        // token.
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
            accountDisplayName = accountDisplayName,
            balanceTitle = balanceStatus,
            isLoggedIn = isLoggedInForUi,
            avatarUrl = avatarData,
            loginStatusText = loginStatusText,
            loginStatusTone = loginStatusTone,
            isSyncing = isAccountSyncing,
            quickAccessSubtitle = quickAccessSubtitle,
            printerStatusText = printerStatus,
            templateDisplayName = templateDisplay,
            versionText = "当前 0.1.25 (39)",
            autoQueryEnabled = appPrefs.autoQueryEnabled,
            autoPrintEnabled = appPrefs.autoPrintEnabled,
            isDebugBuild = isDebugBuild(),
            isAuthenticatedEntryUnlocked = appPrefs.apiLogMenuUnlocked,
            showLoginAction = authStatus != AccountLoginStatus.LOGGED_IN,
            showLogoutAction = authStatus == AccountLoginStatus.LOGGED_IN
        )
    }

    internal fun renderAllStates() {
        homeFragment.render(buildHomeUiState())
        queryFragment.render(buildQueryUiState())
        settingsFragment.render(buildSettingsUiState())
        // Every render also schedules an auto-print attempt on the main thread.
        lifecycleScope.launch(Dispatchers.Main) {
            maybeAutoPrintLabel()
        }
    }

    private fun clearRecognizedIdentifierState(showToast: Boolean) {
        // This is computed before the resets below, because they empty every field it checks. The
        // toast then only appears when something was actually cleared.
        val hadState = queryIdentifierDraft.isNotBlank() ||
            queryResults.isNotEmpty() ||
            builtInMergedQueryResult != null ||
            currentDeviceInfo != null ||
            currentSerialDetectedDevice != null ||
            serialMonitorText.isNotBlank() ||
            serialMonitorReceivedBytes > 0L
        // Bumping both counters makes any generation value captured before this clear differ from
        // the current one, so work started earlier can be told apart from work started afterwards.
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
        // The serial hint and link state are only set in serial-line mode. Other modes just clear
        // the hint.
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

    private fun normalizedIdentifierValue(value: String): String {
        val normalized = value.trim()
        // The two placeholder texts count as having no identifier. They never become the draft,
        // and they never cause a conflict.
        return if (normalized == "不能获取" || normalized == "无序列号") "" else normalized
    }

    private fun currentPresentedIdentifier(): String {
        return normalizedIdentifierValue(
            queryIdentifierDraft.ifBlank {
                currentDeviceInfo?.let { DeviceInfoFormatter.resolveBestIdentifier(it) }.orEmpty()
            }
        )
    }

    private fun hasConflictingPresentedIdentifier(newIdentifier: String): Boolean {
        val normalizedNew = normalizedIdentifierValue(newIdentifier)
        val currentPresented = currentPresentedIdentifier()
        // A blank value on either side is never a conflict. Only two different non-blank
        // identifiers conflict.
        return normalizedNew.isNotBlank() &&
            currentPresented.isNotBlank() &&
            normalizedNew != currentPresented
    }

    private fun adoptRecognizedIdentifier(identifier: String) {
        val normalized = normalizedIdentifierValue(identifier)
        // A blank or placeholder input clears the draft but keeps lastAutoSubmittedIdentifier as
        // it was.
        if (normalized.isBlank()) {
            queryIdentifierDraft = ""
            return
        }
        queryIdentifierDraft = normalized
        // Clearing this means a newly adopted identifier is not treated as already auto-submitted.
        lastAutoSubmittedIdentifier = ""
    }

    private fun canClearRecognizedIdentifier(): Boolean {
        // This checks the same fields as hadState in clearRecognizedIdentifierState, so the two
        // conditions need to change together.
        return queryIdentifierDraft.isNotBlank() ||
            queryResults.isNotEmpty() ||
            builtInMergedQueryResult != null ||
            currentDeviceInfo != null ||
            currentSerialDetectedDevice != null ||
            serialMonitorText.isNotBlank() ||
            serialMonitorReceivedBytes > 0L
    }

    private fun clearSerialRecognitionCacheAfterUsbRecognition(previousSerialRequestKey: String) {
        // A blank key leaves any earlier suppressed key in place instead of wiping it.
        if (previousSerialRequestKey.isNotBlank()) {
            suppressedSerialRequestKeyAfterUsbOverride = previousSerialRequestKey
        }
        currentSerialDetectedDevice = null
        activeSerialBaseLookupKey = ""
        resetSerialMonitor()
        serialParser.reset()
        // The link state and hint only change while a port is open. Without a port they keep their
        // current values.
        if (currentSerialPort != null) {
            serialLinkState = SerialLinkState.WAITING_STREAM
            serialHintOverride = "USB 直连已识别，已清空旧工程线数据，等待新的数据流。"
        }
    }

    private fun isSerialLineInfo(info: IosDeviceInfo?): Boolean {
        return info?.rawInfo?.get("serial.Mode") == "serial_line"
    }

    private fun isRecoveryModeInfo(info: IosDeviceInfo?): Boolean {
        return info?.rawInfo?.get("recovery.Mode") == "recovery"
    }

    private fun buildDisplayQueryResults(): List<UltraQueryQueryResult> {
        return buildList {
            // add returns a non-null Boolean, so the elvis branch only runs when there is no
            // merged result. The merged result or loading row always comes first, then pending
            // rows, then the finished results.
            builtInMergedQueryResult?.let(::add)
                ?: if (
                    isReadInProgress ||
                    currentGuideState == DeviceGuideState.READING ||
                    currentGuideState == DeviceGuideState.TRANSIENT_RETRY
                ) {
                    add(buildBuiltInMergedLoadingResult("正在读取设备信息"))
                } else {
                    // The else branch yields Unit so the if is a complete expression on the right
                    // of the elvis.
                    Unit
                }
            if (isQuerySubmitting) {
                addAll(buildPendingQueryResults())
            }
            addAll(queryResults)
        }
    }

}
