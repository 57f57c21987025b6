/*
 * Draws the home screen and forwards taps to the hosting activity through Host. The activity is
 * cast at each click, so taps do nothing if the activity is not a Host. State flows one way: the
 * activity pushes a HomeUiState into render, which caches it in pendingState and writes it into
 * the views only while a binding exists. onViewCreated then replays the cached state or asks the
 * Host for one, so a state delivered while no view exists is not lost. Hero colours, badge and
 * icon follow heroState, and device actions are rebuilt into a grid of rows of three on each
 * render.
 */
package com.obmelix.android

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.obmelix.android.databinding.FragmentHomeBinding
import com.obmelix.android.databinding.ItemHomeDeviceActionBinding

class HomeFragment : Fragment() {
    /**
     * Callbacks the hosting activity implements. No reference is stored, so each call goes to
     * whichever activity is attached when the tap happens.
     */
    interface Host {
        fun getHomeUiState(): HomeUiState
        fun onHomeConnectionHelpRequested()
        fun onHomeOpenQueryRequested()
        fun onHomeOpenLocalReportRequested()
        fun onHomeNoticeRequested(noticeHtml: String)
        fun onHomeDeviceActionRequested(actionId: DeviceActionId)
        fun onHomeSerialMonitorToggleRequested()
        fun onHomeClearIdentifierRequested()
    }

    /**
     * Non-null only between onCreateView and onDestroyView; render checks it before touching any
     * view.
     */
    private var _binding: FragmentHomeBinding? = null
    /**
     * Last state passed to render. It outlives the view, and the notice click reads its dialog
     * HTML from it.
     */
    private var pendingState: HomeUiState? = null

    /**
     * checkNotNull throws IllegalStateException outside the view lifecycle, so use this only after
     * the _binding null check or inside view callbacks.
     */
    private val binding: FragmentHomeBinding
        get() = checkNotNull(_binding)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.layoutHomeHint.setOnClickListener {
            (activity as? Host)?.onHomeConnectionHelpRequested()
        }
        binding.cardHomeHelp.setOnClickListener {
            (activity as? Host)?.onHomeConnectionHelpRequested()
        }
        binding.btnHomeOpenQuery.setOnClickListener {
            (activity as? Host)?.onHomeOpenQueryRequested()
        }
        binding.btnHomeOpenLocalReport.setOnClickListener {
            (activity as? Host)?.onHomeOpenLocalReportRequested()
        }
        binding.cardHomeNotice.setOnClickListener {
            // Reads the cached state, so the notice does nothing until a state has been rendered,
            // and nothing when its HTML is blank.
            val state = pendingState ?: return@setOnClickListener
            if (state.noticeDialogHtml.isNotBlank()) {
                (activity as? Host)?.onHomeNoticeRequested(state.noticeDialogHtml)
            }
        }
        binding.cardHomeSerialMonitor.setOnClickListener {
            (activity as? Host)?.onHomeSerialMonitorToggleRequested()
        }
        binding.btnHomeClearIdentifier.setOnClickListener {
            (activity as? Host)?.onHomeClearIdentifierRequested()
        }
        // A TextView runs a marquee only while selected, so this lets the ticker scroll if its
        // layout uses marquee ellipsizing.
        binding.tvHomeNoticeTicker.isSelected = true
        // A state cached before the view was destroyed wins; on first creation the Host supplies
        // it. If both are null nothing is drawn.
        render(pendingState ?: (activity as? Host)?.getHomeUiState())
    }

    /**
     * Can be called before the view exists; a null state is ignored and the previous cache is
     * kept.
     */
    fun render(state: HomeUiState?) {
        if (state == null) return
        pendingState = state
        // With no view the state is only cached, and onViewCreated draws it later.
        if (_binding == null) return

        binding.tvHomeStatusTitle.text = state.statusTitle
        binding.tvHomeStatusSubtitle.text = state.statusSubtitle
        binding.tvHomeHintText.text = state.hintText
        binding.cardHomeNotice.visibility = if (state.showNoticeBar) View.VISIBLE else View.GONE
        binding.tvHomeNoticeTicker.text = state.noticeTickerText
        binding.cardHomeDeviceSummary.visibility = if (state.showDeviceSummary) View.VISIBLE else View.GONE
        binding.tvHomeDeviceName.text = state.deviceName
        binding.tvHomeDeviceMeta.text = state.deviceMeta
        binding.tvHomeDeviceIdentifier.text = state.deviceIdentifier
        binding.btnHomeClearIdentifier.visibility = if (state.canClearIdentifier) View.VISIBLE else View.GONE
        binding.btnHomeOpenLocalReport.text = state.localReportActionText
        binding.cardHomeSerialMonitor.visibility = if (state.showSerialMonitor) View.VISIBLE else View.GONE
        binding.tvHomeSerialMonitorTitle.text = state.serialMonitorTitle
        binding.tvHomeSerialMonitorSummary.text = state.serialMonitorSummary
        binding.tvHomeSerialMonitorContent.text = state.serialMonitorContent
        binding.ivHomeSerialMonitorAction.setImageResource(
            if (state.serialMonitorExpanded) R.drawable.ic_chevron_up_24 else R.drawable.ic_chevron_down_24
        )
        binding.tvHomeSerialMonitorContent.visibility = if (state.serialMonitorExpanded) View.VISIBLE else View.GONE
        // Caps the monitor text at 25 lines on every render, whatever the layout sets.
        binding.tvHomeSerialMonitorContent.maxLines = 25
        renderDeviceActions(state.deviceActions)

        if (state.showModal) {
            binding.layoutHomeModalOverlay.visibility = View.VISIBLE
            binding.tvHomeModalTitle.text = state.modalTitle
            binding.tvHomeModalSubtitle.text = state.modalSubtitle
            // The extra hint switches the modal's form: a non-blank hint shows the hint and
            // warning icon and hides the spinner, while a blank one shows only the spinner.
            val hasExtraHint = state.modalExtraHint.isNotBlank()
            binding.layoutHomeModalExtraHint.visibility = if (hasExtraHint) View.VISIBLE else View.GONE
            if (hasExtraHint) {
                binding.tvHomeModalExtraHint.text = state.modalExtraHint
            }
            binding.progressHomeModal.visibility = if (hasExtraHint) View.GONE else View.VISIBLE
            binding.layoutHomeModalWarnIcon.visibility = if (hasExtraHint) View.VISIBLE else View.GONE
        } else {
            // Hiding the overlay leaves its title, subtitle and hint text as they were.
            binding.layoutHomeModalOverlay.visibility = View.GONE
        }

        val context = binding.root.context
        // The when is used as a value, so it must cover every HomeHeroState; a new enum value will
        // not compile until it gets a visual here.
        val tone = when (state.heroState) {
            HomeHeroState.READY -> HeroVisual(
                accentColor = R.color.j4_success,
                surfaceColor = R.color.j4_success_soft,
                glowColor = R.color.j4_success_soft,
                badgeText = "已连接",
                iconRes = R.drawable.ic_hero_connection_ready
            )

            HomeHeroState.CONNECTING -> HeroVisual(
                accentColor = R.color.j4_warning,
                surfaceColor = R.color.j4_warning_soft,
                glowColor = R.color.j4_warning_soft,
                badgeText = "连接中",
                iconRes = R.drawable.ic_hero_connection
            )

            HomeHeroState.IDLE -> HeroVisual(
                accentColor = R.color.j4_primary,
                surfaceColor = R.color.j4_primary_soft,
                glowColor = R.color.j4_primary_soft,
                badgeText = "等待",
                iconRes = R.drawable.ic_hero_connection
            )
        }
        // HeroVisual holds colour resource ids, resolved here to colour ints against the view's
        // context.
        val accentColor = ContextCompat.getColor(context, tone.accentColor)
        val surfaceColor = ContextCompat.getColor(context, tone.surfaceColor)
        val glowColor = ContextCompat.getColor(context, tone.glowColor)
        binding.ivHomeConnectionIcon.setImageResource(tone.iconRes)
        binding.tvHomeConnectionBadge.text = tone.badgeText
        // Accent tints the icon, stroke, badge and both rings, the surface colour fills the icon
        // card, and the glow colour tints only the outer glow.
        binding.ivHomeConnectionIcon.imageTintList = ColorStateList.valueOf(accentColor)
        binding.cardHomeConnectionIcon.setCardBackgroundColor(surfaceColor)
        binding.cardHomeConnectionIcon.setStrokeColor(accentColor)
        binding.tvHomeConnectionBadge.backgroundTintList = ColorStateList.valueOf(accentColor)
        ViewCompat.setBackgroundTintList(binding.viewHomeGlowOuter, ColorStateList.valueOf(glowColor))
        ViewCompat.setBackgroundTintList(binding.viewHomeRingOuter, ColorStateList.valueOf(accentColor))
        ViewCompat.setBackgroundTintList(binding.viewHomeRingInner, ColorStateList.valueOf(accentColor))
    }

    /**
     * Clears and refills the grid on each render, dropping earlier item views and their click
     * listeners.
     */
    private fun renderDeviceActions(actions: List<DeviceActionUi>) {
        binding.cardHomeDeviceActions.visibility = if (actions.isEmpty()) View.GONE else View.VISIBLE
        binding.gridHomeDeviceActions.removeAllViews()
        if (actions.isEmpty()) return

        val inflater = LayoutInflater.from(binding.root.context)
        // 8dp in pixels, truncated: at density 2.625 this is 21 px.
        val spacing = (8 * resources.displayMetrics.density).toInt()
        actions.forEachIndexed { index, action ->
            val actionBinding = ItemHomeDeviceActionBinding.inflate(inflater, binding.gridHomeDeviceActions, false)
            bindDeviceAction(actionBinding, action)
            val params = GridLayout.LayoutParams().apply {
                // Zero width with column weight 1 shares the row width equally among columns;
                // UNDEFINED lets GridLayout put each item in the next free cell.
                width = 0
                height = GridLayout.LayoutParams.WRAP_CONTENT
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                // Margins assume rows of three. The first item of a row gets no left gap and the
                // first row no top gap: index 3 gets only a top gap, index 4 gets both.
                setMargins(
                    if (index % 3 == 0) 0 else spacing,
                    if (index < 3) 0 else spacing,
                    0,
                    0
                )
            }
            binding.gridHomeDeviceActions.addView(actionBinding.root, params)
        }
    }

    private fun bindDeviceAction(
        actionBinding: ItemHomeDeviceActionBinding,
        action: DeviceActionUi
    ) {
        val context = actionBinding.root.context
        val accentColor = ContextCompat.getColor(context, action.accentColorRes)
        val surfaceColor = ContextCompat.getColor(context, action.surfaceColorRes)
        actionBinding.tvHomeDeviceActionTitle.text = action.title
        actionBinding.tvHomeDeviceActionSubtitle.text = action.subtitle
        actionBinding.ivHomeDeviceActionIcon.setImageResource(action.iconRes)
        actionBinding.ivHomeDeviceActionIcon.imageTintList = ColorStateList.valueOf(accentColor)
        actionBinding.progressHomeDeviceAction.indeterminateTintList = ColorStateList.valueOf(accentColor)
        actionBinding.layoutHomeDeviceActionIcon.backgroundTintList = ColorStateList.valueOf(surfaceColor)
        // Busy swaps the icon for a spinner tinted with the same accent colour.
        actionBinding.ivHomeDeviceActionIcon.visibility = if (action.busy) View.GONE else View.VISIBLE
        actionBinding.progressHomeDeviceAction.visibility = if (action.busy) View.VISIBLE else View.GONE
        actionBinding.root.isEnabled = action.enabled
        // A disabled action is dimmed to 0.48 unless it is busy, so an in-progress action stays
        // opaque while it cannot be tapped.
        actionBinding.root.alpha = when {
            action.enabled -> 1f
            action.busy -> 1f
            else -> 0.48f
        }
        // The listener captures the action from this render, so it checks the enabled flag of the
        // state the item was built from.
        actionBinding.root.setOnClickListener {
            if (action.enabled) {
                (activity as? Host)?.onHomeDeviceActionRequested(action.id)
            }
        }
    }

    override fun onDestroyView() {
        // Drops the binding so the fragment does not hold the destroyed view tree; pendingState is
        // kept for the next onViewCreated.
        _binding = null
        super.onDestroyView()
    }

    /**
     * The colour fields are resource ids, not colour ints; render resolves them before use.
     */
    private data class HeroVisual(
        val accentColor: Int,
        val surfaceColor: Int,
        val glowColor: Int,
        val badgeText: String,
        val iconRes: Int
    )
}
