/*
 * Shows a report for one iOS device. The device info travels through a static map keyed by a
 * random token, because the intent carries only the token, a title and a meta line. createIntent
 * stores the info and builds the intent. onCreate wires the buttons, the filter and the scroll
 * listener, then loadReport builds the rows and the copyable text off the main thread. If a probe
 * context is registered under the same token and the jailbreak row still shows its placeholder, a
 * native probe runs under the bridge's session mutex and patches allRows, reportText and the live
 * row view. Every filter change rebuilds the row views from allRows, and onDestroy removes both
 * map entries only when the activity is finishing.
 */
package com.obmelix.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.obmelix.android.databinding.ActivityDeviceReportBinding
import com.obmelix.android.databinding.ItemDeviceReportRowBinding
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DeviceReportActivity : AppCompatActivity() {
    private lateinit var binding: ActivityDeviceReportBinding
    private lateinit var reportTitle: String
    /**
     * Key into both companion maps. If the extra is missing it stays empty, the lookup in
     * loadReport finds nothing and the activity closes.
     */
    private var reportToken = ""
    /**
     * Stays empty until loadReport finishes, and copyAllReportText treats a blank value as "not
     * ready yet".
     */
    private var reportText = ""
    /**
     * The source for every filter pass. It is replaced as a whole, never edited in place, so a
     * render always sees one consistent list.
     */
    private var allRows: List<DeviceReportRow> = emptyList()
    private var jailbreakProbeJob: Job? = null
    /**
     * Points at the jailbreak row's views in the current render. It is null when that row is
     * filtered out or not yet rendered.
     */
    private var jailbreakRowBinding: ItemDeviceReportRowBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDeviceReportBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupSystemBars()

        // A missing or blank title extra falls back to a fixed title.
        reportTitle = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "Apple \u8bbe\u5907" }
        val meta = intent.getStringExtra(EXTRA_META).orEmpty()
        reportToken = intent.getStringExtra(EXTRA_REPORT_TOKEN).orEmpty()

        binding.tvDeviceReportTitle.text = reportTitle
        binding.tvDeviceReportMeta.text = meta
        // The loading state is on from the start, so copying stays disabled until the report text
        // exists.
        setReportLoading(true)

        binding.btnDeviceReportBack.setOnClickListener { finish() }
        binding.btnDeviceReportCopy.setOnClickListener { copyAllReportText() }
        binding.btnCustomerReport.setOnClickListener {
            startActivity(
                SpecialReportActivity.createIntent(
                    this,
                    reportToken,
                    SpecialReportType.CUSTOMER,
                ),
            )
        }
        binding.btnMaintenanceReport.setOnClickListener {
            startActivity(
                SpecialReportActivity.createIntent(
                    this,
                    reportToken,
                    SpecialReportType.MAINTENANCE,
                ),
            )
        }
        binding.etDeviceReportFilter.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                applyFilter(s?.toString().orEmpty())
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        binding.fabDeviceReportTop.setOnClickListener {
            binding.scrollDeviceReport.smoothScrollTo(0, 0)
        }
        // Shows the back-to-top button once the scroll passes 180 dp, for example 540 px at
        // density 3.
        binding.scrollDeviceReport.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            showScrollTopButton(scrollY > dp(180))
        }
        loadReport()
    }

    override fun onDestroy() {
        jailbreakProbeJob?.cancel()
        jailbreakProbeJob = null
        // While the activity is only being recreated, the entries must stay so the new instance
        // can find them by the same token in its intent.
        if (isFinishing && reportToken.isNotBlank()) {
            pendingReports.remove(reportToken)
            pendingJailbreakContexts.remove(reportToken)
        }
        super.onDestroy()
    }

    /**
     * Lets rows and text be computed together on a background thread and assigned together on the
     * main thread.
     */
    private data class PreparedReport(
        val rows: List<DeviceReportRow>,
        val text: String,
    )

    private fun setupSystemBars() {
        val background = ContextCompat.getColor(this, R.color.j4_background)
        window.statusBarColor = background
        window.navigationBarColor = background
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
    }

    private fun loadReport() {
        val info = pendingReports[reportToken]
        // The entry can be gone, for example after a finishing instance removed it, so the screen
        // cannot be rebuilt and just closes.
        if (info == null) {
            setReportLoading(false)
            toast("\u9a8c\u673a\u8be6\u60c5\u5df2\u8fc7\u671f\uff0c\u8bf7\u8fd4\u56de\u540e\u91cd\u65b0\u6253\u5f00")
            finish()
            return
        }
        lifecycleScope.launch {
            // Formatting runs on the Default dispatcher, and the rows keep the entry order of the
            // returned map.
            val prepared = withContext(Dispatchers.Default) {
                val details = DeviceInfoFormatter.buildStructuredDetails(info)
                PreparedReport(details.entries.map { DeviceReportRow(it.key, it.value) }, formatReportText(details))
            }
            reportText = prepared.text
            allRows = prepared.rows
            // Reapplies whatever is already in the filter box, so a query typed during loading
            // still takes effect.
            applyFilter(binding.etDeviceReportFilter.text?.toString().orEmpty())
            setReportLoading(false)
            val ctx = pendingJailbreakContexts[reportToken]
            // Probes only when the jailbreak row still holds its placeholder value; a row that
            // already has a final value is left alone.
            val needsProbe = allRows.any { it.label == "\u8d8a\u72f1\u72b6\u6001" && it.value == "\u68c0\u6d4b\u4e2d\u2026" }
            if (ctx != null && needsProbe) {
                startJailbreakProbe(ctx)
            }
        }
    }

    private fun startJailbreakProbe(ctx: JailbreakProbeContext) {
        // Cancels any earlier probe so only one job writes to allRows and the row view.
        jailbreakProbeJob?.cancel()
        jailbreakProbeJob = lifecycleScope.launch {
            // Runs on the main thread before the switch to IO, so the spinner shows right away.
            setJailbreakRowLoading(true)
            val rawResult = withContext(Dispatchers.IO) {
                // The mutex serialises this with other users of the native session. runCatching
                // turns any failure into a message cut to 60 characters, so rawResult is always a
                // string.
                NativeIdeviceBridge.sessionMutex.withLock {
                    runCatching {
                        NativeIdeviceBridge.probeJailbreakOnly(
                            ctx.fd, ctx.socketPath, ctx.configDir, ctx.udidHint,
                        )
                    }.getOrElse { error ->
                        "\u8d8a\u72f1\u63a2\u6d4b\u5931\u8d25: ${error.message?.take(60)}"
                    }
                }
            }
            val normalized = DeviceInfoFormatter.normalizeJailbreakStatusText(rawResult)
            allRows = allRows.map { row ->
                if (row.label == "\u8d8a\u72f1\u72b6\u6001") DeviceReportRow("\u8d8a\u72f1\u72b6\u6001", normalized) else row
            }
            // The dot does not cross newlines, so every line that starts with the label and ": "
            // has only its own value replaced. This keeps the copied text matching the rows.
            reportText = reportText.replace(Regex("\u8d8a\u72f1\u72b6\u6001: .+"), "\u8d8a\u72f1\u72b6\u6001: $normalized")
            val rowBinding = jailbreakRowBinding
            // If the row is on screen, its views are patched in place without a re-render.
            if (rowBinding != null) {
                rowBinding.tvReportValue.text = normalized
                rowBinding.tvReportValue.setTextColor(
                    ContextCompat.getColor(
                        this@DeviceReportActivity, resolveJailbreakTextColor(normalized),
                    ),
                )
                setJailbreakRowLoading(false)
            } else {
                setJailbreakRowLoading(false)
                // If the row was filtered out, the filter is reapplied, because the new value may
                // now match the query.
                applyFilter(binding.etDeviceReportFilter.text?.toString().orEmpty())
            }
        }
    }

    private fun setJailbreakRowLoading(loading: Boolean) {
        // Does nothing when no jailbreak row is rendered. Turning loading off leaves the text
        // color to the caller.
        val rowBinding = jailbreakRowBinding ?: return
        rowBinding.progressReportRow.visibility = if (loading) View.VISIBLE else View.GONE
        if (loading) {
            rowBinding.tvReportValue.setTextColor(
                ContextCompat.getColor(this, R.color.j4_text_muted),
            )
        }
    }

    /**
     * The first matching substring test decides the color. Text that matches none gets the same
     * secondary color as the second branch.
     */
    private fun resolveJailbreakTextColor(text: String): Int = when {
        text.contains("\u5df2\u8d8a\u72f1") -> R.color.j4_error
        text.contains("\u672a\u8d8a\u72f1") -> R.color.j4_text_secondary
        text.contains("\u5f02\u5e38") || text.contains("\u5931\u8d25") -> R.color.j4_text_muted
        else -> R.color.j4_text_secondary
    }

    /**
     * A blank value with a bracketed label becomes a blank line and then the label, and other
     * entries become "label: value". For example, a header entry and then X = "1" gives "\n" +
     * header + "\nX: 1", and trim drops the leading newline.
     */
    internal fun formatReportText(details: LinkedHashMap<String, String>): String {
        return details.entries.joinToString("\n") { (label, value) ->
            if (value.isBlank() && label.startsWith("【") && label.endsWith("】")) {
                "\n$label"
            } else {
                "$label: $value"
            }
        }.trim()
    }

    private fun setReportLoading(loading: Boolean) {
        binding.layoutDeviceReportLoading.visibility = if (loading) View.VISIBLE else View.GONE
        binding.btnDeviceReportCopy.isEnabled = !loading
        binding.btnDeviceReportCopy.alpha = if (loading) 0.45f else 1f
        binding.scrollDeviceReport.alpha = if (loading) 0.72f else 1f
    }

    /**
     * Rebuilds every row view from scratch. jailbreakRowBinding is reset first so it can only
     * point at a view from this render.
     */
    private fun renderRows(rows: List<DeviceReportRow>) {
        binding.layoutDeviceReportRows.removeAllViews()
        jailbreakRowBinding = null
        val inflater = LayoutInflater.from(this)
        rows.forEachIndexed { index, row ->
            val itemBinding = ItemDeviceReportRowBinding.inflate(
                inflater,
                binding.layoutDeviceReportRows,
                false,
            )
            // Section headers get larger bold primary-colored text, no value and no divider.
            val isSection = row.value.isBlank() && row.label.startsWith("【") && row.label.endsWith("】")
            if (isSection) {
                itemBinding.tvReportLabel.text = row.label
                itemBinding.tvReportLabel.textSize = 16f
                itemBinding.tvReportLabel.setTypeface(null, Typeface.BOLD)
                itemBinding.tvReportLabel.setTextColor(
                    ContextCompat.getColor(this, R.color.j4_primary),
                )
                itemBinding.tvReportValue.text = ""
                itemBinding.tvReportValue.visibility = View.GONE
                itemBinding.progressReportRow.visibility = View.GONE
                itemBinding.viewReportDivider.alpha = 0f
                // The first row gets no extra top margin, so the list does not start with a gap.
                if (index > 0) {
                    val params = itemBinding.root.layoutParams as ViewGroup.MarginLayoutParams
                    params.topMargin = dp(16)
                    itemBinding.root.layoutParams = params
                }
            } else {
                itemBinding.tvReportLabel.text = "${row.label}:"
                itemBinding.tvReportValue.visibility = View.VISIBLE
                // Hides the divider under the last row of the list as shown, which may be a
                // filtered subset.
                itemBinding.viewReportDivider.alpha = if (index == rows.lastIndex) 0f else 1f
                if (row.label == "\u8d8a\u72f1\u72b6\u6001") {
                    if (row.value == "\u68c0\u6d4b\u4e2d\u2026") {
                        itemBinding.tvReportValue.text = "\u68c0\u6d4b\u4e2d\u2026"
                        itemBinding.tvReportValue.setTextColor(
                            ContextCompat.getColor(this, R.color.j4_text_muted),
                        )
                        itemBinding.progressReportRow.visibility = View.VISIBLE
                    } else {
                        itemBinding.tvReportValue.text = row.value
                        itemBinding.tvReportValue.setTextColor(
                            ContextCompat.getColor(this, resolveJailbreakTextColor(row.value)),
                        )
                        itemBinding.progressReportRow.visibility = View.GONE
                    }
                    // Kept so the probe result can be written into this view later without a
                    // re-render.
                    jailbreakRowBinding = itemBinding
                } else {
                    itemBinding.tvReportValue.text = row.value
                    itemBinding.progressReportRow.visibility = View.GONE
                }
            }
            binding.layoutDeviceReportRows.addView(itemBinding.root)
        }
    }

    private fun applyFilter(rawQuery: String) {
        // Before loading finishes there are no rows. empty = false keeps the "no matches" message
        // hidden during loading.
        if (allRows.isEmpty()) {
            renderRows(emptyList())
            updateFilterState(rawQuery, 0, empty = false)
            return
        }
        val query = rawQuery.trim()
        val filtered = if (query.isBlank()) allRows else filterRows(query)
        // Only non-header rows count toward the match number.
        val displayedItems = filtered.count { !it.isSectionHeader() }
        renderRows(filtered)
        updateFilterState(query, displayedItems, empty = query.isNotBlank() && displayedItems == 0)
        // The re-render replaced the row's views, so the spinner is restored while a probe is
        // still running.
        jailbreakProbeJob?.let { if (it.isActive) setJailbreakRowLoading(true) }
    }

    // A matching header keeps its whole section; otherwise the header is shown once above its first matching item.
    private fun filterRows(query: String): List<DeviceReportRow> = buildList {
        // Example: rows [H1, a, b, H2, c] where only b matches. H1 is held back, a is skipped, and
        // b adds H1 and then b; H2 is held back and c is skipped, giving [H1, b]. Matching rows
        // before any header are added with no header.
        var pendingHeader: DeviceReportRow? = null
        var headerDisplayed = false
        var hasVisibleItem = false
        for (row in allRows) {
            if (row.isSectionHeader()) {
                pendingHeader = row
                headerDisplayed = matchesQuery(row, query)
                // A matching header counts as already shown, so its items are all added without
                // adding the header a second time.
                hasVisibleItem = headerDisplayed
                if (headerDisplayed) add(row)
                continue
            }
            if (!headerDisplayed && !matchesQuery(row, query)) continue
            pendingHeader?.let {
                if (!hasVisibleItem) {
                    add(it)
                    hasVisibleItem = true
                }
            }
            add(row)
        }
    }

    /**
     * Uses the same rule as renderRows and formatReportText: a blank value and a label wrapped in
     * bracket characters.
     */
    private fun DeviceReportRow.isSectionHeader(): Boolean =
        value.isBlank() && label.startsWith("\u3010") && label.endsWith("\u3011")

    private fun updateFilterState(query: String, matchedItemCount: Int, empty: Boolean) {
        // A blank query shows the total number of non-header rows, with a separate text when there
        // are none. A non-blank query shows the match count.
        binding.tvDeviceReportFilterCount.text = if (query.isBlank()) {
            val totalItems = allRows.count { !it.isSectionHeader() }
            if (totalItems > 0) "\u5171 $totalItems \u9879" else "\u5168\u90e8\u5b57\u6bb5"
        } else {
            "\u5339\u914d $matchedItemCount \u9879"
        }
        binding.tvDeviceReportFilterEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        binding.cardDeviceReportRows.visibility = if (empty) View.GONE else View.VISIBLE
    }

    private fun matchesQuery(row: DeviceReportRow, query: String): Boolean =
        row.label.contains(query, ignoreCase = true) ||
            row.value.contains(query, ignoreCase = true)

    private fun copyAllReportText() {
        // Blank text means loadReport has not finished yet.
        if (reportText.isBlank()) {
            toast("\u9a8c\u673a\u8be6\u60c5\u4ecd\u5728\u6574\u7406\u4e2d")
            return
        }
        // If the clipboard service is null, nothing is copied, but the success toast still shows.
        getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(
                ClipData.newPlainText("$reportTitle \u9a8c\u673a\u8be6\u60c5", reportText),
            )
        toast("\u5df2\u590d\u5236\u5168\u90e8\u672c\u5730\u9a8c\u673a\u6570\u636e")
    }

    private fun showScrollTopButton(show: Boolean) {
        val button = binding.fabDeviceReportTop
        // Checking visibility first stops every scroll event from restarting the animation.
        if (show && button.visibility != View.VISIBLE) {
            button.visibility = View.VISIBLE
            button.alpha = 0f
            button.translationY = dp(24).toFloat()
            button.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(180)
                .start()
        } else if (!show && button.visibility == View.VISIBLE) {
            button.animate()
                .alpha(0f)
                .translationY(dp(24).toFloat())
                .setDuration(160)
                .withEndAction {
                    // Hiding happens only when the fade ends. The offset is then reset, although
                    // showing sets its own start offset anyway.
                    button.visibility = View.GONE
                    button.translationY = 0f
                }
                .start()
        }
    }

    /**
     * Converts dp to pixels and rounds, so dp(24) at density 2.75 gives 66.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).roundToInt()

    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * The maps are static, so entries live only as long as the process and are shared by every
     * instance.
     */
    companion object {
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_META = "extra_meta"
        const val EXTRA_REPORT_TOKEN = "extra_report_token"

        // Device info waiting to be shown, keyed by the token passed in the intent.
        val pendingReports = ConcurrentHashMap<String, IosDeviceInfo>()
        data class JailbreakProbeContext(
            val fd: Int,
            val socketPath: String,
            val configDir: String,
            val udidHint: String,
        )
        /**
         * createIntent does not fill this map; loadReport only reads it, under the same token as
         * the report.
         */
        val pendingJailbreakContexts = ConcurrentHashMap<String, JailbreakProbeContext>()

        /**
         * Each call stores the info under a new UUID, so opening the same device twice creates two
         * separate entries. The serial flag is true only when the rawInfo mode value is exactly
         * "serial_line".
         */
        fun createIntent(context: Context, info: IosDeviceInfo): Intent {
            val token = UUID.randomUUID().toString()
            pendingReports[token] = info
            val isSerialLine = info.rawInfo["serial.Mode"] == "serial_line"
            return Intent(context, DeviceReportActivity::class.java).apply {
                putExtra(EXTRA_REPORT_TOKEN, token)
                putExtra(
                    EXTRA_TITLE,
                    DeviceInfoFormatter.bestDeviceTitle(
                        info = info,
                        isSerialMode = isSerialLine,
                    ),
                )
                putExtra(
                    EXTRA_META,
                    "${info.productType} / iOS ${info.productVersion}",
                )
            }
        }
    }
}
