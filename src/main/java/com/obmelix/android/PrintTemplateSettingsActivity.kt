/*
 * Shows the print templates, lets the user pick one, and syncs the list from the server. onCreate
 * fills templateList from the local cache, draws it at once, then calls refreshTemplates. That
 * method fetches on the IO dispatcher, saves the result to the cache or falls back to the cached
 * list, and redraws on the main thread. The chosen template lives only in
 * appPrefs.selectedTemplateName, which renderTemplates reads on every pass and which a row tap
 * overwrites.
 */
package com.obmelix.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.obmelix.android.databinding.ActivityPrintTemplateSettingsBinding
import com.obmelix.android.databinding.ItemTemplateOptionBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PrintTemplateSettingsActivity : AppCompatActivity() {
    private lateinit var binding: ActivityPrintTemplateSettingsBinding
    private lateinit var appPrefs: AppPrefs
    private val ultraQueryApi: UltraQueryApi = UltraQueryApi()
    /**
     * The initializer can't read the cache because appPrefs only exists after onCreate, so
     * onCreate reassigns this.
     */
    private var templateList: List<UltraQueryTemplate> = UltraQueryTemplateCache.defaultTemplates()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPrintTemplateSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupSystemBars()

        appPrefs = AppPrefs(this)
        // Loads the cached list so templates show before any network reply.
        templateList = UltraQueryTemplateCache.load(appPrefs)

        binding.btnPrintTemplateBack.setOnClickListener {
            finish()
        }
        binding.btnTemplateSettingsRefresh.setOnClickListener {
            refreshTemplates(showToast = true)
        }

        renderTemplates()
        // On first open, a missing login stays silent. The refresh button passes the default
        // false, so it does show the login toast.
        refreshTemplates(showToast = true, silentWhenMissingAccount = true)
    }

    /**
     * Without a domain URL or token, this only redraws the current list and skips the network.
     * Otherwise the coroutine is tied to lifecycleScope, so it is cancelled when the activity is
     * destroyed.
     */
    private fun refreshTemplates(showToast: Boolean, silentWhenMissingAccount: Boolean = false) {
        if (appPrefs.fullDomainUrl.isBlank() || appPrefs.userToken.isBlank()) {
            renderTemplates()
            if (showToast && !silentWhenMissingAccount) {
                toast("请先登录后再同步模板")
            }
            return
        }
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ultraQueryApi.fetchTemplates(appPrefs.fullDomainUrl, appPrefs.userToken)
            }
            if (result.isSuccess) {
                // An empty server reply falls back to the default templates rather than clearing
                // the list, and that list is cached too.
                templateList = result.getOrThrow().ifEmpty { UltraQueryTemplateCache.defaultTemplates() }
                UltraQueryTemplateCache.save(appPrefs, templateList)
                // Keep the selection pointing at a template that still exists.
                if (templateList.none { it.name == appPrefs.selectedTemplateName }) {
                    // If the new list is empty, the selection becomes blank, and renderTemplates
                    // then shows the built-in label.
                    appPrefs.selectedTemplateName = templateList.firstOrNull()?.name.orEmpty()
                }
            } else {
                // On failure the cache is reread; nothing was saved, so it holds the last good
                // list.
                templateList = UltraQueryTemplateCache.load(appPrefs)
            }
            renderTemplates()
            if (showToast) {
                toast(if (result.isSuccess) "模板已同步到最新" else "模板同步失败，已显示本地模板")
            }
        }
    }

    private fun renderTemplates() {
        // A selected name missing from the list is shown raw. For example, a stored "A" with no
        // matching template displays "A" rather than the built-in label.
        val currentName = templateList.firstOrNull { it.name == appPrefs.selectedTemplateName }?.displayName
            ?: appPrefs.selectedTemplateName.ifBlank { "系统模板(内置)" }
        binding.tvTemplateSettingsCurrent.text = currentName
        // The hint depends only on the token, not on the domain URL.
        binding.tvTemplateSettingsHint.text = if (appPrefs.userToken.isBlank()) {
            "当前仅显示内置模板，登录后可同步系统模板"
        } else {
            "已同步 ${templateList.size} 个模板，点击下方列表即可切换"
        }

        // Every call rebuilds all rows; without this clear, each redraw would append duplicates.
        binding.layoutTemplateSettingsItems.removeAllViews()
        val inflater = layoutInflater
        templateList.forEach { template ->
            val itemBinding = ItemTemplateOptionBinding.inflate(
                inflater,
                binding.layoutTemplateSettingsItems,
                false
            )
            val selected = template.name == appPrefs.selectedTemplateName
            itemBinding.tvTemplateOptionName.text = template.displayName
            // The selected state outranks the type labels, and isBuiltIn is checked before
            // isSystem.
            itemBinding.tvTemplateOptionState.text = when {
                selected -> "当前使用"
                template.isBuiltIn -> "内置模板"
                template.isSystem -> "系统模板"
                else -> "用户模板"
            }
            itemBinding.cardTemplateOption.strokeColor = ContextCompat.getColor(
                this,
                if (selected) R.color.j4_primary else R.color.j4_outline
            )
            itemBinding.cardTemplateOption.setCardBackgroundColor(
                ContextCompat.getColor(
                    this,
                    if (selected) R.color.j4_primary_soft else R.color.j4_surface
                )
            )
            // Redrawing the whole list moves the highlight and updates the current-name text in
            // one step.
            itemBinding.root.setOnClickListener {
                appPrefs.selectedTemplateName = template.name
                renderTemplates()
            }
            binding.layoutTemplateSettingsItems.addView(itemBinding.root)
        }
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun setupSystemBars() {
        val backgroundColor = ContextCompat.getColor(this, R.color.j4_background)
        window.statusBarColor = backgroundColor
        window.navigationBarColor = backgroundColor

        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // Light bars give dark icons that stay readable on the j4_background color.
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true
    }

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, PrintTemplateSettingsActivity::class.java)
        }
    }
}
