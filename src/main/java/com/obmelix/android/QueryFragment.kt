/*
 * Shows the query screen: an identifier field, an auto-query switch, a device entry, selectable
 * service cards, a print preview with its label card, and result cards. The hosting activity must
 * implement Host. Every user action is forwarded to it, and the activity pushes a fresh
 * QueryUiState back through render(), which rewrites the whole screen from that snapshot. The
 * isRendering flag is raised while render() or the clear button change widgets from code, so
 * listeners fired by those changes do not echo back to the host. Layout and click listeners are
 * set up once in onViewCreated, while cards are rebuilt on every render.
 */
package com.obmelix.android

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.obmelix.android.databinding.FragmentQueryBinding
import com.obmelix.android.databinding.ItemQueryResultBinding
import com.obmelix.android.databinding.ItemQueryResultConsolidatedBinding
import com.obmelix.android.databinding.ItemQueryServiceBinding
import android.content.res.ColorStateList
import kotlin.math.roundToInt

/**
 * Holds no query logic of its own. It only maps state to views and user input to Host calls.
 */
class QueryFragment : Fragment() {

    /**
     * Callbacks go to the activity through a safe cast, so if the activity does not implement
     * Host, every click is silently dropped and no state is ever rendered.
     */
    interface Host {
        fun getQueryUiState(): QueryUiState?
        fun onQueryIdentifierChanged(identifier: String)
        fun onQueryAutoModeChanged(enabled: Boolean)
        fun onQuerySubmit(identifier: String)
        fun onQueryScanRequested()
        fun onQueryOpenLocalReportRequested()
        fun onQueryToggleResultMode()
        fun onQueryCopyResultsRequested()
        fun onQueryCopyLogRequested()
        fun onQueryOpenPrinterManagerRequested()
        fun onQueryOpenPrintTemplatesRequested()
        fun onQueryPrintRequested()
        fun onQueryServiceChecked(serviceId: Int, checked: Boolean)
        fun onQueryToggleServicesExpanded()
        fun onQueryRetryRequested(serviceId: Int)
        fun onQueryClearIdentifierRequested()
    }

    private var _binding: FragmentQueryBinding? = null
    /**
     * Throws if used after onDestroyView has cleared _binding. Code that may run after that point,
     * such as render() and posted runnables, reads _binding instead.
     */
    private val binding get() = _binding!!
    /**
     * Holds the last state given to render(), even while there is no view, so onViewCreated can
     * draw it and the text watcher can read canClearIdentifier.
     */
    private var pendingState: QueryUiState? = null
    /**
     * Raised for the length of a programmatic update. The text watcher, the switch listener and
     * card clicks check it so that changes made by code are not reported as user input.
     */
    private var isRendering = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentQueryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.layoutQueryDeviceEntry.setOnClickListener {
            (activity as? Host)?.onQueryOpenLocalReportRequested()
        }
        binding.btnSelectAllServices.setOnClickListener {
            (activity as? Host)?.onQueryToggleServicesExpanded()
        }
        binding.tvQueryResultToggle.setOnClickListener {
            (activity as? Host)?.onQueryToggleResultMode()
        }
        binding.tvQueryResultCopy.setOnClickListener {
            (activity as? Host)?.onQueryCopyResultsRequested()
        }
        binding.tvQueryLogCopy.setOnClickListener {
            (activity as? Host)?.onQueryCopyLogRequested()
        }
        binding.btnQueryOpenPrinterManager.setOnClickListener {
            (activity as? Host)?.onQueryOpenPrinterManagerRequested()
        }
        binding.btnQueryOpenTemplateSettings.setOnClickListener {
            (activity as? Host)?.onQueryOpenPrintTemplatesRequested()
        }
        binding.btnScanIdentifier.setOnClickListener {
            (activity as? Host)?.onQueryScanRequested()
        }
        binding.btnSubmitQuery.setOnClickListener {
            (activity as? Host)?.onQuerySubmit(binding.etQueryIdentifier.text?.toString().orEmpty())
        }
        binding.layoutQueryIdentifier.setEndIconOnClickListener {
            // Clearing the text with the flag raised keeps the text watcher from also reporting an
            // identifier change, so the host sees only the clear request.
            isRendering = true
            binding.etQueryIdentifier.setText("")
            isRendering = false
            (activity as? Host)?.onQueryClearIdentifierRequested()
        }
        binding.etQueryIdentifier.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (isRendering) return
                // While typing, the clear icon shows for any non-blank text, or when the last
                // state allows clearing.
                binding.layoutQueryIdentifier.isEndIconVisible = !s.isNullOrBlank() || pendingState?.canClearIdentifier == true
                (activity as? Host)?.onQueryIdentifierChanged(s?.toString().orEmpty())
            }
        })
        binding.btnPrintLabel.setOnClickListener {
            (activity as? Host)?.onQueryPrintRequested()
        }
        binding.switchQueryAuto.setOnCheckedChangeListener { _, isChecked ->
            if (!isRendering) {
                (activity as? Host)?.onQueryAutoModeChanged(isChecked)
            }
        }

        // Uses a state that arrived before the view existed, otherwise asks the host for the
        // current one. A null result leaves the layout's defaults.
        render(pendingState ?: (activity as? Host)?.getQueryUiState())
    }

    fun render(state: QueryUiState?) {
        // A null state keeps the previous pendingState and changes nothing.
        if (state == null) return
        pendingState = state
        // Without a view, the state is only kept, to be drawn by onViewCreated.
        val currentBinding = _binding ?: return
        isRendering = true

        // Text is replaced only when it differs, so a state that echoes what the user just typed
        // does not reset the text. When it is replaced, the cursor is moved to the end.
        if ((currentBinding.etQueryIdentifier.text?.toString().orEmpty()) != state.identifier) {
            currentBinding.etQueryIdentifier.setText(state.identifier)
            currentBinding.etQueryIdentifier.setSelection(currentBinding.etQueryIdentifier.text?.length ?: 0)
        }
        currentBinding.switchQueryAuto.isChecked = state.autoQueryEnabled
        currentBinding.tvQueryDeviceName.setText(state.deviceName)
        currentBinding.tvQueryDeviceMeta.setText(state.deviceMeta)
        currentBinding.tvQueryOpenLocalReportHint.setText(state.deviceActionText)
        currentBinding.layoutQueryDeviceEntry.isEnabled = state.canOpenLocalReport
        // A disabled device entry is dimmed to 55% along with its hint.
        currentBinding.layoutQueryDeviceEntry.alpha = if (state.canOpenLocalReport) 1f else 0.55f
        currentBinding.tvQueryOpenLocalReportHint.alpha = if (state.canOpenLocalReport) 1f else 0.55f
        currentBinding.tvQueryEmptyState.setText(state.emptyStateText)
        currentBinding.tvQueryEmptyState.visibility = if (state.results.isEmpty()) View.VISIBLE else View.GONE
        // Submitting is blocked both when the state forbids it and while a query is in flight.
        currentBinding.btnSubmitQuery.isEnabled = state.canSubmit && !state.isSubmitting
        currentBinding.btnSubmitQuery.text = if (state.isSubmitting) "查询中..." else "查询"
        currentBinding.btnScanIdentifier.visibility = if (state.identifier.isBlank()) View.VISIBLE else View.GONE
        // Posted, so it runs after the current pass on the UI thread. Unlike the text watcher,
        // here the icon needs both canClearIdentifier and a non-blank identifier.
        currentBinding.layoutQueryIdentifier.post {
            currentBinding.layoutQueryIdentifier.isEndIconVisible =
                state.canClearIdentifier && !state.identifier.isBlank()
        }
        currentBinding.btnScanIdentifier.visibility = if (state.identifier.isBlank()) View.VISIBLE else View.GONE
        currentBinding.progressSubmitQuery.visibility =
            if (state.isSubmitting) View.VISIBLE else View.GONE
        currentBinding.layoutPrintPreviewSection.visibility =
            if (state.showPrintPreview) View.VISIBLE else View.GONE
        currentBinding.btnQueryOpenTemplateSettings.text = "${state.templateStatus} ›"
        currentBinding.tvPrintPreviewMeta.text =
            "按 ${state.templateSizeLabel} 实际比例预览，不做铺满拉伸"
        currentBinding.btnQueryOpenPrinterManager.text = "${state.printerStatus} ›"
        currentBinding.btnPrintLabel.text = state.printActionText
        // A null bitmap clears the preview image.
        currentBinding.ivPrintPreview.setImageBitmap(state.previewBitmap)
        // INVISIBLE rather than GONE, so the card keeps its layout space while the unavailable
        // message is shown.
        currentBinding.cardPrintPreviewLabel.visibility =
            if (state.showPrintPreview && state.previewBitmap != null) View.VISIBLE else View.INVISIBLE
        currentBinding.tvPrintPreviewUnavailable.visibility =
            if (state.showPrintPreview && state.previewBitmap == null) View.VISIBLE else View.GONE
        updatePreviewCardSize(
            widthMm = state.templateWidthMm,
            heightMm = state.templateHeightMm,
            aspectRatio = state.previewAspectRatio
        )
        // Only enabled services are counted. For example, 5 services with 4 enabled, 2 of those
        // checked, give the selected label with 2 and 4.
        val totalServiceCount = state.services.count { it.enabled }
        val selectedServiceCount = state.services.count { it.enabled && it.checked }
        val serviceToggleArrow = if (state.servicesExpanded) "▴" else "▾"
        // The toggle button stays visible for a non-empty list even when no service is enabled,
        // which is the case the first branch below labels.
        currentBinding.btnSelectAllServices.visibility =
            if (state.services.isEmpty()) View.GONE else View.VISIBLE
        currentBinding.btnSelectAllServices.text = when {
            totalServiceCount <= 0 -> "暂无项目 $serviceToggleArrow"
            selectedServiceCount > 0 ->
                "已选 $selectedServiceCount / 共 $totalServiceCount 项 $serviceToggleArrow"
            else -> "共 $totalServiceCount 项 $serviceToggleArrow"
        }
        // The toggle and both copy actions appear only when there are results and no query is
        // running.
        currentBinding.tvQueryResultToggle.visibility =
            if (state.results.isNotEmpty() && !state.isSubmitting) View.VISIBLE else View.GONE
        currentBinding.tvQueryResultCopy.visibility =
            if (state.results.isNotEmpty() && !state.isSubmitting) View.VISIBLE else View.GONE
        currentBinding.tvQueryLogCopy.visibility =
            if (state.results.isNotEmpty() && !state.isSubmitting) View.VISIBLE else View.GONE
        currentBinding.tvQueryResultToggle.text =
            if (state.showRawResults) "看格式化" else "看原始"

        // Cards are rebuilt after the flag is raised, and the flag drops only once both lists are
        // done.
        renderServiceCards(state.services, state.servicesExpanded)
        renderQueryResults(state.results, state.showRawResults)
        isRendering = false
    }

    /**
     * Sizes the label card to the template's proportions inside the container. It returns at once
     * for a non-positive ratio. The measurement is posted because the container may not be
     * measured yet; a zero-size container, or a view destroyed before the post runs, is skipped.
     */
    private fun updatePreviewCardSize(widthMm: Int, heightMm: Int, aspectRatio: Float) {
        // The density is read here, on the calling thread, before the post.
        val safeAspectRatio = aspectRatio.takeIf { it > 0f } ?: return
        val density = resources.displayMetrics.density
        binding.layoutPrintPreviewCard.post {
            val currentBinding = _binding ?: return@post
            val container = currentBinding.layoutPrintPreviewCard
            val availableWidth = container.width - container.paddingLeft - container.paddingRight
            val availableHeight = container.height - container.paddingTop - container.paddingBottom
            if (availableWidth <= 0 || availableHeight <= 0) return@post

            // The 60 mm and 40 mm floors apply only to the scale. The width below still uses the
            // real widthMm, so narrow templates are drawn narrower than the container.
            val effectiveWidthMm = widthMm.toFloat().coerceAtLeast(60f)
            val effectiveHeightMm = heightMm.toFloat().coerceAtLeast(40f)
            // Picks the scale that fits both axes. For example, a 600×400 px space with a 50×30 mm
            // template gives min(600/60, 400/40) = 10 px/mm.
            val pxPerMm = minOf(
                availableWidth / effectiveWidthMm,
                availableHeight / effectiveHeightMm
            )
            // With the example above at density 2: max(50×10, 220) = 500 px wide. The height is
            // max(500/1.667, 132) = 300 px, capped at 400.
            val targetWidth = maxOf(
                (widthMm.toFloat() * pxPerMm).roundToInt(),
                (110f * density).roundToInt()
            )
            // Height follows the aspect ratio of the target width, bounded by the available space
            val targetHeight = maxOf(
                (targetWidth / safeAspectRatio).roundToInt(),
                (66f * density).roundToInt()
            ).coerceAtMost(availableHeight)
            // Keeps the width within the space and consistent with the capped height. In the
            // example, min(600, 500, round(300×1.667)) = 500.
            val actualWidth = minOf(
                availableWidth,
                targetWidth,
                (targetHeight * safeAspectRatio).roundToInt()
            )

            val params = currentBinding.cardPrintPreviewLabel.layoutParams
            // Layout params are reassigned only when the size changed, which avoids a new layout
            // pass on every render.
            if (params.width != actualWidth || params.height != targetHeight) {
                params.width = actualWidth
                params.height = targetHeight
                currentBinding.cardPrintPreviewLabel.layoutParams = params
            }
        }
    }

    private fun renderServiceCards(services: List<SelectableServiceUi>, expanded: Boolean) {
        // Old cards are removed first, so collapsing or emptying the list leaves nothing behind.
        binding.layoutQueryServices.removeAllViews()
        binding.layoutQueryServices.visibility =
            if (services.isEmpty() || !expanded) View.GONE else View.VISIBLE
        if (services.isEmpty() || !expanded) return

        val inflater = LayoutInflater.from(requireContext())
        services.forEach { service ->
            val itemBinding = ItemQueryServiceBinding.inflate(inflater, binding.layoutQueryServices, false)
            itemBinding.tvQueryServiceName.text = service.label
            itemBinding.tvQueryServiceSubtitle.text = service.subtitle
            itemBinding.tvQueryServiceSubtitle.visibility =
                if (service.subtitle.isBlank()) View.GONE else View.VISIBLE
            itemBinding.root.isEnabled = service.enabled
            itemBinding.root.alpha = if (service.enabled) 1f else 0.45f
            itemBinding.cardQueryService.setCardBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    if (service.checked) R.color.j4_primary_soft else R.color.j4_surface_low
                )
            )
            itemBinding.cardQueryService.strokeColor =
                ContextCompat.getColor(
                    requireContext(),
                    if (service.checked) R.color.j4_primary else R.color.j4_outline
                )
            itemBinding.tvQueryServiceName.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    if (service.checked) R.color.j4_primary else R.color.j4_text
                )
            )
            itemBinding.tvQueryServiceSubtitle.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    if (service.checked) R.color.j4_primary else R.color.j4_text_secondary
                )
            )
            // Each listener captures the service as rendered, so a tap sends the opposite of the
            // checked value shown. Disabled services ignore taps.
            itemBinding.root.setOnClickListener {
                if (!isRendering && service.enabled) {
                    (activity as? Host)?.onQueryServiceChecked(service.id, !service.checked)
                }
            }
            binding.layoutQueryServices.addView(itemBinding.root)
        }
    }

    private fun renderQueryResults(
        results: List<UltraQueryQueryResult>,
        showRawResults: Boolean
    ) {
        binding.layoutQueryResults.removeAllViews()
        binding.layoutConsolidatedResults.removeAllViews()
        
        // Results with serviceId -9100, or with that fixed name, go to the plain list. All others
        // go to the combined card, so each result is shown exactly once.
        val internals = results.filter { it.serviceId == -9100 || it.serviceName == "内置识别" }
        val consolidated = results.filterNot { it.serviceId == -9100 || it.serviceName == "内置识别" }
        
        // Only the combined card is hidden when its list is empty. The plain list simply ends up
        // with no children.
        binding.cardConsolidatedResults.visibility = if (consolidated.isNotEmpty()) View.VISIBLE else View.GONE
        
        val inflater = LayoutInflater.from(requireContext())
        
        // 渲染内置识别结果
        internals.forEach { result ->
            val itemBinding = ItemQueryResultBinding.inflate(inflater, binding.layoutQueryResults, false)
            itemBinding.tvResultName.visibility = View.GONE
            itemBinding.tvResultIdentifier.visibility = View.GONE
            itemBinding.tvResultStatus.text = result.statusText
            // Failure takes precedence over polling, so a failed result that is still polling
            // shows the error color.
            val statusColorRes = when {
                !result.isSuccess -> R.color.j4_error
                result.shouldPoll -> R.color.j4_primary
                else -> R.color.j4_success
            }
            itemBinding.tvResultStatus.setTextColor(
                ContextCompat.getColor(requireContext(), statusColorRes)
            )
            // The spinner shows only while a result is being polled, tinted with the same status
            // color.
            itemBinding.pbResultLoading.visibility = if (result.shouldPoll) View.VISIBLE else View.GONE
            itemBinding.pbResultLoading.indeterminateTintList =
                ColorStateList.valueOf(ContextCompat.getColor(requireContext(), statusColorRes))
            itemBinding.tvResultContent.text =
                QueryResultHtmlFormatter.toDisplayText(result, showRawResults)
            // Lets any link spans in the formatted text respond to taps.
            itemBinding.tvResultContent.movementMethod = LinkMovementMethod.getInstance()
            binding.layoutQueryResults.addView(itemBinding.root)
        }
        
        // 渲染常规结果（使用整合型卡片）
        consolidated.forEachIndexed { index, result ->
            val itemBinding = ItemQueryResultConsolidatedBinding.inflate(inflater, binding.layoutConsolidatedResults, false)
            
            itemBinding.tvResultName.text = result.serviceName
            itemBinding.tvResultIdentifier.text =
                if (result.serviceIdentifier.isBlank()) "" else "#${result.serviceIdentifier}"
            itemBinding.tvResultIdentifier.visibility =
                if (result.serviceIdentifier.isBlank()) View.GONE else View.VISIBLE
            itemBinding.tvResultStatus.text = result.statusText
            val statusColorRes = when {
                !result.isSuccess -> R.color.j4_error
                result.shouldPoll -> R.color.j4_primary
                else -> R.color.j4_success
            }
            itemBinding.tvResultStatus.setTextColor(
                ContextCompat.getColor(requireContext(), statusColorRes)
            )
            itemBinding.pbResultLoading.visibility = if (result.shouldPoll) View.VISIBLE else View.GONE
            itemBinding.pbResultLoading.indeterminateTintList =
                ColorStateList.valueOf(ContextCompat.getColor(requireContext(), statusColorRes))
            // Retry is offered only for results that failed and are no longer polling. The plain
            // list never gets a retry button.
            itemBinding.btnResultRetry.visibility =
                if (!result.isSuccess && !result.shouldPoll) View.VISIBLE else View.GONE
            itemBinding.btnResultRetry.setOnClickListener {
                if (!isRendering) {
                    (activity as? Host)?.onQueryRetryRequested(result.serviceId)
                }
            }
            itemBinding.tvResultContent.text =
                QueryResultHtmlFormatter.toDisplayText(result, showRawResults)
            itemBinding.tvResultContent.movementMethod = LinkMovementMethod.getInstance()
            // Dividers separate cards but none follows the last. With 3 results, indices 0 and 1
            // get one and index 2 does not.
            itemBinding.divider.visibility =
                if (index < consolidated.lastIndex) View.VISIBLE else View.GONE
                
            binding.layoutConsolidatedResults.addView(itemBinding.root)
        }
    }

    override fun onDestroyView() {
        // Releasing the binding drops references to the destroyed views. Posted runnables that
        // check _binding then do nothing.
        _binding = null
        super.onDestroyView()
    }

}
