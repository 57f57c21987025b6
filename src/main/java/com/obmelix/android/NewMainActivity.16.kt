package com.obmelix.android

import android.content.Intent
import android.text.method.LinkMovementMethod
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NewMainActivity : AppCompatActivity(), HomeFragment.Host, QueryFragment.Host, SettingsFragment.Host {

    private enum class AccountLoginStatus {
        LOGGED_IN,
        NOT_LOGGED_IN,
        AUTH_INVALID
    }

    internal lateinit var appPrefs: AppPrefs

    private lateinit var activeConnectionMode: DeviceConnectionMode
    private var currentDeviceInfo: IosDeviceInfo? = null
    private var currentSerialDetectedDevice: SerialDetectedDevice? = null
    private var serviceList: List<UltraQueryService> = emptyList()
    private val selectedServiceIds: LinkedHashSet<Int> = linkedSetOf()
    private var isAccountSyncing: Boolean = false
    private lateinit var accountLoginStatus: AccountLoginStatus
    private var lastAccountOfflineToastAtMs: Long = 0L

    internal var queryResults: List<UltraQueryQueryResult> = emptyList()
    private var builtInMergedQueryResult: UltraQueryQueryResult? = null
    private var templateList: List<UltraQueryTemplate> = emptyList()
    private var builtInLookupJob: Job? = null
    private var lastAutoSubmittedIdentifier: String? = null
    private var lastAutoPrintedDedupKey: String? = null
    private var showRawQueryResults: Boolean = false
    internal var querySubmitJob: Job? = null
    internal var isQuerySubmitting: Boolean = false
    internal var queryRequestGeneration: Long = 0L
    private lateinit var queryIdentifierDraft: String
    private lateinit var activeBuiltInLookupKey: String
    private lateinit var lastFinishedBuiltInLookupKey: String

    private lateinit var printerManagerLauncher: ActivityResultLauncher<Intent>

    private fun maybeAutoSubmitQuery(info: IosDeviceInfo) {
        // Devices on a serial line that report themselves as recycle devices are never
        // auto-queried.
        if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE) {
            val serialDevice = currentSerialDetectedDevice
            if (serialDevice?.isRecycleDevice() == true) {
                return
            }
        }
        if (!appPrefs.autoQueryEnabled) {
            return
        }
        val udid = normalizedIdentifierValue(DeviceInfoFormatter.resolveBestIdentifier(info))
        // A blank identifier, the placeholder string, or the identifier already handled ends the
        // check, so each identifier is auto-submitted at most once until a different one arrives.
        if (udid.isBlank() || udid == "不能获取" || udid == lastAutoSubmittedIdentifier) {
            return
        }
        // When the server, token, login state or service selection is not usable, the identifier
        // is still recorded as handled. This stops later calls from retrying it, and it lets the
        // auto-print check below pass its "already submitted" condition.
        if (appPrefs.fullDomainUrl.isBlank() || appPrefs.userToken.isBlank() || accountLoginStatus == AccountLoginStatus.AUTH_INVALID || serviceList.isEmpty() || selectedServiceIds.isEmpty()) {
            lastAutoSubmittedIdentifier = udid
            renderAllStates()
            return
        }
        lifecycleScope.launch {
            delay(180)
            adoptRecognizedIdentifier(udid)
            submitSelectedQueries(triggeredAutomatically = true)
        }
    }

    private fun maybeAutoPrintLabel() {
        if (!appPrefs.autoPrintEnabled) {
            return
        }

        // The typed draft wins over the connected device's identifier. The fallback is normalized
        // again on the next line.
        val rawIdentifier = normalizedIdentifierValue(queryIdentifierDraft)
            .ifBlank {
                currentDeviceInfo?.let(DeviceInfoFormatter::resolveBestIdentifier).orEmpty()
            }
        val udid = normalizedIdentifierValue(rawIdentifier)

        if (udid.isBlank() || udid == "不能获取") {
            logi("[自动打印] 已退出：标识符无效 ($udid)")
            return
        }

        // The connection mode is part of the key, so the same identifier seen through another mode
        // prints again.
        val dedupKey = "$activeConnectionMode|$udid"
        if (dedupKey == lastAutoPrintedDedupKey) {
            return
        }

        // Auto print needs some data; any one of device info, the built-in result or network
        // results is enough.
        if (currentDeviceInfo == null && builtInMergedQueryResult == null && queryResults.isEmpty()) {
            logi("[自动打印] 已退出：没有可打印的数据")
            return
        }

        logi("[自动打印] 开始检查触发条件... (标识符: $udid)")

        // 检查异步任务
        if (builtInLookupJob?.isActive == true) {
            logi("[自动打印] 已退出：内置信息查询任务仍在运行中")
            return
        }
        if (isQuerySubmitting || querySubmitJob?.isActive == true) {
            logi("[自动打印] 已退出：网络查询正在进行中 (isQuerySubmitting=$isQuerySubmitting, querySubmitJob.isActive=${querySubmitJob?.isActive})")
            return
        }

        // With auto query on, printing waits until this identifier has been submitted or marked as
        // handled, so the label carries the query results.
        if (appPrefs.autoQueryEnabled && udid != lastAutoSubmittedIdentifier) {
            logi("[自动打印] 已退出：自动查询已开启，但尚未提交。当前=$udid，上次提交=$lastAutoSubmittedIdentifier")
            return
        }

        val snapshot = CtPrinterManager.currentSnapshot()
        if (!snapshot.connected || !snapshot.verified) {
            logi("[自动打印] 已退出：蓝牙打印机未连接或未完成验证 (connected=${snapshot.connected}, verified=${snapshot.verified})")
            return
        }

        logi("[自动打印] 条件均已满足，准备生成打印位图...")

        val template = resolveSelectedTemplate()
        val renderModel = buildLabelRenderModel()
        val bitmap = LabelTemplateRenderer.renderPrintBitmap(template, renderModel)
        if (bitmap == null) {
            loge("[自动打印] 异常退出：生成打印位图失败 (bitmap == null)")
            return
        }

        // The key is stored before sending, so a failed print is not retried automatically for the
        // same key.
        lastAutoPrintedDedupKey = dedupKey
        logi("[自动打印] 位图生成成功，正在下发打印指令...")
        val (widthMm, heightMm) = LabelTemplateRenderer.resolveTemplateSizeMm(template)
        val result = CtPrinterManager.printBitmap(bitmap, widthMm, heightMm)
        if (result.isSuccess) {
            logi("[自动打印] 标签打印指令已成功发送！")
            toast("已自动打印标签")
        } else {
            loge("[自动打印] 标签打印指令发送失败！异常: ${result.exceptionOrNull()?.message}")
        }
    }

    private fun handlePrintAction() {
        // Manual printing needs device info or network results; the built-in merged result alone
        // is not enough, unlike auto print.
        if (currentDeviceInfo == null && queryResults.isEmpty()) {
            toast("没有可打印的设备信息，请先连接设备或完成查询")
            return
        }

        val snapshot = CtPrinterManager.currentSnapshot()

        if (snapshot.connected && snapshot.verified) {
            val template = resolveSelectedTemplate()
            val bitmap = LabelTemplateRenderer.renderPrintBitmap(template, buildLabelRenderModel())
            if (bitmap == null) {
                toast("当前模板预览生成失败，无法打印")
                return
            }
            val (widthMm, heightMm) = LabelTemplateRenderer.resolveTemplateSizeMm(template)
            val result = CtPrinterManager.printBitmap(bitmap, widthMm, heightMm)
            toast(if (result.isSuccess) "打印任务已发送" else (result.exceptionOrNull()?.message ?: "打印失败"))
        } else {
            // The hint depends on whether a printer was ever chosen; the manager page opens in
            // both cases.
            if (appPrefs.selectedPrinterName.isBlank()) {
                toast("请先前往打印机管理页面选择并连接打印机")
            } else {
                toast("打印机尚未连接完成，请先前往打印机管理页面确认连接")
            }
            printerManagerLauncher.launch(PrinterManagerActivity.createIntent(this))
        }
    }

    private fun handleLogout() {
        UltraQueryLoginActivity.clearWebLoginSession()
        appPrefs.clearLogin()
        accountLoginStatus = AccountLoginStatus.NOT_LOGGED_IN
        isAccountSyncing = false
        lastAccountOfflineToastAtMs = 0L
        builtInLookupJob?.cancel()
        builtInLookupJob = null
        querySubmitJob?.cancel()
        querySubmitJob = null
        isQuerySubmitting = false
        // Bumping the generation marks any request started before logout as older than the current
        // one.
        queryRequestGeneration += 1L
        builtInMergedQueryResult = null
        activeBuiltInLookupKey = ""
        lastFinishedBuiltInLookupKey = ""
        // After logout only the first default template is kept. This throws if the default list is
        // empty.
        templateList = listOf(UltraQueryTemplateCache.defaultTemplates().first())
        appPrefs.clearCachedTemplates()
        queryResults = emptyList()
        showRawQueryResults = false
        renderAllStates()
        toast("已退出登录")
    }

    private fun applyTemplateList(
        templates: List<UltraQueryTemplate>,
        persist: Boolean
    ) {
        // An empty list falls back to all default templates.
        templateList = templates.ifEmpty { UltraQueryTemplateCache.defaultTemplates() }
        if (persist) {
            UltraQueryTemplateCache.save(appPrefs, templateList)
        }
        val savedTemplate = appPrefs.selectedTemplateName
        // A saved template name that no longer exists is replaced by the first template's name, or
        // by an empty string if the list is empty.
        if (templateList.none { it.name == savedTemplate }) {
            appPrefs.selectedTemplateName = templateList.firstOrNull()?.name.orEmpty()
        }
    }

    private fun templateDisplayName(templateName: String): String {
        return templateList.firstOrNull { it.name == templateName }?.displayName
            ?: templateName.ifBlank { "系统模板(内置)" }
    }

    /**
     * Flattens HTML into one ticker line, e.g. "<p>a</p>\n<p>b</p>" becomes "a b".
     */
    private fun String.toAnnouncementTickerText(): String {
        return HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)
            .toString()
            .replace('\u00A0', ' ')
            .replace(Regex("""\s+"""), " ")
            .trim()
    }

    private fun showAnnouncementDialog(noticeHtml: String) {
        val messageView = layoutInflater.inflate(android.R.layout.simple_list_item_1, null)
            .findViewById<TextView>(android.R.id.text1)
        messageView.text = HtmlCompat.fromHtml(noticeHtml, HtmlCompat.FROM_HTML_MODE_COMPACT)
        messageView.setTextColor(getColor(R.color.j4_text))
        messageView.textSize = 15f
        messageView.setLineSpacing(0f, 1.24f)
        // Padding values are raw pixels, not dp.
        messageView.setPadding(24, 24, 24, 24)
        // Makes links inside the notice tappable.
        messageView.movementMethod = LinkMovementMethod.getInstance()
        val scrollView = ScrollView(this).apply {
            addView(messageView)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("公告")
            .setView(scrollView)
            .setPositiveButton("知道了", null)
            .show()
    }

}
