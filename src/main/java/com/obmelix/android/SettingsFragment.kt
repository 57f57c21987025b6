/*
 * Shows account, login, site, printer, template and version settings, and passes each user action
 * to the hosting activity through Host; if the activity does not implement Host, the action does
 * nothing. State arrives through render, either pushed by the host or pulled from
 * Host.settingsUiState when the view is created. The latest state is kept in pendingState so it
 * can be replayed once a view exists and so click handlers can read it. The binding exists only
 * between onCreateView and onDestroyView, and isRendering mutes the switch listeners while render
 * sets the switches from code.
 */
package com.obmelix.android

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest
import com.obmelix.android.databinding.FragmentSettingsBinding

class SettingsFragment : Fragment() {

    /**
     * Callbacks the hosting activity implements; settingsUiState supplies the first state when
     * none has been rendered yet.
     */
    interface Host {
        val settingsUiState: SettingsUiState

        fun onSettingsOpenWebLogin()
        fun onSettingsOpenSiteSettings()
        fun onSettingsOpenPrinterManager()
        fun onSettingsOpenPrintTemplates()
        fun onSettingsCheckUpdate()
        fun onSettingsOpenUserAgreement()
        fun onSettingsOpenPrivacyPolicy()
        fun onSettingsLogout()
        fun onSettingsAutoQueryChanged(enabled: Boolean)
        fun onSettingsAutoPrintChanged(enabled: Boolean)
        fun onSettingsOpenDebugTools()
        fun onSettingsOpenApiLogs()
        fun onSettingsUnlockApiLogsRequested()
    }

    private var _binding: FragmentSettingsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!
    /**
     * Last state passed to render, kept even while there is no view, so onViewCreated can redraw
     * it and click handlers can consult it.
     */
    private var pendingState: SettingsUiState? = null
    private var isRendering = false
    /**
     * Counts header taps toward unlocking the API log entry; lastSecretTapAtMs holds the previous
     * tap time so that a long pause restarts the count.
     */
    private var secretTapCount = 0
    private var lastSecretTapAtMs = 0L
    private val secretTapRequired = 10
    private val secretTapResetWindowMs = 12_000L

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.btnOpenLoginWeb.setOnClickListener {
            (activity as? Host)?.onSettingsOpenWebLogin()
        }
        binding.tvSettingsLoginStatus.setOnClickListener {
            openLoginIfNeeded()
        }
        binding.btnOpenSiteSettings.setOnClickListener {
            (activity as? Host)?.onSettingsOpenSiteSettings()
        }
        binding.btnOpenPrinterManager.setOnClickListener {
            (activity as? Host)?.onSettingsOpenPrinterManager()
        }
        binding.btnOpenPrintTemplates.setOnClickListener {
            (activity as? Host)?.onSettingsOpenPrintTemplates()
        }
        binding.btnCheckUpdate.setOnClickListener {
            (activity as? Host)?.onSettingsCheckUpdate()
        }
        binding.btnOpenUserAgreement.setOnClickListener {
            (activity as? Host)?.onSettingsOpenUserAgreement()
        }
        binding.btnOpenPrivacyPolicy.setOnClickListener {
            (activity as? Host)?.onSettingsOpenPrivacyPolicy()
        }
        binding.btnLogout.setOnClickListener {
            (activity as? Host)?.onSettingsLogout()
        }

        // Setting isChecked inside render also fires this listener; the isRendering guard stops
        // those changes made by code from being reported to the host as user changes.
        binding.switchAutoQuery.setOnCheckedChangeListener { _, checked ->
            if (isRendering) return@setOnCheckedChangeListener
            (activity as? Host)?.onSettingsAutoQueryChanged(checked)
        }
        binding.switchAutoPrint.setOnCheckedChangeListener { _, checked ->
            if (isRendering) return@setOnCheckedChangeListener
            (activity as? Host)?.onSettingsAutoPrintChanged(checked)
        }
        binding.btnOpenLegacyMain.setOnClickListener {
            (activity as? Host)?.onSettingsOpenDebugTools()
        }
        binding.btnOpenApiLogs.setOnClickListener {
            (activity as? Host)?.onSettingsOpenApiLogs()
        }
        // The header and the name feed the same tap sequence.
        binding.layoutSettingsAccountHeader.setOnClickListener {
            handleSecretTapForApiLogs()
        }
        binding.tvSettingsAccountName.setOnClickListener {
            handleSecretTapForApiLogs()
        }

        // Prefers a state pushed before the view existed, and otherwise pulls the host's current
        // state; a null result leaves the inflated views untouched.
        render(pendingState ?: (activity as? Host)?.settingsUiState)
    }

    /**
     * Stores the state before checking for a view, so a state rendered while there is no view
     * still appears on the next onViewCreated.
     */
    fun render(state: SettingsUiState?) {
        if (state == null) return
        pendingState = state

        val localBinding = _binding ?: return
        isRendering = true
        localBinding.tvSettingsAccountName.text = state.accountName
        localBinding.tvSettingsAccountMeta.text = state.accountMeta
        localBinding.tvSettingsAccountMeta.isVisible = state.showAccountMeta
        localBinding.tvSettingsLoginStatus.text = state.loginStatusText
        // Status text and spinner are mutually exclusive: while syncing, the text hides and the
        // progress bar shows.
        localBinding.tvSettingsLoginStatus.isVisible = !state.isAccountSyncing
        // One tone drives both the text color and the dot tint.
        val loginToneColorRes = when (state.loginStatusTone) {
            LoginStatusTone.NORMAL -> R.color.j4_success
            LoginStatusTone.WARNING -> R.color.j4_error
            LoginStatusTone.NEUTRAL -> R.color.j4_text_muted
        }
        localBinding.tvSettingsLoginStatus.setTextColor(
            ContextCompat.getColor(requireContext(), loginToneColorRes)
        )
        localBinding.viewSettingsLoginDot.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(requireContext(), loginToneColorRes)
        )
        localBinding.progressSettingsAccount.isVisible = state.isAccountSyncing
        // 设置头像文字 (取 "| " 之后名字的首字符并大写，否则用默认字)
        localBinding.tvSettingsAvatar.text = state.accountName.trim().substringAfter("| ").trim().firstOrNull()?.uppercaseChar()?.toString() ?: "我"

        // 使用 Coil 加载真实头像
        if (state.avatarUrl.isNotBlank()) {
            // Values starting with "http" (which includes "https") are used as they are; anything
            // else is treated as a path, so "/avatar/1.png" becomes fullDomainUrl +
            // "/avatar/1.png".
            val fullUrl = if (state.avatarUrl.startsWith("http")) state.avatarUrl else {
                val prefs = AppPrefs(requireContext())
                prefs.fullDomainUrl + state.avatarUrl
            }
            localBinding.ivSettingsAvatar.isVisible = true
            val avatarView: ImageView = localBinding.ivSettingsAvatar
            // Coil loads the image asynchronously into the view with a crossfade; a blank URL
            // hides the image view instead.
            val loader: ImageLoader = Coil.imageLoader(avatarView.context)
            val request = ImageRequest.Builder(avatarView.context)
                .data(fullUrl)
                .target(avatarView)
                .crossfade(true)
                .build()
            loader.enqueue(request)
        } else {
            localBinding.ivSettingsAvatar.isVisible = false
        }

        localBinding.tvSettingsSiteSummary.text = state.siteSummary
        localBinding.tvSettingsPrinterSummary.text = state.printerSummary
        localBinding.tvSettingsTemplateSummary.text = state.templateSummary
        localBinding.tvSettingsVersionSummary.text = state.versionSummary
        // These run while isRendering is true, so the switch listeners ignore them.
        localBinding.switchAutoQuery.isChecked = state.autoQueryEnabled
        localBinding.switchAutoPrint.isChecked = state.autoPrintEnabled
        localBinding.btnOpenLoginWeb.isVisible = state.showLoginButton
        localBinding.btnLogout.isVisible = state.showLogout
        localBinding.btnOpenApiLogs.isVisible = state.showApiLogsEntry
        localBinding.viewApiLogsDivider.isVisible = state.showApiLogsEntry
        localBinding.btnOpenLegacyMain.isVisible = state.showDeveloperTools
        localBinding.viewDevDivider.isVisible = state.showDeveloperTools
        // Cleared only after both switches are set; from here on, toggles count as user input
        // again.
        isRendering = false
    }

    /**
     * A tap on the status text opens web login only when the tone is WARNING or NEUTRAL; a NORMAL
     * tone does nothing, and so does having no state yet.
     */
    private fun openLoginIfNeeded() {
        val state = pendingState ?: return
        if (state.loginStatusTone != LoginStatusTone.NORMAL) {
            (activity as? Host)?.onSettingsOpenWebLogin()
        }
    }

    /**
     * Ignored when no state exists or the API log entry is already shown; otherwise counts taps
     * and asks the host to unlock at secretTapRequired.
     */
    private fun handleSecretTapForApiLogs() {
        val state = pendingState ?: return
        if (state.showApiLogsEntry) return

        val now = System.currentTimeMillis()
        // A gap over 12,000 ms resets the count before this tap is added. Taps at 0 s and 13 s
        // leave the count at 1, while ten taps, each within 12 s of the one before, reach 10 and
        // trigger the request.
        if (now - lastSecretTapAtMs > secretTapResetWindowMs) {
            secretTapCount = 0
        }
        lastSecretTapAtMs = now
        secretTapCount += 1
        if (secretTapCount >= secretTapRequired) {
            // Clearing both fields makes the next sequence start from zero.
            secretTapCount = 0
            lastSecretTapAtMs = 0L
            (activity as? Host)?.onSettingsUnlockApiLogsRequested()
        }
    }

    override fun onDestroyView() {
        // After this, render stops at its null-binding check and only records the state.
        _binding = null
        super.onDestroyView()
    }
}
