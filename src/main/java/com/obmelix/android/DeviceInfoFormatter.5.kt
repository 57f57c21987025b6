package com.obmelix.android

import java.util.Locale

// Device-name resolution, model line assembly, colour matching and candidate scoring of
// DeviceInfoFormatter. These members are declared elsewhere in the object and used here:
//   private val DEVICE_KEY_VALUE_REGEX: Regex
//   fun bestDeviceTitle(info: IosDeviceInfo, rawResult: String? = ..., forceIgnoreWatch: Boolean): String
//   private fun normalizeResultTextPreserveLines(value: String): String
//   private fun normalizePrintResultText(value: String): String
//   private fun extractKeyValue(rawText: String, keys: List<String>): String?
//   private fun isUnknownLike(value: String): Boolean
//   private fun safeSubString(str: String, startList: List<String>, endList: List<String>): String
//   fun pickRaw(raw: Map<String, String>, vararg keys: String): String?
//   private fun firstAvailable(vararg values: String?): String?
//   fun beautifyStorage(rawValue: String): String?
//   fun containsCapacity(text: String, capacity: String): Boolean
//   fun normalizeColorName(rawValue: String, productType: String?): String?
//   fun extractFriendlyNameFromModelNumber(modelNumber: String?): String?
//   class DeviceNameCandidate(val text: String, val score: Int)
object DeviceInfoFormatter {

    fun resolveBestDeviceName(
        info: IosDeviceInfo?,
        queryIdentifier: String,
        queryResults: List<UltraQueryQueryResult>,
        baseInfoResult: UltraQueryQueryResult?,
        baseDeviceName: String = "",
        isSerialMode: Boolean = false,
        deviceOnlyName: String = ""
    ): String {
        val rawBaseInfo = baseInfoResult?.rawResult.orEmpty()

        val friendlyName: String? = if (!isSerialMode && info != null) {
            extractFriendlyNameFromModelNumber(pickRaw(info.rawInfo, "base.ModelNumber", "mobilegestalt.ModelNumber", "itunes.ModelNumber"))
        } else null

        // 有设备信息且不是序列号查询时，直接用设备信息拼出型号行
        if (!isSerialMode && info != null) {
            // Precedence is the friendly name from the model number, then deviceOnlyName, then
            // bestDeviceTitle.
            val baseName = friendlyName ?: deviceOnlyName.takeIf { it.isNotBlank() } ?: bestDeviceTitle(info, forceIgnoreWatch = false)
            val regInfo = info.rawInfo
            val storage = beautifyStorage(info.storageTotal).orEmpty()
            val color = pickRaw(regInfo, "mobilegestalt.DeviceEnclosureColor", "base.DeviceEnclosureColor", "itunes.DeviceEnclosureColor", "device_color").orEmpty()
            val region = pickRaw(regInfo, "mobilegestalt.RegionInfo", "base.RegionInfo", "derived.RegionInfo", "RegionInfo").orEmpty()
            
            return assembleDeviceModelLine(
                rawName = baseName,
                storage = storage,
                color = color,
                regionInfo = region,
                productType = info.productType
            )
        }

        val backendName = firstAvailable(
            friendlyName,
            baseDeviceName.takeIf { it.isNotBlank() },
            extractKeyValue(rawBaseInfo, listOf("\u8bbe\u5907\u540d\u79f0", "\u8bbe\u5907\u578b\u53f7", "device_name", "Device Name")),
            info?.let { bestDeviceTitle(it, forceIgnoreWatch = isSerialMode) }
        )
        val candidates = linkedMapOf<String, DeviceNameCandidate>()

        // 同名（忽略大小写）候选只保留分数最高的一个
        fun addCandidate(value: String?, score: Int) {
            val normalized = sanitizeDeviceCandidate(value)
            if (normalized.isBlank() || isUnknownLike(normalized)) return
            // Locale.US lowercasing keeps the dedup key the same under any default locale, such as
            // Turkish dotted and dotless i.
            val key = normalized.lowercase(Locale.US)
            val previous = candidates[key]
            // The comparison is strictly greater, so a tie keeps the earlier text and its casing.
            if (previous == null || score > previous.score) {
                candidates[key] = DeviceNameCandidate(text = normalized, score = score)
            }
        }

        if (!backendName.isNullOrBlank()) {
            addCandidate(backendName, scoreDeviceCandidate(backendName, "backend", ""))
        }

        for (result in queryResults) {
            val dName = result.serviceName
            parseDeviceCandidates(result.formattedResult, sourceType = "format", serviceName = dName).forEach {
                addCandidate(it.text, it.score)
            }
            parseDeviceCandidates(result.rawResult, sourceType = "raw", serviceName = dName).forEach {
                addCandidate(it.text, it.score)
            }
        }

        // Fallback runs only when no candidate survived. The "fallback" service name never earns
        // the +8 service bonus.
        if (candidates.isEmpty()) {
            val combinedResult = normalizePrintResultText(
                normalizeResultTextPreserveLines(
                    queryResults.joinToString("\n") { "${it.formattedResult}\n${it.rawResult}" }
                )
            )
            val fallbackName = safeSubString(
                combinedResult,
                listOf("\u8be6\u7ec6\u578b\u53f7:", "\u8be6\u7ec6\u578b\u53f7\uff1a", "\u8bbe\u5907\u578b\u53f7:", "\u8bbe\u5907\u578b\u53f7\uff1a", "\u8bbe\u5907\u540d\u79f0:", "\u8bbe\u5907\u540d\u79f0\uff1a", "\u578b\u53f7:", "\u578b\u53f7\uff1a"),
                listOf("<br>", "\n", ";", " ", "</div>", "<")
            )
            if (fallbackName.isNotBlank()) {
                addCandidate(
                    value = fallbackName,
                    score = scoreDeviceCandidate(candidate = fallbackName, sourceType = "raw", serviceName = "fallback")
                )
            }
        }

        // The caller gets an empty string when nothing usable was found.
        if (candidates.isEmpty()) return ""

        val list = candidates.values.toList()
        // Pool preference is capacity plus colour, then capacity alone, then every candidate.
        // Within the chosen pool the highest score wins.
        val capacityListWithOptional = list.filter { hasMemoryCapacity(it.text) && hasColorKeyword(it.text) }
        val capacityListWithoutOptional = list.filter { hasMemoryCapacity(it.text) }
        val pool = capacityListWithOptional.ifEmpty { capacityListWithoutOptional }.ifEmpty { list }
        // sortedByDescending is stable, so on equal scores the earliest key wins. The backend name
        // comes first, then query results in order. Replacing a value keeps the key's original
        // position.
        val selectedName = pool.sortedByDescending { it.score }.firstOrNull()?.text.orEmpty()
        // This path always strips a trailing region code, whereas assembleDeviceModelLine appends
        // one.
        return stripRegionSuffix(selectedName)
    }

    fun assembleDeviceModelLine(
        rawName: String,
        storage: String,
        color: String,
        regionInfo: String,
        productType: String? = null,
        regulatoryModel: String = ""
    ): String {
        // This matches a trailing region code such as "CH/A" or "(LL/A)", with or without
        // parentheses. Group 1 includes the "/A".
        val regionRegex = Regex("\\s*\\(?([A-Z0-9]{2,6}/A)\\)?\\s*$", RegexOption.IGNORE_CASE)
        val baseName = rawName.replace(regionRegex, "").trim()
        // A region found in the name wins over regionInfo. "iPhone 15 (CH/A)" gives the base
        // "iPhone 15" and the region "CH/A".
        val extractedRegion = regionRegex.find(rawName)?.groupValues?.get(1) ?: regionInfo

        val normalizedColor = normalizeColorName(color, productType).orEmpty()
        // 未匹配到颜色时不输出颜色
        val finalColor = if (normalizedColor == "\u672a\u5339\u914d\u5230") "" else normalizedColor

        val sb = StringBuilder(baseName)
        if (storage.isNotBlank() && !containsCapacity(baseName, storage)) {
            // Spaces are dropped from storage, so "256 GB" is appended as "256GB". It is skipped
            // if the name already states that capacity.
            sb.append(" ").append(storage.replace(" ", ""))
        }
        if (finalColor.isNotBlank()) {
            // Any colour word already in the name blocks appending, even a different colour.
            val containsC = containsColor(baseName, finalColor) || hasAnyColor(baseName)
            if (!containsC) {
                sb.append(" ").append(finalColor)
            }
        }
        // The check runs on the line built so far and ignores case, so a region already present is
        // not added twice.
        if (extractedRegion.isNotBlank() && !sb.toString().contains(extractedRegion, true)) {
            sb.append(" (").append(extractedRegion.uppercase(Locale.US)).append(")")
        }
        if (regulatoryModel.isNotBlank() && !sb.toString().contains(regulatoryModel, true)) {
            sb.append(" (").append(regulatoryModel).append(")")
        }
        return sb.toString().trim().replace(Regex("\\s+"), " ")
    }

    /** 判断当前字符串内是否已经带有表示颜色的字样，以免再次挂接 */
    fun hasAnyColor(text: String): Boolean {
        if (text.isBlank()) return false
        val lowerText = text.lowercase(Locale.US)
        // This list is broader than hasColorKeyword, which candidate pooling uses.
        return lowerText.contains(Regex("(\u8272|black|white|blue|green|pink|gold|silver|purple|red|yellow|midnight|starlight|grey|gray|\u9ed1|\u767d|\u91d1|\u94f6|\u7070|\u7ea2|\u84dd|\u7eff|\u9ec4|\u6a59|\u7c89|\u7d2b|\u9752|\u949b)", RegexOption.IGNORE_CASE))
    }


    private fun stripRegionSuffix(name: String): String {
        val regionRegex = Regex("\\s*\\(?([A-Z0-9]{2,6}/A)\\)?\\s*$", RegexOption.IGNORE_CASE)
        return name.replace(regionRegex, "").trim()
    }

    fun containsColor(text: String, color: String): Boolean {
        if (text.isBlank() || color.isBlank()) return false
        val normalizedName = text.lowercase(Locale.US).replace(" ", "")
        val normalizedColor = color.lowercase(Locale.US).replace(" ", "")
        if (normalizedName.contains(normalizedColor)) return true
        // Tries the colour with a fixed trailing character added or removed, so both written forms
        // match.
        val checkVariation = if (normalizedColor.endsWith("\u8272")) normalizedColor.removeSuffix("\u8272") else "$normalizedColor\u8272"
        if (normalizedName.contains(checkVariation)) return true
        if (normalizedName.contains("\u6df1\u7a7a\u7070") && normalizedColor.contains("\u6df1\u7a7a\u7070")) return true
        val enColorConverts = mapOf(
            "\u9ed1\u8272" to "black", "\u767d\u8272" to "white",
            "\u94f6\u8272" to "silver", "\u91d1\u8272" to "gold",
            "\u7ea2\u8272" to "red", "\u84dd\u8272" to "blue",
            "\u7eff\u8272" to "green", "\u7d2b\u8272" to "purple"
        )
        // The lookup uses the original color argument, so only an exact map key, in case and
        // spacing, converts.
        val enColor = enColorConverts[color]
        if (enColor != null && normalizedName.contains(enColor)) return true
        return false
    }

    private fun parseDeviceCandidates(
        resultText: String,
        sourceType: String,
        serviceName: String
    ): List<DeviceNameCandidate> {
        val normalized = normalizeResultTextPreserveLines(resultText)
        if (normalized.isBlank()) return emptyList()

        val result = mutableListOf<DeviceNameCandidate>()
        DEVICE_KEY_VALUE_REGEX.findAll(normalized).forEach { match ->
            val candidate = sanitizeDeviceCandidate(match.groupValues.getOrNull(2).orEmpty())
            if (candidate.isBlank() || isUnknownLike(candidate)) return@forEach
            result += DeviceNameCandidate(
                text = candidate,
                score = scoreDeviceCandidate(candidate, sourceType, serviceName) + 20
            )
        }

        normalized.lineSequence().forEach { rawLine ->
            val candidate = sanitizeDeviceCandidate(rawLine)
            if (candidate.isBlank() || isUnknownLike(candidate)) return@forEach
            // Lines must be 4 to 64 characters, while scoring only rewards up to 48. A
            // 60-character line is kept but misses that 10.
            if (candidate.length !in 4..64) return@forEach
            val hasDeviceTypeTag = hasMemoryCapacity(candidate) && hasDeviceKeyword(candidate)
            val hasTypeByKey = (candidate.contains("\u578b\u53f7") || candidate.contains("\u673a\u578b") || 
                                candidate.contains("Model", true) || candidate.contains("Device Name", true)) 
                                && hasMemoryCapacity(candidate)
            // A line is kept only if it has a capacity plus a device keyword, or a capacity plus a
            // model-type label.
            if (!hasDeviceTypeTag && !hasTypeByKey) return@forEach
            result += DeviceNameCandidate(
                text = candidate,
                score = scoreDeviceCandidate(candidate, sourceType, serviceName)
            )
        }

        return result
    }

    private fun scoreDeviceCandidate(candidate: String, sourceType: String, serviceName: String): Int {
        var score = 0
        if (hasMemoryCapacity(candidate)) score += 120
        if (hasDeviceKeyword(candidate)) score += 30
        if (hasColorKeyword(candidate)) score += 10
        if (candidate.length in 4..48) score += 10

        score += when (sourceType) {
            "format" -> 15
            "raw" -> 10
            "backend" -> 5
            else -> 0
        }

        if (serviceName.contains(Regex("(\u7f51\u7edc\u9501|\u8fd0\u8425\u5546|\u6fc0\u6d3b\u9501|\u989c\u8272|\u5bb9\u91cf|\u9501)", RegexOption.IGNORE_CASE))) {
            score += 8
        }

        return score
    }

    private fun sanitizeDeviceCandidate(value: String?): String {
        return normalizeResultTextPreserveLines(value ?: "")
            .replace(Regex("\\s+"), " ")
            .replace(Regex("^[\\s\"'`\u3010\\[:\uff1a-]+"), "")
            .replace(Regex("[\\s\"'`\u3011\\]:\uff1a-]+$"), "")
            .trim()
    }

    private fun hasMemoryCapacity(value: String): Boolean =
        // 匹配 1TB、256GB、2T、4G 等容量写法
        value.contains(Regex("(?:^|[^\\d])\\d{1,4}(?:\\.\\d+)?\\s?(?:TB|GB|MB|T|G)(?:$|[^\\w])", RegexOption.IGNORE_CASE))

    private fun hasDeviceKeyword(value: String): Boolean =
        value.contains(Regex("(iPhone|iPad|iPod|Mac|Watch|AirPods|Galaxy|Pixel|\u534e\u4e3a|\u8363\u8000|\u5c0f\u7c73|\u7ea2\u7c73|OPPO|vivo|\u771f\u6211|\u9b45\u65cf|\u4e00\u52a0|\u4e09\u661f)", RegexOption.IGNORE_CASE))

    private fun hasColorKeyword(value: String): Boolean =
        value.contains(Regex("(\u8272|black|white|blue|green|pink|gold|silver|purple|\u7070|\u9ed1|\u767d|\u84dd|\u7eff|\u91d1)", RegexOption.IGNORE_CASE))
}
