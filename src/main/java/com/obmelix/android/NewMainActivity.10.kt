package com.obmelix.android

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewMainActivity : AppCompatActivity(), HomeFragment.Host, QueryFragment.Host, SettingsFragment.Host {
    lateinit var appPrefs: AppPrefs
    private var currentDeviceInfo: IosDeviceInfo? = null

    private var currentRemoteConfig: UltraQueryConfig? = null
    private var isAccountSyncing = false
    private var publicConfigSyncJob: Job? = null
    private var serviceSyncJob: Job? = null
    private var accountLoginStatus: AccountLoginStatus? = null

    private enum class AccountLoginStatus {
        LOGGED_IN,
        NOT_LOGGED_IN,
        AUTH_INVALID
    }

    private fun syncRemoteState(showToast: Boolean, successToast: String, failureToast: String) {
        // Without both a domain and a token, nothing is requested and the status becomes
        // NOT_LOGGED_IN.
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
            // The three requests run one after another, not in parallel; results are applied only
            // after all three have finished.
            val userResult = withContext(Dispatchers.IO) { UltraQueryApi.fetchUserResult(this@NewMainActivity) }
            val configResult = withContext(Dispatchers.IO) { UltraQueryApi.fetchConfigResult(this@NewMainActivity) }
            val templateResult = withContext(Dispatchers.IO) { UltraQueryApi.fetchTemplateResult(this@NewMainActivity) }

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
                // Only failures that look like auth errors change the status, so other errors
                // leave the previous status in place, which may still be null.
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
            // Base info is fetched before any auto-submit, and both happen after the UI refresh.
            currentDeviceInfo?.let { info ->
                maybeAutoFetchCurrentDeviceBaseInfo(info)
            }
            currentDeviceInfo?.let { info ->
                maybeAutoSubmitQuery(info)
            }

            if (showToast) {
                // The success message needs all three results to succeed.
                toast(if (userResult.isSuccess && configResult.isSuccess && templateResult.isSuccess) successToast else failureToast)
            }
        }
    }

    private fun syncPublicConfigInBackground(force: Boolean) {
        if (appPrefs.fullDomainUrl.isBlank()) return
        // Only one job runs at a time; a call made while one is active is dropped, even with
        // force.
        if (publicConfigSyncJob?.isActive == true) return
        val now = System.currentTimeMillis()
        // Skip when synced within the last five minutes and a config is already loaded
        if (!force && appPrefs.lastServiceSyncAtMs > 0L && (now - appPrefs.lastServiceSyncAtMs) < 5 * 60 * 1000L && currentRemoteConfig != null) {
            return
        }
        publicConfigSyncJob = lifecycleScope.launch {
            val configResult = withContext(Dispatchers.IO) { UltraQueryApi.fetchPublicConfigResult(this@NewMainActivity) }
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
        if (serviceSyncJob?.isActive == true) return
        val now = System.currentTimeMillis()
        // Skip when synced within the last five minutes
        if (!force && appPrefs.lastServiceSyncAtMs > 0L && (now - appPrefs.lastServiceSyncAtMs) < 5 * 60 * 1000L) {
            return
        }
        serviceSyncJob = lifecycleScope.launch {
            val serviceResult = withContext(Dispatchers.IO) { UltraQueryApi.fetchServiceCatalogResult(this@NewMainActivity) }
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
                    // A non-blank error message is shown in preference to failureToast.
                    toast(error.message?.takeIf { it.isNotBlank() } ?: failureToast)
                }
            }
        }
    }

}
