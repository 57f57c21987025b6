/*
 * Keeps a single per-day text log of network calls in the app's private files directory, one
 * formatted block per call. Callers must run initialize first; until then append, readTodayLogs
 * and clearLogs do nothing or return an empty string. Every file access runs under one shared lock
 * and first checks a day stamp in shared preferences, so entries from an earlier day are wiped
 * before today's are written or read. Entries are rendered with secret-looking values masked, JSON
 * bodies indented and bodies shortened, and the file is cut back when it grows past its size cap.
 */
package com.obmelix.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ApiRequestLogger {
    private const val PREF_NAME = "api_request_log_prefs"
    private const val KEY_ACTIVE_DAY = "active_day"
    private const val LOG_FILE_NAME = "api_request_logs_today.txt"
    /**
     * Size cap of 2,097,152 bytes, checked after each append.
     */
    private const val MAX_LOG_FILE_BYTES = 2 * 1024 * 1024
    /**
     * Limit in characters applied separately to the request body and the response body of one
     * entry.
     */
    private const val MAX_BODY_CHARS = 30000

    /**
     * Volatile so a context set by initialize on one thread is seen by the unsynchronized null
     * checks on others.
     */
    @Volatile
    private var appContext: Context? = null
    /**
     * Guards the log file and the day stamp so appends, reads and the daily reset do not
     * interleave.
     */
    private val lock = Any()

    data class NetworkLogEntry(
        val channel: String,
        val action: String,
        val method: String,
        val url: String,
        val headers: Map<String, String>,
        val requestBody: String?,
        val startedAtMs: Long,
        val finishedAtMs: Long,
        val httpCode: Int?,
        val responseBody: String?,
        val throwable: Throwable?,
        val tags: Map<String, String> = emptyMap()
    )

    /**
     * The application context is kept rather than the caller's, so an Activity passed here is not
     * retained by this singleton.
     */
    fun initialize(context: Context) {
        appContext = context.applicationContext
        synchronized(lock) {
            ensureTodayLogFileLocked()
        }
    }

    fun currentDayText(): String = dayFormatter().format(Date())

    fun append(entry: NetworkLogEntry) {
        val context = appContext ?: return
        // Formatting runs before taking the lock, so the JSON and URL work does not block other
        // threads.
        val content = formatEntry(entry)
        synchronized(lock) {
            ensureTodayLogFileLocked()
            val file = logFile(context)
            file.appendText(content + "\n\n")
            // Runs inside the lock, so no append can land between the size check and the rewrite.
            trimFileIfTooLarge(file)
        }
    }

    fun readTodayLogs(): String {
        val context = appContext ?: return ""
        synchronized(lock) {
            // Runs the day check first, so content left from an earlier day is emptied and never
            // returned.
            ensureTodayLogFileLocked()
            val file = logFile(context)
            if (!file.exists()) return ""
            return file.readText().trim()
        }
    }

    fun clearLogs() {
        val context = appContext ?: return
        synchronized(lock) {
            // Leaves the day stamp alone, so the file keeps being treated as today's.
            val file = logFile(context)
            if (file.exists()) {
                file.writeText("")
            }
        }
    }

    // Caller must hold lock; empties the log file when the stored day differs from today.
    private fun ensureTodayLogFileLocked() {
        val context = appContext ?: return
        val today = currentDayText()
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // A missing stamp reads as an empty string, which never equals a formatted date, so the
        // first run creates the file and records the day.
        val activeDay = prefs.getString(KEY_ACTIVE_DAY, "").orEmpty()
        val file = logFile(context)
        if (activeDay != today) {
            if (file.exists()) {
                file.writeText("")
            } else {
                file.parentFile?.mkdirs()
                file.createNewFile()
            }
            // apply writes the stamp asynchronously; the in-memory preferences already hold the
            // new day for the next check.
            prefs.edit().putString(KEY_ACTIVE_DAY, today).apply()
            return
        }
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            file.createNewFile()
        }
    }

    private fun trimFileIfTooLarge(file: File) {
        // File.length counts bytes, while the tail below is cut by characters.
        if (!file.exists() || file.length() <= MAX_LOG_FILE_BYTES.toLong()) return
        val prefix = "...日志过大，已自动截断，仅保留最新部分...\n\n"
        val content = file.readText()
        val keepSize = MAX_LOG_FILE_BYTES / 2
        // Keeps the newest 1,048,576 characters; for example, a 2.5 MB file keeps its last
        // 1,048,576 characters after the notice line.
        val tail = content.takeLast(keepSize)
        file.writeText(prefix + tail)
    }

    private fun logFile(context: Context): File {
        return File(context.filesDir, LOG_FILE_NAME)
    }

    private fun formatEntry(entry: NetworkLogEntry): String {
        val time = timeFormatter().format(Date(entry.startedAtMs))
        // Clamped so a finish time earlier than the start prints 0ms rather than a negative
        // duration.
        val durationMs = (entry.finishedAtMs - entry.startedAtMs).coerceAtLeast(0L)
        // Builds the URL line with masked query values, while the parameter list below is parsed
        // from the raw URL.
        val safeUrl = sanitizeUrl(entry.url)
        val queryList = parseQueryParams(entry.url)
        val responseBodyPretty = prettyJsonOrText(entry.responseBody.orEmpty(), MAX_BODY_CHARS)
        val requestBodyPretty = prettyJsonOrText(entry.requestBody.orEmpty(), MAX_BODY_CHARS)
        val responseBusinessState = parseBusinessCode(entry.responseBody.orEmpty())
        val businessCode = responseBusinessState.first
        val businessMsg = responseBusinessState.second
        // A code of 0 counts as success; a missing code gives null and is not a failure.
        val businessFail = businessCode != null && businessCode != 0
        // Checks run in order: a throwable wins, then a nonzero business code, then the HTTP
        // range. For example, HTTP 200 with a body of {"code":5} is reported as a business failure
        // with code 5.
        val statusText = when {
            entry.throwable != null -> "失败"
            businessFail -> "业务失败(code=$businessCode)"
            entry.httpCode != null && entry.httpCode in 200..299 -> "成功"
            else -> "失败"
        }

        val sb = StringBuilder()
        sb.append("[$time] ${entry.channel} / ${entry.action} [$statusText]\n")
        sb.append("方法: ${entry.method.uppercase(Locale.US)}\n")
        sb.append("URL: $safeUrl\n")
        if (entry.tags.isNotEmpty()) {
            sb.append("上下文:\n")
            // Tags are sorted by key and headers by lower-cased key, so blocks read in a stable
            // order whatever order the maps iterate in.
            entry.tags.entries.sortedBy { it.key }.forEach { (k, v) ->
                sb.append("- $k: ${maskSensitive(k, v)}\n")
            }
        }
        if (entry.headers.isNotEmpty()) {
            sb.append("请求头:\n")
            entry.headers.entries.sortedBy { it.key.lowercase(Locale.US) }.forEach { (k, v) ->
                sb.append("- $k: ${maskSensitive(k, v)}\n")
            }
        }
        if (queryList.isNotEmpty()) {
            sb.append("请求参数:\n")
            queryList.forEach { (k, v) ->
                sb.append("- $k: ${maskSensitive(k, v)}\n")
            }
        }
        if (requestBodyPretty.isNotBlank()) {
            sb.append("请求体:\n$requestBodyPretty\n")
        }
        sb.append("响应: HTTP ${entry.httpCode ?: "N/A"}，耗时 ${durationMs}ms")
        if (businessCode != null) {
            sb.append("，业务码 $businessCode")
        }
        sb.append("\n")
        if (businessMsg.isNotBlank()) {
            sb.append("业务消息: $businessMsg\n")
        }
        if (responseBodyPretty.isNotBlank()) {
            sb.append("响应体:\n$responseBodyPretty\n")
        }
        if (entry.throwable != null) {
            sb.append("异常: ${entry.throwable.javaClass.simpleName} - ${entry.throwable.message.orEmpty().ifBlank { "无错误信息" }}\n")
        }
        sb.append("------------------------------------------------------------")
        return sb.toString()
    }

    private fun formatEntryForLogcat(entry: NetworkLogEntry): String {
        val durationMs = (entry.finishedAtMs - entry.startedAtMs).coerceAtLeast(0L)
        val responseBusinessState = parseBusinessCode(entry.responseBody.orEmpty())
        val businessCode = responseBusinessState.first
        val businessMsg = responseBusinessState.second
        val businessFail = businessCode != null && businessCode != 0
        val statusText = when {
            entry.throwable != null -> "❌ 失败"
            businessFail -> "⚠️ 业务失败(code=$businessCode)"
            entry.httpCode != null && entry.httpCode in 200..299 -> "✅ 成功"
            else -> "❌ 失败"
        }

        val sb = StringBuilder()
        sb.append("\n[API_DEBUG] ${entry.channel} / ${entry.action} [$statusText] (${durationMs}ms)\n")
        sb.append(">> ${entry.method.uppercase(Locale.US)} ${entry.url}\n")
        if (entry.headers.isNotEmpty()) {
            sb.append(">> 请求头: ${entry.headers.entries.joinToString(", ", limit = 5) { "${it.key}=${maskSensitive(it.key, it.value)}" }}\n")
        }
        if (!entry.requestBody.isNullOrBlank()) {
            sb.append(">> 请求体: ${entry.requestBody.take(1000)}\n")
        }
        sb.append("<< HTTP ${entry.httpCode ?: "N/A"}")
        if (businessCode != null) {
            sb.append(", 业务码: $businessCode, 消息: $businessMsg")
        }
        sb.append("\n")
        if (!entry.responseBody.isNullOrBlank()) {
            sb.append("<< 响应体: ${prettyJsonOrText(entry.responseBody, 2000).replace("\n", "\n<< ")}\n")
        }
        if (entry.throwable != null) {
            sb.append("<< 异常: ${entry.throwable.message}\n")
        }
        return sb.toString()
    }

    /**
     * Returns the code and trimmed msg from a JSON object body; blank, non-JSON or array bodies
     * give (null, "").
     */
    private fun parseBusinessCode(responseBody: String): Pair<Int?, String> {
        if (responseBody.isBlank()) return Pair(null, "")
        return runCatching {
            val obj = JSONObject(responseBody)
            // Int.MIN_VALUE is the absence marker: a missing or non-numeric code falls back to it
            // and becomes null.
            val code = obj.optInt("code", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }
            val msg = obj.optString("msg").trim()
            Pair(code, msg)
        }.getOrDefault(Pair(null, ""))
    }

    private fun prettyJsonOrText(raw: String, maxChars: Int): String {
        if (raw.isBlank()) return ""
        val text = raw.trim()
        // Only text starting with { or [ is parsed; if parsing throws, the trimmed raw text is
        // used unchanged.
        val pretty = runCatching {
            when {
                text.startsWith("{") -> JSONObject(text).toString(2)
                text.startsWith("[") -> JSONArray(text).toString(2)
                else -> text
            }
        }.getOrDefault(text)
        if (pretty.length <= maxChars) return pretty
        // Truncation counts characters of the indented text, so indentation spaces count toward
        // maxChars.
        return pretty.take(maxChars) + "\n...内容过长，已截断..."
    }

    private fun parseQueryParams(url: String): List<Pair<String, String>> {
        // A URL that URI cannot parse yields no parameters; rawQuery keeps percent escapes, so an
        // encoded & inside a value does not split it below.
        val query = runCatching { URI(url).rawQuery.orEmpty() }.getOrDefault("")
        if (query.isBlank()) return emptyList()
        return query.split("&").mapNotNull { token ->
            if (token.isBlank()) return@mapNotNull null
            val idx = token.indexOf('=')
            if (idx < 0) {
                // A bare token such as "debug" becomes a key with an empty value.
                Pair(decodeComponent(token), "")
            } else {
                val key = decodeComponent(token.substring(0, idx))
                val value = decodeComponent(token.substring(idx + 1))
                Pair(key, value)
            }
        }
    }

    private fun sanitizeUrl(url: String): String {
        if (url.isBlank()) return ""
        // Splits only at the first '?', so any later '?' stays in the query text.
        val urlParts = url.split('?', limit = 2)
        val base = urlParts.first()
        val query = urlParts.getOrNull(1).orEmpty()
        if (query.isBlank()) return url
        val sanitizedQuery = query.split("&").joinToString("&") { item ->
            val idx = item.indexOf('=')
            // Tokens without '=' pass through untouched and are never masked.
            if (idx < 0) return@joinToString item
            val key = decodeComponent(item.substring(0, idx))
            val value = decodeComponent(item.substring(idx + 1))
            "${item.substring(0, idx)}=${encodeComponent(maskSensitive(key, value))}"
        }
        return "$base?$sanitizedQuery"
    }

    private fun maskSensitive(key: String, value: String): String {
        val k = key.lowercase(Locale.US)
        // Matching is by substring on the lower-cased key, so any key containing "key" or "token"
        // is masked, while cookie must match exactly.
        val sensitive = k.contains("token") || k.contains("authorization") || k.contains("key") ||
            k.contains("secret") || k.contains("password") || k == "cookie"
        if (!sensitive) return value
        val trimmed = value.trim()
        // Values of eight characters or fewer after trimming are hidden entirely; longer ones keep
        // four characters at each end, so "secret123456" becomes "secr****3456".
        if (trimmed.length <= 8) return "****"
        return trimmed.take(4) + "****" + trimmed.takeLast(4)
    }

    private fun decodeComponent(value: String): String {
        // URLDecoder throws on malformed percent escapes such as "%zz"; the raw text is returned
        // then. It also turns '+' into a space.
        return runCatching { URLDecoder.decode(value, Charsets.UTF_8.name()) }.getOrDefault(value)
    }

    private fun encodeComponent(value: String): String {
        return URLEncoder.encode(value, Charsets.UTF_8.name())
    }

    /**
     * A new formatter per call, because SimpleDateFormat is not thread-safe and must not be
     * shared. Dates follow the device's default time zone.
     */
    private fun dayFormatter(): SimpleDateFormat {
        return SimpleDateFormat("yyyy-MM-dd", Locale.US)
    }

    private fun timeFormatter(): SimpleDateFormat {
        return SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    }
}
