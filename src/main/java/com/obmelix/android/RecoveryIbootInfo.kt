/*
 * Builds one immutable record from two text strings made of TAG:value tokens. parse reads most
 * tags from the first string as hex integers. ECID is kept as normalized hex text, and SRTG, SRNM
 * and IMEI come from square brackets. NONC and SNON come from the second string. Any tag that is
 * missing or fails to parse becomes null instead of throwing.
 */
package com.obmelix.android

import java.util.Locale
import kotlin.text.Regex

data class RecoveryIbootInfo(
    val cpid: Int?,
    val cprv: Int?,
    val bdid: Int?,
    val ecidHex: String?,
    val cpfm: Int?,
    val scep: Int?,
    val ibfl: Int?,
    val srtg: String?,
    val srnm: String?,
    val imei: String?,
    val nonc: String?,
    val snon: String?
) {
    companion object {
        fun parse(serialString: String, nonceString: String): RecoveryIbootInfo {
            // ECID stays text and is padded to 16 uppercase digits, so ECID:0x1a2b becomes
            // 0000000000001A2B; longer values are left unpadded.
            val ecid = parseHexText(serialString, "ECID")
                ?.uppercase(Locale.US)
                ?.padStart(16, '0')
            return RecoveryIbootInfo(
                cpid = parseHexInt(serialString, "CPID"),
                cprv = parseHexInt(serialString, "CPRV"),
                bdid = parseHexInt(serialString, "BDID"),
                ecidHex = ecid,
                cpfm = parseHexInt(serialString, "CPFM"),
                scep = parseHexInt(serialString, "SCEP"),
                ibfl = parseHexInt(serialString, "IBFL"),
                srtg = parseBracketValue(serialString, "SRTG"),
                srnm = parseBracketValue(serialString, "SRNM"),
                imei = parseBracketValue(serialString, "IMEI"),
                nonc = parseNonce(nonceString, "NONC"),
                snon = parseNonce(nonceString, "SNON")
            )
        }

        private fun parseHexInt(source: String, tag: String): Int? {
            // Hex beyond Int range gives null, e.g. 80000000.
            return parseHexText(source, tag)?.toIntOrNull(16)
        }

        private fun parseHexText(source: String, tag: String): String? {
            // The tag must start the string or follow whitespace, the 0x prefix is optional, and
            // only the first match counts.
            val pattern = Regex("(?:^|\\s)$tag:(?:0x)?([0-9a-fA-F]+)")
            val match = pattern.find(source) ?: return null
            return match.groupValues.getOrNull(1)?.takeIf { it.isNotBlank() }
        }

        private fun parseBracketValue(source: String, tag: String): String? {
            val pattern = Regex("(?:^|\\s)$tag:\\[([^\\]]*)]")
            val match = pattern.find(source) ?: return null
            val value = match.groupValues.getOrNull(1)?.trim().orEmpty()
            // Empty brackets and N/A in any letter case both count as absent.
            if (value.isBlank() || value.equals("N/A", ignoreCase = true)) {
                return null
            }
            return value
        }

        private fun parseNonce(source: String, tag: String): String? {
            // No 0x prefix is accepted here, and the digits keep their original case.
            val pattern = Regex("(?:^|\\s)$tag:([0-9a-fA-F]+)")
            val match = pattern.find(source) ?: return null
            return match.groupValues.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
        }
    }
}
