package com.obmelix.android

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewMainActivity : AppCompatActivity(), HomeFragment.Host, QueryFragment.Host, SettingsFragment.Host {
    private enum class AccountLoginStatus {
        LOGGED_IN,
        NOT_LOGGED_IN,
        AUTH_INVALID
    }

    private lateinit var appPrefs: AppPrefs

    private var currentDeviceInfo: IosDeviceInfo? = null
    private var activeConnectionMode: DeviceConnectionMode = DeviceConnectionMode.NONE
    private var currentSerialDetectedDevice: SerialDetectedDevice? = null
    private var serviceList: List<UltraQueryService> = emptyList()
    /**
     * Insertion-ordered, with no duplicate ids.
     */
    private val selectedServiceIds = linkedSetOf<Int>()
    private var queryServicesExpanded = false
    private var accountLoginStatus: AccountLoginStatus? = null
    private var queryResults: List<UltraQueryQueryResult> = emptyList()
    private var showRawQueryResults = false
    private var isQuerySubmitting = false
    private var querySubmitJob: Job? = null
    private var queryRequestGeneration = 0L
    private var templateList: List<UltraQueryTemplate> = emptyList()
    private var lastAutoSubmittedIdentifier: String? = null
    private var queryIdentifierDraft: String? = null

    private fun formatSerialBuiltInMergedBody(
        detected: SerialDetectedDevice,
        base: UltraDeviceBaseInfo,
        optimizedName: String
    ): String {
        // This is null when no device info is present. Every lookup below then falls back to base,
        // and "不能获取" is treated as absent.
        val f = currentDeviceInfo?.let { DeviceInfoFormatter.buildStructuredDetails(it) }
        
        // 1. 设备区域：优先取结构化详情中的销售地区，其次基础区域信息
        val regionName = firstMeaningful(
            f?.get("销售地区")?.takeIf { it != "不能获取" },
            base.regionInfo
        )

        // 2. 设备名称：按序列号长度 12 与 10 长度返回不同结果 
        val deviceName = when {
            optimizedName.isNotBlank() -> optimizedName
            !detected.hasSerialNumber -> detected.iBootModel
            detected.serialNumber.length == 10 -> {
                // 对于长度为10的序列号，使用设备型号
                f?.get("设备型号")?.takeIf { it != "不能获取" }
                ?: base.deviceModel.ifBlank { detected.iBootModel }
            }
            // Serial lengths other than 10 or 12 fall to iBootModel.
            detected.serialNumber.length == 12 -> {
                // 对于长度为12的序列号,使用格式 设备型号 + 外壳颜色 + 总容量
                val parts = mutableListOf<String>()
                
                // 设备型号 (deviceModel)
                val model = f?.get("设备型号")?.takeIf { it != "不能获取" } ?: base.deviceModel
                // Placeholder model names are never shown as the model.
                if (model.isNotBlank() && model != "串口识别设备" && model != "工程线识别设备") {
                    parts.add(model)
                }
                
                // 外壳颜色 (extend.DeviceEnclosureColor)
                val color = f?.get("外壳颜色")?.takeIf { it != "不能获取" }
                    ?: (base.raw["extend.DeviceEnclosureColor"] as String?)
                if (!color.isNullOrBlank()) {
                    parts.add(color)
                }
                
                // 总容量 (extend.TotalDiskCapacity)
                val capacity = f?.get("总容量")?.takeIf { it != "不能获取" }
                    ?: (base.raw["extend.TotalDiskCapacity"] as String?)
                if (!capacity.isNullOrBlank()) {
                    parts.add(capacity)
                }
                
                // If model, color and capacity all come up empty, iBootModel is used.
                if (parts.isNotEmpty()) parts.joinToString(" ") else detected.iBootModel
            }
            else -> detected.iBootModel
        }

        val sb = StringBuilder()
        sb.appendLine("工程线识别：基础信息（免费）")

        // This is empty when optimizedName is set, so fixedDeviceName is then always
        // optimizedName.
        val productName = if (optimizedName.isNotBlank()) "" else
            (f?.get("产品名称")?.takeIf { it != "不能获取" } ?: base.deviceName)

        // 产品名称有效且未包含在设备名称中时，以产品名称替换设备名称
        val fixedDeviceName = when {
            optimizedName.isNotBlank() -> optimizedName
            // This avoids duplication. "iPhone 13 Blue 128GB" already contains "iPhone 13", so it
            // is kept unchanged.
            productName.isNotBlank() && productName != "串口识别设备" && productName != "工程线识别设备" &&
                !deviceName.contains(productName) -> productName
            else -> deviceName
        }
        val finalStorage = DeviceInfoFormatter.beautifyStorage(
            firstMeaningful(
                f?.get("总容量"),
                base.raw["extend.TotalDiskCapacity"] as String?,
                base.raw["storage_capacity"] as String?
            )
        ) ?: ""
        
        val colorCN = firstMeaningful(
            f?.get("外壳颜色"),
            base.raw["extend.DeviceEnclosureColor"] as String?,
            base.raw["device_color"] as String?
        )
        
        sb.appendLine(
            "设备型号：${
                DeviceInfoFormatter.assembleDeviceModelLine(
                    fixedDeviceName,
                    finalStorage,
                    colorCN,
                    regionName,
                    currentDeviceInfo?.productType
                )
            }"
        )
        sb.append("系统版本：${detected.iBootVersion}")
        // A version in parentheses appears only when it differs from iBootVersion, as in "iOS
        // 17（17.1 21B74）".
        val sv = base.softVer.ifBlank { f?.get("固件版本")?.takeIf { it != "不能获取" && it != detected.iBootVersion } ?: "" }
        if (sv.isNotBlank() && sv != detected.iBootVersion) {
            sb.append("（$sv")
            if (base.buildVer.isNotBlank()) sb.append(" ${base.buildVer}")
            sb.append("）")
        }
        sb.appendLine()
        sb.appendLine("型号号码：CPFM:${detected.cpfm}")
        sb.appendLine()

        sb.appendLine("工程线识别：运营商（免费）")
        sb.append("不支持免费查询")
        // trim drops the trailing newline.
        return sb.toString().trim()
    }

    private fun syncTemplatesOnly(showToast: Boolean = true) {
        if (appPrefs.fullDomainUrl.isBlank() || appPrefs.userToken.isBlank()) {
            if (showToast) toast("请先完成账户同步")
            return
        }
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { loadTemplateResult(this@NewMainActivity) }
            }
            if (result.isSuccess) {
                // A success always carries a value, so the default is never used.
                applyTemplateList(result.getOrDefault(templateList), true)
                renderAllStates()
                if (showToast) toast("模板已同步")
            } else {
                // The states are re-rendered on failure too.
                renderAllStates()
                if (showToast) toast("模板同步失败")
            }
        }
    }

    private fun submitSelectedQueries(triggeredAutomatically: Boolean) {
        if (isQuerySubmitting) return
        // A recycle device on the serial line is never queried. Only a manual submit shows its
        // notice; an automatic trigger returns silently.
        if (activeConnectionMode == DeviceConnectionMode.SERIAL_LINE && currentSerialDetectedDevice?.isRecycleDevice == true) {
            if (!triggeredAutomatically) toast(currentSerialDetectedDevice?.recycleNotice ?: "此设备无法查询,但是联系管理员询价!")
            return
        }
        // The typed draft wins over the identifier read from the device. The result is normalized
        // again so the device fallback goes through the same normalization.
        val identifier = normalizedIdentifierValue(queryIdentifierDraft).ifBlank {
            currentDeviceInfo?.let { DeviceInfoFormatter.resolveBestIdentifier(it) }.orEmpty()
        }.let(::normalizedIdentifierValue)
        // The "不能获取" placeholder counts as no identifier.
        if (identifier.isBlank() || identifier == "不能获取") {
            if (!triggeredAutomatically) toast("请先连接设备或手动输入序列号/IMEI")
            return
        }
        // The checks run in a fixed order: site, token, then login state. Only a manual submit
        // shows a toast and jumps to settings.
        if (appPrefs.fullDomainUrl.isBlank()) {
            if (!triggeredAutomatically) {
                toast("请先在设置页完成站点配置")
                selectTab(MainTab.SETTINGS)
            }
            return
        }
        if (appPrefs.userToken.isBlank()) {
            if (!triggeredAutomatically) {
                toast("当前未登录，请前往“我的”登录账号后再查询")
                selectTab(MainTab.SETTINGS)
            }
            return
        }
        // Only AUTH_INVALID blocks here. A null status, meaning not yet checked, still lets the
        // query through.
        if (accountLoginStatus == AccountLoginStatus.AUTH_INVALID) {
            if (!triggeredAutomatically) {
                toast("当前账号登录已失效，请前往“我的”重新登录")
                selectTab(MainTab.SETTINGS)
            }
            return
        }

        // This filters serviceList rather than mapping the ids. Selected ids with no matching
        // service are dropped, and the order follows serviceList.
        val selectedServices = serviceList.filter { selectedServiceIds.contains(it.id) }
        if (selectedServices.isEmpty()) {
            if (!triggeredAutomatically) {
                queryServicesExpanded = true
                renderAllStates()
                toast("请点击查询项目进行选中")
            }
            return
        }

        // The flag is set before the launch so the guard at the top rejects a second call made
        // while this one runs.
        isQuerySubmitting = true
        adoptRecognizedIdentifier(identifier)
        queryResults = emptyList()
        showRawQueryResults = false
        renderAllStates()
        selectTab(MainTab.QUERY)
        // This is recorded for manual submits too.
        lastAutoSubmittedIdentifier = identifier
        // This is the generation value at launch time, handed to the coroutine.
        val requestGeneration = queryRequestGeneration
        // Any previous job is cancelled before the reference is replaced.
        querySubmitJob?.cancel()
        querySubmitJob = lifecycleScope.launch {
            runSelectedQueries(
                requestGeneration = requestGeneration,
                triggeredAutomatically = triggeredAutomatically,
                identifier = identifier,
                selectedServices = selectedServices
            )
        }
    }
}
