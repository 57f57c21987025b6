package com.obmelix.android

import java.util.Locale
import kotlin.math.roundToInt

object DeviceInfoFormatter {

    private const val BYTES_PER_GB = 1_073_741_824L
    private const val DECIMAL_BYTES_PER_GB = 1_000_000_000L

    private fun resolveActualStorageCapacity(raw: Map<String, String>, fallback: String?): String? {
        // Exact disk keys win over the NVMe controller keys, and both win over substring matches.
        // The fallback is parsed only when none of these yields a byte count.
        val capacityRaw = firstAvailable(
            pickRaw(
                raw,
                "disk.TotalDiskCapacity",
                "disk.TotalDataCapacity",
                "disk.TotalSystemCapacity",
            ),
            pickRaw(
                raw,
                "ioreg.AppleEmbeddedNVMeController.capacity",
                "ioreg.AppleANS2NVMeController.capacity",
                "ioreg.AppleANS2CGNVMeController.capacity",
            ),
            pickByContains(raw, "TotalDiskCapacity"),
            pickByContains(raw, "TotalDataCapacity"),
            pickByContains(raw, "TotalSystemCapacity"),
        )
        val actualBytes = parseCapacityBytes(capacityRaw) ?: parseCapacityBytes(fallback)
        val actualCapacity = actualBytes
            ?.takeIf { it > 0L }
            ?.let { formatMarketingCapacity(it) }
        // If nothing parses to a positive byte count, the raw text is shown, tidied by
        // beautifyStorage.
        return actualCapacity ?: beautifyStorage(firstAvailable(capacityRaw, fallback))
    }

    private fun deriveDesignCapacity(actualStorageCapacity: String?): String? {
        val bytes = parseCapacityBytes(actualStorageCapacity) ?: return null
        // The input is usually formatted text that parseCapacityBytes reads as binary GB, measured
        // here in decimal GB. For example, "128GB" gives 137.4, and the nearest standard is still
        // 128.
        val gb = bytes / DECIMAL_BYTES_PER_GB.toDouble()
        if (gb <= 0.0) return null
        val standards = listOf(8, 16, 32, 64, 128, 256, 512, 1024, 2048)
        // The list is never empty, so nearest is never null and the roundToInt branch is not
        // reached.
        val nearest = standards.minByOrNull { kotlin.math.abs(it - gb) }
        return "${nearest ?: gb.roundToInt()} GB"
    }

    private fun resolveMemorySummary(raw: Map<String, String>, fallback: String?): String? {
        val totalMemoryRaw = firstAvailable(
            pickRaw(
                raw,
                "mobilegestalt.PhysicalMemoryCapacity",
                "base.PhysicalMemoryCapacity",
                "base.HWMemSize",
                "base.TotalPhysicalMemory",
                "base.MemoryCapacity",
            ),
            pickByContains(raw, "PhysicalMemoryCapacity"),
            pickByContains(raw, "TotalPhysicalMemory"),
            pickByContains(raw, "HWMemSize"),
        )
        val availableMemoryRaw = firstAvailable(
            pickRaw(
                raw,
                "diag.Memory.FreeBytes",
                "base.AvailablePhysicalMemory",
            ),
            pickByContains(raw, "FreeMemory"),
            pickByContains(raw, "AvailablePhysicalMemory"),
        )
        val totalBytes = parseCapacityBytes(totalMemoryRaw) ?: parseCapacityBytes(fallback)
        val availableBytes = parseCapacityBytes(availableMemoryRaw)
        if (totalBytes != null && totalBytes > 0L) {
            val total = formatCapacityInGb(totalBytes)
            // Free memory is shown only when it is strictly between zero and the total.
            if (availableBytes != null && availableBytes in 1 until totalBytes) {
                return "$total (可用 ${formatCapacityInGb(availableBytes)})"
            }
            return total
        }
        // An unparseable fallback is kept only if it mentions "ram". Any other text is dropped.
        return cleanFieldValue(fallback)?.let { value ->
            if (parseCapacityBytes(value) != null) normalizeCapacityText(value) else value.takeIf {
                it.contains("ram", ignoreCase = true)
            }
        }
    }

    private fun parseCapacityBytes(rawValue: String?): Long? {
        val value = cleanFieldValue(rawValue) ?: return null
        val numeric = value.replace(",", "")
        val raw = numeric.toDoubleOrNull()
        if (raw != null) {
            if (raw <= 0.0) return null
            // Bare numbers of at least 1,000,000 are taken as bytes, and numbers from 1 to 32768
            // as binary GB. For example, "1,024" is 1024 × 2^30 bytes. Anything in between is
            // rejected.
            return when {
                raw >= 1_000_000 -> raw.toLong()
                raw in 1.0..32768.0 -> (raw * BYTES_PER_GB).toLong()
                else -> null
            }
        }
        // KB and KiB both use 1024, so decimal and binary suffixes are not told apart. A bare "B"
        // matches but has no multiplier, so it returns null.
        val match = Regex("""(?i)(\d+(?:\.\d+)?)\s*([KMGT]?I?B)""").find(numeric) ?: return null
        val quantity = match.groupValues.getOrNull(1)?.toDoubleOrNull() ?: return null
        val multiplier = when (match.groupValues.getOrNull(2)?.uppercase(Locale.US)) {
            "KB", "KIB" -> 1_024.0
            "MB", "MIB" -> 1_048_576.0
            "GB", "GIB" -> BYTES_PER_GB.toDouble()
            "TB", "TIB" -> BYTES_PER_GB.toDouble() * 1_024.0
            else -> return null
        }
        return (quantity * multiplier).takeIf { it > 0.0 }?.toLong()
    }

    private fun formatCapacityInGb(bytes: Long): String {
        val value = bytes / BYTES_PER_GB.toDouble()
        // For example, 6 × 2^30 bytes gives "6GB", and 5.5 × 2^30 gives "5.50GB".
        return if (value > 0.0 && value % 1.0 < 0.001) {
            String.format(Locale.US, "%dGB", value.toInt())
        } else {
            String.format(Locale.US, "%.2fGB", value)
        }
    }

    fun formatMarketingCapacity(bytes: Long): String {
        val gb = bytes / DECIMAL_BYTES_PER_GB.toDouble()
        // Values of 0.1 decimal GB or less are printed as raw bytes.
        if (gb <= 0.1) return String.format(Locale.US, "%dB", bytes)
        listOf(8, 16, 32, 64, 128, 256, 512, 1024, 2048).forEach { standard ->
            val standardFloat = standard.toDouble()
            // A value snaps to the first standard within 12 percent. For example, 119,000,000,000
            // bytes is 119 GB, which lies within 15.36 of 128 and prints "128GB". The windows of
            // adjacent standards do not overlap.
            if (kotlin.math.abs(gb - standardFloat) < standardFloat * 0.12) return "${standard}GB"
        }
        return when {
            gb >= 1.0 -> {
                if (kotlin.math.abs(gb - gb.roundToInt()) < 0.05) {
                    String.format(Locale.US, "%dGB", gb.roundToInt())
                } else {
                    String.format(Locale.US, "%.2fGB", gb)
                }
            }
            else -> String.format(Locale.US, "%.2fMB", bytes / 1_000_000.0)
        }
    }

    fun beautifyStorage(rawValue: String?): String? {
        val value = cleanFieldValue(rawValue) ?: return null
        val bytes = parseCapacityBytes(value)
        return bytes?.takeIf { it > 0L }?.let { formatMarketingCapacity(it) } ?: normalizeCapacityText(value)
    }

    private fun normalizeCapacityText(rawValue: String?): String? {
        val value = cleanFieldValue(rawValue) ?: return null
        val match = Regex("""(?i)^(\d+(?:\.\d+)?)\s*([KMGT]?I?B)$""").find(value.replace(",", ""))
        return if (match != null) "${match.groupValues[1]} ${match.groupValues[2].uppercase(Locale.US)}" else value
    }

    fun containsCapacity(text: String, capacity: String): Boolean {
        if (text.isBlank() || capacity.isBlank()) return false
        val normalizedText = text.lowercase(Locale.US).replace(" ", "")
        val normalizedCapacity = capacity.lowercase(Locale.US).replace(" ", "")
        if (normalizedText.contains(normalizedCapacity)) return true
        // Here "128gb" also matches a bare "128g", but only when no letter follows. So "128ghz" is
        // rejected. Only the first occurrence is checked.
        val withoutByte = normalizedCapacity.removeSuffix("b")
        return withoutByte != normalizedCapacity &&
            normalizedText.contains(withoutByte) &&
            normalizedText.getOrNull(normalizedText.indexOf(withoutByte) + withoutByte.length)?.isLetter() != true
    }

    private fun toComparableValue(rawValue: String?): String? {
        val value = cleanFieldValue(rawValue) ?: return null
        // Whitespace and separators are removed, so "AA:BB" and "aa-bb" compare equal.
        return value.lowercase(Locale.US).replace(Regex("[\\s:/_\\-.,%]+"), "")
    }

    private fun isLikelyMappedRawKey(key: String): Boolean {
        val mappedFragments = arrayOf(
            "UniqueDeviceID", "DeviceName", "ProductType", "ProductVersion", "BuildVersion",
            "DeviceClass", "ModelNumber", "RegionInfo", "RegulatoryModelNumber", "MPN",
            "SerialNumber", "InternationalMobileEquipmentIdentity", "IMEI", "ECID", "DieID",
            "UniqueChipID", "WiFiAddress", "BluetoothAddress", "Ethernet", "ActivationState",
            "Jailbreak", "HasBaseband", "DualSIM", "EmbeddedSIM", "ChipID",
            "HardwareModel", "DeviceColor", "EnclosureColor", "BatteryCurrentCapacity",
            "BatteryIsCharging", "CycleCount", "DesignCapacity", "NominalChargeCapacity",
            "CurrentCapacity", "AppleRawMaxCapacity", "BasebandVersion", "BasebandStatus",
            "WirelessBoardSerialNumber", "PhoneNumber", "TimeZone", "ScreenResolution",
            "Haptic", "Haptics", "Taptic", "Actuator", "Vibrator", "Vibe", "HapC",
            "Mesa", "Biometric", "TouchID", "Touch-ID", "Fingerprint",
            "raw-panel-serial-number", "CameraModuleSerialNumString", "JasperSNUM",
            "TotalDiskCapacity", "TotalDataCapacity", "TotalSystemCapacity", "TotalDataAvailable",
            "PhysicalMemoryCapacity", "TotalPhysicalMemory", "MemoryCapacity",
            "IsAssociated", "ReleaseType",
        )
        // This is a case-insensitive substring test, so short fragments such as "MPN" or "Mesa"
        // exclude every key that contains them.
        return mappedFragments.any { fragment -> key.contains(fragment, ignoreCase = true) }
    }

    private fun appendRawExtraDetails(details: LinkedHashMap<String, String>, raw: Map<String, String>) {
        val excludedPrefixes = listOf("session.", "Source", "DeviceName", "VendorId", "ProductId", "ioreg.AppleBCMWLANCore")
        val excludedContains = listOf(
            "base.MobileEquipmentIdentifier", "base.HardwarePlatform", "base.ProductName",
            "recovery.SerialString", "recovery.NonceString", "disk.AmountDataAvailable",
            "base.PkHash", "base.BasebandMasterKeyHash", "base.BasebandCertId",
            "base.BasebandKeyHashInformation.AKeyStatus", "base.BootSessionID",
            "base.NonVolatileRAM.backlight-level", "base.NonVolatileRAM.usbcfwflasherResult"
        )
        // The set is seeded with values already in details, so an extra entry never repeats a
        // value that is already shown.
        val seenValues = details.values.mapNotNull { toComparableValue(it) }.toMutableSet()
        var extraCount = 0
        // Sorting by key keeps the choice of extras and their order stable. At most 48 entries are
        // added.
        raw.entries.sortedBy { it.key }.forEach { (key, value) ->
            if (extraCount >= 48) return@forEach
            // This is an exact key match, not a substring test.
            if (key in excludedContains) return@forEach
            if (excludedPrefixes.any { key.startsWith(it) }) return@forEach
            if (isLikelyMappedRawKey(key)) return@forEach
            if ("[" in key || "]" in key) return@forEach

            val cleanValue = cleanFieldValue(value) ?: return@forEach
            val comparable = toComparableValue(cleanValue)
            if (comparable != null && comparable in seenValues) return@forEach
            if (cleanValue.length > 120) return@forEach

            // Labels keep only the last segment, so "a.Foo" and "b.Foo" collide. The key that
            // sorts first wins.
            val label = key.substringAfterLast('.')
            if (details.containsKey(label)) return@forEach
            details[label] = cleanValue
            if (comparable != null) seenValues += comparable
            extraCount += 1
        }
    }

    private fun inferSalesType(raw: Map<String, String>, modelNumberRaw: String?): String {
        // The sales type comes from the first letter of the model number. Unknown letters yield
        // null.
        val prefixSalesType = cleanFieldValue(modelNumberRaw)?.trim()?.firstOrNull()?.uppercaseChar()?.let { firstLetter ->
            when (firstLetter) {
                'F' -> "官翻机"
                'N' -> "官换机"
                'M' -> "零售机"
                'P' -> "定制机"
                else -> null
            }
        }
        if (prefixSalesType != null) return prefixSalesType

        // Unknown model number prefix: fall back to the reported release type.
        val releaseType = firstAvailable(
            pickRaw(raw, "mobilegestalt.ReleaseType", "base.ReleaseType"),
            pickByContains(raw, "ReleaseType"),
            pickByContains(raw, "ProductState"),
        ) ?: return "不能获取"
        val normalized = releaseType.lowercase(Locale.US)
        // Internal, prototype and dev markers are checked first. Unrecognized release types are
        // returned unchanged.
        return when {
            "internal" in normalized || "prototype" in normalized || "dev" in normalized -> "工程机"
            "user" in normalized || "retail" in normalized || "production" in normalized -> "零售机"
            else -> releaseType
        }
    }
}
