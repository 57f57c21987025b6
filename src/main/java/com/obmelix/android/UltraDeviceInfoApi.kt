/*
 * Fetches device identification and lock details from a remote query service with HTTP GET and
 * returns each outcome wrapped in a Result. Each public suspend method moves to the IO dispatcher
 * and builds a URL from the resolved base address and URL-encoded query parameters. It sends the
 * request through httpGet, which reads the body via readResponse and appends one log entry when a
 * log spec is given. A reply whose code is not 0 throws its msg, which runCatching turns into a
 * failed Result. Otherwise the data object is flattened into string maps and mapped onto the
 * result types.
 */
package com.obmelix.android

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields, so every call opens and closes its own connection.
 */
class UltraDeviceInfoApi {
    /**
     * Sends the token as a query parameter rather than a header, unlike the two payload-based
     * lookups. The serial number is optional. Network errors, non-2xx statuses, malformed JSON and
     * a non-zero code all become Result.failure.
     */
    suspend fun fetchDeviceBaseInfoByIboot(
        fullDomainUrl: String,
        userToken: String,
        iBootVersion: String,
        iBootModel: String,
        serialNumber: String = ""
    ): Result<UltraDeviceBaseInfo> = withContext(Dispatchers.IO) {
        runCatching {
            val site = UltraQuerySiteResolver.resolveInput(fullDomainUrl)
            val baseUrl = site.fullDomainUrl.trim().removeSuffix("/")
            val query = mutableListOf(
                "token=${encodeComponent(userToken)}",
                "i_boot_version=${encodeComponent(iBootVersion)}",
                "i_boot_model=${encodeComponent(iBootModel)}"
            )
            // A blank serial is left out of the query entirely rather than sent as an empty value.
            if (serialNumber.isNotBlank()) {
                query.add("serial_number=${encodeComponent(serialNumber)}")
            }
            val requestUrl = "$baseUrl/addons/imeiultraquery/index/get_device_info_by_iboot?${query.joinToString("&")}"
            // The log tags carry the raw unencoded values, so an empty serial still appears there
            // as an empty tag.
            val raw = httpGet(
                url = requestUrl,
                headers = mapOf("Content-Type" to "application/json"),
                logSpec = ApiLogRequestSpec(
                    channel = "工程线识别",
                    action = "识别基础设备信息(get_device_info_by_iboot)",
                    tags = mapOf(
                        "serial_number" to serialNumber,
                        "i_boot_version" to iBootVersion,
                        "i_boot_model" to iBootModel
                    )
                )
            )
            val root = JSONObject(raw)
            // Defaulting to 1 means a reply with no code field is treated as a failure, not a
            // success.
            val code = root.optInt("code", 1)
            if (code != 0) {
                val msg = root.optString("msg", "请求串口基础设备信息失败")
                throw IllegalArgumentException(msg)
            }
            // A missing or non-object data field yields an empty object, so every mapped field
            // comes out as an empty string instead of throwing.
            val data = root.optJSONObject("data") ?: JSONObject()
            toUltraDeviceBaseInfo(data)
        }
    }

    /**
     * Sends the whole payload as query parameters and the token in a TOKEN header. It also reads
     * the optional five_code_match block beside device_info.
     */
    suspend fun fetchDeviceBaseInfoByDeviceInfo(
        fullDomainUrl: String,
        userToken: String,
        payload: UltraDeviceInfoLookupPayload
    ): Result<UltraDeviceBaseInfo> = withContext(Dispatchers.IO) {
        runCatching {
            val requestUrl = buildQueryUrl(
                fullDomainUrl = fullDomainUrl,
                apiPath = "/addons/imeiultraquery/index/electron_get_device_info_by_device_info",
                payload = payload
            )
            val raw = httpGet(
                url = requestUrl,
                headers = mapOf(
                    "Content-Type" to "application/json",
                    "TOKEN" to userToken
                ),
                logSpec = ApiLogRequestSpec(
                    channel = "内置识别",
                    action = "识别基础设备信息(electron_get_device_info_by_device_info)",
                    tags = mapOf(
                        "serial_number" to payload.serialNumber,
                        "imei" to payload.internationalMobileEquipmentIdentity,
                        "product_type" to payload.productType
                    )
                )
            )
            val root = JSONObject(raw)
            val code = root.optInt("code", 1)
            if (code != 0) {
                val msg = root.optString("msg", "请求基础设备信息失败")
                throw IllegalArgumentException(msg)
            }
            val data = root.optJSONObject("data") ?: JSONObject()
            val deviceInfo = data.optJSONObject("device_info") ?: JSONObject()
            val base = toUltraDeviceBaseInfo(deviceInfo)
            // An absent five_code_match leaves fiveCodeMatch null. A status of "1" or "2" picks a
            // fixed text. Any other value, including a missing status that optString returns as
            // "", picks the unknown text.
            val fiveCode = data.optJSONObject("five_code_match")?.let {
                val statusCode = it.optString("status")
                val statusText = when (statusCode) {
                    "1" -> "正确匹配"
                    "2" -> "匹配异常"
                    else -> "匹配未知"
                }
                FiveCodeMatchResult(
                    status = statusText,
                    message = it.optString("message", "5码未匹配")
                )
            }
            // copy keeps every base field and only attaches the match result.
            base.copy(fiveCodeMatch = fiveCode)
        }
    }

    /**
     * Follows the same request and code check as the base lookup but reads lock_info under data
     * and maps it with toUltraDeviceLockInfo.
     */
    suspend fun fetchLockInfoByDeviceInfo(
        fullDomainUrl: String,
        userToken: String,
        payload: UltraDeviceInfoLookupPayload
    ): Result<UltraDeviceLockInfo> = withContext(Dispatchers.IO) {
        runCatching {
            val requestUrl = buildQueryUrl(
                fullDomainUrl = fullDomainUrl,
                apiPath = "/addons/imeiultraquery/index/electron_get_lock_info_by_device_info",
                payload = payload
            )
            val raw = httpGet(
                url = requestUrl,
                headers = mapOf(
                    "Content-Type" to "application/json",
                    "TOKEN" to userToken
                ),
                logSpec = ApiLogRequestSpec(
                    channel = "内置识别",
                    action = "识别锁信息(electron_get_lock_info_by_device_info)",
                    tags = mapOf(
                        "serial_number" to payload.serialNumber,
                        "imei" to payload.internationalMobileEquipmentIdentity,
                        "product_type" to payload.productType
                    )
                )
            )
            val root = JSONObject(raw)
            val code = root.optInt("code", 1)
            if (code != 0) {
                val msg = root.optString("msg", "请求锁信息失败")
                throw IllegalArgumentException(msg)
            }
            val data = root.optJSONObject("data") ?: JSONObject()
            val lockInfo = data.optJSONObject("lock_info") ?: JSONObject()
            toUltraDeviceLockInfo(lockInfo)
        }
    }

    /**
     * linkedMapOf keeps insertion order, so the fifteen payload fields always appear in this fixed
     * order. Empty values are still sent, as "Key=".
     */
    private fun buildQueryUrl(
        fullDomainUrl: String,
        apiPath: String,
        payload: UltraDeviceInfoLookupPayload
    ): String {
        val site = UltraQuerySiteResolver.resolveInput(fullDomainUrl)
        val baseUrl = site.fullDomainUrl.trim().removeSuffix("/")
        val query = linkedMapOf(
            "InternationalMobileEquipmentIdentity" to payload.internationalMobileEquipmentIdentity,
            "InternationalMobileEquipmentIdentity2" to payload.internationalMobileEquipmentIdentity2,
            "HardwareModel" to payload.hardwareModel,
            "ProductType" to payload.productType,
            "FirmwareVersion" to payload.firmwareVersion,
            "ProductVersion" to payload.productVersion,
            "BuildVersion" to payload.buildVersion,
            "ModelNumber" to payload.modelNumber,
            "RegionInfo" to payload.regionInfo,
            "SerialNumber" to payload.serialNumber,
            "MPN" to payload.mpn,
            "BasebandStatus" to payload.basebandStatus,
            "ExtendRegulatoryModelNumber" to payload.extendRegulatoryModelNumber,
            "ExtendTotalDiskCapacity" to payload.extendTotalDiskCapacity,
            "ExtendDeviceEnclosureColor" to payload.extendDeviceEnclosureColor
        ).entries.joinToString("&") { (key, value) ->
            "${encodeComponent(key)}=${encodeComponent(value)}"
        }
        return "$baseUrl$apiPath?$query"
    }

    /**
     * Uses form encoding: a space becomes "+", "/" becomes "%2F", and non-ASCII characters become
     * UTF-8 percent sequences.
     */
    private fun encodeComponent(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * Connect and read timeouts are 240 seconds each. When logSpec is non-null, exactly one entry
     * is appended per call, on either the failure or the success path.
     */
    private fun httpGet(
        url: String,
        headers: Map<String, String>,
        logSpec: ApiLogRequestSpec? = null
    ): String {
        val startAt = System.currentTimeMillis()
        // Both values live outside the try so the failure log can report how far the call got.
        // statusCode stays null if the connection failed before a status was read.
        var statusCode: Int? = null
        var responseText = ""
        try {
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 240_000
                readTimeout = 240_000
                doInput = true
                // Headers with blank values are skipped, so an empty token sends no TOKEN header
                // at all.
                headers.forEach { (key, value) ->
                    if (value.isNotBlank()) setRequestProperty(key, value)
                }
            }
            val response = readResponse(connection)
            statusCode = response.code
            responseText = response.body
            // The status and body are stored before this check, so a non-2xx failure log still
            // contains the server's error body.
            if (response.code !in 200..299) {
                throw IllegalStateException("HTTP ${response.code}")
            }
        } catch (error: Throwable) {
            logSpec?.let {
                ApiRequestLogger.append(
                    ApiRequestLogger.NetworkLogEntry(
                        channel = it.channel,
                        action = it.action,
                        method = "GET",
                        url = url,
                        headers = headers,
                        requestBody = null,
                        startedAtMs = startAt,
                        finishedAtMs = System.currentTimeMillis(),
                        httpCode = statusCode,
                        responseBody = responseText,
                        throwable = error,
                        tags = it.tags
                    )
                )
            }
            // Rethrowing after logging lets the caller's runCatching receive the original
            // exception.
            throw error
        }
        logSpec?.let {
            ApiRequestLogger.append(
                ApiRequestLogger.NetworkLogEntry(
                    channel = it.channel,
                    action = it.action,
                    method = "GET",
                    url = url,
                    headers = headers,
                    requestBody = null,
                    startedAtMs = startAt,
                    finishedAtMs = System.currentTimeMillis(),
                    httpCode = statusCode,
                    responseBody = responseText,
                    throwable = null,
                    tags = it.tags
                )
            )
        }
        return responseText
    }

    /**
     * Reading responseCode performs the request. A 2xx status reads inputStream, and other
     * statuses read errorStream, which may be null and then gives an empty body. The finally block
     * disconnects even when reading throws.
     */
    private fun readResponse(connection: HttpURLConnection): HttpResponse {
        try {
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            return HttpResponse(code = status, body = body)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Carries the status and decoded body from readResponse back to httpGet.
     */
    private data class HttpResponse(
        val code: Int,
        val body: String
    )

    /**
     * Any key missing from the reply becomes an empty string. raw keeps the whole flattened map,
     * including keys that no named field uses.
     */
    private fun toUltraDeviceBaseInfo(json: JSONObject): UltraDeviceBaseInfo {
        val map = toStringMap(json)
        return UltraDeviceBaseInfo(
            ibootModel = map["iboot_model"].orEmpty(),
            deviceModel = map["device_model"].orEmpty(),
            deviceName = map["device_name"].orEmpty(),
            deviceImage = map["device_image"].orEmpty(),
            regionInfo = map["region_info"].orEmpty(),
            ibootVersion = map["iboot_version"].orEmpty(),
            softVer = map["soft_ver"].orEmpty(),
            buildVer = map["build_ver"].orEmpty(),
            deviceOnlyName = map["device_only_name"].orEmpty(),
            raw = map
        )
    }

    private fun toUltraDeviceLockInfo(json: JSONObject): UltraDeviceLockInfo {
        val map = toStringMap(json)
        val resultList = toStringList(json.optJSONArray("lock_result_list"))
        // Accepts a number or a numeric string: 3 or "3" gives 3. A missing key, a JSON null
        // (whose text is "null") or a non-integer such as 3.5 all fall back to 0.
        val code = json.opt("lock_code")?.toString()?.toIntOrNull() ?: 0
        return UltraDeviceLockInfo(
            lockCode = code,
            lockMessage = map["lock_message"].orEmpty(),
            lockSimLock = map["lock_sim_lock"].orEmpty(),
            lockCarrier = map["lock_carrier"].orEmpty(),
            lockResultStr = map["lock_result_str"].orEmpty(),
            lockResultList = resultList,
            rawFields = map
        )
    }

    /**
     * Flattens only top-level keys. Nested objects and arrays become their JSON text, and a JSON
     * null becomes the text "null". Every value is trimmed.
     */
    private fun toStringMap(json: JSONObject): Map<String, String> {
        return buildMap {
            json.keys().forEach { key ->
                put(key, json.opt(key)?.toString()?.trim().orEmpty())
            }
        }
    }

    /**
     * Returns an empty list for a null or empty array. Otherwise each element is stringified and
     * trimmed, and blank ones are dropped, so ["A", " ", 5] gives ["A", "5"].
     */
    private fun toStringList(array: JSONArray?): List<String> {
        if (array == null || array.length() == 0) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val value = array.opt(index)?.toString()?.trim().orEmpty()
                if (value.isNotBlank()) add(value)
            }
        }
    }
}
