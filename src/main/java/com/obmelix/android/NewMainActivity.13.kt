package com.obmelix.android

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewMainActivity : AppCompatActivity(), HomeFragment.Host, QueryFragment.Host, SettingsFragment.Host {

    companion object

    private var currentDeviceInfo: IosDeviceInfo? = null
    private var currentBaseInfo: UltraDeviceBaseInfo? = null
    private var currentLockInfo: UltraDeviceLockInfo? = null
    private lateinit var appPrefs: AppPrefs

    private var activeSerialBaseLookupKey: String = ""
    private var activeBuiltInLookupKey: String = ""
    private var lastFinishedBuiltInLookupKey: String = ""
    private var builtInMergedQueryResult: UltraQueryQueryResult? = null
    private var builtInLookupJob: Job? = null

    private fun maybeAutoFetchBuiltInDeviceInfo(
        deviceInfo: IosDeviceInfo,
        forceRefresh: Boolean,
        skipPartialCheck: Boolean = false
    ) {
        // 检测设备数据是否完整
        if (!skipPartialCheck && isDeviceInfoPartial(deviceInfo)) {
            logi("内置识别：检测到设备数据不完整，跳过接口调用 fetchDeviceBaseInfoByDeviceInfo，等待增量轮询完成")
            return
        }

        val fullDomainUrl = appPrefs.fullDomainUrl.trim()
        val userToken = appPrefs.userToken.trim()
        // Without a site or token, all lookup state is reset so the screen shows nothing stale.
        if (fullDomainUrl.isBlank() || userToken.isBlank()) {
            logi("内置识别：未登录或未配置站点，跳过请求 (domain=${fullDomainUrl.isNotBlank()}, token=${userToken.isNotBlank()})")
            builtInLookupJob?.cancel()
            builtInLookupJob = null
            builtInMergedQueryResult = null
            activeBuiltInLookupKey = ""
            lastFinishedBuiltInLookupKey = ""
            renderAllStates()
            return
        }

        val lookupPayload = UltraDeviceInfoMapper.buildLookupPayload(deviceInfo)
        val preferredUdid = lookupPayload.requestKey()
            .takeIf { it.isNotBlank() }
            ?: DeviceInfoFormatter.resolveBestIdentifier(deviceInfo)
                .takeIf { it.isNotBlank() }
            ?: deviceInfo.udid.trim()

        // "不能获取" counts as no identifier.
        if (preferredUdid.isBlank() || preferredUdid == "不能获取") {
            return
        }

        val lookupKey = listOf(
            fullDomainUrl,
            userToken.takeLast(12),
            preferredUdid
        ).joinToString("|")

        // The cache is keyed on site, the last 12 token characters and the identifier, so a new
        // login or another device misses. forceRefresh always bypasses it.
        if (!forceRefresh && lookupKey == lastFinishedBuiltInLookupKey) {
            logi("内置识别：命中缓存，跳过请求 ($preferredUdid)")
            return
        }

        // The key is set before launching so both stale checks compare against this lookup and not
        // an earlier one.
        builtInLookupJob?.cancel()
        activeBuiltInLookupKey = lookupKey
        activeSerialBaseLookupKey = ""
        builtInMergedQueryResult = buildBuiltInMergedResult(
            body = formatUsbBuiltInMergedBody(
                UltraDeviceBaseInfo.fallbackFromLocal(deviceInfo, lookupPayload),
                null,
                "正在识别..."
            ),
            statusText = "识别中",
            isSuccess = true,
            shouldPoll = true
        )
        renderAllStates()

        builtInLookupJob = lifecycleScope.launch {
            val baseResult = withContext(Dispatchers.IO) {
                UltraQueryApi.fetchDeviceBaseInfoByDeviceInfo(
                    context = this@NewMainActivity,
                    fullDomainUrl = fullDomainUrl,
                    token = userToken,
                    payload = lookupPayload
                )
            }
            // Another call may have replaced or cleared the active key while the request ran, so
            // this stale result is dropped without touching shared state.
            if (activeBuiltInLookupKey != lookupKey) return@launch
            val fetchedBaseInfo = baseResult.getOrNull()?.takeIf { it.hasMeaningfulContent() }
            val baseInfo = fetchedBaseInfo
                ?: UltraDeviceBaseInfo.fallbackFromLocal(deviceInfo, lookupPayload)

            if (fetchedBaseInfo != null) {
                // 处理 USB 直连五码匹配集成结果
                fetchedBaseInfo.fiveCodeMatch?.let { match ->
                    if (currentDeviceInfo?.udid == deviceInfo.udid) {
                        currentDeviceInfo = currentDeviceInfo?.copy(fiveCodeMatch = match)
                        logi("USB 直连五码匹配集成结果: ${match.status}")
                    }
                }

                if (currentDeviceInfo?.udid == deviceInfo.udid) {
                    val mergedRawInfo = currentDeviceInfo!!.rawInfo.toMutableMap()
                    if (baseInfo.deviceName.isNotBlank()) mergedRawInfo["query.DeviceName"] = baseInfo.deviceName
                    if (baseInfo.regionInfo.isNotBlank()) mergedRawInfo["query.RegionInfo"] = baseInfo.regionInfo
                    currentDeviceInfo = currentDeviceInfo!!.copy(rawInfo = mergedRawInfo)
                }
            }

            currentBaseInfo = baseInfo
            currentLockInfo = null
            refreshBuiltInIdentificationResult()

            // Without a serial number the lock query is skipped, but the lookup still counts as
            // finished.
            if (lookupPayload.serialNumber.isBlank()) {
                currentLockInfo = UltraDeviceLockInfo.failed("无序列号，已跳过")
                activeBuiltInLookupKey = ""
                lastFinishedBuiltInLookupKey = lookupKey
                refreshBuiltInIdentificationResult()
                return@launch
            }

            val lockResult = withContext(Dispatchers.IO) {
                UltraQueryApi.fetchDeviceLockInfo(
                    context = this@NewMainActivity,
                    fullDomainUrl = fullDomainUrl,
                    token = userToken,
                    payload = lookupPayload
                )
            }
            // Checked again after the second request, because the key can change during either
            // wait.
            if (activeBuiltInLookupKey != lookupKey) return@launch
            val lockInfo = lockResult.getOrNull()

            // A failed call keeps its exception message. An empty result text is replaced by lines
            // built from the two lock fields.
            currentLockInfo = if (lockInfo == null) {
                UltraDeviceLockInfo.failed(lockResult.exceptionOrNull()?.message ?: "识别失败")
            } else if (lockInfo.toRawResultText().isBlank()) {
                val fallbackLockLines = listOf(
                    "网络锁: ${lockInfo.lockSimLock.ifBlank { "未知" }}",
                    "运营商锁: ${lockInfo.lockCarrier.ifBlank { "未知" }}"
                )
                lockInfo.copy(resultLines = fallbackLockLines)
            } else {
                lockInfo
            }

            // The finished key is recorded only when the server gave meaningful base info, so a
            // result built from the local fallback is retried on the next non-forced call.
            if (baseInfo.hasMeaningfulContent()) {
                lastFinishedBuiltInLookupKey = lookupKey
            }
            activeBuiltInLookupKey = ""
            refreshBuiltInIdentificationResult()
        }
    }
}
