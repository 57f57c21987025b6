/*
 * Builds a lookup payload from an iOS device's info by taking, for each field, the first usable
 * value from an ordered list of raw map keys and fallbacks. Every field goes through
 * firstMeaningful, which trims values and skips blanks and placeholder text. A missing field
 * therefore becomes an empty string, not null. The region is parsed from the model number and the
 * MPN is built from model number and region, so those steps must run in that order.
 */
package com.obmelix.android

import java.util.Locale

object UltraDeviceInfoMapper {

    fun buildLookupPayload(info: IosDeviceInfo): UltraDeviceInfoLookupPayload {
        val raw = info.rawInfo
        val serialNumber = firstMeaningful(
            info.serialNumber,
            raw["base.SerialNumber"],
            raw["mobilegestalt.SerialNumber"],
            raw["itunes.SerialNumber"]
        )
        val primaryImei = IosCellularIdentityFields.primaryImei(raw, info.imei).orEmpty()
        val secondaryImei = IosCellularIdentityFields.secondaryImei(raw).orEmpty()
        val hardwareModel = firstMeaningful(
            raw["mobilegestalt.HardwareModel"],
            raw["base.HardwareModel"]
        )
        val modelNumber = firstMeaningful(
            raw["base.ModelNumber"],
            raw["mobilegestalt.ModelNumber"],
            raw["itunes.ModelNumber"]
        )
        val productVersion = firstMeaningful(
            raw["base.ProductVersion"],
            raw["mobilegestalt.ProductVersion"],
            info.productVersion
        )
        val buildVersion = firstMeaningful(
            raw["base.BuildVersion"],
            raw["mobilegestalt.BuildVersion"],
            raw["itunes.BuildVersion"]
        )
        val productType = firstMeaningful(
            raw["base.ProductType"],
            raw["mobilegestalt.ProductType"],
            extractProductTypeCode(info.productType)
        )
        // Falls back to the iBoot keys and finally to productVersion, so the result can repeat
        // productVersion when no firmware key is set.
        val firmwareVersion = firstMeaningful(
            raw["base.FirmwareVersion"],
            raw["mobilegestalt.FirmwareVersion"],
            raw["itunes.FirmwareVersion"],
            raw["base.iBootVersion"],
            raw["mobilegestalt.iBootVersion"],
            info.productVersion
        )
        // Needs modelNumber from above, and parsing its suffix is the last resort.
        val regionInfo = firstMeaningful(
            raw["mobilegestalt.RegionInfo"],
            raw["base.RegionInfo"],
            raw["derived.RegionInfo"],
            extractRegionFromModelNumber(modelNumber)
        )
        // buildMpn runs as an argument even when an earlier key already supplies the MPN.
        val mpn = firstMeaningful(
            raw["mobilegestalt.MPN"],
            raw["base.MPN"],
            raw["itunes.MPN"],
            raw["derived.MPN"],
            buildMpn(modelNumber, regionInfo)
        )
        val basebandStatus = resolveBasebandStatus(raw)
        // Arguments are positional, so their order must follow the payload constructor's parameter
        // order.
        return UltraDeviceInfoLookupPayload(
            primaryImei,
            secondaryImei,
            hardwareModel,
            productType,
            firmwareVersion,
            productVersion,
            buildVersion,
            modelNumber,
            regionInfo,
            serialNumber,
            mpn,
            basebandStatus,
            firstMeaningful(
                raw["mobilegestalt.RegulatoryModelNumber"],
                raw["base.RegulatoryModelNumber"],
                raw["itunes.RegulatoryModelNumber"],
                raw["ioreg.device-tree.regulatory-model-number"],
                pickByContains(raw, "regulatory-model-number")
            ),
            firstMeaningful(
                raw["disk.TotalDiskCapacity"],
                raw["disk.TotalDataCapacity"],
                raw["disk.TotalSystemCapacity"],
                raw["ioreg.AppleEmbeddedNVMeController.capacity"],
                raw["ioreg.AppleANS2NVMeController.capacity"],
                info.storageTotal
            ),
            firstMeaningful(
                raw["mobilegestalt.EnclosureColor"],
                raw["mobilegestalt.DeviceEnclosureColor"],
                raw["base.EnclosureColor"],
                raw["base.DeviceEnclosureColor"],
                raw["itunes.DeviceEnclosureColor"],
                pickByContains(raw, "EnclosureColor")
            )
        )
    }

    // Value of the first entry whose key contains the fragment, ignoring case.
    private fun pickByContains(raw: Map<String, String>, fragment: String): String? {
        // Both sides are lowercased with a fixed locale, so the match doesn't depend on the
        // default locale. When several keys match, the first one in the map's iteration order
        // wins.
        val needle = fragment.lowercase(Locale.US)
        return raw.entries.firstOrNull { (key, _) -> key.lowercase(Locale.US).contains(needle) }?.value
    }

    private fun resolveBasebandStatus(raw: Map<String, String>): String {
        val explicit = firstMeaningful(
            raw["base.BasebandStatus"],
            raw["mobilegestalt.BasebandStatus"],
            raw["ioreg.AppleBasebandManager.BasebandStatus"]
        )
        // An explicit status from any of the three keys takes priority over the inferred ones
        // below.
        if (explicit.isNotBlank()) return explicit

        val hasBaseband = firstMeaningful(raw["mobilegestalt.HasBaseband"], raw["base.HasBaseband"])
        // Only "false" (in any case) or "0" counts as no baseband. A missing or other value falls
        // through to the version check.
        val notSupported = hasBaseband.equals("false", ignoreCase = true) || hasBaseband == "0"
        if (notSupported) return "NoTelephonyCapabilty"

        val version = firstMeaningful(raw["base.BasebandVersion"], raw["mobilegestalt.BasebandVersion"])
        return if (version.isNotBlank()) "BBInfoAvailable" else ""
    }

    private fun firstMeaningful(vararg values: String?): String {
        for (value in values) {
            // Earlier arguments win; e.g. (null, "N/A", " C39X ") returns "C39X", and if every
            // value is rejected the result is "".
            if (isMeaningful(value)) return value.orEmpty().trim()
        }
        return ""
    }

    // Rejects blank values and common placeholders for missing data.
    private fun isMeaningful(value: String?): Boolean {
        val trimmed = value?.trim().orEmpty()
        if (trimmed.isBlank()) return false
        // Word placeholders are compared case-insensitively, while the dash forms and the last
        // literal must match exactly after trimming.
        val lower = trimmed.lowercase(Locale.ROOT)
        return lower != "n/a" &&
            lower != "na" &&
            lower != "unknown" &&
            lower != "none" &&
            lower != "null" &&
            trimmed != "-" &&
            trimmed != "--" &&
            trimmed != "不能获取"
    }

    private fun extractRegionFromModelNumber(modelNumberRaw: String?): String {
        val input = modelNumberRaw?.trim()?.uppercase(Locale.US).orEmpty()
        if (input.isBlank()) return ""
        // Takes one to three letters plus "/A" at the end; e.g. "MQ8N3LL/A" gives "LL/A", and with
        // no such suffix the result is "".
        return Regex("([A-Z]{1,3}/A)$").find(input)?.groupValues?.getOrNull(1).orEmpty()
    }

    private fun extractModelCore(modelNumberRaw: String?): String {
        val input = modelNumberRaw?.trim()?.uppercase(Locale.US).orEmpty()
        if (input.isBlank()) return ""
        val region = extractRegionFromModelNumber(input)
        // Strips the region suffix, so "MQ8N3LL/A" becomes "MQ8N3"; without a suffix the
        // uppercased input is returned whole.
        return if (region.isNotBlank() && input.endsWith(region)) {
            input.removeSuffix(region).trim()
        } else {
            input
        }
    }

    private fun buildMpn(modelNumberRaw: String, regionInfoRaw: String): String {
        val modelCore = extractModelCore(modelNumberRaw)
        val region = regionInfoRaw.trim().uppercase(Locale.US)
        // A blank model number yields no MPN even when a region is known.
        if (modelCore.isBlank()) return ""
        return when {
            // With no region, the uppercased model number is returned. Otherwise the region is
            // appended to the core; e.g. model "MQ8N3LL/A" with region "ZA/A" gives "MQ8N3ZA/A".
            region.isBlank() -> modelNumberRaw.trim().uppercase(Locale.US)
            else -> "$modelCore$region"
        }
    }

    private fun extractProductTypeCode(productTypeDisplay: String): String {
        val value = productTypeDisplay.trim()
        if (value.isBlank()) return ""
        // Finds an identifier such as "iPhone15,2" anywhere in the text, e.g. inside "iPhone 14
        // Pro (iPhone15,2)".
        val match = Regex("([A-Za-z]+\\d+,\\d+)").find(value)
        // Without an identifier, the text before " (" is kept, so "iPhone 14 Pro (X)" becomes
        // "iPhone 14 Pro". With no " (" the whole trimmed value is returned.
        return match?.groupValues?.get(1) ?: value.substringBefore(" (").trim()
    }
}
