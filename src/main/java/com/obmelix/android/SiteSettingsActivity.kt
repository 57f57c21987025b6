/*
 * Screen where the user enters a query-site domain, checks it through UltraQueryApi, saves the
 * resolved URLs in AppPrefs, then fetches the site's query services and caches how many there are.
 * validateSiteAndSyncServices checks the domain on the IO dispatcher, stores the result and then
 * hands off to syncServices. The isWorking flag is shared by both flows: renderState disables both
 * buttons while it is true, and validation refuses to start again. A successful check or sync
 * calls setResult(RESULT_OK), so the screen that opened this one can tell the settings changed.
 */
package com.obmelix.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.obmelix.android.databinding.ActivitySiteSettingsBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SiteSettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySiteSettingsBinding
    private lateinit var appPrefs: AppPrefs

    private val ultraQueryApi = UltraQueryApi()
    /**
     * Set when a request starts and cleared when its result arrives. During validation it stays
     * true through the chained sync, and the sync clears it.
     */
    private var isWorking = false

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, SiteSettingsActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySiteSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupSystemBars()

        appPrefs = AppPrefs(this)

        binding.btnSiteSettingsBack.setOnClickListener {
            finish()
        }
        binding.btnSiteValidate.setOnClickListener {
            validateSiteAndSyncServices()
        }
        binding.btnSiteSyncServices.setOnClickListener {
            // A changed domain has to be validated before syncing
            val inputDomain = binding.etSiteDomain.text?.toString()?.trim().orEmpty()
            val currentDomain = currentDisplayDomain()
            // A blank field falls back to the saved domain inside syncServices. For example, if
            // the stored display domain is "a.com", typing "a.com" syncs at once, while typing
            // "b.com" validates first.
            if (inputDomain.isBlank() || inputDomain == currentDomain) {
                syncServices(showToast = true)
            } else {
                validateSiteAndSyncServices()
            }
        }

        renderState()
    }

    private fun renderState() {
        val displayDomain = currentDisplayDomain()
        // The field is not overwritten while it has focus, so a re-render during a request does
        // not replace text the user is still typing.
        if (!binding.etSiteDomain.isFocused && binding.etSiteDomain.text?.toString() != displayDomain) {
            binding.etSiteDomain.setText(displayDomain)
        }
        binding.tvSiteCurrentDomain.text = displayDomain
        val cachedCount = appPrefs.cachedServiceCount
        binding.tvSiteServiceSummary.text = if (cachedCount > 0) {
            "已同步 $cachedCount 项查询服务"
        } else {
            "尚未同步查询服务"
        }
        binding.btnSiteValidate.isEnabled = !isWorking
        binding.btnSiteSyncServices.isEnabled = !isWorking
        binding.btnSiteValidate.text = if (isWorking) "处理中..." else "验证站点"
        binding.btnSiteSyncServices.text = if (isWorking) "处理中..." else "同步查询项目"
    }

    /**
     * Returns the display form of the stored domain, or the resolver's default domain when that
     * form is blank.
     */
    private fun currentDisplayDomain(): String {
        return UltraQuerySiteResolver.toDisplayInput(
            appPrefs.showDomainUrl,
            appPrefs.fullDomainUrl
        ).ifBlank {
            UltraQuerySiteResolver.defaultDomain().showDomainUrl
        }
    }

    private fun validateSiteAndSyncServices() {
        if (isWorking) return
        // A blank field validates the default domain instead of reporting an error.
        val inputDomain = binding.etSiteDomain.text?.toString()?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: UltraQuerySiteResolver.defaultDomain().showDomainUrl

        isWorking = true
        renderState()
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                ultraQueryApi.checkDomain(inputDomain)
            }.onSuccess { resolved ->
                appPrefs.fullDomainUrl = resolved.fullDomainUrl
                appPrefs.showDomainUrl = resolved.showDomainUrl
                setResult(Activity.RESULT_OK)
                renderState()
                // isWorking is still true at this point, so the buttons stay disabled across both
                // requests. saveInput = false keeps the values saved just above instead of
                // re-resolving the field.
                syncServices(showToast = true, successPrefix = "站点验证成功", saveInput = false)
            }.onFailure { e ->
                isWorking = false
                renderState()
                toast(e.message?.ifBlank { "站点验证失败" } ?: "站点验证失败")
            }
        }
    }

    private fun syncServices(showToast: Boolean, successPrefix: String? = null, saveInput: Boolean = true) {
        val inputDomain = binding.etSiteDomain.text?.toString()?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: currentDisplayDomain()
        val resolvedDomain = UltraQuerySiteResolver.resolveInput(inputDomain)
        // Stops only when the input does not resolve and no domain is stored. isWorking is reset
        // here because validation calls this method with it still true.
        if (resolvedDomain.fullDomainUrl.isBlank() && appPrefs.fullDomainUrl.isBlank()) {
            isWorking = false
            renderState()
            toast("请先填写站点域名")
            return
        }
        // Stored domain is replaced only when the input resolves, and never after a validation,
        // which has just saved the domain it checked; otherwise the saved domain is used.
        if (saveInput && resolvedDomain.fullDomainUrl.isNotBlank()) {
            appPrefs.fullDomainUrl = resolvedDomain.fullDomainUrl
            appPrefs.showDomainUrl = resolvedDomain.showDomainUrl
        }

        isWorking = true
        renderState()
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // Uses the stored URL rather than the field, so the request goes to whatever
                // domain was last saved, here or during validation.
                ultraQueryApi.fetchServices(
                    appPrefs.fullDomainUrl,
                    appPrefs.userToken
                )
            }.onSuccess { services ->
                isWorking = false
                appPrefs.cachedServiceCount = services.size
                appPrefs.lastServiceSyncAtMs = System.currentTimeMillis()
                setResult(Activity.RESULT_OK)
                renderState()
                if (showToast) {
                    // With the prefix "站点验证成功" and 12 services, the toast reads "站点验证成功，已同步 12
                    // 项查询服务". Without a prefix it reads "已同步 12 项查询服务".
                    val msg = successPrefix
                        ?.let { "$it，" }
                        .orEmpty() + "已同步 ${services.size} 项查询服务"
                    toast(msg)
                }
            }.onFailure { e ->
                isWorking = false
                renderState()
                if (showToast) {
                    // The prefix is kept on failure, so a successful validation is still reported
                    // when the fetch that follows it fails.
                    val msg = (successPrefix?.let { "$it，" } ?: "") +
                        (e.message?.ifBlank { "查询项目同步失败" } ?: "查询项目同步失败")
                    toast(msg)
                }
            }
        }
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Gives the status and navigation bars the screen's background color and asks for dark icons
     * to suit a light background.
     */
    private fun setupSystemBars() {
        val backgroundColor = ContextCompat.getColor(this, R.color.j4_background)
        window.statusBarColor = backgroundColor
        window.navigationBarColor = backgroundColor
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true
    }
}
