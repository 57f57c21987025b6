package com.obmelix.android

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object DeviceInfoFormatter {
    private const val COLOR_UNKNOWN = "未匹配到"

    private fun inferScreenResolution(raw: Map<String, String>): String {
        // 优先直接拿现成字段（部分环境会提供）
        val direct = firstAvailable(
            pickRaw(raw, "mobilegestalt.ScreenResolution", "base.ScreenResolution"),
            pickByContains(raw, "ScreenResolution"),
        )
        if (direct != null) {
            // Normalises "*" and uppercase "X" separators to "x". The value is otherwise returned
            // as found.
            return direct.replace('*', 'x').replace("X", "x")
        }

        // 备选：根据宽高计算（不要求 scale 一定存在）
        val widthStr = firstAvailable(
            pickRaw(raw, "mobilegestalt.MainScreenWidth", "mobilegestalt.ScreenWidth"),
            pickByContains(raw, "ScreenWidth"),
        )
        val width = widthStr?.toDoubleOrNull()
        val heightStr = firstAvailable(
            pickRaw(raw, "mobilegestalt.MainScreenHeight", "mobilegestalt.ScreenHeight"),
            pickByContains(raw, "ScreenHeight"),
        )
        val height = heightStr?.toDoubleOrNull()
        val scaleStr = firstAvailable(
            pickRaw(raw, "mobilegestalt.MainScreenScale"),
            pickByContains(raw, "ScreenScale"),
        )
        val scale = scaleStr?.toDoubleOrNull()

        if (width == null || height == null) return "不能获取"

        // 保守策略：只有当原始尺寸看起来很“小”(逻辑点) 且 scale 合理时才相乘。
        val looksLikeLogical = width < 2000.0 && height < 2000.0
        // Only sizes under 2000 on both sides, with a scale between 1 and 10, count as logical
        // points. For example, 375 x 812 at scale 3 becomes 2436 x 1125.
        val pxW = if (scale != null && scale in 1.0..10.0 && looksLikeLogical) width * scale else width
        val pxH = if (scale != null && scale in 1.0..10.0 && looksLikeLogical) height * scale else height

        val w = pxW.roundToInt()
        val h = pxH.roundToInt()
        if (w <= 0 || h <= 0) return "不能获取"

        // The longer side always comes first, so the device orientation does not change the
        // output.
        val maxSide = max(w, h)
        val minSide = min(w, h)
        return "$maxSide x $minSide"
    }

    /**
     * Reads the year code at index 3 and the week code at index 4. Returns the Sunday closing that
     * ISO week, or null when any step is undecidable.
     */
    private fun inferProductionDateFromSerial(serialRaw: String?): String? {
        val serial = cleanFieldValue(serialRaw) ?: return null
        val s = serial.uppercase(Locale.US)
        // Indices 3 and 4 are read below, so shorter serials yield null.
        if (s.length < 5) return null

        val yearChar = s[3]
        val weekChar = s[4]

        val yearTable = "CDFGHJKLMNPQRTVWXY" // pos -> year = 2010 + pos/2 (C..Y)
        val weekTable = "123456789CDFGHJKLMNPQRTVWXY" // week = pos + 1 (then week += 26 if second half)

        val yearPos = yearTable.indexOf(yearChar)
        val weekPos = weekTable.indexOf(weekChar)
        if (yearPos < 0 || weekPos < 0) return null

        val baseYear = 2010 + (yearPos / 2)
        val weekInHalf = weekPos + 1
        // An odd yearPos moves to the second half of the year. For example, yearPos 3 gives
        // baseYear 2011 and adds 26 weeks, so weekPos 0 becomes week 27.
        val weekOfYear = weekInHalf + if (yearPos % 2 == 1) 26 else 0
        // The largest possible value is 27 + 26 = 53, so this also bounds the week for the
        // Calendar.
        if (weekOfYear !in 1..53) return null

        // 说明：年份码可能对应多个年份；仅当候选年份唯一时才给出日期。
        val currentYear = Calendar.getInstance(Locale.US).get(Calendar.YEAR)
        // Each year code repeats every 16 years. With baseYear 2011, a current year of 2026 or
        // later also admits 2027, and the result becomes null.
        val candidates = generateSequence(baseYear) { it + 16 }
            .takeWhile { it <= currentYear + 1 }
            .toList()
        val chosenYear = candidates.singleOrNull() ?: return null

        val cal = Calendar.getInstance(Locale.US).apply {
            // 使用 ISO-8601 周定义（周一作为一周开始，第一周至少 4 天）
            firstDayOfWeek = Calendar.MONDAY
            minimalDaysInFirstWeek = 4
            clear()
            set(Calendar.YEAR, chosenYear)
            set(Calendar.WEEK_OF_YEAR, weekOfYear)
            set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
        }

        // Adding 6 days to the Monday of the ISO week gives that week's Sunday.
        val end = (cal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 6) }
        val endStr = SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(end.time)
        return "$endStr (第${weekOfYear}周)"
    }

    private fun extractProductTypeCode(productTypeDisplay: String?): String? {
        val raw = cleanFieldValue(productTypeDisplay) ?: return null
        val idx = raw.indexOf(" (")
        // An index of 0 keeps the whole string, so text starting with " (" is not cut to empty.
        return if (idx > 0) raw.substring(0, idx).trim() else raw
    }

    private fun extractMarketingName(productTypeDisplay: String?): String? {
        val raw = cleanFieldValue(productTypeDisplay) ?: return null
        val open = raw.indexOf('(')
        val close = raw.lastIndexOf(')')
        // The text inside the outer parentheses is preferred. The catalog lookup is used only when
        // no non-empty parenthesised part exists.
        if (open > 0 && close > open) {
            val inside = raw.substring(open + 1, close).trim()
            if (inside.isNotEmpty()) return inside
        }
        // productTypeDisplay 直接就是 identifier 时，尝试查表映射（如 "iPhone11,2"）
        val code = extractProductTypeCode(raw) ?: raw
        RecoveryDeviceCatalog.findByProductType(code.replace(" ", ""))?.let { return it.displayName }
        RecoveryDeviceCatalog.findByHardwareModel(code.replace(" ", ""))?.let { return it.displayName }
        return null
    }

    /**
     * 将 mobilegestalt.DeviceColor/DeviceEnclosureColor 的数字编号转换为中文名称。
     */
    fun normalizeColorName(rawValue: String?, productType: String? = null): String? {
        val raw = cleanFieldValue(rawValue) ?: return null

        // 特殊处理：如果已经是中文颜色名称，直接返回
        val chineseColors = listOf(
            "原色钛金属", "蓝色钛金属", "白色钛金属", "黑色钛金属", "沙漠色钛金属",
            "玫瑰金色", "暗夜绿色", "苍岭绿色", "远峰蓝色", "海蓝色", "深紫色",
            "薰衣草紫色", "鼠尾草绿色", "青雾蓝色", "星宇橙色", "玫瑰金", "深空灰",
            "午夜色", "星光色", "远峰蓝", "苍岭绿", "海蓝", "深紫", "暗紫",
            "深青色", "群青色", "浅粉色", "浅金色", "天蓝色", "云白色",
            "黑色", "银色", "金色", "白色", "紫色", "红色", "黄色", "蓝色",
            "绿色", "粉色"
        )
        if (raw.trim() in chineseColors) {
            return raw.trim()
        }

        val normalized = raw.trim().lowercase(Locale.US).removePrefix("#").removePrefix("0x")

        // 优先使用 productType 精确映射
        val pt = productType?.let { extractProductTypeCode(it)?.replace(" ", "") ?: it.replace(" ", "") }
        val productColorMap = if (pt != null) PRODUCT_COLOR_MAP[pt] else null
        // Once the product type has a table, an unmatched code returns COLOR_UNKNOWN and never
        // falls through to the generic numbering.
        if (productColorMap != null) {
            val target = normalized.trim()
            return productColorMap.entries.firstOrNull { (k, _) -> k.trim().lowercase(Locale.US).removePrefix("#").removePrefix("0x") == target }
                ?.value
                ?.trim()
                ?: COLOR_UNKNOWN
        }

        // 通用映射：基于 colorNum（与产品类型无关的原始编号）
        return when (raw.trim().removePrefix("#")) {
            "1" -> "黑色"
            "2" -> "银色"
            "3" -> "金色"
            "4" -> "玫瑰金"
            "5" -> "深空灰"
            "6" -> "白色"
            "7" -> "紫色"
            "8" -> "红色"
            "9" -> "黄色"
            "10" -> "蓝色"
            "11" -> "绿色"
            "12" -> "暗夜绿"
            "13" -> "午夜色"
            "14" -> "星光色"
            "15" -> "远峰蓝"
            "16" -> "苍岭绿"
            "17" -> "深紫"
            "18" -> "原色钛金属"
            "19" -> "蓝色钛金属"
            "20" -> "白色钛金属"
            "21" -> "黑色钛金属"
            else -> when (raw.lowercase(Locale.US)) {
                // 兼容：文本形式的英文颜色名
                "black" -> "黑色"
                "white" -> "白色"
                "silver" -> "银色"
                "gold" -> "金色"
                "rose gold" -> "玫瑰金"
                "space gray", "space grey" -> "深空灰"
                "midnight" -> "午夜色"
                "starlight" -> "星光色"
                "red", "product red" -> "红色"
                "blue" -> "蓝色"
                "green" -> "绿色"
                "purple" -> "紫色"
                "yellow" -> "黄色"
                else -> COLOR_UNKNOWN
            }
        }
    }

    /**
     * 从设备名称中提取颜色信息。
     * 例如："iPhone 15 Pro Max 原色钛金属" -> "原色钛金属"
     */
    fun extractColorFromDeviceName(deviceName: String): String? {
        if (deviceName.isBlank()) return null

        // 中文颜色名称：完整名称在前，单字简称在后
        val chineseColors = listOf(
            // 钛金属系列
            "原色钛金属", "蓝色钛金属", "白色钛金属", "黑色钛金属", "沙漠色钛金属",
            "玫瑰金色", "暗夜绿色", "苍岭绿色", "远峰蓝色", "海蓝色", "深紫色",
            "薰衣草紫色", "鼠尾草绿色", "青雾蓝色", "星宇橙色",
            // 其他常见颜色（简称）
            "玫瑰金", "深空灰", "午夜色", "星光色", "远峰蓝", "苍岭绿", "海蓝", "深紫",
            "暗紫", "深青色", "群青色",
            "浅粉色", "浅金色", "天蓝色", "云白色",
            // 基础颜色
            "黑色", "银色", "金色", "白色", "紫色", "红色", "黄色", "蓝色", "绿色",
            "粉色",
            // 单字简称
            "黑", "白", "金", "银", "灰", "红", "蓝", "绿", "黄", "紫", "粉", "青"
        )

        val lowercaseName = deviceName.lowercase(Locale.US)

        // The first match wins, so full names must stay before their substrings. Otherwise a name
        // containing "原色钛金属" would match the single character "金".
        for (color in chineseColors) {
            if (lowercaseName.contains(color.lowercase(Locale.US))) {
                // 单字简称补上“色”
                return if (color.length == 1) color + "色" else color
            }
        }

        return null
    }

    /**
     * 将型号编号按前缀（从 6 位到 4 位）映射到友好显示名称。
     */
    fun extractFriendlyNameFromModelNumber(modelNumber: String?): String? {
        val code = cleanFieldValue(modelNumber)?.uppercase(Locale.US) ?: return null
        // The longest prefix is tried first, so a 6-character entry overrides a 4-character one.
        for (len in 6 downTo 4) {
            if (code.length >= len) {
                MODEL_NUMBER_TO_NAME_MAP[code.substring(0, len)]?.let { return it }
            }
        }
        return null
    }

    data class DeviceNameCandidate(
        val text: String,
        val score: Int,
    )
}
