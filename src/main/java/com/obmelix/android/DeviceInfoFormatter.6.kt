package com.obmelix.android

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

object DeviceInfoFormatter {

    private fun normalizeResultTextPreserveLines(value: String): String {
        // Order matters. Comments are removed first, so tags inside them are never kept. Then <br>
        // and </div> become newlines before the generic tag strip, which would otherwise turn them
        // into spaces and merge lines.
        return value
            .replace(Regex("<!--[\\s\\S]*?-->"), "")
            .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("</div>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<[^>\\n]+>"), " ")
            .replace("&nbsp;", " ", ignoreCase = true)
            .replace("\r", "")
            .trim()
    }

    private fun normalizePrintResultText(value: String): String {
        var text = value
        // Both ASCII and full-width colons are split onto new lines.
        RESULT_KEYWORDS.forEach { keyword ->
            text = text.replace(Regex("$keyword:"), "\n$keyword:")
            text = text.replace(Regex("$keyword：" ), "\n$keyword：")
        }
        return text.trim()
    }

    private fun extractKeyValue(rawText: String, keys: List<String>): String? {
        if (rawText.isBlank()) return null
        val normalizedText = normalizePrintResultText(normalizeResultTextPreserveLines(rawText))
        val keyPattern = keys.joinToString("|") { Regex.escape(it) }
        // The key must start a line, which is why normalizePrintResultText breaks lines before
        // each keyword. The value runs to a newline, ';' or '|', and only the first match is used.
        val regex = Regex(
            pattern = "(?:^|\\n)\\s*(?:$keyPattern)\\s*[:：]\\s*([^\\n;|]+)",
            option = RegexOption.IGNORE_CASE
        )
        val m = regex.find(normalizedText)
        val v = m?.groupValues?.getOrNull(1)
        val result = v?.let { sanitizeDeviceCandidate(it) }
        return result?.takeIf { it.isNotBlank() }
    }

    private fun isUnknownLike(value: String): Boolean {
        val text = value.trim().lowercase(Locale.US)
        return text.isBlank() ||
            text.contains("未知") ||
            text.contains("unknown") ||
            text.contains("n/a") ||
            text.contains("暂无") ||
            text == "--" ||
            text == "-" ||
            text == "null" ||
            text == "none"
    }

    /**
     * Only the first start marker in list order that occurs is used, and the end marker is
     * searched only after that cut. A missing start or end marker returns "", not a partial
     * string.
     */
    private fun safeSubString(str: String, startList: List<String>, endList: List<String>): String {
        if (str.isBlank()) return ""
        var text = str
        var hasStart = false
        for (s in startList) {
            val pos = text.indexOf(s)
            if (pos >= 0 && !hasStart) {
                text = text.substring(pos + s.length)
                hasStart = true
            }
        }
        if (!hasStart) return ""
        var hasEnd = false
        for (s in endList) {
            val pos = text.indexOf(s)
            if (pos >= 0 && !hasEnd) {
                text = text.substring(0, pos)
                hasEnd = true
            }
        }
        if (!hasEnd) return ""
        return text.trim()
    }

    fun buildLocalSoftwareVersion(info: IosDeviceInfo?): String {
        if (info == null) return ""
        val raw = info.rawInfo
        val buildVersion = firstAvailable(
            raw["base.BuildVersion"],
            raw["mobilegestalt.BuildVersion"],
            raw["itunes.BuildVersion"]
        )
        val version = cleanFieldValue(info.productVersion).orEmpty()
        // The result is "version(build)" when both are present, otherwise whichever one exists,
        // otherwise "".
        return when {
            version.isNotBlank() && !buildVersion.isNullOrBlank() -> "$version($buildVersion)"
            version.isNotBlank() -> version
            buildVersion != null -> buildVersion
            else -> ""
        }
    }

    fun pickRaw(raw: Map<String, String>, vararg keys: String): String? {
        for (key in keys) {
            cleanFieldValue(raw[key])?.let { return it }
        }
        return null
    }

    /**
     * The key must contain every fragment, ignoring case. Entries with placeholder values are
     * skipped, and the first matching entry in map iteration order wins.
     */
    private fun pickByContains(raw: Map<String, String>, vararg fragments: String): String? {
        val loweredFragments = fragments.map { it.lowercase(Locale.US) }
        return raw.entries.firstOrNull { (key, value) ->
            cleanFieldValue(value) != null && loweredFragments.all { key.lowercase(Locale.US).contains(it) }
        }?.value?.let(::cleanFieldValue)
    }

    private fun isRecoveryModeRaw(raw: Map<String, String>): Boolean {
        // Exact, case-sensitive comparison.
        return raw["recovery.Mode"] == "recovery"
    }

    private fun firstAvailable(vararg values: String?): String? {
        for (value in values) {
            cleanFieldValue(value)?.let { return it }
        }
        return null
    }

    /**
     * Placeholder texts count as absent. The Chinese placeholders must match exactly, while "na",
     * "null" and similar match in any case.
     */
    private fun cleanFieldValue(rawValue: String?): String? {
        val value = rawValue?.trim().orEmpty()
        if (value.isEmpty()) return null
        return when (value) {
            "-", "--", "未知", "不能获取", "不可用(未获取到IMEI)", "串口模式不可用",
            "工程线识别设备", "串口识别设备" -> null
            else -> when (value.lowercase(Locale.US)) {
                "na", "n/a", "null", "(null)" -> null
                else -> value
            }
        }
    }

    private fun valueOrCannotGet(value: String?): String = cleanFieldValue(value) ?: "不能获取"

    private fun parseBoolish(rawValue: String?): Boolean? {
        val value = cleanFieldValue(rawValue) ?: return null
        return when (value.lowercase(Locale.US)) {
            "1", "true", "yes", "on", "是", "已激活", "activated" -> true
            "0", "false", "no", "off", "否", "未激活", "unactivated" -> false
            else -> null
        }
    }

    private fun normalizeActivationState(rawValue: String?): String {
        val value = cleanFieldValue(rawValue) ?: return "不能获取"
        val lower = value.lowercase(Locale.US)
        // "unactivated" contains "activated", so it must be checked first.
        if (lower.contains("unactivated")) return "未激活"
        if (lower.contains("activated") || parseBoolish(value) == true) return "已激活"
        if (parseBoolish(value) == false) return "未激活"
        return value
    }

    private fun normalizeOfficialActivation(activationRaw: String?): String {
        val activation = normalizeActivationState(activationRaw)
        return when (activation) {
            "已激活" -> "是"
            "未激活" -> "否"
            else -> "不能获取"
        }
    }

    private fun normalizeIcloudAssociation(rawValue: String?): String {
        return when (parseBoolish(rawValue)) {
            true -> "开启(查找设备已关联)"
            false -> "关闭"
            null -> "不能获取"
        }
    }

    private fun normalizeJailbreakState(raw: Map<String, String>): String {
        // An explicit jailbreak.Status takes precedence. With no usable key, "检测中…" is shown.
        pickRaw(raw, "jailbreak.Status")?.let { return normalizeJailbreakStatusText(it) }
        val direct = firstAvailable(
            pickRaw(raw, "base.Jailbroken", "mobilegestalt.Jailbroken", "itunes.Jailbroken"),
            pickByContains(raw, "Jailbreak"),
            pickByContains(raw, "Jailbroken")
        )
        return direct?.let(::normalizeJailbreakStatusText) ?: "检测中…"
    }

    fun normalizeJailbreakStatusText(raw: String): String {
        var value = raw.trim()
        val lower = value.lowercase(Locale.US)

        // Branch order is significant. AFC2 wins over SSH, and the "not … jail" test must run
        // before the bare "jail" test, which would otherwise mark it as jailbroken.
        when {
            // 已越狱 · AFC2（极高可信）
            lower.contains("afc2") && lower.contains("已越狱") -> value = "已越狱 · AFC2（极高可信）"
            // 已越狱 · SSH（高可信）
            lower.contains("ssh") && lower.contains("已越狱") -> value = "已越狱 · SSH（高可信）"
            // 已越狱App: xxx（…）→ 显示为「已越狱 · 发现xxx」
            lower.startsWith("已越狱app:") -> value = "已越狱 · 发现" + value.substringAfter("App:").substringAfter("app:").replace(Regex("（.*?）$"), "").trim()
            // 已越狱Svc: xxx（…）→ 显示为「已越狱 · 发现xxx服务」
            lower.startsWith("已越狱svc:") -> value = "已越狱 · 发现" + value.substringAfter("Svc:").substringAfter("svc:").replace(Regex("（.*?）$"), "").trim() + "服务"
            // 未越狱（未检测到越狱特征）
            value.contains("未检测到越狱特征") -> value = "未越狱（未检测到越狱特征）"
            // 未越狱 / false / No / not jail
            parseBoolish(value) == false || lower.contains("not") && lower.contains("jail") || value == "未越狱" -> value = "未越狱（未检测到越狱特征）"
            // 已越狱 / true / yes / jail
            parseBoolish(value) == true || lower.contains("jail") -> value = "已越狱"
            // 错误信息等
            lower.contains("越狱探测失败") -> value = "越狱检测异常"
            else -> { /* 保持原样 */ }
        }
        return value
    }

    private fun normalizePercent(rawValue: String?): String? {
        val value = cleanFieldValue(rawValue) ?: return null
        // "%" is appended only when it is not already present, so "85" and "85%" both give "85%".
        return if (value.endsWith('%')) value else "$value%"
    }

    /**
     * A non-numeric value is returned unchanged and without a unit. A numeric value is divided by
     * scale, and values of 100 or more are rounded to integers. Smaller values keep up to 2
     * decimals with trailing zeros removed. For example, 3450/1000 gives "3.45", 2000/1000 gives
     * "2", and 125000/1000 gives "125".
     */
    private fun formatBatteryMilliValue(rawValue: String?, scale: Double, unit: String): String? {
        val raw = cleanFieldValue(rawValue) ?: return null
        val numeric = raw.toDoubleOrNull() ?: return raw
        val scaled = numeric / scale
        val text = when {
            abs(scaled) >= 100 -> scaled.roundToInt().toString()
            else -> String.format(Locale.US, "%.2f", scaled).trimEnd('0').trimEnd('.')
        }
        return "$text $unit"
    }

    private fun normalizeChargingState(rawValue: String?): String {
        return when (parseBoolish(rawValue)) {
            true -> "是"
            false -> "否"
            null -> "不能获取"
        }
    }

    private fun deriveBatteryHealth(raw: Map<String, String>): String? {
        val directPercent = normalizePercent(
            firstAvailable(
                pickRaw(raw, "diag.GasGauge.MaximumCapacityPercent", "diag.GasGauge.MaximumCapacityPercentage"),
                pickRaw(
                    raw,
                    "ioreg.AppleARMPMUCharger.MaximumCapacityPercent",
                    "ioreg.AppleARMPMUCharger.BatteryHealth",
                    "ioreg.AppleSmartBattery.MaximumCapacityPercent",
                    "ioreg.AppleSmartBattery.BatteryHealth"
                )
            )
        )
        if (directPercent != null) return directPercent

        // 无直接百分比时按 满充容量 / 设计容量 计算，最高 100%
        val nominal = firstAvailable(
            pickRaw(raw, "diag.GasGauge.NominalChargeCapacity"),
            pickRaw(raw, "ioreg.AppleARMPMUCharger.NominalChargeCapacity"),
            pickRaw(raw, "ioreg.AppleARMPMUCharger.AppleRawMaxCapacity"),
            pickRaw(raw, "ioreg.AppleSmartBattery.NominalChargeCapacity"),
            pickRaw(raw, "ioreg.AppleSmartBattery.AppleRawMaxCapacity")
        )?.toDoubleOrNull()
        val design = firstAvailable(
            pickRaw(raw, "diag.GasGauge.DesignCapacity"),
            pickRaw(raw, "ioreg.AppleARMPMUCharger.DesignCapacity"),
            pickRaw(raw, "ioreg.AppleARMPMUCharger.AppleRawCurrentCapacity"),
            pickRaw(raw, "ioreg.AppleSmartBattery.DesignCapacity"),
            pickRaw(raw, "ioreg.AppleSmartBattery.AppleRawCurrentCapacity")
        )?.toDoubleOrNull()
        // design > 0 avoids dividing by zero. For example, 2700 / 3000 gives 90%, and a result
        // above 100 is capped at "100%".
        if (nominal != null && design != null && design > 0.0) {
            val percent = (nominal / design * 100.0).roundToInt().coerceAtMost(100)
            return "$percent%"
        }
        return null
    }

}
