package com.obmelix.android

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NewMainActivity : AppCompatActivity(),
    HomeFragment.Host,
    QueryFragment.Host,
    SettingsFragment.Host {

    companion object

    private lateinit var appPrefs: AppPrefs
    private var serviceList: List<UltraQueryService> = emptyList()
    private val selectedServiceIds = linkedSetOf<Int>()
    private var lastAutoSubmittedIdentifier: String? = null
    private var lastJailbreakProbeContext: DeviceReportActivity.Companion.JailbreakProbeContext? = null
    private var queryIdentifierDraft: String = ""
    private var currentDeviceInfo: IosDeviceInfo? = null
    private var accountLoginStatus: AccountLoginStatus? = null
    private var isAccountSyncing: Boolean = false
    private var lastLoginProbeAtMs: Long = 0L
    private var lastAccountOfflineToastAtMs: Long = 0L
    private val ultraQueryLoginLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            appPrefs.userToken = result.data?.getStringExtra(UltraQueryLoginActivity.EXTRA_RESULT_TOKEN).orEmpty()
            appPrefs.invitationCode = result.data?.getStringExtra(UltraQueryLoginActivity.EXTRA_RESULT_INVITATION_CODE).orEmpty()
            // A blank balance from the login result keeps the stored balance.
            appPrefs.balanceText = result.data?.getStringExtra(UltraQueryLoginActivity.EXTRA_RESULT_BALANCE_TEXT).orEmpty().ifBlank { appPrefs.balanceText }
            applyUserInfoFromLoginPayload(result.data?.getStringExtra(UltraQueryLoginActivity.EXTRA_RESULT_USER_INFO_JSON).orEmpty())
            // Drops the previous account's services and selections so none of them are shown
            // before the forced reload below replaces them.
            serviceList = emptyList()
            selectedServiceIds.clear()
            accountLoginStatus = AccountLoginStatus.LOGGED_IN
            renderAllStates()
            loadUserInfoSilently(showToastOnSuccess = false, forceServiceReload = true)
            if (appPrefs.showDomainUrl.isBlank()) {
                toast("网页登录成功")
            }
        }
    }

    private fun buildPendingQueryResults(): List<UltraQueryQueryResult> {
        // Rows follow serviceList order, not selection order; selected ids with no matching
        // service produce no row.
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
        // The context is keyed by the token the report activity receives, and is registered only
        // when that token is present.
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

        if (normalizedDeviceIdentifier.isNotBlank() && normalizedDraft == normalizedDeviceIdentifier) {
            return
        }

        // The draft is replaced only when it is empty, was filled automatically, holds the "不能获取"
        // placeholder or the raw UDID, so a typed identifier survives.
        val shouldAdoptNewIdentifier = queryIdentifierDraft.isBlank() ||
            queryIdentifierDraft == lastAutoSubmittedIdentifier ||
            queryIdentifierDraft == "不能获取" ||
            queryIdentifierDraft == deviceInfo.udid

        if (shouldAdoptNewIdentifier) {
            adoptRecognizedIdentifier(deviceIdentifier)
        }
    }

    private fun ensureDefaultDomainConfigured() {
        // Either field being set counts as configured, so a partial setup is never overwritten.
        if (appPrefs.fullDomainUrl.isNotBlank() || appPrefs.showDomainUrl.isNotBlank()) {
            return
        }
        val config = UltraQuerySiteResolver.defaultDomain()
        appPrefs.fullDomainUrl = config.fullDomainUrl
        appPrefs.showDomainUrl = config.showDomainUrl
    }

    private fun openUltraQueryWebLogin() {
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
        // The resolved domain is saved before the login page opens, so a cancelled login still
        // keeps it.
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
            // A missing key keeps the value already stored. Nickname falls back to username, then
            // to the stored nickname; "money" takes priority over "balance".
            appPrefs.userId = json.optString("id", appPrefs.userId)
            appPrefs.username = json.optString("username", appPrefs.username)
            appPrefs.avatarUrl = json.optString("avatar", appPrefs.avatarUrl)
            appPrefs.nickname = json.optString("nickname", json.optString("username", appPrefs.nickname))
            appPrefs.balanceText = json.opt("money")?.toString().orEmpty().ifBlank { json.opt("balance")?.toString().orEmpty().ifBlank { appPrefs.balanceText } }
        } catch (error: Throwable) {
            logw("网页登录用户信息解析失败: ${error.message}")
        }
    }

    private enum class AccountLoginStatus {
        LOGGED_IN,
        NOT_LOGGED_IN,
        AUTH_INVALID
    }

    private fun looksLikeAuthFailure(message: String?): Boolean {
        val text = message?.trim().orEmpty()
        if (text.isBlank()) return false
        val normalized = text.lowercase(Locale.ROOT)
        // Exact 401 and 403 count as auth failures, but any other "HTTP " status returns false
        // here, before the keyword scan can match it.
        if (text == "HTTP 401" || text == "HTTP 403") return true
        if (text.startsWith("HTTP ")) return false
        // Network-error words are checked before the auth words, so a message holding both, such
        // as "login timeout", is not treated as an expired login.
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
        // At most one offline toast every 30 seconds, even when several probes fail in a row.
        if (now - lastAccountOfflineToastAtMs < 30_000L) return
        lastAccountOfflineToastAtMs = now
        toast("账号登录已失效，请前往“我的”重新登录")
    }

    private fun probeLoginStatusIfNeeded() {
        if (appPrefs.fullDomainUrl.isBlank()) return
        if (appPrefs.userToken.isBlank()) return
        // Once marked invalid, no further probes run until a successful web login sets LOGGED_IN
        // again.
        if (accountLoginStatus == AccountLoginStatus.AUTH_INVALID) return
        if (isAccountSyncing) return

        // The timestamp is recorded before the request starts, so a failing or slow probe still
        // waits the full 60 seconds before the next one.
        val now = System.currentTimeMillis()
        if (now - lastLoginProbeAtMs < 60_000L) return
        lastLoginProbeAtMs = now

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { loadUserInfo(this@NewMainActivity) }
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

}
