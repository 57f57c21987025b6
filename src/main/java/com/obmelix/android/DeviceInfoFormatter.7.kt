package com.obmelix.android

import java.util.Locale

object DeviceInfoFormatter {
    private fun normalizeMacAddress(rawValue: String?): String? {
        val value = cleanFieldValue(rawValue) ?: return null
        val normalized = value.replace('-', ':').lowercase(Locale.US)
        val macRegex = Regex("^([0-9a-f]{2}:){5}[0-9a-f]{2}$")
        // "AA-BB-CC-DD-EE-FF" becomes "aa:bb:cc:dd:ee:ff"; anything else is returned cleaned but
        // otherwise unchanged.
        return if (macRegex.matches(normalized)) normalized else value
    }

    private fun formatEcid(rawValue: String?): String? {
        val value = cleanFieldValue(rawValue) ?: return null
        val clean = value.removePrefix("0x").removePrefix("0X")
        // A digits-only value is read as decimal even after a 0x prefix, so "12345" gives 3039,
        // padded to "0000000000003039".
        val decimal = clean.toULongOrNull()
        if (decimal != null) {
            // A ULong never needs more than 16 hex digits, so padding always yields exactly 16
            // characters.
            return decimal.toString(16).uppercase(Locale.US).padStart(16, '0')
        }

        // Hex too long for a ULong still passes here, and padStart never truncates it.
        if (clean.matches(Regex("^[0-9a-fA-F]+$"))) {
            return clean.uppercase(Locale.US).padStart(16, '0')
        }
        return value
    }

    private fun formatChipModel(rawValue: String?): String? {
        val value = cleanFieldValue(rawValue) ?: return null
        if (value.startsWith("0x", ignoreCase = true)) {
            return value.removePrefix("0x").removePrefix("0X").uppercase(Locale.US)
        }


        val clean = value.trim()
        // Any a-f letter means the value is already hex, so it is only uppercased.
        val hasHexLetters = clean.any { it in 'a'..'f' || it in 'A'..'F' }
        if (hasHexLetters) {
            return clean.uppercase(Locale.US)
        }

        // Long decimal values are chip ids that read better in hex.
        val decimal = clean.toULongOrNull()
        if (decimal != null) {
            // Short decimals stay as they are. For example, "8010" is kept, while "32768" becomes
            // "8000".
            return if (clean.length >= 5) {
                decimal.toString(16).uppercase(Locale.US)
            } else {
                clean
            }
        }


        if (clean.matches(Regex("^[0-9a-fA-F]+$"))) {
            return clean.uppercase(Locale.US)
        }
        return value
    }

    private fun normalizeSalesModel(rawValue: String?): String? {
        val value = cleanFieldValue(rawValue) ?: return null
        val normalized = value.uppercase(Locale.US)
        // The greedy first group can absorb region letters. For example, "MQ3D3CH/A" yields
        // "MQ3D3C".
        val modelMatch = Regex("^([A-Z0-9]{4,6})([A-Z]{1,3}/A)$").find(normalized)
        return modelMatch?.groupValues?.get(1) ?: normalized
    }

    private fun inferSalesRegion(raw: Map<String, String>, modelNumberRaw: String?): String? {
        val preferred = pickRaw(
            raw,
            "mobilegestalt.RegionInfo",
            "base.RegionInfo",
            "derived.RegionInfo",
        )
        // RegionInfo keys take priority over the region parsed from the model number.
        return firstAvailable(preferred, extractRegionFromModelNumber(modelNumberRaw))
    }

    private fun buildMpn(modelNumberRaw: String?, regionRaw: String?): String? {
        val modelNumber = cleanFieldValue(modelNumberRaw)?.uppercase(Locale.US) ?: return null
        // An explicit region takes priority over the model number's own suffix.
        val region = cleanFieldValue(regionRaw)?.uppercase(Locale.US)
            ?: extractRegionFromModelNumber(modelNumberRaw)?.uppercase(Locale.US)
            ?: return null

        // The region is stripped before being appended, so it never appears twice. For example,
        // "MQ3D3" with "LL/A" gives "MQ3D3LL/A", and "MQ3D3CH/A" with "CH/A" stays unchanged.
        return modelNumber.removeSuffix(region).trim().ifBlank { modelNumber } + region
    }

    private fun extractRegionFromModelNumber(modelNumberRaw: String?): String? {
        val modelNumber = cleanFieldValue(modelNumberRaw)?.uppercase(Locale.US) ?: return null
        // The leftmost possible match wins, so "MQ3D3CH/A" gives "CH/A".
        return Regex("([A-Z]{1,3}/A)$").find(modelNumber)?.groupValues?.get(1)
    }

    private fun inferCardSlotType(raw: Map<String, String>, imei: String?): String {
        val hasBaseband = parseBoolish(
            firstAvailable(
                pickRaw(raw, "mobilegestalt.HasBaseband", "base.HasBaseband"),
                pickByContains(raw, "HasBaseband"),
            ),
        )
        val dualSim = parseBoolish(
            firstAvailable(
                pickRaw(raw, "mobilegestalt.DualSIMCapability", "base.DualSIMCapability"),
                pickByContains(raw, "DualSIM"),
            ),
        )
        val embeddedSim = parseBoolish(
            firstAvailable(
                pickRaw(raw, "mobilegestalt.SupportsEmbeddedSIM", "base.SupportsEmbeddedSIM"),
                pickByContains(raw, "EmbeddedSIM"),
            ),
        )

        // Branch order matters: eSIM must be tested before plain single SIM, and unknown flags
        // fall through to the IMEI check.
        return when {
            hasBaseband == false -> "无卡槽(Wi-Fi版)"
            hasBaseband == true && dualSim == true -> "双卡"
            hasBaseband == true && dualSim == false && embeddedSim == true -> "单卡/eSIM(不能精确区分)"
            hasBaseband == true && dualSim == false -> "单卡"
            cleanFieldValue(imei) != null -> "有蜂窝能力(具体类型不能获取)"
            else -> "不能获取"
        }
    }

    // At least five of the six identifiers must be present.
    private fun inferFiveCodeMatch(
        udid: String?,
        serial: String?,
        imei: String?,
        ecid: String?,
        wifi: String?,
        bluetooth: String?,
    ): String {
        val fields = listOf(udid, serial, imei, ecid, wifi, bluetooth)
        val availableCount = fields.count { cleanFieldValue(it) != null }
        return if (availableCount >= 5) "是" else "不能获取"
    }

    private fun resolveVibratorSerial(raw: Map<String, String>): String? {
        val exactCandidate = pickRaw(
            raw,
            "mobilegestalt.VibratorSerialNumber",
            "mobilegestalt.ActuatorSerialNumber",
            "base.VibratorSerialNumber",
            "base.ActuatorSerialNumber",
            "syscfg.HapC",
            "syscfg.Vibe",
            "factory.HapC",
            "factory.Vibe",
        )

        // Every key lookup runs eagerly; only normalization is lazy, and the first candidate that
        // normalizes wins. Rejected candidates fall through to later ones.
        return listOfNotNull(
            exactCandidate,
            pickByContains(raw, "haptics-id"),
            pickByContains(raw, "haptic-id"),
            pickByContains(raw, "actuator-id"),
            pickByContains(raw, "vibrator-id"),
            pickByContains(raw, "vibe-id"),
            pickByContains(raw, "haptics", "serial"),
            pickByContains(raw, "haptic", "serial"),
            pickByContains(raw, "actuator", "serial"),
            pickByContains(raw, "vibrator", "serial"),
            pickByContains(raw, "vibe", "serial"),
            pickByContains(raw, "HapC"),
            pickByContains(raw, "Vibe"),
            pickByContains(raw, "Haptic", "serial-number"),
            pickByContains(raw, "Haptics", "serial-number"),
            pickByContains(raw, "Taptic", "serial-number"),
            pickByContains(raw, "Actuator", "serial-number"),
            pickByContains(raw, "Vibrator", "serial-number"),
            pickByContains(raw, "Haptic", "Serial"),
            pickByContains(raw, "Taptic", "Serial"),
            pickByContains(raw, "Actuator", "Serial"),
            pickByContains(raw, "Vibrator", "Serial"),
        ).asSequence().mapNotNull(::normalizeComponentSerialCandidate).firstOrNull()
    }

    private fun resolveFingerprintSerial(raw: Map<String, String>): String? {
        return listOfNotNull(
            pickRaw(
                raw,
                "mobilegestalt.MesaSerialNumber",
                "mobilegestalt.TouchIDSerialNumber",
                "mobilegestalt.BiometricKitSerialNumber",
                "mobilegestalt.FingerprintSerialNumber",
                "base.MesaSerialNumber",
                "base.TouchIDSerialNumber",
                "base.BiometricKitSerialNumber",
                "base.FingerprintSerialNumber",
            ),
            pickByContains(raw, "mesa-serial-number"),
            pickByContains(raw, "mesa-sensor-serial-number"),
            pickByContains(raw, "mesa", "serial-number"),
            pickByContains(raw, "mesa", "serial-num"),
            pickByContains(raw, "Mesa", "Serial"),
            pickByContains(raw, "TouchID", "Serial"),
            pickByContains(raw, "Touch-ID", "Serial"),
            pickByContains(raw, "Biometric", "Serial"),
            pickByContains(raw, "Fingerprint", "Serial"),
        ).asSequence().mapNotNull(::normalizeComponentSerialCandidate).firstOrNull()
    }

    internal fun normalizeComponentSerialCandidate(rawValue: String?): String? {
        val value = cleanFieldValue(rawValue) ?: return null
        // Angle brackets and quotes are stripped so that wrapped data like "<...>" can still be
        // checked or hex-decoded.
        val normalized = value
            .trim()
            .trim('<', '>', '"')

        // A readable serial is tried first, then the hex-decoded form, then any plausible value of
        // at least 8 allowed characters.
        if (isLikelyComponentSerial(normalized)) {
            return normalized
        }

        val decodedAscii = decodeHexAscii(normalized)
        if (decodedAscii != null && isLikelyComponentSerial(decodedAscii)) {
            return decodedAscii
        }

        return normalized.takeIf { isLikelyUsefulComponentValue(it) }
    }

    private fun isLikelyComponentSerial(value: String): Boolean {
        if (value.length < 8) {
            return false
        }
        // A '+' is required, which separates serial-like values from plain IDs.
        if (!value.contains('+')) {
            return false
        }
        return value.all { char -> char.isLetterOrDigit() || char == '+' || char == '-' || char == '_' }
    }

    private fun isLikelyUsefulComponentValue(value: String): Boolean {
        // These are flag-like values, not serials.
        if (value.lowercase(Locale.US) == "0" || value.lowercase(Locale.US) == "1" || value.lowercase(Locale.US) == "true" || value.lowercase(Locale.US) == "false") {
            return false
        }
        if (value.length < 8) {
            return false
        }
        if (!value.any { it.isLetterOrDigit() }) {
            return false
        }
        return value.all { char -> char.isLetterOrDigit() || char == '+' || char == '-' || char == '_' }
    }

    // Decodes hex bytes into runs of printable serial characters and picks the most serial-like run.
    private fun decodeHexAscii(rawValue: String): String? {
        // Non-hex characters such as spaces or brackets are dropped first, so "41 42 2B ..." is
        // read as one digit run; fewer than 16 digits (8 bytes) or an odd count yields null.
        val hex = rawValue.replace(Regex("[^0-9A-Fa-f]"), "")
        if (hex.length < 16 || hex.length % 2 != 0) return null

        val chunks = mutableListOf<String>()
        val current = StringBuilder()
        for (i in hex.indices step 2) {
            val byte = hex.substring(i, i + 2).toIntOrNull(16) ?: return null
            val char = byte.toChar()
            // The 0x20..0x7E range check is needed because isLetterOrDigit also accepts non-ASCII
            // letters, such as byte 0xC0.
            if (byte in 0x20..0x7E && (char.isLetterOrDigit() || char == '+' || char == '-' || char == '_')) {
                current.append(char)
            } else if (current.isNotEmpty()) {
                chunks.add(current.toString())
                current.setLength(0)
            }
        }
        if (current.isNotEmpty()) {
            chunks.add(current.toString())
        }

        // Fallback order: a run of 8..64 chars containing '+', then any allowed run of 17..64
        // chars, then the first run of at least 8. For example, "414243442B31323334" decodes to
        // "ABCD+1234".
        return chunks
            .filter { it.length in 8..64 }
            .firstOrNull(::isLikelyComponentSerial)
            ?: chunks
                .filter { it.length in 17..64 }
                .firstOrNull(::isLikelyUsefulComponentValue)
            ?: chunks.firstOrNull { it.length >= 8 }?.let(::cleanFieldValue)
    }

    private fun inferDiskType(raw: Map<String, String>): String {
        val exactNandType = mapNvmeCellType(
            firstAvailable(
                pickRaw(
                    raw,
                    "diag.NAND.NANDType",
                    "diag.NAND.Type",
                    "diag.NAND.CellType",
                ),
                pickRaw(
                    raw,
                    "ioreg.ASPStorage.NANDType",
                    "ioreg.ASPStorage.CellType",
                    "ioreg.AppleEmbeddedNVMeController.cell-type",
                    "ioreg.AppleANS2NVMeController.cell-type",
                    "ioreg.AppleANS2CGNVMeController.cell-type",
                ),
                pickByContains(raw, "cell-type"),
                pickByContains(raw, "NAND", "Type"),
                pickByContains(raw, "Storage", "Type"),
            ),
        )
        // Numeric codes 1-3 map to SLC/MLC/TLC, and any other non-empty value is returned
        // uppercased, which ends the search.
        if (exactNandType != null) {
            return exactNandType.uppercase(Locale.US)
        }

        val nvmeName = firstAvailable(
            pickRaw(
                raw,
                "ioreg.AppleEmbeddedNVMeController.nand-marketing-name",
                "ioreg.AppleANS2NVMeController.nand-marketing-name",
                "ioreg.AppleANS2CGNVMeController.nand-marketing-name",
            ),
            pickByContains(raw, "nand-marketing-name"),
        )?.lowercase(Locale.US)

        return when {
            // TLC is tested before MLC and SLC, so a name containing several of these is reported
            // as TLC.
            nvmeName?.contains("tlc") == true -> "TLC"
            nvmeName?.contains("mlc") == true -> "MLC"
            nvmeName?.contains("slc") == true -> "SLC"
            else -> "不能获取"
        }
    }

    private fun mapNvmeCellType(rawValue: String?): String? {
        val value = cleanFieldValue(rawValue) ?: return null
        return when (value.trim()) {
            "1" -> "SLC"
            "2" -> "MLC"
            "3" -> "TLC"
            else -> value
        }
    }

}
