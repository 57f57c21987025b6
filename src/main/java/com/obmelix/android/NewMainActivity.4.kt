package com.obmelix.android

import android.content.Intent
import android.widget.RadioGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class NewMainActivity : AppCompatActivity(), HomeFragment.Host, QueryFragment.Host, SettingsFragment.Host {

    companion object {
        private const val HOME_FRAGMENT_TAG = "home_fragment"
        private const val QUERY_FRAGMENT_TAG = "query_fragment"
        private const val SETTINGS_FRAGMENT_TAG = "settings_fragment"
    }

    lateinit var appPrefs: AppPrefs

    private var currentDeviceInfo: IosDeviceInfo? = null

    // Fragments
    private lateinit var homeFragment: HomeFragment
    private lateinit var queryFragment: QueryFragment
    private lateinit var settingsFragment: SettingsFragment
    private lateinit var bottomNavView: RadioGroup

    var isQuerySubmitting = false
    var queryRequestGeneration = 0L
    var querySubmitJob: Job? = null
    private var showRawQueryResults = false
    private var suppressBottomNavCallback = false
    private var currentTab: MainTab = MainTab.HOME
    private var serviceList: List<UltraQueryService> = emptyList()
    var queryResults: List<UltraQueryQueryResult> = emptyList()
    private var lastAutoSubmittedIdentifier = ""
    private var queryIdentifierDraft = ""

    /**
     * Every launcher re-renders on return regardless of result code, since the launched screen may
     * have changed prefs or printers.
     */
    private val printerManagerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { renderAllStates() }
    private val siteSettingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { renderAllStates() }
    private val printTemplateLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { renderAllStates() }

    /**
     * Identifier edits cancel any in-flight submit and bump the generation, so results from the
     * older request are discarded rather than shown against the new text. Clearing
     * lastAutoSubmittedIdentifier lets the new value be auto-submitted again.
     */
    override fun onQueryIdentifierChanged(identifier: String) {
        val normalized = identifier.trim()
        // Comparison is on trimmed text, so edits that only add or remove surrounding whitespace
        // change nothing.
        if (queryIdentifierDraft == normalized) return
        if (isQuerySubmitting) {
            queryRequestGeneration += 1
            querySubmitJob?.cancel()
            querySubmitJob = null
            isQuerySubmitting = false
        }
        queryIdentifierDraft = normalized
        lastAutoSubmittedIdentifier = ""
        if (normalized.isBlank()) {
            clearRecognizedIdentifierState(showToast = false)
            return
        }
        // Stale results are dropped on the first real edit; the generation bump also invalidates
        // any job still running.
        if (queryResults.isNotEmpty()) {
            queryRequestGeneration += 1
            querySubmitJob?.cancel()
            querySubmitJob = null
            queryResults = emptyList()
            showRawQueryResults = false
            renderAllStates()
        }
    }

    override fun onQueryClearIdentifierRequested() {
        clearRecognizedIdentifierState(showToast = true)
    }

    override fun onQueryOpenPrinterManagerRequested() {
        printerManagerLauncher.launch(PrinterManagerActivity.createIntent(this))
    }

    override fun onQueryOpenPrintTemplatesRequested() {
        printTemplateLauncher.launch(PrintTemplateSettingsActivity.createIntent(this))
    }

    override fun onQueryPrintRequested() {
        handlePrintAction()
    }

    override fun onQueryRetryRequested(serviceId: Int) {
        retrySingleQuery(serviceId)
    }

    private fun retrySingleQuery(serviceId: Int) {
        if (isQuerySubmitting) {
            toast("已有查询任务在执行，请稍候")
            return
        }
        // Falls back to the device's best identifier only when the draft is blank; both paths are
        // normalized the same way.
        val identifier = normalizedIdentifierValue(queryIdentifierDraft).ifBlank {
            currentDeviceInfo?.let { DeviceInfoFormatter.resolveBestIdentifier(it) }.orEmpty()
        }.let(::normalizedIdentifierValue)
        // The "不能获取" placeholder counts as no identifier.
        if (identifier.isBlank() || identifier == "不能获取") {
            toast("标识为空，无法查询")
            return
        }
        // An unknown serviceId returns silently, before any state is changed.
        val service = serviceList.firstOrNull { it.id == serviceId } ?: return
        // Only the retried service goes to processing; other rows keep their current results.
        queryResults = queryResults.map { result ->
            if (result.serviceId == serviceId) {
                result.copy(
                    status = "processing",
                    statusLabel = "查询中",
                    canUseToken = true
                )
            } else {
                result
            }
        }
        isQuerySubmitting = true
        renderAllStates()
        // Captured before launching, so an identifier change that bumps the generation makes this
        // run's outcome obsolete.
        val generation = queryRequestGeneration
        lifecycleScope.launch {
            runSingleQuery(generation, this@NewMainActivity, identifier, service, serviceId)
        }
    }

    // ================================================================
    // SettingsFragment.Host

    override val settingsUiState: SettingsUiState
        get() = buildSettingsUiState()

    override fun onSettingsOpenWebLogin() {
        openUltraQueryWebLogin()
    }

    override fun onSettingsOpenSiteSettings() {
        siteSettingsLauncher.launch(SiteSettingsActivity.createIntent(this))
    }

    override fun onSettingsOpenPrinterManager() {
        printerManagerLauncher.launch(PrinterManagerActivity.createIntent(this))
    }

    override fun onSettingsOpenPrintTemplates() {
        printTemplateLauncher.launch(PrintTemplateSettingsActivity.createIntent(this))
    }

    override fun onSettingsLogout() {
        handleLogout()
    }

    override fun onSettingsAutoQueryChanged(enabled: Boolean) {
        appPrefs.autoQueryEnabled = enabled
        renderAllStates()
    }

    override fun onSettingsAutoPrintChanged(enabled: Boolean) {
        appPrefs.autoPrintEnabled = enabled
        renderAllStates()
    }

    override fun onSettingsOpenDebugTools() {
        startActivity(Intent(this, DebugToolsActivity::class.java))
    }

    override fun onSettingsOpenApiLogs() {
        startActivity(ApiRequestLogsActivity.createIntent(this))
    }

    /**
     * One-way unlock; the toast only shows the first time.
     */
    override fun onSettingsUnlockApiLogsRequested() {
        if (!appPrefs.apiLogMenuUnlocked) {
            appPrefs.apiLogMenuUnlocked = true
            toast("API请求日志入口已开启")
            renderAllStates()
        }
    }

    override fun onSettingsCheckUpdate() {
        AppUpdateManager.checkManually(this)
    }

    override fun onSettingsOpenUserAgreement() {
        startActivity(
            SimpleWebViewActivity.createIntent(
                this,
                "https://app.example/agreement.html",
                "用户协议"
            )
        )
    }

    override fun onSettingsOpenPrivacyPolicy() {
        startActivity(
            SimpleWebViewActivity.createIntent(
                this,
                "https://app.example/privacy.html",
                "隐私政策"
            )
        )
    }

    // ================================================================
    // Bottom Navigation ↔ Fragment synchronization

    private fun setupBottomNavigation(forceHomeTab: Boolean) {
        // Programmatic check() also fires this listener; the suppress flag stops that from
        // re-entering switchToTab.
        bottomNavView.setOnCheckedChangeListener { _, checkedId ->
            if (suppressBottomNavCallback) return@setOnCheckedChangeListener
            when (checkedId) {
                R.id.nav_home -> switchToTab(MainTab.HOME)
                R.id.nav_query -> switchToTab(MainTab.QUERY)
                R.id.nav_settings -> switchToTab(MainTab.SETTINGS)
            }
        }
        val initialTab = if (forceHomeTab) MainTab.HOME else resolveInitialTab()
        switchToTab(initialTab)
        // Runs after switchToTab, so the suppressed check() does not switch a second time.
        updateBottomNavSelection(initialTab)
    }

    private fun selectTab(tab: MainTab) {
        // Both branches switch; the nav selection is only synced when it disagrees with the tab.
        if (currentTab == tab && bottomNavView.checkedRadioButtonId == navIdForTab(tab)) {
            switchToTab(tab)
        } else {
            switchToTab(tab)
            updateBottomNavSelection(tab)
        }
    }

    private fun switchToTab(tab: MainTab) {
        currentTab = tab
        // Flushes queued transactions so isAdded and isHidden reflect their real state before
        // deciding to add, show or hide.
        supportFragmentManager.executePendingTransactions()
        val targetFragment = fragmentForTab(tab)
        // Already visible: only re-render, with no transaction.
        if (targetFragment.isAdded && !targetFragment.isHidden) {
            renderAllStates()
            return
        }
        val transaction = supportFragmentManager.beginTransaction()
        val allTabFragments = listOf(
            fragmentForTab(MainTab.HOME),
            fragmentForTab(MainTab.QUERY),
            fragmentForTab(MainTab.SETTINGS),
        ).distinct()
        allTabFragments.forEach { fragment ->
            if (fragment.isAdded && fragment != targetFragment) transaction.hide(fragment)
        }
        if (targetFragment.isAdded) {
            transaction.show(targetFragment)
        } else {
            transaction.add(R.id.nav_host_fragment, targetFragment, tagForTab(tab))
        }
        // Commits synchronously so the next render sees the new visibility; it may run after state
        // has been saved.
        transaction.commitNowAllowingStateLoss()
        renderAllStates()
    }

    /**
     * Restores whichever tab fragment the manager still shows, checking query before settings and
     * defaulting to home.
     */
    private fun resolveInitialTab(): MainTab {
        val queryVisible = (supportFragmentManager.findFragmentByTag(QUERY_FRAGMENT_TAG) as? QueryFragment)
            ?.let { it.isAdded && !it.isHidden } == true
        if (queryVisible) return MainTab.QUERY
        val settingsVisible = (supportFragmentManager.findFragmentByTag(SETTINGS_FRAGMENT_TAG) as? SettingsFragment)
            ?.let { it.isAdded && !it.isHidden } == true
        if (settingsVisible) return MainTab.SETTINGS
        return MainTab.HOME
    }

    private fun updateBottomNavSelection(tab: MainTab) {
        val expectedId = navIdForTab(tab)
        if (bottomNavView.checkedRadioButtonId == expectedId) return
        // Flag is cleared right after check(), which notifies the listener synchronously.
        suppressBottomNavCallback = true
        bottomNavView.check(expectedId)
        suppressBottomNavCallback = false
    }

    private fun navIdForTab(tab: MainTab): Int = when (tab) {
        MainTab.HOME -> R.id.nav_home
        MainTab.QUERY -> R.id.nav_query
        MainTab.SETTINGS -> R.id.nav_settings
    }

    private fun tagForTab(tab: MainTab): String = when (tab) {
        MainTab.HOME -> HOME_FRAGMENT_TAG
        MainTab.QUERY -> QUERY_FRAGMENT_TAG
        MainTab.SETTINGS -> SETTINGS_FRAGMENT_TAG
    }

    /**
     * The fragment found by tag (such as one restored after recreation) wins and replaces the
     * cached field. Otherwise the lateinit field is used, which throws if it was never set.
     */
    private fun fragmentForTab(tab: MainTab): Fragment = when (tab) {
        MainTab.HOME -> (supportFragmentManager.findFragmentByTag(HOME_FRAGMENT_TAG) as? HomeFragment)?.also { homeFragment = it } ?: homeFragment
        MainTab.QUERY -> (supportFragmentManager.findFragmentByTag(QUERY_FRAGMENT_TAG) as? QueryFragment)?.also { queryFragment = it } ?: queryFragment
        MainTab.SETTINGS -> (supportFragmentManager.findFragmentByTag(SETTINGS_FRAGMENT_TAG) as? SettingsFragment)?.also { settingsFragment = it } ?: settingsFragment
    }

}
