package com.obmelix.android

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewMainActivity :
    AppCompatActivity(),
    HomeFragment.Host,
    QueryFragment.Host,
    SettingsFragment.Host {

    companion object

    lateinit var appPrefs: AppPrefs

    private var activeConnectionMode: DeviceConnectionMode? = null
    private var activeSerialBaseLookupKey: String = ""
    private var activeBuiltInLookupKey: String = ""
    private var lastFinishedBuiltInLookupKey: String = ""
    private var builtInLookupJob: Job? = null

    private var currentBaseInfo: UltraDeviceBaseInfo? = null
    private var currentLockInfo: UltraDeviceLockInfo? = null
    private var currentDeviceInfo: IosDeviceInfo? = null
    private var currentSerialDetectedDevice: SerialDetectedDevice? = null
    private var builtInMergedQueryResult: UltraQueryQueryResult? = null
    private fun maybeAutoFetchSerialBuiltInDeviceInfo(usbDeviceInfo: IosDeviceInfo, force: Boolean) {
        val baseUrl = appPrefs.fullDomainUrl.trim()
        val token = appPrefs.userToken.trim()
        val serialDetected = currentSerialDetectedDevice
        // Without a URL, token or detected serial device, any running lookup is cancelled and all
        // lookup keys are reset, so nothing stale is kept or shown.
        if (baseUrl.isBlank() || token.isBlank() || serialDetected == null) {
            builtInLookupJob?.cancel()
            builtInLookupJob = null
            builtInMergedQueryResult = null
            activeBuiltInLookupKey = ""
            lastFinishedBuiltInLookupKey = ""
            renderAllStates()
            return
        }

        // The key covers the server URL, the last 12 token characters and the device's request
        // key, so a change to any of them starts a new lookup.
        val lookupKey = listOf("serial", baseUrl, token.takeLast(12), serialDetected.requestKey()).joinToString("|")
        // Unless forced, a lookup already running or already finished for the same key is not
        // repeated.
        if (!force && (lookupKey == activeBuiltInLookupKey || lookupKey == lastFinishedBuiltInLookupKey)) {
            return
        }

        // The previous job is cancelled before the keys change, so at most one serial lookup is in
        // flight.
        builtInLookupJob?.cancel()
        activeBuiltInLookupKey = lookupKey
        activeSerialBaseLookupKey = lookupKey
        val fallbackBase = UltraDeviceBaseInfo.fallbackFromSerial(serialDetected)
        // A placeholder built from the serial fallback is rendered before the network call, so the
        // user sees something while it runs.
        builtInMergedQueryResult = buildBuiltInMergedResult(
            body = formatSerialBuiltInMergedBody(
                detected = serialDetected,
                base = fallbackBase
            ),
            statusText = "识别中",
            isSuccess = true,
            shouldPoll = true
        )
        renderAllStates()

        builtInLookupJob = lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    repositoryWithCredentials(
                        baseUrl = baseUrl,
                        token = token,
                        paymentMode = appPrefs.paymentMode,
                        marketWeightDefaults = appPrefs.marketWeightDefaults
                    ).queryBaseInfoBySerialCode(
                        sn = serialDetected.serialNumber,
                        pid = serialDetected.pid
                    )
                }
            }

            // The IO call can finish after a newer lookup has started or the connection mode has
            // changed; a result whose key is no longer active is dropped so it cannot overwrite
            // the newer state.
            if (activeBuiltInLookupKey != lookupKey || activeConnectionMode != DeviceConnectionMode.SERIAL_LINE) {
                return@launch
            }

            // A thrown error and an empty response are handled alike: both leave queriedBase null
            // and fall back to serial-derived info.
            val queriedBase = result.getOrNull()?.takeIf { it.hasMeaningfulContent() }
            queriedBase
                ?.fiveCodeMatch
                ?.let { match ->
                    if (currentDeviceInfo?.udid == usbDeviceInfo.udid) {
                        currentDeviceInfo = currentDeviceInfo?.copy(fiveCodeMatch = match)
                        logi("USB 直连五码匹配集成结果: ${match.status}")
                    }
                }
            // Carry the queried name and region into the raw info of the same device
            if (queriedBase != null && currentDeviceInfo?.udid == usbDeviceInfo.udid) {
                val rawInfo = currentDeviceInfo!!.rawInfo.toMutableMap()
                if (queriedBase.deviceName.isNotBlank()) {
                    rawInfo["query.DeviceName"] = queriedBase.deviceName
                }
                if (queriedBase.regionInfo.isNotBlank()) {
                    rawInfo["query.RegionInfo"] = queriedBase.regionInfo
                }
                currentDeviceInfo = currentDeviceInfo!!.copy(rawInfo = rawInfo)
            }
            val baseInfo = queriedBase ?: UltraDeviceBaseInfo.fallbackFromSerial(serialDetected)
            currentDeviceInfo = buildSerialDeviceInfo(
                detected = serialDetected,
                baseInfo = baseInfo
            )
            currentBaseInfo = baseInfo
            // The serial lookup yields no lock info, so any earlier lock result is cleared.
            currentLockInfo = null
            // Only a meaningful result marks the key finished; a fallback-only result leaves it
            // unset, so the next call for this device queries again.
            if (baseInfo.hasMeaningfulContent()) {
                lastFinishedBuiltInLookupKey = lookupKey
            }
            activeBuiltInLookupKey = ""
            activeSerialBaseLookupKey = ""
            refreshBuiltInIdentificationResult()
        }
    }

    private fun buildBuiltInMergedLoadingResult(message: String): UltraQueryQueryResult {
        val body = "${message}…\n\n正在尝试读取设备型号、版本及硬件参数...\n正在检测网络锁与运营商状态..."
        return UltraQueryQueryResult(
            -9100,
            "内置识别",
            "",
            "processing",
            "识别中",
            message,
            "",
            body,
            "",
            true,
            true
        )
    }

    private fun buildBuiltInMergedResult(
        body: String,
        statusText: String,
        isSuccess: Boolean,
        shouldPoll: Boolean
    ): UltraQueryQueryResult {
        // The same body fills both text fields of the result.
        return UltraQueryQueryResult(
            -9100,
            "内置识别",
            "",
            if (isSuccess) "completed" else "abnormal",
            statusText,
            "内置识别已完成",
            body,
            body,
            "",
            isSuccess,
            shouldPoll
        )
    }

    private fun formatUsbBuiltInMergedBody(
        base: UltraDeviceBaseInfo,
        lock: UltraDeviceLockInfo?,
        lockNote: String,
        optimizedName: String = ""
    ): String {
        val info = currentDeviceInfo
        val raw = base.raw
        
        // 尝试从结构化详情中获取更准确的物理信息 (如外壳颜色、销售信息)
        val details = info?.let { DeviceInfoFormatter.buildStructuredDetails(it) }

        // Sources are tried in order and the first meaningful value wins.
        val storage = DeviceInfoFormatter.beautifyStorage(
            firstMeaningful(
                raw["extend.TotalDiskCapacity"],
                raw["storage_capacity"],
                info?.storageTotal
            )
        ).orEmpty()

        val colorStr = firstMeaningful(
            details?.get("外壳颜色"),
            raw["extend.DeviceEnclosureColor"],
            raw["device_color"]
        )

        val region = firstMeaningful(
            details?.get("销售地区"),
            base.regionInfo
        )

        return buildString {
            append("USB识别：基础信息（免费）").append('\n')

            append("设备型号 ：")
            // A non-blank optimized name replaces the base device name.
            val finalName = optimizedName.ifBlank { base.deviceName }
            val assembledLine = DeviceInfoFormatter.assembleDeviceModelLine(
                rawName = finalName,
                storage = storage,
                color = colorStr,
                regionInfo = region,
                productType = info?.productType
            )
            append(assembledLine)

            append('\n').append("系统版本：").append(base.softVer)
            // A build version is added in brackets only when present, e.g. "17.2 (21C62)".
            if (base.buildVer.isNotBlank()) {
                append(" (").append(base.buildVer).append(")")
            }

            append('\n').append("型号号码：")
            val mn = firstMeaningful(
                details?.get("销售型号"),
                raw["extend.ModelNumber"],
                raw["base.ModelNumber"],
                raw["model_number"],
                raw["mpn"]
            )
            if (mn.isBlank().not()) {
                append(mn)
                // The region is appended only when the model number does not already contain it.
                if (region.isBlank().not() && mn.contains(region).not()) {
                    append(" ").append(region)
                }
            } else {
                // With no model number the region stands in, or "未知" when that is blank too.
                append(region.ifBlank { "未知" })
            }

            val batStatus = details?.get("电池寿命")
            val cycles = details?.get("充电次数")
            
            val batHealth = firstMeaningful(batStatus, raw["battery_health"], raw["battery_efficiency"], info?.batteryInfo)
                .let { if (it.contains("%")) it.substringBefore("%") + "%" else it }

            val cycleCount = firstMeaningful(cycles, raw["battery_cycle_count"], raw["cycle_count"], raw["extend.BatteryCycleCount"])

            if (batHealth.isNotBlank()) {
                append('\n').append("电池效率：").append(batHealth)
                // The cycle count is shown only alongside a battery health value.
                if (cycleCount.isBlank().not()) {
                    append("       充电次数：").append(cycleCount).append("次")
                }
            }
            append('\n').append('\n').append("USB识别：运营商（免费）").append('\n')
            append("序列号：").append(
                firstMeaningful(
                    raw["extend.SerialNumber"],
                    raw["serial_number"],
                    info?.serialNumber
                )
            )
            append('\n').append("IMEI：").append(
                firstMeaningful(
                    raw["extend.InternationalMobileEquipmentIdentity"],
                    raw["imei"],
                    info?.imei
                )
            )
            val imei2 = firstMeaningful(
                raw["extend.InternationalMobileEquipmentIdentity2"],
                raw["imei2"]
            )
            if (imei2.isBlank().not()) {
                append('\n').append("IMEI2：").append(imei2)
            }

            // Lock info takes priority; otherwise lockNote fills both lines, and with neither,
            // both lines are omitted.
            if (lock != null) {
                append('\n').append("网络锁：").append(
                    lock.lockSimLock.ifBlank { "未知" }
                )
                append('\n').append("运营商：").append(lock.lockCarrier.ifBlank { "" })
            } else if (lockNote.isBlank().not()) {
                append('\n').append("网络锁：").append(lockNote)
                append('\n').append("运营商：").append(lockNote)
            }
        }.trim()
    }

}
