/*
 * Turns raw device readings and a few typed fields into display text: a short device title, a best
 * identifier, a sectioned detail map, and a device name line picked from query results. Nearly
 * every reader goes through pickRaw, pickByContains and firstAvailable, which pass each candidate
 * through cleanFieldValue, so placeholder texts count as missing and the first real value wins.
 * buildStructuredDetails fills a LinkedHashMap in display order, adds section markers with empty
 * values, and finally appends leftover raw entries that repeat nothing already shown.
 * resolveBestDeviceName either builds a model line straight from the device readings or scores
 * candidate names parsed from query result text and keeps the best one. Two static tables
 * translate model-number prefixes into names and per-product colour codes into colour names.
 */
package com.obmelix.android

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Singleton holder, so the regex and the map below are built once, on first access to the object,
 * and then shared.
 *
 * Stateless singleton; every call builds a fresh map from the given device info and keeps nothing
 * between calls.
 */
object DeviceInfoFormatter {
    /**
     * Public copy of the placeholder text that valueOrCannotGet and most normalizers below return
     * when no usable value is found. cleanFieldValue treats this same text as missing, so a
     * placeholder that is read back in never counts as data.
     */
    const val NOT_AVAILABLE_TEXT: String = "不能获取"
    /**
     * Same text that normalizeJailbreakState returns when the raw map has no jailbreak reading at
     * all. Callers can compare against it to tell that detection has not produced a result yet.
     */
    const val JAILBREAK_DETECTING: String = "检测中…"

    /**
     * Group 1 is the label and group 2 is the value, which runs up to a newline, ';' or '|'.
     * Longer labels come before the shorter labels they end with, so the longer one is tried
     * first. The (?![A-Za-z]) lookahead stops a label from matching the front of a longer word: in
     * "ModelNumber: X", "Model" is followed by 'N' and fails. Both the ASCII and the full-width
     * colon are accepted, and IGNORE_CASE lets "model name:" match as well.
     */
    private val DEVICE_KEY_VALUE_REGEX: Regex = Regex(
        "(详细型号|设备名称|设备型号|产品名称|产品型号|机型|型号|Model Name|Device Name|Product Name|Product Model|Model)" +
            "(?![A-Za-z])\\s*[:：]\\s*([^\\n;|]+)",
        RegexOption.IGNORE_CASE
    )
    private const val ONE_GB_BYTES: Double = 1024.0 * 1024.0 * 1024.0
    /**
     * Labels that normalizePrintResultText pushes onto their own line by inserting a newline
     * before each "label:" and "label：". Each entry is used directly as a regex pattern, so any
     * new entry with regex metacharacters in it would have to be escaped first.
     */
    private val RESULT_KEYWORDS: List<String> = listOf(
        "IMEI",
        "序列号",
        "网络锁",
        "SIM锁",
        "SIM卡锁",
        "运营商",
        "购买时间",
        "颜色",
        "容量",
        "ID锁",
        "激活锁",
        "设备名称",
        "详细型号",
        "设备型号",
        "型号"
    )

    /**
     * Five-character model-number prefixes mapped to display names.
     * extractFriendlyNameFromModelNumber tries prefixes of 6, 5 and 4 characters, so with these
     * keys only the 5-character attempt can hit. For example, "MLPF3CH/A" misses on "MLPF3C" and
     * then finds "MLPF3". Lookups are exact and case-sensitive, so the caller uppercases the code
     * first. When mapOf gets the same key twice, the later pair wins.
     */
    private val MODEL_NUMBER_TO_NAME_MAP: Map<String, String> = mapOf(
        "MXAP2" to "iPhone SE 2",
        "MXAQ2" to "iPhone SE 2",
        "MXAT2" to "iPhone SE 2",
        "MXAU2" to "iPhone SE 2",
        "MXAV2" to "iPhone SE 2",
        "MXAW2" to "iPhone SE 2",
        "MLPF3" to "iPhone 13",
        "MGJA3" to "iPhone 12",
        "MQ6G2" to "iPhone 8",
        "MWLT2" to "iPhone 11",
        "MQAC2" to "iPhone X",
        "MHDA3" to "iPhone 11",
        "MLV93" to "iPhone 13 Pro",
        "MN8X2" to "iPhone 7",
        "MRY42" to "iPhone XR",
        "MN922" to "iPhone 7",
        "MQ6H2" to "iPhone 8",
        "MGJC3" to "iPhone 12",
        "MGJE3" to "iPhone 12",
        "MQAF2" to "iPhone X",
        "MGJ53" to "iPhone 12",
        "MGJ83" to "iPhone 12",
        "MLPG3" to "iPhone 13",
        "MLVD3" to "iPhone 13 Pro",
        "MN902" to "iPhone 7",
        "MWM02" to "iPhone 11",
        "MX9R2" to "iPhone SE 2",
        "MHDC3" to "iPhone 11",
        "MHDH3" to "iPhone 11",
        "MHGP3" to "iPhone SE 2",
        "MHGQ3" to "iPhone SE 2",
        "MLLA3" to "iPhone 13 Pro Max",
        "MLLE3" to "iPhone 13 Pro Max",
        "MN4M2" to "iPhone 7 Plus",
        "MN912" to "iPhone 7",
        "MQAG2" to "iPhone X",
        "MRY62" to "iPhone XR",
        "MT9G2" to "iPhone XS",
        "MWLU2" to "iPhone 11",
        "MWLV2" to "iPhone 11",
        "MWLX2" to "iPhone 11",
        "MGMN3" to "iPhone 12 Pro",
        "MLL63" to "iPhone 13 Pro Max",
        "MLL93" to "iPhone 13 Pro Max",
        "MLPK3" to "iPhone 13",
        "MLQ63" to "iPhone 13",
        "MLVP3" to "iPhone 13 Pro",
        "MN4V2" to "iPhone 7 Plus",
        "MN8Y2" to "iPhone 7",
        "MP822" to "iPhone SE",
        "MPUF3" to "iPhone 14",
        "MQ8L2" to "iPhone 8 Plus",
        "MQAD2" to "iPhone X",
        "MT9E2" to "iPhone XS",
        "MFYM4" to "iPhone 17 Pro Max",
        "MGJF3" to "iPhone 12",
        "MLL83" to "iPhone 13 Pro Max",
        "MLPH3" to "iPhone 13",
        "MNGK3" to "iPhone 13",
        "MNQM2" to "iPhone 7 Plus",
        "MRY92" to "iPhone XR",
        "MWHD2" to "iPhone 11 Pro Max",
        "MWHJ2" to "iPhone 11 Pro Max",
        "MXD02" to "iPhone SE 2",
        "MYE73" to "iPhone 16",
        "MG8H4" to "iPhone 17 Pro",
        "MG8J4" to "iPhone 17 Pro",
        "MGDX3" to "iPhone 12 mini",
        "MGJ63" to "iPhone 12",
        "MGJ93" to "iPhone 12",
        "MGMM3" to "iPhone 12 Pro",
        "MLK03" to "iPhone 13 mini",
        "MLM62" to "iPhone SE",
        "MLVA3" to "iPhone 13 Pro",
        "MLVC3" to "iPhone 13 Pro",
        "MLXQ2" to "iPhone SE",
        "MN0W2" to "iPhone 6s",
        "MN962" to "iPhone 7",
        "MPXV3" to "iPhone 14 Pro",
        "MQ8M2" to "iPhone 8 Plus",
        "MRY52" to "iPhone XR",
        "MT522" to "iPhone XS Max",
        "MU773" to "iPhone 15 Pro Max",
        "MU793" to "iPhone 15 Pro Max",
        "MU7A3" to "iPhone 15 Pro Max",
        "MWHM2" to "iPhone 11 Pro Max",
        "MWM22" to "iPhone 11",
        "MWM32" to "iPhone 11",
        "MWM62" to "iPhone 11",
        "MFYN4" to "iPhone 17 Pro Max",
        "MFYP4" to "iPhone 17 Pro Max",
        "MG8G4" to "iPhone 17 Pro",
        "MGDA3" to "iPhone 12 Pro Max",
        "MGJ73" to "iPhone 12",
        "MHDF3" to "iPhone 11",
        "MHDJ3" to "iPhone 11",
        "MLLN2" to "iPhone SE",
        "MLPJ3" to "iPhone 13",
        "MLQ73" to "iPhone 13",
        "MLVE3" to "iPhone 13 Pro",
        "MLXM2" to "iPhone SE",
        "MMXF3" to "iPhone SE3",
        "MPUR3" to "iPhone 14",
        "MPVN3" to "iPhone 14",
        "MQ0T3" to "iPhone 14 Pro",
        "MQ1F3" to "iPhone 14 Pro",
        "MQ7C2" to "iPhone 8",
        "MQ8N2" to "iPhone 8 Plus",
        "MRYD2" to "iPhone XR",
        "MT502" to "iPhone XS Max",
        "MT9F2" to "iPhone XS",
        "MT9K2" to "iPhone XS",
        "MTUW3" to "iPhone 15 Pro",
        "MTV53" to "iPhone 15 Pro",
        "MWC72" to "iPhone 11 Pro",
        "MYNF3" to "iPhone 16 Pro",
        "MYNH3" to "iPhone 16 Pro",
        "MYWV3" to "iPhone 16 Pro Max",
        "MYWX3" to "iPhone 16 Pro Max",
        "MGDE3" to "iPhone 12 Pro Max",
        "MGDF3" to "iPhone 12 Pro Max",
        "MGJD3" to "iPhone 12",
        "MGML3" to "iPhone 12 Pro",
        "MGMP3" to "iPhone 12 Pro",
        "MH6M3" to "iPhone XR",
        "MJNM3" to "iPhone 12",
        "MJNP3" to "iPhone 12",
        "MKQJ2" to "iPhone 6s",
        "MKQR2" to "iPhone 6s",
        "MLL73" to "iPhone 13 Pro Max",
        "MLLD3" to "iPhone 13 Pro Max",
        "MLVF3" to "iPhone 13 Pro",
        "MLVK3" to "iPhone 13 Pro",
        "MLXN2" to "iPhone SE",
        "MLXP2" to "iPhone SE",
        "MMXJ3" to "iPhone SE3",
        "MN4U2" to "iPhone 7 Plus",
        "MNCY3" to "iPhone 13 Pro Max",
        "MNE33" to "iPhone 13 Pro",
        "MP832" to "iPhone SE",
        "MPRL2" to "iPhone 7",
        "MPV03" to "iPhone 14",
        "MT512" to "iPhone XS Max",
        "MTP03" to "iPhone 15",
        "MTP43" to "iPhone 15",
        "MTV03" to "iPhone 15 Pro",
        "MTV13" to "iPhone 15 Pro",
        "MWC22" to "iPhone 11 Pro",
        "MWC52" to "iPhone 11 Pro",
        "MWCC2" to "iPhone 11 Pro",
        "MX9T2" to "iPhone SE 2",
        "MYE93" to "iPhone 16",
        "MYEA3" to "iPhone 16",
        "MYED3" to "iPhone 16",
        "MYEE3" to "iPhone 16",
        "MYNE3" to "iPhone 16 Pro",
        "MYNK3" to "iPhone 16 Pro",
        "MYNL3" to "iPhone 16 Pro",
        "MYWW3" to "iPhone 16 Pro Max",
        "MFYU4" to "iPhone 17 Pro Max",
        "MG6J4" to "iPhone 17",
        "MGD73" to "iPhone 12 Pro Max",
        "MGE03" to "iPhone 12 mini",
        "MGE13" to "iPhone 12 mini",
        "MGE33" to "iPhone 12 mini",
        "MGE63" to "iPhone 12 mini",
        "MGMK3" to "iPhone 12 Pro",
        "MH7L3" to "iPhone XR",
        "MHDD3" to "iPhone 11",
        "MKQN2" to "iPhone 6s",
        "MLK43" to "iPhone 13 mini",
        "MLLC3" to "iPhone 13 Pro Max",
        "MLQ83" to "iPhone 13",
        "MLQ93" to "iPhone 13",
        "MLQA3" to "iPhone 13",
        "MND03" to "iPhone 13 Pro Max",
        "MPQW2" to "iPhone 7 Plus",
        "MPW43" to "iPhone 14",
        "MQ0G3" to "iPhone 14 Pro",
        "MQ103" to "iPhone 14 Pro",
        "MQ9T3" to "iPhone 14 Pro Max",
        "MQ9X3" to "iPhone 14 Pro Max",
        "MRY72" to "iPhone XR",
        "MRYE2" to "iPhone XR",
        "MTP53" to "iPhone 15",
        "MTUV3" to "iPhone 15 Pro",
        "MTUX3" to "iPhone 15 Pro",
        "MTV43" to "iPhone 15 Pro",
        "MTV63" to "iPhone 15 Pro",
        "MU783" to "iPhone 15 Pro Max",
        "MWC62" to "iPhone 11 Pro",
        "MWC82" to "iPhone 11 Pro",
        "MWC92" to "iPhone 11 Pro",
        "MWHH2" to "iPhone 11 Pro Max",
        "MWLY2" to "iPhone 11",
        "MWM52" to "iPhone 11",
        "MX9U2" to "iPhone SE 2",
        "MXD12" to "iPhone SE 2",
        "MYEF3" to "iPhone 16",
        "MYNG3" to "iPhone 16 Pro",
        "MYNP3" to "iPhone 16 Pro",
        "MYWY3" to "iPhone 16 Pro Max",
        "MYX23" to "iPhone 16 Pro Max",
        "MD1Q4" to "iPhone 16e",
        "MFYQ4" to "iPhone 17 Pro Max",
        "MFYT4" to "iPhone 17 Pro Max",
        "MG492" to "iPhone 6",
        "MG6K4" to "iPhone 17",
        "MG6L4" to "iPhone 17",
        "MG6M4" to "iPhone 17",
        "MG8M4" to "iPhone 17 Pro",
        "MG8N4" to "iPhone 17 Pro",
        "MGAA2" to "iPhone 6 Plus",
        "MGAK2" to "iPhone 6 Plus",
        "MGD73" to "iPhone 12 Pro Max",
        "MGD83" to "iPhone 12 Pro Max",
        "MGDY3" to "iPhone 12 mini",
        "MGMT3" to "iPhone 12 Pro",
        "MHDG3" to "iPhone 11",
        "MHGR3" to "iPhone SE 2",
        "MHGT3" to "iPhone SE 2",
        "MHGU3" to "iPhone SE 2",
        "MJQF3" to "iPhone 12 mini",
        "MKQQ2" to "iPhone 6s",
        "MMXH3" to "iPhone SE3",
        "MN122" to "iPhone 6s",
        "MNE23" to "iPhone 13 Pro",
        "MNQP2" to "iPhone 7 Plus",
        "MP852" to "iPhone SE",
        "MPVX3" to "iPhone 14",
        "MQ4Y3" to "iPhone 14 Plus",
        "MQ6L2" to "iPhone 8",
        "MQ8D2" to "iPhone 8 Plus",
        "MQ8Q2" to "iPhone 8 Plus",
        "MQ9R3" to "iPhone 14 Pro Max",
        "MQA52" to "iPhone X",
        "MQA62" to "iPhone X",
        "MQA82" to "iPhone X",
        "MQA92" to "iPhone X",
        "MRY82" to "iPhone XR",
        "MT552" to "iPhone XS Max",
        "MT9H2" to "iPhone XS",
        "MT9J2" to "iPhone XS",
        "MU0Y3" to "iPhone 15 Plus",
        "MU7E3" to "iPhone 15 Pro Max",
        "MWHL2" to "iPhone 11 Pro Max",
        "MXD22" to "iPhone SE 2",
        "MYEC3" to "iPhone 16",
        "MYND3" to "iPhone 16 Pro",
        "MYNM3" to "iPhone 16 Pro"
    )

    /**
     * Holds only a private lookup table, so nothing outside this object can
     * read the table. The key format of the inner maps changes between entries. Most use small numeric
     * strings ("1", "17"), some use hex strings with a leading '#' ("#b4b5b9"), "iPod7,1" uses a hex
     * string without the '#', and a few use the literal key "unknown". A lookup is an exact,
     * case-sensitive string match, so the caller must pass the code in the same form the entry for
     * that model uses. A "#"-prefixed code will not match "iPod7,1", and a numeric code will not match
     * the hex-keyed models. Names are returned exactly as stored, including any leading or trailing
     * space or tab, such as "蓝色 " or "\t蓝色钛金属". Trim them if the output is compared or shown.
     */
    // Device model identifier -> (color code -> color name)
    private val PRODUCT_COLOR_MAP = mapOf(
        "iPad11,2" to mapOf("2" to "银色"),
        "iPad11,4" to mapOf("1" to "深空灰色", "3" to "金色"),
        "iPad12,1" to mapOf("1" to "深空灰色"),
        "iPad12,2" to mapOf("1" to "深空灰色"),
        "iPad13,1" to mapOf("4" to "天蓝色", "4" to "天蓝色"),
        "iPad13,17" to mapOf("4" to "蓝色", "6" to "星光色"),
        "iPad13,18" to mapOf("2" to "蓝色"),
        "iPad13,19" to mapOf("4" to "粉色"),
        "iPad13,2" to mapOf("3" to "玫瑰金色"),
        "iPad13,6" to mapOf("2" to "银色"),
        "iPad14,3" to mapOf("1" to "深空灰色", "2" to "银色", "1" to "深空灰色"),
        "iPad14,6" to mapOf("2" to "银色"),
        "iPad14,8" to mapOf("7" to "紫色"),
        "iPad15,8" to mapOf("4" to "蓝色"),
        "iPad16,1" to mapOf("6" to "星光色"),
        "iPad16,2" to mapOf("7" to "紫色"),
        "iPad16,3" to mapOf("1" to "深空灰色"),
        "iPad4,1" to mapOf("#99989b" to "深空灰色", "#d7d9d8" to "银色"),
        "iPad4,4" to mapOf("#d7d9d8" to "银色"),
        "iPad5,2" to mapOf("#b4b5b9" to "深空灰色", "#e1ccb5" to "金色"),
        "iPad5,3" to mapOf("#b4b5b9" to "深空灰色", "#e1ccb5" to "金色"),
        "iPad5,4" to mapOf("#b4b5b9" to "深空灰色"),
        "iPad6,11" to mapOf("1" to "深空灰色"),
        "iPad6,4" to mapOf("1" to "深空灰色"),
        "iPad6,7" to mapOf("#b4b5b9" to "深空灰色"),
        "iPad6,8" to mapOf("#b4b5b9" to "深空灰色"),
        "iPad7,11" to mapOf("1" to "深空灰色"),
        "iPad7,12" to mapOf("2" to "银色"),
        "iPad7,4" to mapOf("1" to "深空灰色"),
        "iPad7,5" to mapOf("1" to "深空灰色", "1" to "深空灰色"),
        "iPad8,12" to mapOf("1" to "深空灰色"),
        "iPad8,3" to mapOf("1" to "深空灰色"),
        "iPad8,7" to mapOf("2" to "银色"),
        "iPad8,9" to mapOf("1" to "深空灰色", "2" to "银色"),
        "iPhone10,1" to mapOf("2" to "银色", "2" to "银色", "3" to "金色", "6" to "红色", "7" to "金色", "8" to "深空灰色", "8" to "深空灰色", "8" to "深空灰色"),
        "iPhone10,2" to mapOf("1" to "深空灰色", "1" to "深空灰色", "2" to "银色", "3" to "金色", "6" to "红色", "6" to "红色"),
        "iPhone10,3" to mapOf("1" to "深空灰色", "1" to "深空灰色", "2" to "银色"),
        "iPhone10,4" to mapOf("3" to "金色", "6" to "红色"),
        "iPhone10,4" to mapOf("2" to "银色", "3" to "金色", "6" to "红色", "7" to "金色", "8" to "深空灰色", "8" to "深空灰色"),
        "iPhone10,5" to mapOf("2" to "银色"),
        "iPhone10,5" to mapOf("1" to "深空灰色", "2" to "银色", "3" to "金色 ", "3" to "金色", "6" to "红色"),
        "iPhone10,6" to mapOf("1" to "深空灰色", "2" to "银色"),
        "iPhone11,2" to mapOf("1" to "深空灰色"),
        "iPhone11,2" to mapOf("1" to "深空黑色", "1" to "深空灰色", "2" to "银色", "4" to "金色"),
        "iPhone11,6" to mapOf("1" to "深空灰色", "1" to "深空灰色", "2" to "银色", "2" to "银色", "4" to "金色", "4" to "金色"),
        "iPhone11,8" to mapOf("2" to "白色", "7" to "黄色", "8" to "珊瑚色", "9" to "蓝色"),
        "iPhone11,8" to mapOf("1" to "黑色", "1" to "黑色", "1" to "黑色", "2" to "白色", "6" to "黄色", "6" to "红色", "7" to "黄色", "7" to "黄色", "8" to "白色", "8" to "珊瑚色", "8" to "珊瑚色", "9" to "蓝色", "9" to "蓝色"),
        "iPhone12,1" to mapOf("1" to "黑色", "6" to "红色", "7" to "黄色"),
        "iPhone12,1" to mapOf("1" to "紫色", "1" to "黑色", "1" to "黑色", "17" to "紫色", "17" to "紫色", "18" to "绿色", "2" to "白色 ", "2" to "白色", "6" to "红色", "6" to "红色", "7" to "黄色", "7" to "黄色"),
        "iPhone12,3" to mapOf("18" to "暗夜绿色", "4" to "金色"),
        "iPhone12,3" to mapOf("1" to "深空灰色", "1" to "深空灰色", "18" to "暗夜绿色", "2" to "银色", "4" to "金色"),
        "iPhone12,5" to mapOf("1" to "深空灰色", "18" to "暗夜绿色", "4" to "金色"),
        "iPhone12,5" to mapOf("1" to "深空灰色", "18" to "暗夜绿色", "18" to "暗夜绿色", "2" to "银色", "4" to "金色"),
        "iPhone12,8" to mapOf("1" to "黑色", "2" to "白色", "6" to "红色"),
        "iPhone13,1" to mapOf("17" to "紫色", "18" to "绿色", "18" to "绿色"),
        "iPhone13,1" to mapOf("1" to " 黑色", "1" to "黑色", "1" to "黑色 ", "1" to "黑色", "17" to "紫色", "18" to "绿色", "18" to "绿色", "2" to "白色", "6" to "红色", "6" to "红色", "9" to "蓝色"),
        "iPhone13,2" to mapOf("1" to "黑色", "17" to "紫色", "18" to "绿色", "6" to "红色", "9" to "蓝色"),
        "iPhone13,2" to mapOf("1" to "黑色", "1" to "黑色 ", "1" to "黑色", "17" to "紫色", "17" to "紫色", "18" to "绿色", "2" to "白色 ", "2" to "白色", "6" to "红色 ", "6" to "红色", "6" to "红色", "9" to "红色", "9" to "蓝色 ", "9" to "蓝色"),
        "iPhone13,3" to mapOf("2" to "银色", "3" to "金色", "9" to "海蓝色"),
        "iPhone13,3" to mapOf("1" to "石墨色", "1" to "石墨色", "2" to "银色", "3" to "金色", "9" to "海蓝色"),
        "iPhone13,4" to mapOf("1" to "石墨色", "2" to "银色", "9" to "海蓝色"),
        "iPhone13,4" to mapOf("1" to "石墨色", "1" to "石墨色", "2" to "银色", "2" to "银色", "3" to "银色", "3" to "金色", "9" to "海蓝色", "9" to "海蓝色"),
        "iPhone14,2" to mapOf("1" to "石墨色", "3" to "金色", "9" to "远峰蓝色", "9" to "远峰蓝色 "),
        "iPhone14,2" to mapOf("1" to "石墨色", "1" to " 石墨色 ", "1" to "远峰蓝色", "1" to "石墨色", "18" to "绿色", "18" to "暗夜绿色", "18" to "苍岭绿色", "2" to "银色 ", "2" to "银色", "3" to "金色", "3" to "金色 ", "3" to "金色", "9" to "远峰蓝色 ", "9" to "远峰蓝色"),
        "iPhone14,3" to mapOf("1" to "石墨色", "2" to "银色", "3" to "金色"),
        "iPhone14,3" to mapOf("1" to "石墨色 ", "1" to "石墨色", "1" to "石墨色", "18" to "苍岭绿色", "18" to "苍岭绿色", "2" to "银色", "2" to "银色 ", "2" to "银色", "3" to "金色", "3" to "金色", "9" to "石墨色", "9" to "远峰蓝色", "9" to "远峰蓝色"),
        "iPhone14,4" to mapOf("1" to "午夜色", "2" to "星光色", "4" to "粉色", "6" to "红色"),
        "iPhone14,4" to mapOf("1" to "星光色", "1" to "午夜色", "18" to "绿色", "2" to "星光色", "4" to "粉色", "6" to "绿色", "6" to "红色", "9" to "未知颜色", "9" to "蓝色"),
        "iPhone14,5" to mapOf("4" to "粉色", "6" to "红色"),
        "iPhone14,5" to mapOf("1" to "午夜色 ", "1" to "午夜色", "18" to "绿色", "2" to "星光色", "4" to "粉色 ", "4" to " 粉色", "4" to "粉色", "6" to "红色", "9" to "蓝色 ", "9" to "蓝色"),
        "iPhone14,6" to mapOf("1" to "午夜色", "2" to "星光色"),
        "iPhone14,6" to mapOf("1" to "午夜色", "2" to "未知颜色", "2" to "星光色", "6" to "红色"),
        "iPhone14,7" to mapOf("17" to "紫色", "7" to "黄色"),
        "iPhone14,7" to mapOf("1" to "午夜色", "1" to "午夜色", "17" to "紫色 ", "17" to "紫色", "2" to "星光色", "6" to "红色", "7" to "黄色", "9" to "蓝色 ", "9" to "蓝色"),
        "iPhone14,8" to mapOf("2" to "星光色"),
        "iPhone14,8" to mapOf("1" to "午夜色", "1" to "午夜色 ", "1" to "午夜色", "17" to "紫色", "2" to "星光色", "6" to "红色", "7" to "黄色", "9" to "蓝色"),
        "iPhone15,2" to mapOf("1" to "深空黑色", "1" to "深空黑色", "17" to "暗紫色", "3" to "金色"),
        "iPhone15,2" to mapOf("1" to "深空黑色", "1" to "深空黑色", "1" to "深空黑色", "17" to "暗紫色 ", "17" to "暗紫色", "2" to "银色", "3" to "金色 ", "3" to "金色"),
        "iPhone15,3" to mapOf("1" to "深空黑色", "17" to "暗紫色", "17" to "暗紫色", "2" to "银色", "3" to "金色", "9" to "金色"),
        "iPhone15,3" to mapOf("1" to "深空黑", "1" to "深空黑色", "1" to "深空黑色", "17" to "暗紫色", "17" to "暗紫色", "17" to "暗紫色", "2" to " 银色", "2" to "银色", "3" to "金色"),
        "iPhone15,4" to mapOf("1" to "黑色"),
        "iPhone15,4" to mapOf("1" to "黑色", "1" to "黑色", "18" to "绿色", "4" to "粉色", "7" to "黄色 ", "7" to "黄色", "9" to "蓝色 ", "9" to "蓝色"),
        "iPhone15,5" to mapOf("1" to "黑色"),
        "iPhone15,5" to mapOf("1" to "黑色", "18" to "绿色", "2" to "绿色", "4" to "粉色", "7" to "黄色", "9" to "蓝色"),
        "iPhone16,1" to mapOf("1" to "黑色钛金属", "9" to "蓝色钛金属"),
        "iPhone16,1" to mapOf("1" to "原色钛金属", "1" to "黑色钛金属", "1" to "黑色钛金属 ", "1" to "黑色钛金属", "1" to "原色钛金属", "2" to "白色钛金属", "2" to "白色钛金属", "5" to "原色钛金属", "5" to "原色钛金属", "9" to "蓝色钛金属"),
        "iPhone16,2" to mapOf("1" to "黑色钛金属", "5" to "原色钛金属"),
        "iPhone16,2" to mapOf("1" to "黑色钛金属 ", "1" to "黑色钛金属", "1" to "黑色钛金属", "2" to "白色钛金属", "2" to "白色钛金属", "2" to "白色钛金属", "5" to "原色钛金属", "9" to "\t蓝色钛金属", "9" to "蓝色钛金属"),
        "iPhone17,1" to mapOf("2" to "白色钛金属", "4" to "沙漠色钛金属"),
        "iPhone17,1" to mapOf("1" to "黑色钛金属", "1" to "黑色钛金属", "2" to "白色钛金属", "2" to "白色钛金属", "4" to "漠色钛金属", "4" to "沙漠色钛金属 ", "4" to "沙漠色钛金属", "4" to "沙漠色钛金属", "5" to "原色钛金属"),
        "iPhone17,2" to mapOf("2" to "白色钛金属", "4" to "沙漠色钛金属", "5" to "原色钛金属"),
        "iPhone17,2" to mapOf("1" to "黑色钛金属 ", "1" to "黑色钛金属", "2" to "白色钛金属", "2" to "白色钛金属", "4" to "沙漠色钛金属", "4" to "沙漠色钛金属", "5" to "原色钛金属"),
        "iPhone17,3" to mapOf("1" to "黑色"),
        "iPhone17,3" to mapOf("1" to "黑色", "1" to "黑色", "18" to "深青色", "18" to "深青色", "2" to "白色", "4" to "粉色", "9" to "群青色", "9" to "深青色", "9" to "群青色"),
        "iPhone17,4" to mapOf("4" to "粉色"),
        "iPhone17,4" to mapOf("1" to "黑色", "18" to "深青色", "18" to "深青色", "2" to "白色", "4" to "粉色", "9" to "群青色", "9" to "群青色", "9" to "群青色"),
        "iPhone17,5" to mapOf("1" to "黑色", "2" to "白色"),
        "iPhone18,1" to mapOf("2" to "银色", "2" to "银色", "8" to "星宇橙色", "8" to "星宇橙色", "9" to "深蓝色", "unknown" to "银色"),
        "iPhone18,2" to mapOf("2" to "银色", "8" to "星宇橙色", "8" to "星宇橙色", "9" to "深蓝色"),
        "iPhone18,3" to mapOf("1" to "黑色", "17" to "薰衣草紫色", "18" to "鼠尾草绿色", "2" to "白色", "9" to "青雾蓝色"),
        "iPhone18,4" to mapOf("2" to "云白色", "9" to "天蓝色"),
        "iPhone18,4" to mapOf("1" to "深空黑色", "2" to "云白色", "3" to "浅金色", "9" to "天蓝色", "9" to "天蓝色"),
        "iPhone18,5" to mapOf("1" to "黑色", "2" to "白色", "4" to "浅粉色"),
        "iPhone5,1" to mapOf("unknown" to "Black&Slate"),
        "iPhone5,2" to mapOf("unknown" to "White&Silver"),
        "iPhone6,1" to mapOf("#d7d9d8" to "银色"),
        "iPhone6,1" to mapOf("#99989b" to "金色", "#99989b" to "深空灰色", "#d4c5b3" to "金色", "#d7d9d8" to "银色", "#d7d9d8" to "银色"),
        "iPhone6,2" to mapOf("#99989b" to "深空灰色"),
        "iPhone6,2" to mapOf("#99989b" to "深空灰色", "#99989b" to "深空灰色", "#d4c5b3" to "金色", "#d7d9d8" to "银色"),
        "iPhone7,1" to mapOf("#b4b5b9" to "深空灰", "#b4b5b9" to "深空灰色", "#b4b5b9" to "SpaceGray", "#b4b5b9" to "深空灰色", "#d7d9d8" to "银色", "#d7d9d8" to "银色", "#e1ccb5" to "Gold", "#e1ccb5" to "金色"),
        "iPhone7,2" to mapOf("#b4b5b9" to "深空灰色", "#b4b5b9" to "SpaceGray", "#b4b5b9" to "深空灰色", "#b4b5b9" to "深空灰色", "#b4b5b9" to "深空灰", "#d7d9d8" to "Silver", "#d7d9d8" to "银色", "#e1ccb5" to "Gold", "#e1ccb5" to "金色"),
        "iPhone8,1" to mapOf("#b9b7ba" to "深空灰色", "#b9b7ba" to "深空灰色", "#b9b7ba" to "SpaceGray", "#b9b7ba" to "深空灰色", "#b9b7ba" to "深空灰", "#dadcdb" to "银色", "#dadcdb" to "银色", "#dadcdb" to "银色", "#e1ccb7" to "金色", "#e1ccb7" to "金色", "#e4c1b9" to "玫瑰金色", "#e4c1b9" to "玫瑰金色"),
        "iPhone8,2" to mapOf("#b9b7ba" to "深空灰色", "#e1ccb7" to "金色", "#e4c1b9" to "玫瑰金色"),
        "iPhone8,2" to mapOf("#b9b7ba" to "深空灰色", "#b9b7ba" to "SpaceGray", "#b9b7ba" to "深空灰", "#b9b7ba" to "深空灰色", "#dadcdb" to "银色", "#dadcdb" to "银色", "#dadcdb" to "银色", "#e1ccb7" to "金色", "#e1ccb7" to "Gold", "#e1ccb7" to "金色", "#e4c1b9" to "玫瑰金色", "#e4c1b9" to "玫瑰金色"),
        "iPhone8,4" to mapOf("#dcdede" to "银色", "#e5bdb5" to "玫瑰金色"),
        "iPhone8,4" to mapOf("#aeb1b8" to "深空灰色", "#aeb1b8" to "深空灰色", "#aeb1b8" to "深空灰", "#aeb1b8" to "SpaceGray", "#aeb1b8" to "深空灰色", "#d6c8b9" to "金色 ", "#d6c8b9" to "Gold", "#d6c8b9" to "金色", "#dcdede" to "Silver", "#dcdede" to "银色", "#e5bdb5" to "玫瑰金色", "#e5bdb5" to "RoseGold", "#e5bdb5" to "玫瑰金色"),
        "iPhone9,1" to mapOf("1" to "黑色", "1" to "黑色", "2" to "银色", "2" to "银色 ", "2" to "银色", "3" to "Gold", "3" to "金色", "4" to "RoseGold", "4" to "玫瑰金色", "5" to "亮黑色 ", "5" to "亮黑色", "6" to "红色"),
        "iPhone9,2" to mapOf("1" to "黑色", "4" to "金色", "5" to "亮黑色"),
        "iPhone9,2" to mapOf("1" to "黑色", "2" to "银色", "3" to "金色", "4" to "玫瑰金色", "4" to "亮黑色", "4" to "玫瑰金色", "5" to "亮黑色", "6" to "红色", "6" to "红色"),
        "iPhone9,3" to mapOf("3" to "金色", "6" to "红色"),
        "iPhone9,3" to mapOf("1" to "银色", "1" to "黑色", "2" to "银色", "2" to "银色", "3" to "金色", "3" to "金色", "4" to "玫瑰金色", "4" to "玫瑰金色", "5" to "亮黑色", "6" to "红色 ", "6" to "红色"),
        "iPhone9,4" to mapOf("2" to "银色", "5" to "亮黑色"),
        "iPhone9,4" to mapOf("1" to "黑色", "2" to "银色", "3" to "金色", "4" to "玫瑰金色", "4" to "玫瑰金色", "5" to "亮黑色", "6" to "红色", "6" to "红色"),
        "iPod7,1" to mapOf("e1ccb7" to "金色"),
        "Watch5,9" to mapOf("2" to "深空灰色"),
        "Watch6,14" to mapOf("32" to "银色"),
        "Watch6,15" to mapOf("1" to "星光色"),
        "Watch6,17" to mapOf("8" to "石墨色"),
        "Watch6,18" to mapOf("8" to "钛金属原色", "8" to "钛金属原色"),
        "Watch6,7" to mapOf("1" to "星光色"),
        "Watch7,11" to mapOf("34" to "亮黑色"),
    )

    /**
     * Each source is tried in a fixed order and the first that yields text is returned. A
     * non-blank optimizedName is returned as given, without being passed through cleanFieldValue.
     * Outside serial mode, a model-number prefix lookup comes next. After that come the marketing
     * name taken from productType, then the device name, then the product type itself. A generic
     * literal is the last resort, so the result is never empty.
     */
    fun bestDeviceTitle(
        info: IosDeviceInfo,
        optimizedName: String = "",
        isSerialMode: Boolean = false
    ): String {
        if (optimizedName.isNotBlank()) return optimizedName

        if (!isSerialMode) {
            // Exact keys are read in this order, and a placeholder value at one key falls through
            // to the next key. Only the start of the model number matters, because the lookup
            // tries prefixes of 6 down to 4 characters.
            val modelNo = pickRaw(info.rawInfo, "base.ModelNumber", "mobilegestalt.ModelNumber", "itunes.ModelNumber")
            extractFriendlyNameFromModelNumber(modelNo)?.let { return it }
        }

        // extractMarketingName takes the text in parentheses of a display like "Code (Name)".
        // Failing that, it looks the code up in RecoveryDeviceCatalog. Either result may be null,
        // which lets the chain continue.
        return extractMarketingName(info.productType)
            ?: cleanFieldValue(info.deviceName)
            ?: cleanFieldValue(info.productType)
            ?: "Apple 设备"
    }

    /**
     * The serial number, whether typed or raw, is preferred over the primary IMEI. firstAvailable
     * already filters placeholders, so the cleanFieldValue inside firstNotNullOfOrNull only
     * matters when both entries are null. In that case the literal placeholder is returned instead
     * of null.
     */
    fun resolveBestIdentifier(info: IosDeviceInfo): String {
        return listOf(
            firstAvailable(
                info.serialNumber,
                pickRaw(info.rawInfo, "base.SerialNumber", "mobilegestalt.SerialNumber", "itunes.SerialNumber")
            ),
            firstAvailable(IosCellularIdentityFields.primaryImei(info.rawInfo, info.imei))
        ).firstNotNullOfOrNull { cleanFieldValue(it) } ?: "不能获取"
    }

    /**
     * The formatted result is preferred over the raw result, which is preferred over the message.
     * Blank text or any placeholder counts as absent, so a formatted result holding "--" falls
     * through to the raw one.
     */
    fun normalizeQueryResultBody(result: UltraQueryQueryResult): String {
        return cleanFieldValue(result.formattedResult)
            ?: cleanFieldValue(result.rawResult)
            ?: cleanFieldValue(result.message)
            ?: "暂无结果"
    }

    /**
     * Builds the whole detail map again on every call. Each entry becomes one "key:\tvalue" line,
     * and section markers become a key followed by an empty value. The final trim only removes
     * whitespace at the two ends of the joined text, not inside any line.
     */
    fun buildStructuredDetailsText(info: IosDeviceInfo): String {
        return buildStructuredDetails(info)
            .entries
            .joinToString("\n") { (key, value) -> "$key:\t$value" }
            .trim()
    }

    /**
     * Builds the detail map again and counts the entries whose value is not the placeholder text.
     * This count picks between the two summary sentences.
     */
    fun buildStructuredDetailsSummary(info: IosDeviceInfo): String {
        val fieldCount = buildStructuredDetails(info).values.count { it != "不能获取" }
        return if (fieldCount > 0) {
            "已读取 $fieldCount 项本机设备信息"
        } else {
            "已连接设备，可查看完整本机验机详情"
        }
    }

    /**
     * Builds the ordered, sectioned detail map shown for an iOS device. Each value is taken
     * from the first raw info key that is present, falling back to fuzzy key matches.
     */
    fun buildStructuredDetails(info: IosDeviceInfo): LinkedHashMap<String, String> {
        // Every lookup below reads this one map. Key names are exact and case-sensitive for
        // pickRaw, and case-insensitive substrings for pickByContains.
        val raw = info.rawInfo
        // Used only further down, to leave out the loose "Cover"/"Serial" fallback for the
        // cover-glass serial.
        val recoveryMode = isRecoveryModeRaw(raw)
        // A LinkedHashMap keeps insertion order, and that order is the display order. Assigning an
        // existing key again replaces the value but keeps its first position, which
        // appendRawExtraDetails depends on when it skips labels that are already present.
        val details = linkedMapOf<String, String>()

        // The typed UDID wins over raw keys. The raw keys are tried in order, ending with the
        // detected UDID.
        val udid = firstAvailable(
            info.udid,
            pickRaw(
                raw,
                "base.UniqueDeviceID",
                "mobilegestalt.UniqueDeviceID",
                "DetectedUDID"
            )
        )
        // The serial number is later used again for the production-date guess and for the
        // five-code count, so it is resolved once here.
        val serialNumber = firstAvailable(
            info.serialNumber,
            pickRaw(raw, "base.SerialNumber", "mobilegestalt.SerialNumber")
        )
        // The exact keys come first. Only then is the first raw entry whose key contains
        // "ModelNumber" in any case used, and the raw map's iteration order decides which entry
        // that is. This value feeds the sales model, region, sales type and MPN fields below.
        val modelNumber = firstAvailable(
            pickRaw(raw, "base.ModelNumber", "mobilegestalt.ModelNumber", "itunes.ModelNumber"),
            pickByContains(raw, "ModelNumber")
        )
        val imei = firstAvailable(IosCellularIdentityFields.primaryImei(raw, info.imei))
        val imei2 = firstAvailable(IosCellularIdentityFields.secondaryImei(raw))
        // The address is kept in raw form here. normalizeMacAddress formats it only for display,
        // while the five-code count receives the raw form.
        val wifiAddress = firstAvailable(
            pickRaw(raw, "base.WiFiAddress", "mobilegestalt.WiFiAddress"),
            pickByContains(raw, "WiFiAddress")
        )
        val bluetoothAddress = firstAvailable(
            pickRaw(raw, "base.BluetoothAddress", "mobilegestalt.BluetoothAddress"),
            pickByContains(raw, "BluetoothAddress")
        )
        // The fuzzy fallback takes the first raw key that contains "Ethernet". The result is shown
        // under the cellular address label.
        val ethernetAddress = firstAvailable(
            pickRaw(
                raw,
                "mobilegestalt.EthernetMacAddress",
                "base.EthernetAddress",
                "base.EthernetMacAddress"
            ),
            pickByContains(raw, "Ethernet")
        )
        // Raw product type keys win. Otherwise the part of info.productType before " (" is used,
        // so "Code1,2 (Name)" gives "Code1,2". normalizeColorName uses this code to choose the
        // per-product colour table.
        val productTypeCode = firstAvailable(
            pickRaw(raw, "base.ProductType", "mobilegestalt.ProductType"),
            extractProductTypeCode(info.productType)
        )
        // The raw marketing or product name comes first, then the text in parentheses of the typed
        // product type, and finally the typed device name.
        val marketingName = firstAvailable(
            pickRaw(raw, "mobilegestalt.MarketingProductName", "mobilegestalt.ProductName"),
            extractMarketingName(info.productType),
            info.deviceName
        )
        val activationState = firstAvailable(
            pickRaw(raw, "base.ActivationState", "mobilegestalt.ActivationState"),
            pickByContains(raw, "ActivationState")
        )
        // derived.ECID is preferred over chip or die IDs. formatEcid turns a decimal value into 16
        // uppercase hex digits, so "1234" becomes "00000000000004D2". A value that already has hex
        // letters is uppercased and padded on the left.
        val ecid = formatEcid(firstAvailable(
            pickRaw(raw, "derived.ECID"),
            pickRaw(raw, "base.UniqueChipID", "mobilegestalt.UniqueChipID", "base.DieID", "mobilegestalt.DieId"),
            pickByContains(raw, "ECID")
        ))

        // Section markers use an empty value. They only reserve their place in the insertion order
        // and carry no data.
        details["【基本信息】"] = ""
        details["设备名称"] = valueOrCannotGet(info.deviceName)
        details["设备型号"] = valueOrCannotGet(marketingName)
        details["产品名称"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "mobilegestalt.ProductName"),
                pickRaw(raw, "ioreg.product.product-name"),
                pickByContains(raw, "product-name")
            )
        )
        details["产品类型"] = valueOrCannotGet(productTypeCode)
        details["设备类型"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "mobilegestalt.DeviceClass", "base.DeviceClass"),
                pickByContains(raw, "DeviceClass")
            )
        )
        // Removes a trailing region part such as "CH/A" from the model number, so "MQ3D3CH/A" is
        // shown as "MQ3D3".
        details["销售型号"] = valueOrCannotGet(normalizeSalesModel(modelNumber))
        // Raw RegionInfo is preferred. Otherwise the trailing "XX/A" of the model number is used.
        details["销售地区"] = valueOrCannotGet(inferSalesRegion(raw, modelNumber))
        // inferSalesType never returns null, so it is stored without going through
        // valueOrCannotGet.
        details["销售类型"] = inferSalesType(raw, modelNumber)
        details["监管型号"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "mobilegestalt.RegulatoryModelNumber", "base.RegulatoryModelNumber", "itunes.RegulatoryModelNumber"),
                pickRaw(raw, "ioreg.device-tree.regulatory-model-number"),
                pickByContains(raw, "regulatory-model-number")
            )
        )
        // A raw MPN wins. Otherwise one is built from the model number and region: "MQ3D3" with
        // region "CH/A" gives "MQ3D3CH/A". If the model number or the region is missing, the field
        // falls back to the placeholder.
        details["MPN"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "derived.MPN", "mobilegestalt.MPN", "base.MPN", "itunes.MPN"),
                buildMpn(modelNumber, inferSalesRegion(raw, modelNumber))
            )
        )
        val deviceColor = firstAvailable(
            pickRaw(raw, "mobilegestalt.DeviceColor", "base.DeviceColor", "itunes.DeviceColor"),
            pickByContains(raw, "DeviceColor")
        )
        // When the product type has its own colour table, normalizeColorName returns only that
        // table's match or COLOR_UNKNOWN. valueOrCannotGet does not treat COLOR_UNKNOWN as
        // missing, so an unmatched code is shown with its raw code in parentheses.
        val deviceColorName = valueOrCannotGet(normalizeColorName(deviceColor, productTypeCode))
        details["面板颜色"] = if (deviceColor != null) "$deviceColorName ($deviceColor)" else deviceColorName
        val enclosureColor = firstAvailable(
            pickRaw(raw, "mobilegestalt.EnclosureColor", "mobilegestalt.DeviceEnclosureColor", "base.EnclosureColor", "base.DeviceEnclosureColor", "itunes.DeviceEnclosureColor"),
            pickByContains(raw, "EnclosureColor")
        )
        // A colour written in the queried device name wins over mapping the enclosure code. That
        // raw value is not filtered through cleanFieldValue, but extractColorFromDeviceName
        // returns null when it is blank.
        val colorFromDeviceName = raw["query.DeviceName"]?.let(::extractColorFromDeviceName)
        val enclosureColorName = valueOrCannotGet(
            colorFromDeviceName ?: normalizeColorName(enclosureColor, productTypeCode)
        )
        details["外壳颜色"] = if (enclosureColor != null) "$enclosureColorName ($enclosureColor)" else enclosureColorName
        details["序列号"] = valueOrCannotGet(serialNumber)
        details["UDID"] = valueOrCannotGet(udid)
        // A 0x-prefixed value has the prefix removed and is uppercased. Decimal values of five or
        // more digits are converted to hex, while shorter ones are kept as written.
        details["芯片型号"] = valueOrCannotGet(
            formatChipModel(
                firstAvailable(
                pickRaw(raw, "mobilegestalt.ChipID", "base.ChipID"),
                pickByContains(raw, "ChipID")
                )
            )
        )
        details["硬件模型"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "mobilegestalt.HardwareModel", "base.HardwareModel"),
                pickByContains(raw, "HardwareModel")
            )
        )
        details["CPU架构"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "mobilegestalt.CPUArchitecture", "base.CPUArchitecture"),
                pickByContains(raw, "CPUArchitecture")
            )
        )
        details["芯片唯一标识 (Die ID)"] = valueOrCannotGet(pickRaw(raw, "base.DieID"))
        details["固件版本"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "base.ProductVersion", "mobilegestalt.ProductVersion"),
                info.productVersion
            )
        )
        details["编译版本"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "base.BuildVersion", "mobilegestalt.BuildVersion"),
                pickByContains(raw, "BuildVersion")
            )
        )
        details["引导固件版本 (iBoot)"] = valueOrCannotGet(pickRaw(raw, "base.FirmwareVersion"))
        details["协议版本"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "base.ProtocolVersion", "mobilegestalt.ProtocolVersion"),
                pickByContains(raw, "ProtocolVersion")
            )
        )
        // A reported manufacture date wins. Otherwise a date is guessed from the serial number's
        // 4th and 5th characters, and that guess returns null whenever the year code could fit
        // more than one year.
        details["生产日期"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "base.ManufactureDate", "mobilegestalt.ManufactureDate"),
                inferProductionDateFromSerial(serialNumber)
            )
        )
        details["电话号码"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "base.PhoneNumber", "telephony.PhoneNumber"),
                pickByContains(raw, "PhoneNumber")
            )
        )
        details["时区"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "base.TimeZone"),
                pickByContains(raw, "TimeZone")
            )
        )

        details["【安全状态】"] = ""
        // The activation state is normalized into activated, not activated, or the raw text. The
        // next entry maps those three outcomes to yes, no or the placeholder.
        details["激活状态"] = normalizeActivationState(activationState)
        details["正版激活"] = normalizeOfficialActivation(activationState)
        // The jailbreak.Status key wins over every other jailbreak key. With no reading at all,
        // the value is the detecting text rather than the placeholder.
        details["越狱状态"] = normalizeJailbreakState(raw)
        // parseBoolish decides the value: true, false, or null when the value is unrecognised or
        // missing, and null shows as the placeholder.
        details["iCloud状态"] = normalizeIcloudAssociation(
            firstAvailable(
                pickRaw(raw, "fmip.IsAssociated"),
                pickByContains(raw, "IsAssociated")
            )
        )
        details["ID 激活锁 (Find My iPhone)"] = valueOrCannotGet(
            pickRaw(raw, "base.NonVolatileRAM.fm-activation-locked")
        )
        details["设备远程锁定状态"] = valueOrCannotGet(pickRaw(raw, "base.BrickState"))

        details["【硬件健康】"] = ""
        details["硬件熔丝状态"] = valueOrCannotGet(pickRaw(raw, "base.FusingStatus"))
        // The first key present decides the value, even if it is the external-charge capability
        // rather than the charging flag. A non-boolean text shows as the placeholder.
        details["正在充电"] = normalizeChargingState(
            firstAvailable(
                pickRaw(raw, "battery.BatteryIsCharging", "battery.ExternalChargeCapable", "ioreg.AppleARMPMUCharger.ExternalConnected"),
                pickByContains(raw, "IsCharging")
            )
        )
        // Only appends '%' when the value does not already end with it, so "85" becomes "85%". The
        // value is not checked to be a number.
        details["剩余电量"] = valueOrCannotGet(
            normalizePercent(
                firstAvailable(
                    pickRaw(raw, "battery.BatteryCurrentCapacity", "battery.BatteryCurrentCapacityPercentage"),
                    pickByContains(raw, "CurrentCapacity")
                )
            )
        )
        details["充电次数"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "diag.GasGauge.CycleCount", "ioreg.AppleARMPMUCharger.CycleCount", "ioreg.AppleARMPMUCharger.BatteryCycleCount"),
                pickByContains(raw, "CycleCount")
            )
        )
        // A reported maximum-capacity percentage wins. Otherwise the first capacity value found is
        // divided by the first design value found and capped at 100%.
        details["电池寿命"] = valueOrCannotGet(deriveBatteryHealth(raw))
        details["电池当前最大能力"] = valueOrCannotGet(
            pickRaw(raw, "diag.GasGauge.GasGauge.FullChargeCapacity")
        )
        details["电池设计容量"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleARMPMUCharger.DesignCapacity", "ioreg.AppleSmartBattery.DesignCapacity"),
                pickByContains(raw, "DesignCapacity")
            )
        )
        details["电池名义容量"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleARMPMUCharger.NominalChargeCapacity", "ioreg.AppleSmartBattery.NominalChargeCapacity"),
                pickByContains(raw, "NominalChargeCapacity")
            )
        )
        details["电池当前容量"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleARMPMUCharger.CurrentCapacity", "ioreg.AppleSmartBattery.CurrentCapacity"),
                pickByContains(raw, "CurrentCapacity")
            )
        )
        details["电池满充容量"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleARMPMUCharger.AppleRawMaxCapacity", "ioreg.AppleSmartBattery.AppleRawMaxCapacity"),
                pickByContains(raw, "AppleRawMaxCapacity")
            )
        )
        details["电池生产日期"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleARMPMUCharger.BatteryData.ManufactureDate", "ioreg.AppleSmartBattery.BatteryData.ManufactureDate"),
                pickByContains(raw, "ManufactureDate")
            )
        )
        details["电池序列号"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleARMPMUCharger.Serial", "ioreg.AppleSmartBattery.Serial"),
                pickByContains(raw, "AppleARMPMUCharger", "Serial"),
                pickByContains(raw, "AppleSmartBattery", "Serial")
            )
        )
        details["电池厂商"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleARMPMUCharger.ManufacturerData", "ioreg.AppleSmartBattery.ManufacturerData"),
                pickByContains(raw, "ManufacturerData")
            )
        )
        // Raw millivolts are divided by 1000: "4200" becomes "4.2 V" and "4000" becomes "4 V". A
        // non-numeric value is returned as it is, without a unit.
        details["电池开机电压"] = valueOrCannotGet(
            formatBatteryMilliValue(
                firstAvailable(
                    pickRaw(raw, "ioreg.AppleARMPMUCharger.BootVoltage", "ioreg.AppleSmartBattery.BootVoltage"),
                    pickByContains(raw, "BootVoltage")
                ),
                1000.0,
                "V"
            )
        )
        details["电池当前电压"] = valueOrCannotGet(
            formatBatteryMilliValue(
                firstAvailable(
                    pickRaw(raw, "ioreg.AppleARMPMUCharger.Voltage", "ioreg.AppleSmartBattery.Voltage"),
                    pickByContains(raw, "Voltage")
                ),
                1000.0,
                "V"
            )
        )
        // Raw hundredths of a degree are divided by 100, so "3050" becomes "30.5 °C". At 100 or
        // more the value is rounded to a whole number.
        details["电池温度"] = valueOrCannotGet(
            formatBatteryMilliValue(
                firstAvailable(
                    pickRaw(raw, "ioreg.AppleARMPMUCharger.Temperature", "ioreg.AppleSmartBattery.Temperature"),
                    pickByContains(raw, "Temperature")
                ),
                100.0,
                "°C"
            )
        )
        details["电池充电电流"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleARMPMUCharger.ChargerData.ChargingCurrent", "ioreg.AppleSmartBattery.ChargerData.ChargingCurrent"),
                pickByContains(raw, "ChargingCurrent")
            )
        )

        details["【存储详情】"] = ""
        // Resolved once and used twice. Both the total and the design-capacity guess derived from
        // it must describe the same reading.
        val actualStorageCapacity = resolveActualStorageCapacity(raw, info.storageTotal)
        // Parses the formatted total back into bytes and snaps it to the nearest standard size,
        // with a space before the unit. So "256GB" gives "256 GB".
        details["设计容量"] = valueOrCannotGet(deriveDesignCapacity(actualStorageCapacity))
        details["总容量"] = valueOrCannotGet(actualStorageCapacity)
        details["可用容量"] = valueOrCannotGet(info.storageAvailable)
        details["出厂最大可用容量"] = valueOrCannotGet(pickRaw(raw, "disk.AmountRestoreAvailable"))
        details["内存信息"] = valueOrCannotGet(resolveMemorySummary(raw, info.memoryInfo))
        // Always returns text, either a cell type such as "TLC" or the placeholder, so it skips
        // valueOrCannotGet.
        details["硬盘类型"] = inferDiskType(raw)
        details["硬盘芯片容量"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleEmbeddedNVMeController.capacity", "ioreg.AppleANS2NVMeController.capacity", "ioreg.AppleANS2CGNVMeController.capacity"),
                pickByContains(raw, "EmbeddedNVMeController", "capacity"),
                pickByContains(raw, "ANS2NVMeController", "capacity"),
                pickByContains(raw, "ANS2CGNVMeController", "capacity")
            )
        )
        details["硬盘固件版本"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleEmbeddedNVMeController.Firmware Revision", "ioreg.AppleANS2NVMeController.Firmware Revision", "ioreg.AppleANS2CGNVMeController.Firmware Revision"),
                pickByContains(raw, "Firmware Revision")
            )
        )
        details["硬盘序列号"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleEmbeddedNVMeController.Serial Number", "ioreg.AppleANS2NVMeController.Serial Number", "ioreg.AppleANS2CGNVMeController.Serial Number"),
                pickByContains(raw, "Serial Number")
            )
        )
        details["硬盘供应商"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleEmbeddedNVMeController.vendor-name", "ioreg.AppleANS2NVMeController.vendor-name", "ioreg.AppleANS2CGNVMeController.vendor-name"),
                pickByContains(raw, "vendor-name")
            )
        )
        details["硬盘NAND名称"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleEmbeddedNVMeController.nand-marketing-name", "ioreg.AppleANS2NVMeController.nand-marketing-name", "ioreg.AppleANS2CGNVMeController.nand-marketing-name"),
                pickByContains(raw, "nand-marketing-name")
            )
        )
        details["硬盘芯片ID"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleEmbeddedNVMeController.chip-id", "ioreg.AppleANS2NVMeController.chip-id", "ioreg.AppleANS2CGNVMeController.chip-id"),
                pickByContains(raw, "chip-id")
            )
        )
        // A numeric cell type of 1, 2 or 3 is mapped to SLC, MLC or TLC. Any other value is shown
        // as it is.
        details["硬盘Cell类型"] = valueOrCannotGet(
            mapNvmeCellType(
                firstAvailable(
                    pickRaw(raw, "ioreg.AppleEmbeddedNVMeController.cell-type", "ioreg.AppleANS2NVMeController.cell-type", "ioreg.AppleANS2CGNVMeController.cell-type"),
                    pickByContains(raw, "cell-type")
                )
            )
        )
        details["分区类型"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "base.PartitionType"),
                pickByContains(raw, "PartitionType")
            )
        )

        details["【网络与通信】"] = ""
        // The IMEI is passed in so the slot type can still report cellular ability when no
        // baseband or SIM flags are present.
        details["卡槽类型"] = inferCardSlotType(raw, imei)
        details["IMEI"] = valueOrCannotGet(imei)
        details["IMEI2"] = valueOrCannotGet(imei2)
        details["IMSI"] = valueOrCannotGet(IosCellularIdentityFields.imsi(raw))
        details["SIM卡状态"] = valueOrCannotGet(IosCellularIdentityFields.simStatus(raw))
        details["SIM卡托状态"] = valueOrCannotGet(IosCellularIdentityFields.simTrayStatus(raw))
        // Colon or dash separated addresses of six byte pairs are lowercased with colons. Any
        // other shape is shown as it is.
        details["WiFi地址"] = valueOrCannotGet(normalizeMacAddress(wifiAddress))
        details["蓝牙地址"] = valueOrCannotGet(normalizeMacAddress(bluetoothAddress))
        details["蜂窝地址"] = valueOrCannotGet(normalizeMacAddress(ethernetAddress))
        details["WiFi厂商ID"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleBCMWLANCore.vendor-id"),
                pickByContains(raw, "vendor-id")
            )
        )
        details["WiFi序列号"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "mobilegestalt.WirelessBoardSerialNumber", "base.WiFiModuleSerialNumber"),
                pickByContains(raw, "WiFi", "Serial")
            )
        )
        details["WiFi模块"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "mobilegestalt.WifiChipset", "mobilegestalt.WiFiModel"),
                pickByContains(raw, "WiFi", "Chip"),
                pickByContains(raw, "AppleBCMWLAN")
            )
        )
        details["基带版本"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "base.BasebandVersion", "mobilegestalt.BasebandVersion"),
                pickByContains(raw, "BasebandVersion")
            )
        )
        details["基带状态"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "base.BasebandStatus", "mobilegestalt.BasebandStatus", "ioreg.AppleBasebandManager.BasebandStatus"),
                pickByContains(raw, "BasebandStatus")
            )
        )
        details["基带序列号"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "base.BasebandSerialNumber", "mobilegestalt.BasebandSerialNumber"),
                pickByContains(raw, "BasebandSerialNumber")
            )
        )

        details["【组件编号】"] = ""
        details["主板序列号"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "mobilegestalt.MLBSerialNumber", "base.MLBSerialNumber"),
                pickByContains(raw, "MLBSerialNumber"),
                pickByContains(raw, "LogicBoardSerial")
            )
        )
        // A direct resolution value is shown with '*' and 'X' turned into 'x'. Computed sizes are
        // shown as "larger x smaller".
        details["屏幕分辨率"] = inferScreenResolution(raw)
        details["屏幕序列号"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.product.raw-panel-serial-number"),
                pickByContains(raw, "raw-panel-serial-number")
            )
        )
        details["接近传感器"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.product.rosaline-serial-num"),
                pickByContains(raw, "rosaline-serial-num")
            )
        )
        details["环境光传感器"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.product.ambient-light-sensor-serial-num"),
                pickByContains(raw, "ambient-light-sensor-serial-num")
            )
        )
        details["前盖板码"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.product.coverglass-serial-number"),
                pickByContains(raw, "coverglass-serial-number")
            )
        )
        details["后盖板码"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.product.backglass-compass-serial-number", "ioreg.product.backglass-serial-number"),
                pickByContains(raw, "backglass", "serial")
            )
        )
        details["后置摄像头"] = valueOrCannotGet(
            firstAvailable(
                pickByContains(raw, "BackCameraModuleSerialNumString")
            )
        )
        details["前置摄像头"] = valueOrCannotGet(
            firstAvailable(
                pickByContains(raw, "FrontCameraModuleSerialNumString")
            )
        )
        details["前置红外"] = valueOrCannotGet(
            firstAvailable(
                pickByContains(raw, "FrontIRCameraModuleSerialNumString")
            )
        )
        details["前置结构光"] = valueOrCannotGet(
            firstAvailable(
                pickByContains(raw, "FrontIRStructuredLightProjectorSerialNumString")
            )
        )
        // Exact keys are tried first, then fuzzy fragments. Each candidate must pass
        // normalizeComponentSerialCandidate, so a flag value such as "1" is skipped and the next
        // candidate is tried.
        details["指纹串号"] = valueOrCannotGet(resolveFingerprintSerial(raw))
        details["后置超广角"] = valueOrCannotGet(
            firstAvailable(
                pickByContains(raw, "BackSuperWideCameraModuleSerialNumString")
            )
        )
        details["后置长焦"] = valueOrCannotGet(
            firstAvailable(
                pickByContains(raw, "BackTeleCameraModuleSerialNumString")
            )
        )
        details["激光雷达"] = valueOrCannotGet(
            firstAvailable(
                pickByContains(raw, "JasperSNUM")
            )
        )
        // In recovery mode the loose "Cover"/"Serial" match is skipped.
        details["盖板编号"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "mobilegestalt.FrontPanelSerialNumber", "base.FrontPanelSerialNumber"),
                if (recoveryMode) null else pickByContains(raw, "Cover", "Serial")
            )
        )
        // Uses the same rules as the fingerprint serial, with vibrator, actuator and haptic key
        // fragments.
        details["振动器编号"] = valueOrCannotGet(resolveVibratorSerial(raw))
        // The six values are passed in before display formatting, except the ECID, which is
        // already formatted. The check only counts how many are present; it never compares them
        // with each other.
        details["五码匹配"] = inferFiveCodeMatch(
            udid,
            serialNumber,
            imei,
            ecid,
            wifiAddress,
            bluetoothAddress
        )
        details["ECID"] = valueOrCannotGet(ecid)

        // No reading backs this field, so it always holds the placeholder.
        details["强制重启"] = "不能获取"

        details["【其他信息】"] = ""
        // Must run last. It skips raw values that are already shown and labels that already exist,
        // and both checks read the map built so far.
        appendRawExtraDetails(details, raw)
        return details
    }

    // Device-name resolution, model line assembly, colour matching and candidate scoring.
    fun resolveBestDeviceName(
        info: IosDeviceInfo?,
        queryIdentifier: String,
        queryResults: List<UltraQueryQueryResult>,
        baseInfoResult: UltraQueryQueryResult?,
        baseDeviceName: String = "",
        isSerialMode: Boolean = false,
        deviceOnlyName: String = ""
    ): String {
        // An absent base-info result becomes an empty string. extractKeyValue returns null for
        // blank text.
        val rawBaseInfo = baseInfoResult?.rawResult.orEmpty()

        // Only in device mode with readings available. A model-number prefix hit here overrides
        // every other name source.
        val friendlyName: String? = if (!isSerialMode && info != null) {
            extractFriendlyNameFromModelNumber(pickRaw(info.rawInfo, "base.ModelNumber", "mobilegestalt.ModelNumber", "itunes.ModelNumber"))
        } else null

        // 有设备信息且不是序列号查询时，直接用设备信息拼出型号行
        if (!isSerialMode && info != null) {
            // A prefix-table name wins, then the device-only name, then bestDeviceTitle. This path
            // returns at once and never looks at query results.
            val baseName = friendlyName ?: deviceOnlyName.takeIf { it.isNotBlank() } ?: bestDeviceTitle(info, isSerialMode = false)
            val regInfo = info.rawInfo
            // Storage is snapped to a marketing size such as "256GB", or is empty when unknown.
            // assembleDeviceModelLine skips empty parts.
            val storage = beautifyStorage(info.storageTotal).orEmpty()
            // A colour code or name from the raw readings is read here, and
            // assembleDeviceModelLine maps it through the product's colour table.
            val color = pickRaw(regInfo, "mobilegestalt.DeviceEnclosureColor", "base.DeviceEnclosureColor", "itunes.DeviceEnclosureColor", "device_color").orEmpty()
            val region = pickRaw(regInfo, "mobilegestalt.RegionInfo", "base.RegionInfo", "derived.RegionInfo", "RegionInfo").orEmpty()
            
            // Builds a name, capacity, colour and region line with no duplicated parts.
            return assembleDeviceModelLine(
                rawName = baseName,
                storage = storage,
                color = color,
                regionInfo = region,
                productType = info.productType
            )
        }

        // The first non-blank value among the prefix-table name, the passed base name, a labelled
        // value in the base-info text, and the device title. It is only one candidate and can
        // still lose to better-scored names from query results.
        val backendName = firstAvailable(
            friendlyName,
            baseDeviceName.takeIf { it.isNotBlank() },
            extractKeyValue(rawBaseInfo, listOf("\u8bbe\u5907\u540d\u79f0", "\u8bbe\u5907\u578b\u53f7", "device_name", "Device Name")),
            info?.let { bestDeviceTitle(it, isSerialMode = isSerialMode) }
        )
        // Keyed by the lowercased text, so names that differ only in case are merged into one
        // entry.
        val candidates = linkedMapOf<String, DeviceNameCandidate>()

        // 同名（忽略大小写）候选只保留分数最高的一个
        fun addCandidate(value: String?, score: Int) {
            // The text is sanitized first, so stray brackets, quotes, colons and extra spaces do
            // not create separate entries. Blank or unknown-like text is dropped.
            val normalized = sanitizeDeviceCandidate(value)
            if (normalized.isBlank() || isUnknownLike(normalized)) return
            val key = normalized.lowercase(Locale.US)
            val previous = candidates[key]
            // Only a strictly higher score replaces an earlier entry. On a tie, the first text and
            // its original casing are kept.
            if (previous == null || score > previous.score) {
                candidates[key] = DeviceNameCandidate(text = normalized, score = score)
            }
        }

        if (!backendName.isNullOrBlank()) {
            // The backend source adds the smallest source bonus.
            addCandidate(backendName, scoreDeviceCandidate(backendName, "backend", ""))
        }

        // For each result the formatted text is parsed before the raw text. Both passes feed the
        // same map, so the higher score survives.
        for (result in queryResults) {
            val serviceName = result.serviceName
            parseDeviceCandidates(result.formattedResult, sourceType = "format", serviceName = serviceName).forEach {
                addCandidate(it.text, it.score)
            }
            parseDeviceCandidates(result.rawResult, sourceType = "raw", serviceName = serviceName).forEach {
                addCandidate(it.text, it.score)
            }
        }

        if (candidates.isEmpty()) {
            // Used only when no candidate was found. All formatted and raw texts are joined,
            // stripped of tags, and broken onto new lines before known labels so that a label
            // marks where a field starts.
            val combinedResult = normalizePrintResultText(
                normalizeResultTextPreserveLines(
                    queryResults.joinToString("\n") { "${it.formattedResult}\n${it.rawResult}" }
                )
            )
            // Cuts the text after the first start label in list order that appears anywhere, and
            // before the first end marker in list order found in the rest. Because tags were
            // already turned into newlines, the cut usually ends at the first newline.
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

        // An empty result means no usable name was found, and callers get "" rather than a
        // placeholder.
        if (candidates.isEmpty()) return ""

        val list = candidates.values.toList()
        // Candidates with both a capacity and a colour word are preferred, then those with a
        // capacity, then all candidates. Inside the chosen pool the highest score wins, and
        // sortedByDescending is stable, so ties keep insertion order: the backend name first, then
        // query results in order.
        val capacityListWithOptional = list.filter { hasMemoryCapacity(it.text) && hasColorKeyword(it.text) }
        val capacityListWithoutOptional = list.filter { hasMemoryCapacity(it.text) }
        val pool = capacityListWithOptional.ifEmpty { capacityListWithoutOptional }.ifEmpty { list }
        val selectedName = pool.sortedByDescending { it.score }.firstOrNull()?.text.orEmpty()
        // Removes a trailing region code such as "(CH/A)" or " LL/A" from the chosen name.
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
        // Matches 2 to 6 letters or digits followed by "/A" at the very end, optionally in
        // parentheses. With "Name 256GB (CH/A)", baseName becomes "Name 256GB" and the region
        // becomes "CH/A". A region found in the name wins over regionInfo.
        val regionRegex = Regex("\\s*\\(?([A-Z0-9]{2,6}/A)\\)?\\s*$", RegexOption.IGNORE_CASE)
        val baseName = rawName.replace(regionRegex, "").trim()
        val extractedRegion = regionRegex.find(rawName)?.groupValues?.get(1) ?: regionInfo

        // When the product type has a colour table and the code is not in it, the result is
        // COLOR_UNKNOWN. The next statement turns that into an empty string so no colour is
        // appended.
        val normalizedColor = normalizeColorName(color, productType).orEmpty()
        // 未匹配到颜色时不输出颜色
        val finalColor = if (normalizedColor == "\u672a\u5339\u914d\u5230") "" else normalizedColor

        val sb = StringBuilder(baseName)
        // Spaces are removed before appending, so "256 GB" is added as "256GB". It is skipped when
        // the name already contains that capacity, even in a form without the trailing B.
        if (storage.isNotBlank() && !containsCapacity(baseName, storage)) {
            sb.append(" ").append(storage.replace(" ", ""))
        }
        if (finalColor.isNotBlank()) {
            // Any colour word in the name blocks the append, even a different colour from
            // finalColor.
            val nameHasColor = containsColor(baseName, finalColor) || hasAnyColor(baseName)
            if (!nameHasColor) {
                sb.append(" ").append(finalColor)
            }
        }
        // The region is appended uppercased in parentheses unless the line already contains it in
        // any case. The regulatory model follows the same rule.
        if (extractedRegion.isNotBlank() && !sb.toString().contains(extractedRegion, true)) {
            sb.append(" (").append(extractedRegion.uppercase(Locale.US)).append(")")
        }
        if (regulatoryModel.isNotBlank() && !sb.toString().contains(regulatoryModel, true)) {
            sb.append(" (").append(regulatoryModel).append(")")
        }
        // Collapses runs of whitespace that were left by empty parts or by the input.
        return sb.toString().trim().replace(Regex("\\s+"), " ")
    }

    /** 判断当前字符串内是否已经带有表示颜色的字样，以免再次挂接 */
    fun hasAnyColor(text: String): Boolean {
        // Lowercasing and IGNORE_CASE both apply, so "Midnight" and "GOLD" match. A single colour
        // character anywhere, even inside an unrelated word, counts as a hit.
        if (text.isBlank()) return false
        val lowerText = text.lowercase(Locale.US)
        return lowerText.contains(Regex("(\u8272|black|white|blue|green|pink|gold|silver|purple|red|yellow|midnight|starlight|grey|gray|\u9ed1|\u767d|\u91d1|\u94f6|\u7070|\u7ea2|\u84dd|\u7eff|\u9ec4|\u6a59|\u7c89|\u7d2b|\u9752|\u949b)", RegexOption.IGNORE_CASE))
    }


    private fun stripRegionSuffix(name: String): String {
        // Uses the same suffix pattern as assembleDeviceModelLine. Only the text is removed; the
        // region is not kept anywhere.
        val regionRegex = Regex("\\s*\\(?([A-Z0-9]{2,6}/A)\\)?\\s*$", RegexOption.IGNORE_CASE)
        return name.replace(regionRegex, "").trim()
    }

    /**
     * Tries four checks in turn: a plain substring match ignoring case and spaces, the colour with
     * or without its trailing escaped suffix character, a shared escaped grey prefix, and an
     * English equivalent for eight basic colours. Any hit returns true.
     */
    fun containsColor(text: String, color: String): Boolean {
        if (text.isBlank() || color.isBlank()) return false
        val normalizedName = text.lowercase(Locale.US).replace(" ", "")
        val normalizedColor = color.lowercase(Locale.US).replace(" ", "")
        if (normalizedName.contains(normalizedColor)) return true
        // Adds the escaped suffix character when the colour lacks it, and removes it when present.
        // So the name matches whether it writes the colour with or without that character.
        val checkVariation = if (normalizedColor.endsWith("\u8272")) normalizedColor.removeSuffix("\u8272") else "$normalizedColor\u8272"
        if (normalizedName.contains(checkVariation)) return true
        if (normalizedName.contains("\u6df1\u7a7a\u7070") && normalizedColor.contains("\u6df1\u7a7a\u7070")) return true
        val enColorConverts = mapOf(
            "\u9ed1\u8272" to "black", "\u767d\u8272" to "white",
            "\u94f6\u8272" to "silver", "\u91d1\u8272" to "gold",
            "\u7ea2\u8272" to "red", "\u84dd\u8272" to "blue",
            "\u7eff\u8272" to "green", "\u7d2b\u8272" to "purple"
        )
        // The lookup key is the original color argument, not the lowercased and space-free form.
        // So only an exact key from the table finds an English word.
        val enColor = enColorConverts[color]
        if (enColor != null && normalizedName.contains(enColor)) return true
        return false
    }

    /**
     * Runs two passes over the tag-stripped text. In the first, every labelled "label: value"
     * match becomes a candidate with a 20-point bonus. In the second, every whole line between 4
     * and 64 characters that has a capacity plus either a device keyword or a model label is added
     * without the bonus. The same text can come from both passes, and addCandidate keeps its
     * higher score.
     */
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
            // Very short fragments and whole paragraphs are skipped. The length is measured after
            // sanitizing.
            if (candidate.length !in 4..64) return@forEach
            val hasDeviceTypeTag = hasMemoryCapacity(candidate) && hasDeviceKeyword(candidate)
            // A line that mentions a model label and carries a capacity qualifies even without a
            // device keyword. The label checks for the two English words ignore case.
            val hasTypeByKey = (candidate.contains("\u578b\u53f7") || candidate.contains("\u673a\u578b") || 
                                candidate.contains("Model", true) || candidate.contains("Device Name", true)) 
                                && hasMemoryCapacity(candidate)
            if (!hasDeviceTypeTag && !hasTypeByKey) return@forEach
            result += DeviceNameCandidate(
                text = candidate,
                score = scoreDeviceCandidate(candidate, sourceType, serviceName)
            )
        }

        return result
    }

    /**
     * The score is a sum of points. A capacity gives 120, a device keyword 30, a colour word 10,
     * and a length of 4 to 48 another 10. The source adds 15 for formatted text, 10 for raw text,
     * or 5 for the backend name. A service name with one of the escaped lock, carrier, colour or
     * capacity words adds 8. So a 20-character formatted line with a device word, "256GB" and a
     * colour scores 185, and 205 with the labelled-match bonus.
     */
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

    /**
     * Removes tags and collapses whitespace, then strips leading and trailing quotes, backticks,
     * square or CJK brackets, colons and dashes. So '【 "Name 128GB" 】' becomes "Name 128GB". A
     * null value becomes "".
     */
    private fun sanitizeDeviceCandidate(value: String?): String {
        return normalizeResultTextPreserveLines(value ?: "")
            .replace(Regex("\\s+"), " ")
            .replace(Regex("^[\\s\"'`\u3010\\[:\uff1a-]+"), "")
            .replace(Regex("[\\s\"'`\u3011\\]:\uff1a-]+$"), "")
            .trim()
    }

    /**
     * The number must not follow another digit and must be followed by the end of the text or a
     * non-word character. So "256GB," and "1.5 TB" match, while "12345GB" (five digits) and
     * "4GLTE" do not.
     */
    private fun hasMemoryCapacity(value: String): Boolean =
        // 匹配 1TB、256GB、2T、4G 等容量写法
        value.contains(Regex("(?:^|[^\\d])\\d{1,4}(?:\\.\\d+)?\\s?(?:TB|GB|MB|T|G)(?:$|[^\\w])", RegexOption.IGNORE_CASE))

    /**
     * A fixed list of device-family and brand words, matched anywhere in the text in any case.
     */
    private fun hasDeviceKeyword(value: String): Boolean =
        value.contains(Regex("(iPhone|iPad|iPod|Mac|Watch|AirPods|Galaxy|Pixel|\u534e\u4e3a|\u8363\u8000|\u5c0f\u7c73|\u7ea2\u7c73|OPPO|vivo|\u771f\u6211|\u9b45\u65cf|\u4e00\u52a0|\u4e09\u661f)", RegexOption.IGNORE_CASE))

    /**
     * A narrower list than hasAnyColor: for example, English red and yellow are not in it. It is
     * used for scoring and for choosing the candidate pool.
     */
    private fun hasColorKeyword(value: String): Boolean =
        value.contains(Regex("(\u8272|black|white|blue|green|pink|gold|silver|purple|\u7070|\u9ed1|\u767d|\u84dd|\u7eff|\u91d1)", RegexOption.IGNORE_CASE))

    private fun normalizeResultTextPreserveLines(value: String): String {
        // The order of steps matters. Comments are removed first so that tags inside them vanish.
        // Line-break tags and closing div tags become newlines before other tags are replaced by a
        // space, so line structure survives. A tag that spans a newline is not removed, and &nbsp;
        // is the only entity decoded.
        return value
            .replace(Regex("<!--[\\s\\S]*?-->"), "")
            .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("</div>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<[^>\\n]+>"), " ")
            .replace("&nbsp;", " ", ignoreCase = true)
            .replace("\r", "")
            .trim()
    }

    /**
     * Puts a newline before every "keyword:" in either colon form. Text that already starts with a
     * keyword then gets a leading newline, which the final trim removes.
     */
    private fun normalizePrintResultText(value: String): String {
        var text = value
        RESULT_KEYWORDS.forEach { keyword ->
            text = text.replace(Regex("$keyword:"), "\n$keyword:")
            text = text.replace(Regex("$keyword：" ), "\n$keyword：")
        }
        return text.trim()
    }

    /**
     * The label must open a line, ignoring leading spaces, after tags are stripped and known
     * labels are moved onto their own lines. Keys are escaped so they match literally. The value
     * runs up to a newline, ';' or '|' and is sanitized, and a blank value gives null.
     */
    private fun extractKeyValue(rawText: String, keys: List<String>): String? {
        if (rawText.isBlank()) return null
        val normalizedText = normalizePrintResultText(normalizeResultTextPreserveLines(rawText))
        val keyPattern = keys.joinToString("|") { Regex.escape(it) }
        val regex = Regex(
            pattern = "(?:^|\\n)\\s*(?:$keyPattern)\\s*[:：]\\s*([^\\n;|]+)",
            option = RegexOption.IGNORE_CASE
        )
        val m = regex.find(normalizedText)
        val v = m?.groupValues?.getOrNull(1)
        val result = v?.let { sanitizeDeviceCandidate(it) }
        return result?.takeIf { it.isNotBlank() }
    }

    /**
     * "unknown", "n/a" and the CJK markers match anywhere in the text, so "Unknown Device" is
     * rejected. The short markers must match the whole text, so "-" is rejected but "A-B" is not.
     */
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
     * Each list is tried in list order, not by position in the text. The first start marker
     * present is used even when a later one appears earlier, and the same holds for end markers.
     * If no start marker or no end marker is present, the result is "".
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

    /**
     * Returns "version(build)" when both are known, for example "1.0(A1)". Otherwise it returns
     * whichever one is known, or "". Null info also gives "".
     */
    fun buildLocalSoftwareVersion(info: IosDeviceInfo?): String {
        if (info == null) return ""
        val raw = info.rawInfo
        // Raw values pass through cleanFieldValue inside firstAvailable, so a placeholder build
        // string counts as missing.
        val buildVersion = firstAvailable(
            raw["base.BuildVersion"],
            raw["mobilegestalt.BuildVersion"],
            raw["itunes.BuildVersion"]
        )
        val version = cleanFieldValue(info.productVersion).orEmpty()
        return when {
            version.isNotBlank() && !buildVersion.isNullOrBlank() -> "$version($buildVersion)"
            version.isNotBlank() -> version
            buildVersion != null -> buildVersion
            else -> ""
        }
    }

    /**
     * Keys are looked up exactly, in the order given. A key whose value is blank or a placeholder
     * does not stop the search, and the next key is tried.
     */
    fun pickRaw(raw: Map<String, String>, vararg keys: String): String? {
        for (key in keys) {
            cleanFieldValue(raw[key])?.let { return it }
        }
        return null
    }

    /**
     * Every fragment must appear in the key, ignoring case. So ("WiFi","Serial") matches
     * "base.WiFiModuleSerialNumber" but not "WirelessBoardSerialNumber". The first matching entry
     * with a usable value wins, in the raw map's iteration order, so a loose fragment can pick up
     * an unrelated key.
     */
    private fun pickByContains(raw: Map<String, String>, vararg fragments: String): String? {
        val loweredFragments = fragments.map { it.lowercase(Locale.US) }
        return raw.entries.firstOrNull { (key, value) ->
            cleanFieldValue(value) != null && loweredFragments.all { key.lowercase(Locale.US).contains(it) }
        }?.value?.let(::cleanFieldValue)
    }

    private fun isRecoveryModeRaw(raw: Map<String, String>): Boolean {
        // An exact, case-sensitive comparison with no trimming.
        return raw["recovery.Mode"] == "recovery"
    }

    private fun firstAvailable(vararg values: String?): String? {
        for (value in values) {
            cleanFieldValue(value)?.let { return it }
        }
        return null
    }

    /**
     * Trims the text and returns it, or null when it is empty. The CJK placeholder texts are
     * compared exactly. The Latin ones, "na", "n/a", "null" and "(null)", are compared after
     * lowercasing, so "N/A" and "NULL" also count as missing. The module's own placeholder is in
     * the list, so output fed back in is treated as missing.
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

    /**
     * Every field that goes through this helper shows either real text or the single placeholder,
     * never an empty string.
     */
    private fun valueOrCannotGet(value: String?): String = cleanFieldValue(value) ?: "不能获取"

    /**
     * Matching ignores case after trimming, so "YES" and " True " give true. Anything not listed,
     * such as "2" or "maybe", gives null, and callers show null as the placeholder.
     */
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
        // "unactivated" has to be checked before "activated", because the first contains the
        // second and would otherwise be read as activated.
        if (lower.contains("unactivated")) return "未激活"
        // Any value that contains "activated", such as "FactoryActivated", counts as activated, as
        // do boolean-like true values. A value that is neither activated nor false-like is
        // returned unchanged.
        if (lower.contains("activated") || parseBoolish(value) == true) return "已激活"
        if (parseBoolish(value) == false) return "未激活"
        return value
    }

    private fun normalizeOfficialActivation(activationRaw: String?): String {
        // Only the two normalized outcomes map to yes or no. Raw text that was passed through
        // unchanged becomes the placeholder.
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
        // A value under this key wins even when other jailbreak keys disagree.
        pickRaw(raw, "jailbreak.Status")?.let { return normalizeJailbreakStatusText(it) }
        // The two fuzzy fragments are tried separately, because "Jailbroken" does not contain
        // "Jailbreak".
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

        // The first matching branch wins, so the order matters. The specific "jailbroken plus
        // method" texts come first, then "not detected", then negatives, then positives. Negatives
        // must come before the plain "jail" test, so that "not jailbroken" does not land on
        // jailbroken. Unmatched text, including error texts other than the one listed, is returned
        // trimmed but otherwise unchanged.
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
        // Returns the trimmed input when no branch rewrote it.
        return value
    }

    private fun normalizePercent(rawValue: String?): String? {
        val value = cleanFieldValue(rawValue) ?: return null
        // A number with no sign, or any other text, simply gets '%' appended.
        return if (value.endsWith('%')) value else "$value%"
    }

    private fun formatBatteryMilliValue(rawValue: String?, scale: Double, unit: String): String? {
        val raw = cleanFieldValue(rawValue) ?: return null
        // Non-numeric text is returned as it is, with no scaling and no unit.
        val numeric = raw.toDoubleOrNull() ?: return raw
        val scaled = numeric / scale
        val text = when {
            // At 100 or more the value is rounded to an integer. Below that it is formatted with
            // two decimals, and trailing zeros and then a trailing dot are trimmed. So 4.20
            // becomes "4.2", 4.00 becomes "4", and 10.00 becomes "10".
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

    /**
     * Reported percentages are read first and only get '%' added. Otherwise the first capacity
     * value present is divided by the first design value present.
     */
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
        if (nominal != null && design != null && design > 0.0) {
            // For example, 2800 / 3000 gives 93%, while 3100 / 3000 gives 103 and is capped to
            // 100%. A zero or negative design value skips the calculation, so there is no division
            // by zero.
            val percent = (nominal / design * 100.0).roundToInt().coerceAtMost(100)
            return "$percent%"
        }
        return null
    }

    private fun normalizeMacAddress(rawValue: String?): String? {
        val value = cleanFieldValue(rawValue) ?: return null
        // Dashes become colons and letters become lowercase, so "AA-BB-CC-DD-EE-FF" gives
        // "aa:bb:cc:dd:ee:ff". Text of any other shape, such as twelve hex digits with no
        // separators, is returned as first read.
        val normalized = value.replace('-', ':').lowercase(Locale.US)
        val macRegex = Regex("^([0-9a-f]{2}:){5}[0-9a-f]{2}$")
        return if (macRegex.matches(normalized)) normalized else value
    }

    private fun formatEcid(rawValue: String?): String? {
        val value = cleanFieldValue(rawValue) ?: return null
        val clean = value.removePrefix("0x").removePrefix("0X")
        // Digits-only text is read as a decimal ULong and converted to hex. Text too long for a
        // ULong falls through to the hex check.
        val decimal = clean.toULongOrNull()
        if (decimal != null) {
            return decimal.toString(16).uppercase(Locale.US).padStart(16, '0')
        }

        if (clean.matches(Regex("^[0-9a-fA-F]+$"))) {
            // Hex text is uppercased and padded on the left to 16 digits, so "abc" gives
            // "0000000000000ABC". Longer text is kept at full length.
            return clean.uppercase(Locale.US).padStart(16, '0')
        }
        return value
    }

    private fun formatChipModel(rawValue: String?): String? {
        val value = cleanFieldValue(rawValue) ?: return null
        // The prefix is stripped and the remainder uppercased with no further checks.
        if (value.startsWith("0x", ignoreCase = true)) {
            return value.removePrefix("0x").removePrefix("0X").uppercase(Locale.US)
        }


        val clean = value.trim()
        // Any letter from a to f marks the value as hex already, and it is only uppercased.
        val hasHexLetters = clean.any { it in 'a'..'f' || it in 'A'..'F' }
        if (hasHexLetters) {
            return clean.uppercase(Locale.US)
        }

        // Long decimal values are chip ids that read better in hex.
        val decimal = clean.toULongOrNull()
        if (decimal != null) {
            // For example, "32768" becomes "8000", while "8030" has only four digits and is kept
            // as decimal.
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
        // The first group is lazy, so it leaves the region letters out: "MQ3D3CH/A" yields
        // "MQ3D3".
        val modelMatch = Regex("^([A-Z0-9]{4,6}?)([A-Z]{1,3}/A)$").find(normalized)
        // Text without a region suffix matching this pattern comes back whole and uppercased, so
        // "mq3d3" gives "MQ3D3".
        return modelMatch?.groupValues?.get(1) ?: normalized
    }

    /**
     * Raw region keys are tried first. Otherwise the region is the trailing 1 to 3 letters plus
     * "/A" of the model number, so "MQ3D3CH/A" gives "CH/A".
     */
    private fun inferSalesRegion(raw: Map<String, String>, modelNumberRaw: String?): String? {
        val preferred = pickRaw(
            raw,
            "mobilegestalt.RegionInfo",
            "base.RegionInfo",
            "derived.RegionInfo",
        )
        return firstAvailable(preferred, extractRegionFromModelNumber(modelNumberRaw))
    }

    /**
     * Both parts are uppercased. The region is removed from the end of the model number if it is
     * there and then appended once, so "MQ3D3" with "CH/A" and "MQ3D3CH/A" with "CH/A" both give
     * "MQ3D3CH/A". With no region anywhere, the result is null.
     */
    private fun buildMpn(modelNumberRaw: String?, regionRaw: String?): String? {
        val modelNumber = cleanFieldValue(modelNumberRaw)?.uppercase(Locale.US) ?: return null
        val region = cleanFieldValue(regionRaw)?.uppercase(Locale.US)
            ?: extractRegionFromModelNumber(modelNumberRaw)?.uppercase(Locale.US)
            ?: return null

        return modelNumber.removeSuffix(region).trim().ifBlank { modelNumber } + region
    }

    /**
     * The match must sit at the very end, after uppercasing. A model number without "/A" gives
     * null.
     */
    private fun extractRegionFromModelNumber(modelNumberRaw: String?): String? {
        val modelNumber = cleanFieldValue(modelNumberRaw)?.uppercase(Locale.US) ?: return null
        return Regex("([A-Z]{1,3}/A)$").find(modelNumber)?.groupValues?.get(1)
    }

    /**
     * Each flag is true, false, or null when missing or not boolean-like.
     */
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

        // The first matching branch wins. A false baseband flag means Wi-Fi only, whatever the SIM
        // flags say. When the baseband flag is true but the dual-SIM flag is missing, the branches
        // fall through to the IMEI test. For example, baseband true, dual-SIM false and eSIM true
        // gives the text that says single SIM and eSIM cannot be told apart.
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
        // Placeholder texts and blank values count as missing. The result depends only on how many
        // of the six values are present.
        val availableCount = fields.count { cleanFieldValue(it) != null }
        return if (availableCount >= 5) "是" else "不能获取"
    }

    /**
     * Exact keys are tried first, then fuzzy fragments from specific to loose. All lookups run
     * eagerly, and each scans the whole raw map. The first candidate that
     * normalizeComponentSerialCandidate accepts wins, so a flag-like value at an early key does
     * not hide a real serial at a later one.
     */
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

    /**
     * Uses the same rules as resolveVibratorSerial, with exact fingerprint keys first and then
     * fuzzy fragments.
     */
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

    /**
     * Tries three forms in turn. First, the trimmed value, without angle brackets and quotes, if
     * it has a component serial shape. Next, a run decoded from hex bytes, if that run has the
     * serial shape. Last, the trimmed value if it is at least 8 characters of letters, digits,
     * '+', '-' or '_'. If none fits, the result is null.
     */
    internal fun normalizeComponentSerialCandidate(rawValue: String?): String? {
        val value = cleanFieldValue(rawValue) ?: return null
        val normalized = value
            .trim()
            .trim('<', '>', '"')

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
        // A component serial must be at least 8 characters long, contain '+', and use only
        // letters, digits, '+', '-' or '_'. So "ABCD+1234" passes and "ABCD1234" fails.
        // isLetterOrDigit also accepts non-ASCII letters.
        if (value.length < 8) {
            return false
        }
        if (!value.contains('+')) {
            return false
        }
        return value.all { char -> char.isLetterOrDigit() || char == '+' || char == '-' || char == '_' }
    }

    /**
     * Looser than isLikelyComponentSerial: no '+' is needed, so "ABCD1234" passes. It still needs
     * at least 8 allowed characters and at least one letter or digit.
     */
    private fun isLikelyUsefulComponentValue(value: String): Boolean {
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
        // Every non-hex character is removed first, including spaces and brackets from dumps like
        // "<41 42 ...>". At least 8 bytes (16 hex digits) and an even count are required,
        // otherwise the result is null.
        val hex = rawValue.replace(Regex("[^0-9A-Fa-f]"), "")
        if (hex.length < 16 || hex.length % 2 != 0) return null

        val chunks = mutableListOf<String>()
        val current = StringBuilder()
        for (i in hex.indices step 2) {
            val byte = hex.substring(i, i + 2).toIntOrNull(16) ?: return null
            val char = byte.toChar()
            // Only printable ASCII letters, digits, '+', '-' and '_' extend the current run. Any
            // other byte ends the run and saves it when it is not empty.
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

        // The runs are searched in order. The first run of 8 to 64 characters with a serial shape
        // wins. After that comes the first run of 17 to 64 allowed characters, and then any run of
        // at least 8 characters, as long as cleanFieldValue keeps it.
        return chunks
            .filter { it.length in 8..64 }
            .firstOrNull(::isLikelyComponentSerial)
            ?: chunks
                .filter { it.length in 17..64 }
                .firstOrNull(::isLikelyUsefulComponentValue)
            ?: chunks.firstOrNull { it.length >= 8 }?.let(::cleanFieldValue)
    }

    /**
     * An explicit cell or NAND type wins and is uppercased, so "3" gives "TLC" and "tlc" gives
     * "TLC". Otherwise the NAND marketing name is searched for tlc, then mlc, then slc. The result
     * is never null.
     */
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
            nvmeName?.contains("tlc") == true -> "TLC"
            nvmeName?.contains("mlc") == true -> "MLC"
            nvmeName?.contains("slc") == true -> "SLC"
            else -> "不能获取"
        }
    }

    private fun mapNvmeCellType(rawValue: String?): String? {
        val value = cleanFieldValue(rawValue) ?: return null
        // Only the exact codes 1, 2 and 3 are mapped. Any other value is returned as it is.
        return when (value.trim()) {
            "1" -> "SLC"
            "2" -> "MLC"
            "3" -> "TLC"
            else -> value
        }
    }

    /**
     * Binary gigabyte, 2^30 bytes. parseCapacityBytes uses it for GB readings and
     * formatCapacityInGb for memory.
     */
    private const val BYTES_PER_GB = 1_073_741_824L
    /**
     * Decimal gigabyte, 10^9 bytes. formatMarketingCapacity and deriveDesignCapacity use it to
     * match advertised sizes.
     */
    private const val DECIMAL_BYTES_PER_GB = 1_000_000_000L

    private fun resolveActualStorageCapacity(raw: Map<String, String>, fallback: String?): String? {
        // Disk totals are preferred over controller capacities, which are preferred over fuzzy
        // disk keys.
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
        // If the raw text is present but cannot be parsed, the typed fallback is parsed instead.
        val actualBytes = parseCapacityBytes(capacityRaw) ?: parseCapacityBytes(fallback)
        val actualCapacity = actualBytes
            ?.takeIf { it > 0L }
            ?.let { formatMarketingCapacity(it) }
        // When no byte count is available, the text of the first value present is passed to
        // beautifyStorage, which can only tidy its unit spelling.
        return actualCapacity ?: beautifyStorage(firstAvailable(capacityRaw, fallback))
    }

    private fun deriveDesignCapacity(actualStorageCapacity: String?): String? {
        val bytes = parseCapacityBytes(actualStorageCapacity) ?: return null
        // The formatted text is parsed again into binary bytes and then divided decimally. "256GB"
        // gives 274877906944 bytes, about 274.9, and the nearest standard size is still 256, so
        // the result is "256 GB".
        val gb = bytes / DECIMAL_BYTES_PER_GB.toDouble()
        if (gb <= 0.0) return null
        val standards = listOf(8, 16, 32, 64, 128, 256, 512, 1024, 2048)
        // The nearest standard size wins even when it is far away. The list is never empty, so the
        // roundToInt branch is not reached.
        val nearest = standards.minByOrNull { abs(it - gb) }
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
        // The free-memory reading is only used as a suffix on the total.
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
        // For example, a total of "4294967296" and available memory of "1073741824" give "4GB"
        // with "1GB" available in parentheses. Available memory is only shown when it is above
        // zero and below the total.
        if (totalBytes != null && totalBytes > 0L) {
            val total = formatCapacityInGb(totalBytes)
            if (availableBytes != null && availableBytes in 1 until totalBytes) {
                return "$total (可用 ${formatCapacityInGb(availableBytes)})"
            }
            return total
        }
        // Reached only when no total could be parsed. Fallback text is then kept only when it
        // contains "ram", in any case.
        return cleanFieldValue(fallback)?.let { value ->
            if (parseCapacityBytes(value) != null) normalizeCapacityText(value) else value.takeIf {
                it.contains("ram", ignoreCase = true)
            }
        }
    }

    /**
     * A plain number of 1,000,000 or more is taken as bytes. A plain number from 1 to 32768 is
     * taken as binary gigabytes, so "64" gives 68719476736. Anything in between, zero, negative,
     * or below 1 gives null. Commas are removed first, so "1,000,000" is read as bytes.
     */
    private fun parseCapacityBytes(rawValue: String?): Long? {
        val value = cleanFieldValue(rawValue) ?: return null
        val numeric = value.replace(",", "")
        val raw = numeric.toDoubleOrNull()
        if (raw != null) {
            if (raw <= 0.0) return null
            return when {
                raw >= 1_000_000 -> raw.toLong()
                raw in 1.0..32768.0 -> (raw * BYTES_PER_GB).toLong()
                else -> null
            }
        }
        // The first number followed by a unit anywhere in the text is used, and every unit is read
        // in binary. So "128 GB" and "128 GiB" both give 137438953472. A bare "B" matches the
        // pattern but is rejected by the unit table.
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
        // Whole values are printed without decimals, so 6 GiB gives "6GB". Others get two
        // decimals, so 3.5 GiB gives "3.50GB".
        return if (value > 0.0 && value % 1.0 < 0.001) {
            String.format(Locale.US, "%dGB", value.toInt())
        } else {
            String.format(Locale.US, "%.2fGB", value)
        }
    }

    fun formatMarketingCapacity(bytes: Long): String {
        val gb = bytes / DECIMAL_BYTES_PER_GB.toDouble()
        // At 0.1 decimal GB or less, the raw byte count is shown, as in "100000000B".
        if (gb <= 0.1) return String.format(Locale.US, "%dB", bytes)
        listOf(8, 16, 32, 64, 128, 256, 512, 1024, 2048).forEach { standard ->
            val standardFloat = standard.toDouble()
            // The first standard size within 12% of the value wins. 7.5 GB gives "8GB" and 255.99
            // GB gives "256GB", but 9 GB is outside both the 8 and 16 bands.
            if (abs(gb - standardFloat) < standardFloat * 0.12) return "${standard}GB"
        }
        // With no standard size near, a value within 0.05 of a whole number is printed without
        // decimals, so 9 GB gives "9GB". Other values get two decimals, and values under 1 GB are
        // shown in decimal megabytes, so 0.5 GB gives "500.00MB".
        return when {
            gb >= 1.0 -> {
                if (abs(gb - gb.roundToInt()) < 0.05) {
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
        // Any value that parses as a byte count is snapped to a marketing size. Otherwise only the
        // spacing and case of the unit are tidied, so "0 GB" stays "0 GB".
        return bytes?.takeIf { it > 0L }?.let { formatMarketingCapacity(it) } ?: normalizeCapacityText(value)
    }

    private fun normalizeCapacityText(rawValue: String?): String? {
        val value = cleanFieldValue(rawValue) ?: return null
        // Only text that consists of nothing but a number and a unit is rewritten, so "12.5gib"
        // gives "12.5 GIB". Anything else is returned unchanged.
        val match = Regex("""(?i)^(\d+(?:\.\d+)?)\s*([KMGT]?I?B)$""").find(value.replace(",", ""))
        return if (match != null) "${match.groupValues[1]} ${match.groupValues[2].uppercase(Locale.US)}" else value
    }

    /**
     * Case and spaces are ignored, and a direct substring match counts. Otherwise the capacity
     * without its trailing B must appear and not be followed by a letter. So "Name 256G" contains
     * "256GB", but "256Go" does not. Only the first occurrence is checked.
     */
    fun containsCapacity(text: String, capacity: String): Boolean {
        if (text.isBlank() || capacity.isBlank()) return false
        val normalizedText = text.lowercase(Locale.US).replace(" ", "")
        val normalizedCapacity = capacity.lowercase(Locale.US).replace(" ", "")
        if (normalizedText.contains(normalizedCapacity)) return true
        val withoutByte = normalizedCapacity.removeSuffix("b")
        return withoutByte != normalizedCapacity &&
            normalizedText.contains(withoutByte) &&
            normalizedText.getOrNull(normalizedText.indexOf(withoutByte) + withoutByte.length)?.isLetter() != true
    }

    private fun toComparableValue(rawValue: String?): String? {
        val value = cleanFieldValue(rawValue) ?: return null
        // Lowercases the text and removes spaces, colons, slashes, underscores, dashes, dots,
        // commas and '%'. So "AA-BB-CC" and "aa:bb:cc" compare equal, and appendRawExtraDetails
        // skips raw values that repeat a shown one.
        return value.lowercase(Locale.US).replace(Regex("[\\s:/_\\-.,%]+"), "")
    }

    /**
     * A key that contains any of these fragments, in any case, is treated as already shown and is
     * left out of the extras. Short fragments such as "MPN", "Vibe" or "IMEI" also match longer
     * keys that merely contain them.
     */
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
        return mappedFragments.any { fragment -> key.contains(fragment, ignoreCase = true) }
    }

    /**
     * Raw entries are visited in key order and at most 48 extras are added. Keys are skipped on an
     * exact match with the second list, on one of the case-sensitive prefixes, on a mapped
     * fragment, or on a '[' or ']'. Values are skipped when they are missing, longer than 120
     * characters, or equal to a value already shown once separators are ignored.
     */
    private fun appendRawExtraDetails(details: LinkedHashMap<String, String>, raw: Map<String, String>) {
        val excludedPrefixes = listOf("session.", "Source", "DeviceName", "VendorId", "ProductId", "ioreg.AppleBCMWLANCore")
        val excludedContains = listOf(
            "base.MobileEquipmentIdentifier", "base.HardwarePlatform", "base.ProductName",
            "recovery.SerialString", "recovery.NonceString", "disk.AmountDataAvailable",
            "base.PkHash", "base.BasebandMasterKeyHash", "base.BasebandCertId",
            "base.BasebandKeyHashInformation.AKeyStatus", "base.BootSessionID",
            "base.NonVolatileRAM.backlight-level", "base.NonVolatileRAM.usbcfwflasherResult"
        )
        // Values already in the map are taken into account, so an extra never repeats a field
        // value. Section markers and placeholders give null here and are dropped.
        val seenValues = details.values.mapNotNull { toComparableValue(it) }.toMutableSet()
        var extraCount = 0
        raw.entries.sortedBy { it.key }.forEach { (key, value) ->
            if (extraCount >= 48) return@forEach
            if (key in excludedContains) return@forEach
            if (excludedPrefixes.any { key.startsWith(it) }) return@forEach
            if (isLikelyMappedRawKey(key)) return@forEach
            if ("[" in key || "]" in key) return@forEach

            val cleanValue = cleanFieldValue(value) ?: return@forEach
            val comparable = toComparableValue(cleanValue)
            if (comparable != null && comparable in seenValues) return@forEach
            if (cleanValue.length > 120) return@forEach

            // The label is the last dot-separated segment, so "ioreg.Foo.bar-baz" is shown as
            // "bar-baz". When two keys share a last segment, the first in sorted order keeps the
            // label.
            val label = key.substringAfterLast('.')
            if (details.containsKey(label)) return@forEach
            details[label] = cleanValue
            // The newly added value joins the seen set, so a later raw entry with the same value
            // is skipped.
            if (comparable != null) seenValues += comparable
            extraCount += 1
        }
    }

    private fun inferSalesType(raw: Map<String, String>, modelNumberRaw: String?): String {
        // Only the first character of the trimmed model number is used, uppercased, so "mq3d3ch/a"
        // maps through 'M'. An empty or missing model number goes on to the release-type lookup.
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
        // Matching ignores case and looks for substrings. The internal and prototype words are
        // checked before the retail words, so a value containing both kinds is reported as an
        // engineering unit. Unmatched text is returned as read.
        val normalized = releaseType.lowercase(Locale.US)
        return when {
            "internal" in normalized || "prototype" in normalized || "dev" in normalized -> "工程机"
            "user" in normalized || "retail" in normalized || "production" in normalized -> "零售机"
            else -> releaseType
        }
    }

    /**
     * Returned by normalizeColorName when no table entry matches. cleanFieldValue does not treat
     * it as missing, so it reaches the details as visible text.
     */
    private const val COLOR_UNKNOWN = "未匹配到"

    private fun inferScreenResolution(raw: Map<String, String>): String {
        // 优先直接拿现成字段（部分环境会提供）
        val direct = firstAvailable(
            pickRaw(raw, "mobilegestalt.ScreenResolution", "base.ScreenResolution"),
            pickByContains(raw, "ScreenResolution"),
        )
        // Direct values keep their own order and spacing, and only '*' and 'X' are rewritten, so
        // "1170*2532" gives "1170x2532".
        if (direct != null) {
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

        // Both sides must be numeric. Otherwise the field is the placeholder, and the scale alone
        // never produces a size.
        if (width == null || height == null) return "不能获取"

        // 保守策略：只有当原始尺寸看起来很“小”(逻辑点) 且 scale 合理时才相乘。
        val looksLikeLogical = width < 2000.0 && height < 2000.0
        // The scale is applied only when it lies between 1 and 10 and both sides are under 2000.
        // So 390 by 844 at scale 3 gives 1170 by 2532, which is output as "2532 x 1170", larger
        // side first.
        val pxW = if (scale != null && scale in 1.0..10.0 && looksLikeLogical) width * scale else width
        val pxH = if (scale != null && scale in 1.0..10.0 && looksLikeLogical) height * scale else height

        val w = pxW.roundToInt()
        val h = pxH.roundToInt()
        if (w <= 0 || h <= 0) return "不能获取"

        val maxSide = max(w, h)
        val minSide = min(w, h)
        return "$maxSide x $minSide"
    }

    private fun inferProductionDateFromSerial(serialRaw: String?): String? {
        val serial = cleanFieldValue(serialRaw) ?: return null
        // Uses the 4th character as the year code and the 5th as the week code. Serials shorter
        // than 5 characters give null.
        val s = serial.uppercase(Locale.US)
        if (s.length < 5) return null

        val yearChar = s[3]
        val weekChar = s[4]

        val yearTable = "CDFGHJKLMNPQRTVWXY" // pos -> year = 2010 + pos/2 (C..Y)
        val weekTable = "123456789CDFGHJKLMNPQRTVWXY" // week = pos + 1 (then week += 26 if second half)

        val yearPos = yearTable.indexOf(yearChar)
        val weekPos = weekTable.indexOf(weekChar)
        if (yearPos < 0 || weekPos < 0) return null

        // An odd position in the year table stands for the second half of the year and adds 26
        // weeks. For example, year position 1 gives base year 2010 + 0, and week position 0 then
        // becomes week 1 + 26 = 27.
        val baseYear = 2010 + (yearPos / 2)
        val weekInHalf = weekPos + 1
        val weekOfYear = weekInHalf + if (yearPos % 2 == 1) 26 else 0
        if (weekOfYear !in 1..53) return null

        // 说明：年份码可能对应多个年份；仅当候选年份唯一时才给出日期。
        val currentYear = Calendar.getInstance(Locale.US).get(Calendar.YEAR)
        // The same code repeats every 16 years. All repeats up to next year are listed, and
        // singleOrNull gives null as soon as more than one fits.
        val candidates = generateSequence(baseYear) { it + 16 }
            .takeWhile { it <= currentYear + 1 }
            .toList()
        val chosenYear = candidates.singleOrNull() ?: return null

        val cal = Calendar.getInstance(Locale.US).apply {
            // 使用 ISO-8601 周定义（周一作为一周开始，第一周至少 4 天）
            firstDayOfWeek = Calendar.MONDAY
            minimalDaysInFirstWeek = 4
            // clear() resets all fields after the week rules are set, so only the year, week and
            // weekday below decide the date.
            clear()
            set(Calendar.YEAR, chosenYear)
            set(Calendar.WEEK_OF_YEAR, weekOfYear)
            set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
        }

        // The output is the Sunday that closes that ISO week, formatted with CJK date words and
        // followed by the week number.
        val end = (cal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 6) }
        val endStr = SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(end.time)
        return "$endStr (第${weekOfYear}周)"
    }

    private fun extractProductTypeCode(productTypeDisplay: String?): String? {
        val raw = cleanFieldValue(productTypeDisplay) ?: return null
        // idx > 0 keeps a value that starts with " (" whole. Text without " (" is returned trimmed
        // as it is.
        val idx = raw.indexOf(" (")
        return if (idx > 0) raw.substring(0, idx).trim() else raw
    }

    private fun extractMarketingName(productTypeDisplay: String?): String? {
        val raw = cleanFieldValue(productTypeDisplay) ?: return null
        val open = raw.indexOf('(')
        val close = raw.lastIndexOf(')')
        // For example, "Code1,2 (Name X)" gives "Name X". The text between the first '(' and the
        // last ')' is used, and empty parentheses fall through to the catalog lookup.
        if (open > 0 && close > open) {
            val inside = raw.substring(open + 1, close).trim()
            if (inside.isNotEmpty()) return inside
        }
        // productTypeDisplay 直接就是 identifier 时，尝试查表映射（如 "iPhone11,2"）
        val code = extractProductTypeCode(raw) ?: raw
        // Spaces are removed before both lookups, and the product-type catalog is tried before the
        // hardware-model catalog.
        RecoveryDeviceCatalog.findByProductType(code.replace(" ", ""))?.let { return it.displayName }
        RecoveryDeviceCatalog.findByHardwareModel(code.replace(" ", ""))?.let { return it.displayName }
        return null
    }

    /**
     * 将 mobilegestalt.DeviceColor/DeviceEnclosureColor 的数字编号转换为中文名称。
     */
    fun normalizeColorName(rawValue: String?, productType: String? = null): String? {
        // Missing or placeholder input gives null, while an unmatched code gives COLOR_UNKNOWN.
        // Callers can tell the two apart.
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
        // A value that is already one of the listed colour names is returned unchanged, before any
        // table is consulted.
        if (raw.trim() in chineseColors) {
            return raw.trim()
        }

        // The value is lowercased and has a leading "#" and then a "0x" removed, so "#D7D9D8"
        // compares as "d7d9d8". Table keys are treated the same way below.
        val normalized = raw.trim().lowercase(Locale.US).removePrefix("#").removePrefix("0x")

        // 优先使用 productType 精确映射
        val pt = productType?.let { extractProductTypeCode(it)?.replace(" ", "") ?: it.replace(" ", "") }
        // A product type with its own colour table always answers from that table. A code it lacks
        // gives COLOR_UNKNOWN, and the general numbered table below is not used. The stored name
        // is trimmed, so spaces and tabs in entries do not leak out.
        val productColorMap = if (pt != null) PRODUCT_COLOR_MAP[pt] else null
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

        // Names are tried in list order, and full names come before the short forms they contain,
        // so a full name wins over its one-character abbreviation. A one-character hit gets the
        // colour suffix character added. Lowercasing only affects Latin letters.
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
        // For example, "mlpf3ch/a" is uppercased to "MLPF3CH/A". The 6-character "MLPF3C" misses
        // and the 5-character "MLPF3" is found. Codes shorter than 4 characters give null.
        for (len in 6 downTo 4) {
            if (code.length >= len) {
                MODEL_NUMBER_TO_NAME_MAP[code.substring(0, len)]?.let { return it }
            }
        }
        return null
    }

    /**
     * One scored name. The score comes from scoreDeviceCandidate, with the labelled-match bonus
     * when it applies, and resolveBestDeviceName keeps the highest score per case-insensitive
     * text.
     */
    data class DeviceNameCandidate(
        val text: String,
        val score: Int,
    )
}
