/*
 * Picks IMEI, second IMEI, IMSI, SIM status and SIM tray status out of a flat string map whose
 * keys carry a dotted section prefix. Each getter walks its ordered exact-key list through
 * firstRaw and, except primaryImei, falls back to a case-insensitive substring scan of all keys
 * through firstByContains. Every candidate passes through meaningful, so a blank or placeholder
 * value is skipped and the next candidate is tried.
 */
package com.obmelix.android

import java.util.Locale

object IosCellularIdentityFields {
    /**
     * List order is priority: all base keys are tried before any mobilegestalt key, and so on,
     * because firstRaw stops at the first usable value.
     */
    private val primaryImeiKeys = listOf(
        "base.InternationalMobileEquipmentIdentity",
        "base.MobileEquipmentIdentifier",
        "base.IMEI",
        "mobilegestalt.InternationalMobileEquipmentIdentity",
        "mobilegestalt.MobileEquipmentIdentifier",
        "mobilegestalt.IMEI",
        "telephony.InternationalMobileEquipmentIdentity",
        "telephony.MobileEquipmentIdentifier",
        "telephony.IMEI",
        "mobileequipment.InternationalMobileEquipmentIdentity",
        "mobileequipment.MobileEquipmentIdentifier",
        "mobileequipment.IMEI"
    )

    private val secondaryImeiKeys = listOf(
        "base.InternationalMobileEquipmentIdentity2",
        "base.SecondInternationalMobileEquipmentIdentity",
        "base.IMEI2",
        "mobilegestalt.InternationalMobileEquipmentIdentity2",
        "mobilegestalt.SecondInternationalMobileEquipmentIdentity",
        "mobilegestalt.IMEI2",
        "telephony.InternationalMobileEquipmentIdentity2",
        "telephony.SecondInternationalMobileEquipmentIdentity",
        "telephony.IMEI2",
        "mobileequipment.InternationalMobileEquipmentIdentity2",
        "mobileequipment.SecondInternationalMobileEquipmentIdentity",
        "mobileequipment.IMEI2"
    )

    /**
     * Unlike the IMEI lists, mobilegestalt comes first here, and each section's second-subscriber
     * key is tried right after its first.
     */
    private val imsiKeys = listOf(
        "mobilegestalt.InternationalMobileSubscriberIdentity",
        "mobilegestalt.InternationalMobileSubscriberIdentity2",
        "base.InternationalMobileSubscriberIdentity",
        "base.InternationalMobileSubscriberIdentity2",
        "telephony.InternationalMobileSubscriberIdentity",
        "telephony.InternationalMobileSubscriberIdentity2",
        "mobileequipment.InternationalMobileSubscriberIdentity",
        "mobileequipment.InternationalMobileSubscriberIdentity2"
    )

    private val simStatusKeys = listOf(
        "base.SIMStatus",
        "mobilegestalt.SIMStatus",
        "telephony.SIMStatus",
        "mobileequipment.SIMStatus"
    )

    private val simTrayStatusKeys = listOf(
        "base.SIMTrayStatus",
        "mobilegestalt.SIMTrayStatus",
        "telephony.SIMTrayStatus",
        "mobileequipment.SIMTrayStatus"
    )

    /**
     * Caller-supplied preferred values beat anything in raw, and there is no substring fallback,
     * so an IMEI stored only under an unlisted key yields null.
     */
    fun primaryImei(raw: Map<String, String>, vararg preferred: String): String? =
        firstMeaningful(*preferred) ?: firstRaw(raw, primaryImeiKeys)

    /**
     * The fallbacks run in the written order and ignore case, so a key such as "x.imei2" is caught
     * by the "IMEI2" fragment.
     */
    fun secondaryImei(raw: Map<String, String>): String? =
        firstRaw(raw, secondaryImeiKeys)
            ?: firstByContains(raw, "InternationalMobileEquipmentIdentity2")
            ?: firstByContains(raw, "SecondInternationalMobileEquipmentIdentity")
            ?: firstByContains(raw, "IMEI2")

    fun imsi(raw: Map<String, String>): String? =
        firstRaw(raw, imsiKeys) ?: firstByContains(raw, "InternationalMobileSubscriberIdentity")

    fun simStatus(raw: Map<String, String>): String? =
        firstRaw(raw, simStatusKeys) ?: firstByContains(raw, "SIMStatus")

    fun simTrayStatus(raw: Map<String, String>): String? =
        firstRaw(raw, simTrayStatusKeys) ?: firstByContains(raw, "SIMTrayStatus")

    private fun firstRaw(raw: Map<String, String>, keys: List<String>): String? =
        keys.firstNotNullOfOrNull { meaningful(raw[it]) }

    /**
     * Entries are scanned in the map's own iteration order, so with several matching keys that
     * order decides the result. A match with a placeholder value is skipped and the scan goes on.
     */
    private fun firstByContains(raw: Map<String, String>, fragment: String): String? =
        raw.entries
            .firstNotNullOfOrNull { (key, value) ->
                value.takeIf { key.contains(fragment, ignoreCase = true) }?.let(::meaningful)
            }

    private fun firstMeaningful(vararg values: String): String? =
        values.firstNotNullOfOrNull { meaningful(it) }

    /**
     * Trimming comes first, so " Unknown " becomes "Unknown", lowercases to "unknown" and returns
     * null, while " 123 " returns "123". The second placeholder set is matched case-sensitively
     * against the trimmed text.
     */
    private fun meaningful(value: String?): String? {
        val normalized = value?.trim().orEmpty()
        if (normalized.isBlank()) return null

        return when (normalized.lowercase(Locale.US)) {
            "unknown", "n/a", "na", "none", "null", "(null)" -> null
            else -> normalized
        }.takeUnless { it in setOf("-", "--", "未知", "不能获取", "不可用(未获取到IMEI)") }
    }
}
