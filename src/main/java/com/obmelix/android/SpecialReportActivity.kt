/*
 * Shows a device report chosen by a token and a report type passed as intent extras. createIntent
 * writes the two extras that onCreate reads back. onCreate looks the device up in
 * DeviceReportActivity.pendingReports and closes the screen when there is no entry. setupUI builds
 * the rows with SpecialReportFormatter, keeps them in reportRows, renders them and wires the
 * buttons. The copy action reuses that same stored list.
 */
package com.obmelix.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.obmelix.android.databinding.ActivitySpecialReportBinding
import com.obmelix.android.databinding.ItemSpecialReportRowBinding

class SpecialReportActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySpecialReportBinding
    /**
     * Stays empty until setupUI runs, so the clipboard text always matches the rows on screen.
     */
    private var reportRows: List<SpecialReportRow> = emptyList()

    companion object {
        // The extra keys must match those read in onCreate. The type is stored by its enum name so
        // that valueOf can parse it back.
        fun createIntent(context: Context, token: String, type: SpecialReportType): Intent {
            return Intent(context, SpecialReportActivity::class.java).apply {
                putExtra("extra_token", token)
                putExtra("extra_type", type.name)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySpecialReportBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing token becomes "". It is then looked up like any other key, and an absent entry
        // ends the activity.
        val token = intent.getStringExtra("extra_token") ?: ""
        // valueOf throws for a missing or unknown name, for example "" from an absent extra. In
        // that case the report falls back to CUSTOMER.
        val type = try {
            SpecialReportType.valueOf(intent.getStringExtra("extra_type") ?: "")
        } catch (e: Exception) {
            SpecialReportType.CUSTOMER
        }
        val device = DeviceReportActivity.pendingReports[token]
        if (device == null) {
            finish()
            return
        }

        setupUI(type, device)
    }

    private fun setupUI(type: SpecialReportType, device: IosDeviceInfo) {
        val prefs = AppPrefs(this)
        // Only the customer report takes this flag. The maintenance builder receives just the
        // device.
        val isTokenBlank = prefs.userToken.isBlank()

        // 设置标题
        binding.tvTitle.text = when (type) {
            SpecialReportType.CUSTOMER -> "客户验机报告"
            SpecialReportType.MAINTENANCE -> "维修专用报告"
        }

        // 生成报告行
        reportRows = when (type) {
            SpecialReportType.CUSTOMER -> SpecialReportFormatter.buildCustomerReport(device, isTokenBlank)
            SpecialReportType.MAINTENANCE -> SpecialReportFormatter.buildMaintenanceReport(device)
        }
        renderRows(reportRows)

        // 按钮
        binding.btnBack.setOnClickListener { finish() }
        binding.btnCopy.setOnClickListener { copyReportToClipboard() }
    }

    private fun renderRows(rows: List<SpecialReportRow>) {
        val inflater = LayoutInflater.from(this)
        rows.forEach { row ->
            val rowBinding = ItemSpecialReportRowBinding.inflate(inflater, binding.layoutRows, false)
            rowBinding.tvReportLabel.text = "${row.label}:"
            rowBinding.tvReportValue.text = row.value

            // 状态颜色和图标
            when (row.status) {
                SpecialReportStatus.SUCCESS -> {
                    rowBinding.tvReportValue.setTextColor(ContextCompat.getColor(this, R.color.j4_success))
                    rowBinding.ivReportStatus.visibility = View.VISIBLE
                    rowBinding.ivReportStatus.setImageResource(R.drawable.ic_status_check)
                }
                SpecialReportStatus.ERROR -> {
                    rowBinding.tvReportValue.setTextColor(ContextCompat.getColor(this, R.color.j4_error))
                    rowBinding.ivReportStatus.visibility = View.VISIBLE
                    rowBinding.ivReportStatus.setImageResource(R.drawable.ic_status_error)
                }
                SpecialReportStatus.UNKNOWN -> {
                    rowBinding.tvReportValue.setTextColor(ContextCompat.getColor(this, R.color.j4_text_muted))
                    rowBinding.ivReportStatus.visibility = View.GONE
                }
                else -> {
                    rowBinding.tvReportValue.setTextColor(ContextCompat.getColor(this, R.color.j4_text))
                    rowBinding.ivReportStatus.visibility = View.GONE
                }
            }

            // 标题行（报告标题）
            if (row.label.contains("报告") && row.value.isEmpty()) {
                rowBinding.tvReportLabel.textSize = 18f
                rowBinding.tvReportLabel.setTextColor(ContextCompat.getColor(this, R.color.j4_primary))
                rowBinding.tvReportLabel.text = row.label
                // This edits the params produced by inflating against layoutRows, so the label
                // spans the full row width.
                rowBinding.tvReportLabel.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                rowBinding.tvReportValue.visibility = View.GONE
            }

            binding.layoutRows.addView(rowBinding.root)
        }
    }

    private fun copyReportToClipboard() {
        // A label "A" with value "B" gives the line "A: B". Heading rows give the label followed
        // by ": " with nothing after it.
        val text = reportRows.joinToString("\n") { "${it.label}: ${it.value}" }
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Report", text))
        Toast.makeText(this, "报告已复制到剪贴板", Toast.LENGTH_SHORT).show()
    }
}
