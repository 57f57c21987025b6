/*
 * Wraps a remote site's plugin endpoints for checking a site, listing its services, reading user
 * info, config and print templates, and submitting per-service queries. Each public suspend method
 * moves to Dispatchers.IO and wraps its work in runCatching, so any thrown error comes back as a
 * failed Result instead of propagating. Requests go through httpGet or httpPostJson, which read
 * the body through useAndRead, throw on a non-2xx status and, when given a logSpec, hand one entry
 * to ApiRequestLogger in their finally block. Each reply is parsed as JSON and counts as failed
 * unless its code field is 0, with msg becoming the exception message. The class keeps no fields,
 * so calls share no state and need no fixed order.
 */
package com.obmelix.android

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class UltraQueryApi {
    /**
     * Resolves the raw input through UltraQuerySiteResolver, then requires a non-blank http or
     * https URL before any request is made; a failed require becomes an IllegalArgumentException
     * inside the returned Result.
     */
    suspend fun checkDomain(inputDomain: String): Result<UltraQueryDomainCheckResult> = withContext(Dispatchers.IO) {
        runCatching {
            val site = UltraQuerySiteResolver.resolveInput(inputDomain)
            // Dropping one trailing slash lets the endpoint path be appended with exactly one
            // slash.
            val fullDomainUrl = site.fullDomainUrl.trim().removeSuffix("/")
            require(fullDomainUrl.isNotBlank()) { "请先填写站点域名" }
            require(UltraQuerySiteResolver.isHttpUrl(fullDomainUrl)) { "站点URL必须是http://或者https://开头" }
            val endpoint = "$fullDomainUrl/addons/imeiultraquery/index/electron_check"
            val headers = mapOf("Content-Type" to "application/json")
            val response = httpGet(
                endpoint,
                headers = headers,
                logSpec = ApiLogRequestSpec("站点配置", "站点检查(electron_check)", mapOf("input_domain" to inputDomain))
            )
            val json = JSONObject(response)
            // A missing code field defaults to 1, so a reply without code counts as a failure, not
            // a success.
            if (json.optInt("code", 1) != 0) {
                throw IllegalArgumentException(json.optString("msg", "站点检查失败,请确认网站是否正常,或者你的配置是正常!"))
            }
            // Fields are read from data when it is an object, else from the top-level object.
            // org.json's optString falls back only when a key is absent, so a present
            // app_soft_notice, even if empty, wins over soft_notice, and either key in data wins
            // over the top level.
            val data = json.optJSONObject("data") ?: json
            UltraQueryDomainCheckResult(
                fullDomainUrl = fullDomainUrl,
                showDomainUrl = site.showDomainUrl,
                softName = data.optString("soft_name", json.optString("soft_name", "验机宝")),
                appSoftNotice = data.optString("app_soft_notice", data.optString("soft_notice", json.optString("app_soft_notice", json.optString("soft_notice")))),
            )
        }
    }

    /**
     * The token is optional here: the Bearer header is sent only when it is non-blank, and the log
     * tags record only whether it was present, never its value.
     */
    suspend fun fetchServices(fullDomainUrl: String, userToken: String = ""): Result<List<UltraQueryService>> = withContext(Dispatchers.IO) {
        runCatching {
            val baseUrl = normalizeBaseUrl(fullDomainUrl)
            val response = httpGet(
                "$baseUrl/addons/imeiultraquery/index/soft_service_list",
                headers = if (userToken.isBlank()) emptyMap() else mapOf("Authorization" to "Bearer $userToken"),
                logSpec = ApiLogRequestSpec("查询项目", "同步服务列表(soft_service_list)", mapOf("token_state" to if (userToken.isBlank()) "empty" else "present"))
            )
            val json = JSONObject(response)
            if (json.optInt("code", 1) != 0) throw IllegalArgumentException(json.optString("msg", "获取服务列表失败"))
            // A missing or non-array data field yields an empty list rather than an error.
            val data = json.optJSONArray("data") ?: JSONArray()
            val result = mutableListOf<UltraQueryService>()
            for (index in 0 until data.length()) {
                // Non-object entries are skipped.
                val item = data.optJSONObject(index) ?: continue
                val id = item.optInt("id")
                // Name falls back from soft_service_name to service_name to a generated label; for
                // id 7 with both blank the name becomes 服务7.
                val name = item.optString("soft_service_name").trim().ifBlank { item.optString("service_name").trim().ifBlank { "服务$id" } }
                // opt keeps a numeric identifier as its text, so 12 becomes "12"; a missing key
                // gives an empty string.
                val identifier = item.opt("service_identifier")?.toString()?.trim().orEmpty()
                // optInt returns 0 for a missing or non-numeric id, so such entries are dropped
                // here.
                if (id <= 0 || name.isBlank()) continue
                result += UltraQueryService(
                    id = id,
                    softServiceName = name,
                    serviceIdentifier = identifier,
                    serviceName = item.optString("service_name", name).trim().ifBlank { name },
                    resultProcessId = item.optInt("result_process_id"),
                    usablePrintTagList = item.optJSONArray("usable_print_tag_list")?.let { tags -> (0 until tags.length()).map { tags.optString(it) } } ?: emptyList(),
                )
            }
            result
        }
    }

    /**
     * The token travels as a query parameter, not a header, and this request sends no headers at
     * all.
     */
    suspend fun fetchUserInfo(fullDomainUrl: String, userToken: String): Result<UltraQueryUserInfo> = withContext(Dispatchers.IO) {
        runCatching {
            val response = httpGet(
                "${normalizeBaseUrl(fullDomainUrl)}/addons/imeiultraquery/index/electron_get_userinfo?token=$userToken",
                logSpec = ApiLogRequestSpec("账号同步", "获取用户信息(electron_get_userinfo)")
            )
            val json = JSONObject(response)
            if (json.optInt("code", 1) != 0) throw IllegalArgumentException(json.optString("msg", "获取账户信息失败"))
            // A missing data object leaves every field empty instead of failing the call.
            val data = json.optJSONObject("data") ?: JSONObject()
            UltraQueryUserInfo(
                userId = data.optString("id"),
                username = data.optString("username"),
                nickname = data.optString("nickname", data.optString("username")),
                balanceText = data.opt("money")?.toString().orEmpty(),
                avatarUrl = data.optString("avatar"),
            )
        }
    }

    suspend fun fetchConfig(fullDomainUrl: String, userToken: String): Result<UltraQueryConfig> = withContext(Dispatchers.IO) {
        runCatching {
            val response = httpGet(
                "${normalizeBaseUrl(fullDomainUrl)}/addons/imeiultraquery/index/electron_config?token=$userToken",
                logSpec = ApiLogRequestSpec("站点配置", "获取远程配置(electron_config)")
            )
            val json = JSONObject(response)
            if (json.optInt("code", 1) != 0) throw IllegalArgumentException(json.optString("msg", "获取配置失败"))
            val data = json.optJSONObject("data") ?: JSONObject()
            UltraQueryConfig(
                softName = data.optString("soft_name", "验机宝"),
                appSoftNotice = data.optString("app_soft_notice", data.optString("soft_notice")),
                softVersions = data.optString("soft_versions"),
            )
        }
    }

    /**
     * The token is sent in a header literally named token, and data may be either an array or an
     * object keyed by template name.
     */
    suspend fun fetchTemplates(fullDomainUrl: String, userToken: String): Result<List<UltraQueryTemplate>> = withContext(Dispatchers.IO) {
        runCatching {
            val response = httpGet(
                "${normalizeBaseUrl(fullDomainUrl)}/addons/imeiultraquery/index/get_print_template",
                headers = mapOf("token" to userToken),
                logSpec = ApiLogRequestSpec("模板", "同步打印模板(get_print_template)")
            )
            val json = JSONObject(response)
            if (json.optInt("code", 1) != 0) throw IllegalArgumentException(json.optString("msg", "获取打印模板失败"))
            parseTemplateList(json.opt("data"))
        }
    }

    /**
     * Defaults are inserted first, then server templates. A LinkedHashMap keeps a key's first
     * position when its value is replaced, so with defaults A, B and server entries B', C the
     * result is A, B', C. Any other data type, including null, leaves only the defaults.
     */
    private fun parseTemplateList(rawData: Any?): List<UltraQueryTemplate> {
        val map = linkedMapOf<String, UltraQueryTemplate>()
        UltraQueryTemplateCache.defaultTemplates().forEach { appendTemplate(map, it) }
        when (rawData) {
            is JSONArray -> {
                for (index in 0 until rawData.length()) {
                    appendTemplate(map, rawTemplateArrayItemToTemplate(rawData.optJSONObject(index)))
                }
            }
            is JSONObject -> {
                val keys = rawData.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    appendTemplate(map, rawTemplateMapEntryToTemplate(key, rawData.optJSONObject(key)))
                }
            }
        }
        return map.values.toList()
    }

    /**
     * Null templates and blank names are ignored; a repeated name replaces the earlier entry, so
     * the last one wins.
     */
    private fun appendTemplate(map: LinkedHashMap<String, UltraQueryTemplate>, template: UltraQueryTemplate?) {
        if (template == null || template.name.isBlank()) return
        map[template.name] = template
    }

    private fun rawTemplateArrayItemToTemplate(item: JSONObject?): UltraQueryTemplate? {
        item ?: return null
        val templateName = item.optString("template_name").trim()
        if (templateName.isBlank()) return null
        // is_system counts as set when it is 1 or true; optInt gives 0 for a boolean and
        // optBoolean gives false for 1, so both checks are needed to cover both forms.
        val isSystem = item.optInt("is_system", 0) == 1 || item.optBoolean("is_system", false)
        // user_id is preferred over userId, and a blank value counts as absent.
        val userId = item.opt("user_id")?.toString()?.trim()?.takeIf { it.isNotBlank() }
            ?: item.opt("userId")?.toString()?.trim()?.takeIf { it.isNotBlank() }
        // Only the first element of template_data is used; its JSON becomes templateJson and
        // supplies size, canvas and display name.
        val firstTemplate = item.optJSONArray("template_data")?.optJSONObject(0)
        val displayName = firstTemplate?.optString("displayName")?.trim()?.takeIf { it.isNotBlank() }
        return UltraQueryTemplate(
            name = templateName,
            displayName = buildTemplateDisplayName(templateName, isSystem, displayName),
            isSystem = isSystem,
            userId = userId,
            selectedSize = firstTemplate?.optString("selectedSize").orEmpty(),
            canvasWidth = firstTemplate?.optJSONObject("canvas")?.optString("width")?.toIntOrNull() ?: 0,
            canvasHeight = firstTemplate?.optJSONObject("canvas")?.optString("height")?.toIntOrNull() ?: 0,
            templateJson = firstTemplate?.toString().orEmpty(),
        )
    }

    /**
     * The object key is the template name; the remaining fields sit directly on the entry rather
     * than inside a template_data array.
     */
    private fun rawTemplateMapEntryToTemplate(templateName: String, item: JSONObject?): UltraQueryTemplate? {
        val normalizedName = templateName.trim()
        if (normalizedName.isBlank()) return null
        // A null entry is read as an empty object, but templateJson stays empty because it is built
        // from item.
        val entry = item ?: JSONObject()
        // Accepts is_system or isSystem as a boolean, or is_system as 1.
        val isSystem = entry.optBoolean("is_system", false) || entry.optBoolean("isSystem", false) || entry.optInt("is_system", 0) == 1
        val userId = entry.opt("user_id")?.toString()?.trim()?.takeIf { it.isNotBlank() }
            ?: entry.opt("userId")?.toString()?.trim()?.takeIf { it.isNotBlank() }
        val displayName = entry.optString("displayName").trim().takeIf { it.isNotBlank() }
        return UltraQueryTemplate(
            name = normalizedName,
            displayName = buildTemplateDisplayName(normalizedName, isSystem, displayName),
            isSystem = isSystem,
            userId = userId,
            selectedSize = entry.optString("selectedSize"),
            canvasWidth = entry.optJSONObject("canvas")?.optString("width")?.toIntOrNull() ?: 0,
            canvasHeight = entry.optJSONObject("canvas")?.optString("height")?.toIntOrNull() ?: 0,
            templateJson = item?.toString().orEmpty(),
        )
    }

    /**
     * Appends a system marker to the chosen base name; name t1 marked system with no display name
     * gives "t1 (系统模板)".
     */
    private fun buildTemplateDisplayName(templateName: String, isSystem: Boolean, fallbackDisplayName: String?): String {
        val base = fallbackDisplayName ?: templateName
        return if (isSystem) "$base (系统模板)" else base
    }

    /**
     * Sends one GET per service in list order, and the results keep that order. A non-zero code
     * becomes a failed entry, but a transport error, a non-2xx status or unparsable JSON throws
     * and fails the whole Result, dropping results already collected.
     */
    suspend fun submitQueries(
        fullDomainUrl: String,
        userToken: String,
        imeiSn: String,
        services: List<UltraQueryService>,
    ): Result<List<UltraQueryQueryResult>> = withContext(Dispatchers.IO) {
        runCatching {
            val baseUrl = normalizeBaseUrl(fullDomainUrl)
            services.map { service ->
                val endpoint = "$baseUrl/api/daya.php/submit_order?lang=zh-cn&format=json&identifier=${service.serviceIdentifier}&token=$userToken&imei_sn=${encodeComponent(imeiSn)}"
                val response = httpGet(
                    endpoint,
                    logSpec = ApiLogRequestSpec(
                        "查询项目",
                        "提交查询(submit_order)",
                        mapOf("service_id" to service.id.toString(), "service_name" to service.softServiceName, "service_identifier" to service.serviceIdentifier, "query_identifier" to imeiSn)
                    )
                )
                val json = JSONObject(response)
                if (json.optInt("code", 1) != 0) {
                    // A blank or missing msg is replaced by a fixed default, which fills message,
                    // raw and formatted text alike.
                    val message = json.optString("msg").ifBlank { "查询异常失败" }
                    UltraQueryQueryResult(
                        serviceId = service.id,
                        serviceName = service.softServiceName,
                        serviceIdentifier = service.serviceIdentifier,
                        status = "run_error",
                        statusText = "执行异常",
                        message = message,
                        rawResult = message,
                        formattedResult = message,
                        orderId = "",
                        isSuccess = false,
                        shouldPoll = false,
                    )
                } else {
                    // result is kept as raw text, then passed to formatResult; any failure there
                    // falls back to the raw text.
                    val rawResult = json.optString("result")
                    val data = json.optJSONObject("data") ?: JSONObject()
                    // A missing order_status becomes "unknown", which toZhStatus maps to its
                    // default label and which is not polled.
                    val status = data.optString("order_status", "unknown")
                    val orderId = data.opt("order_id")?.toString().orEmpty()
                    val displayResult = formatResult(baseUrl, userToken, service, rawResult).getOrElse { rawResult }
                    UltraQueryQueryResult(
                        serviceId = service.id,
                        serviceName = service.softServiceName,
                        serviceIdentifier = service.serviceIdentifier,
                        status = status,
                        statusText = toZhStatus(status),
                        message = json.optString("msg"),
                        rawResult = rawResult,
                        formattedResult = displayResult,
                        orderId = orderId,
                        isSuccess = true,
                        shouldPoll = status in setOf("not_start", "paused", "pending", "processing", "wait_callback"),
                    )
                }
            }
        }
    }

    /**
     * A blank raw result returns at once with no request. Otherwise it posts soft_service_id and
     * api_result and uses data.response only when code is 0 and that response is non-blank; every
     * other reply yields the raw text, and thrown errors become a failed Result.
     */
    private fun formatResult(baseUrl: String, userToken: String, service: UltraQueryService, rawResult: String): Result<String> = runCatching {
        if (rawResult.isBlank()) return@runCatching rawResult
        val endpoint = "$baseUrl/addons/imeiultraquery/index/soft_service_result_process?token=$userToken"
        val requestJson = JSONObject().apply {
            put("soft_service_id", service.id)
            put("api_result", rawResult)
        }.toString()
        val response = httpPostJson(
            endpoint,
            requestJson,
            logSpec = ApiLogRequestSpec(
                "查询项目",
                "格式化查询结果(soft_service_result_process)",
                mapOf("service_id" to service.id.toString(), "service_name" to service.softServiceName, "service_identifier" to service.serviceIdentifier)
            )
        )
        val json = JSONObject(response)
        if (json.optInt("code", 1) == 0) {
            json.optJSONObject("data")?.optString("response")?.ifBlank { rawResult } ?: rawResult
        } else rawResult
    }

    /**
     * Applies the same resolution as checkDomain but skips its blank and scheme checks, so an
     * invalid URL surfaces as an error when the connection is opened.
     */
    private fun normalizeBaseUrl(fullDomainUrl: String): String {
        return UltraQuerySiteResolver.resolveInput(fullDomainUrl).fullDomainUrl.trim().removeSuffix("/")
    }

    /**
     * Uses form encoding, so spaces become + and non-ASCII characters become UTF-8 percent
     * escapes.
     */
    private fun encodeComponent(text: String): String = URLEncoder.encode(text, Charsets.UTF_8.name())

    private fun httpGet(url: String, headers: Map<String, String> = emptyMap(), logSpec: ApiLogRequestSpec? = null): String {
        val startedAt = System.currentTimeMillis()
        var responseCode: Int? = null
        var responseBody = ""
        var failure: Throwable? = null
        try {
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // Connect and read timeouts are 240000 ms each, four minutes apiece.
                connectTimeout = 240000
                readTimeout = 240000
                doInput = true
                // Headers with blank values are not sent, although the logged entry still lists
                // the full map.
                headers.forEach { (k, v) -> if (v.isNotBlank()) setRequestProperty(k, v) }
            }
            return connection.useAndRead().also {
                // Code and body are captured before the status check, so a failed HTTP call is
                // still logged with its status and error body.
                responseCode = it.code
                responseBody = it.body
                if (it.code !in 200..299 && it.body.isBlank()) throw IllegalStateException("HTTP ${it.code}")
                if (it.code !in 200..299) throw IllegalStateException("HTTP ${it.code}")
            }.body
        } catch (error: Throwable) {
            failure = error
            throw error
        } finally {
            // finally runs on success and on failure, so every call with a logSpec logs exactly
            // one entry, with throwable set only when something failed.
            if (logSpec != null) {
                ApiRequestLogger.append(
                    ApiRequestLogger.NetworkLogEntry(
                        channel = logSpec.channel,
                        action = logSpec.action,
                        method = "GET",
                        url = url,
                        headers = headers,
                        requestBody = null,
                        startedAtMs = startedAt,
                        finishedAtMs = System.currentTimeMillis(),
                        httpCode = responseCode,
                        responseBody = responseBody,
                        throwable = failure,
                        tags = logSpec.tags,
                    )
                )
            }
        }
    }

    private fun httpPostJson(url: String, payload: String, headers: Map<String, String> = emptyMap(), logSpec: ApiLogRequestSpec? = null): String {
        val startedAt = System.currentTimeMillis()
        var responseCode: Int? = null
        var responseBody = ""
        var failure: Throwable? = null
        try {
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 240000
                readTimeout = 240000
                doInput = true
                doOutput = true
                // Content-Type is set before caller headers, so a caller header with the same name
                // replaces it when sent.
                setRequestProperty("Content-Type", "application/json")
                headers.forEach { (k, v) -> if (v.isNotBlank()) setRequestProperty(k, v) }
            }
            // The payload must be written before useAndRead asks for the response code; closing
            // the writer closes the output stream.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer -> writer.write(payload) }
            return connection.useAndRead().also {
                responseCode = it.code
                responseBody = it.body
                if (it.code !in 200..299 && it.body.isBlank()) throw IllegalStateException("HTTP ${it.code}")
                if (it.code !in 200..299) throw IllegalStateException("HTTP ${it.code}")
            }.body
        } catch (error: Throwable) {
            failure = error
            throw error
        } finally {
            if (logSpec != null) {
                ApiRequestLogger.append(
                    ApiRequestLogger.NetworkLogEntry(
                        channel = logSpec.channel,
                        action = logSpec.action,
                        method = "POST",
                        url = url,
                        headers = headers + mapOf("Content-Type" to "application/json"),
                        requestBody = payload,
                        startedAtMs = startedAt,
                        finishedAtMs = System.currentTimeMillis(),
                        httpCode = responseCode,
                        responseBody = responseBody,
                        throwable = failure,
                        tags = logSpec.tags,
                    )
                )
            }
        }
    }

    /**
     * Reading responseCode sends the request if it has not gone yet. A 2xx status is read from
     * inputStream and anything else from errorStream, which may be null and then yields an empty
     * body. disconnect runs even when reading throws.
     */
    private fun HttpURLConnection.useAndRead(): HttpResponse {
        return try {
            val code = responseCode
            val stream = if (code in 200..299) inputStream else errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            HttpResponse(code, body)
        } finally {
            disconnect()
        }
    }

    /**
     * Maps server status codes to Chinese labels; any unlisted status, including "unknown", gets
     * the generic label.
     */
    private fun toZhStatus(status: String): String = when (status) {
        "wait_callback" -> "等待回调"
        "completed" -> "已完成"
        "paused" -> "暂停中"
        "pending" -> "待处理"
        "processing" -> "处理中"
        "cancelled" -> "已取消"
        "abnormal" -> "异常"
        "not_start" -> "未开始"
        else -> "未知状态"
    }

    /**
     * Holds the status code and decoded body that useAndRead returns.
     */
    private data class HttpResponse(val code: Int, val body: String)
}
