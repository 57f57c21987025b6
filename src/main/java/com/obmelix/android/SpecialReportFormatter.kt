/*
 * Turns the raw key/value map of an iOS device info object into ordered label/value rows for two
 * reports: a customer inspection report and a maintenance report. Each field is looked up through
 * pick, which tries exact keys in order and then reuses the same keys as substrings, or through
 * pickByContains, which returns the first entry whose lowercased key holds every fragment. Both
 * lookups skip placeholder values via isMeaningful. The customer report keeps every row and marks
 * empty hardware fields as errors through buildStatusRow, while the maintenance report drops blank
 * rows except its heading. MAC addresses and sales model numbers are normalized before display,
 * and the object holds no state between calls.
 */
package com.obmelix.android

import java.util.Locale

object SpecialReportFormatter {
    /**
     * Rows come out in a fixed order: a status heading, the model line, the sales model, the
     * five-code match, then the hardware serials.
     */
    fun buildCustomerReport(
        info: IosDeviceInfo,
        isLoggedOut: Boolean = false
    ): List<SpecialReportRow> {
        val rows = mutableListOf<SpecialReportRow>()
        val raw = info.rawInfo

        // Falls back to info.serialNumber only when neither the exact keys nor their substring
        // matches give a meaningful value; if that is blank too, the heading row below turns into
        // an error.
        val serialValue = pick(raw, "base.SerialNumber", "mobilegestalt.SerialNumber", "itunes.SerialNumber")
            .ifBlank { info.serialNumber }
        val wifiMac = normalizeMac(pick(raw, "base.WiFiAddress", "mobilegestalt.WiFiAddress", "WiFiAddress"))
        val bluetoothMac = normalizeMac(pick(raw, "base.BluetoothAddress", "mobilegestalt.BluetoothAddress", "BluetoothAddress"))
        val ethernetMac = normalizeMac(
            pick(raw, "mobilegestalt.EthernetMacAddress", "base.EthernetAddress", "base.EthernetMacAddress", "Ethernet")
        )
        val boardSerial = pick(
            raw,
            "mobilegestalt.MLBSerialNumber",
            "base.MLBSerialNumber",
            "MLBSerialNumber",
            "LogicBoardSerial"
        )
        // A key holding both "Battery" and "Serial" is the loose fallback; either word alone
        // would also match other battery entries or the device serial.
        val batterySerial = pick(
            raw,
            "ioreg.AppleARMPMUCharger.Serial",
            "ioreg.AppleSmartBattery.Serial"
        ).ifBlank { pickByContains(raw, "Battery", "Serial") }
        val diskSerial = pick(
            raw,
            "ioreg.AppleEmbeddedNVMeController.Serial Number",
            "ioreg.AppleANS2NVMeController.Serial Number",
            "Serial Number"
        )
        val basebandSerial = pick(
            raw,
            "base.BasebandSerialNumber",
            "mobilegestalt.BasebandSerialNumber",
            "BasebandSerialNumber"
        )
        // These fields are found only by substring, so a key containing the fragment under any
        // prefix can supply the value, and the first such entry in map order wins.
        val frontCameraSerial = pickByContains(raw, "FrontCameraModuleSerialNumString")
        val backCameraSerial = pickByContains(raw, "BackCameraModuleSerialNumString")
        val panelSerial = pickByContains(raw, "raw-panel-serial-number")
        val coverSerial = pickByContains(raw, "coverglass-serial-number")

        // The heading's text and status depend solely on serialValue; no other field changes them.
        val checkStatus = if (serialValue.isNotBlank()) "已识别" else "空或者已损坏"
        val checkStatusType = if (serialValue.isNotBlank()) SpecialReportStatus.SUCCESS else SpecialReportStatus.ERROR
        rows += SpecialReportRow("验机报告", checkStatus, checkStatusType)

        // A "serial.Mode" value of exactly "serial_line" switches the device-name resolution into
        // serial mode.
        val serialLineMode = raw["serial.Mode"] == "serial_line"
        val preferredName = DeviceInfoFormatter.resolveBestDeviceName(
            info,
            DeviceInfoFormatter.resolveBestIdentifier(info),
            emptyList(),
            null,
            isSerialMode = serialLineMode
        )
        // When beautifyStorage returns null, the raw storageTotal text is used unchanged.
        val beautifiedStorage = DeviceInfoFormatter.beautifyStorage(info.storageTotal) ?: info.storageTotal
        val color = pick(
            raw,
            "mobilegestalt.DeviceEnclosureColor",
            "base.DeviceEnclosureColor",
            "itunes.DeviceEnclosureColor",
            "device_color"
        )
        val region = pick(
            raw,
            "mobilegestalt.RegionInfo",
            "base.RegionInfo",
            "derived.RegionInfo",
            "RegionInfo"
        )
        val regulatoryModel = pick(
            raw,
            "mobilegestalt.RegulatoryModelNumber",
            "base.RegulatoryModelNumber",
            "itunes.RegulatoryModelNumber",
            "regulatory-model-number"
        )
        // If no preferred name resolves, productType stands in as the name for the model line.
        val deviceModel = DeviceInfoFormatter.assembleDeviceModelLine(
            rawName = preferredName.ifBlank { info.productType },
            storage = beautifiedStorage,
            color = color,
            regionInfo = region,
            productType = info.productType,
            regulatoryModel = regulatoryModel
        )

        rows += SpecialReportRow("设备型号", deviceModel)

        val salesModel = normalizeSalesModel(
            pick(
                raw,
                "base.ModelNumber",
                "mobilegestalt.ModelNumber",
                "itunes.ModelNumber",
                "ModelNumber"
            )
        )
        // The region is appended only when both parts are present, e.g. salesModel "MQ8T3" and
        // region "CH/A" give "MQ8T3 CH/A"; with an empty sales model the row is empty, even if a
        // region exists.
        val modelWithRegion = if (salesModel.isNotBlank() && region.isNotBlank()) {
            "$salesModel $region"
        } else {
            salesModel
        }
        rows += SpecialReportRow("型号号码", modelWithRegion)

        val fiveCodeMatchResult = info.fiveCodeMatchResult
        // Branch order matters: a logged-out state hides any existing match result, and a result
        // counts as matched only when its status equals "正确匹配" exactly, while any other status
        // shows as an anomaly with its message.
        val (fiveCodeText, fiveCodeStatus) = when {
            isLoggedOut -> "未登录：登录后可查看" to SpecialReportStatus.UNKNOWN
            fiveCodeMatchResult == null -> "未知：数据库暂无验证数据" to SpecialReportStatus.UNKNOWN
            fiveCodeMatchResult.status == "正确匹配" ->
                "是：${fiveCodeMatchResult.message}" to SpecialReportStatus.SUCCESS
            else ->
                "异常：${fiveCodeMatchResult.message}" to SpecialReportStatus.ERROR
        }
        rows += SpecialReportRow("5码匹配", fiveCodeText, fiveCodeStatus)

        // Through buildStatusRow, a blank hardware value still produces a row, shown as "空或者已损坏"
        // with ERROR status, so the customer report always lists all of these labels.
        rows += buildStatusRow("WIFI-MAC地址", wifiMac)
        rows += buildStatusRow("Wi-Fi序列号", pickWifiBoardSerial(raw))
        rows += buildStatusRow("蓝牙地址", bluetoothMac)
        rows += buildStatusRow("蜂窝地址", ethernetMac)
        rows += buildStatusRow("主板序列号", boardSerial)
        rows += buildStatusRow("电池序列号", batterySerial)
        rows += buildStatusRow("硬盘序列号", diskSerial)
        rows += buildStatusRow("基带序列号", basebandSerial)
        rows += buildStatusRow("前置摄像头", frontCameraSerial)
        rows += buildStatusRow("后置摄像头", backCameraSerial)
        rows += buildStatusRow("显示屏码", panelSerial)
        rows += buildStatusRow("前盖板码", coverSerial)

        return rows
    }

    /**
     * Unlike the customer report, rows here carry the default NORMAL status, and empty values are
     * dropped instead of being flagged.
     */
    fun buildMaintenanceReport(info: IosDeviceInfo): List<SpecialReportRow> {
        val rows = mutableListOf<SpecialReportRow>()
        val raw = info.rawInfo

        // This heading row has an empty value and survives the final filter only because its label
        // is matched there.
        rows += SpecialReportRow("维修专用报告", "", SpecialReportStatus.NORMAL)
        rows += SpecialReportRow(
            "IMEI",
            IosCellularIdentityFields.primaryImei(raw, info.imei) ?: ""
        )
        rows += SpecialReportRow(
            "IMEI2",
            IosCellularIdentityFields.secondaryImei(raw) ?: ""
        )
        rows += SpecialReportRow(
            "MEID",
            pick(raw, "base.MobileEquipmentIdentifier", "mobilegestalt.MobileEquipmentIdentifier", "MobileEquipmentIdentifier")
        )
        rows += SpecialReportRow(
            "UDID",
            pick(raw, "base.UniqueDeviceID", "mobilegestalt.UniqueDeviceID", "DetectedUDID").ifBlank { info.udid }
        )
        rows += SpecialReportRow(
            "ECID",
            pick(raw, "derived.ECID", "base.UniqueChipID", "mobilegestalt.UniqueChipID", "ECID")
        )
        rows += SpecialReportRow(
            "电话号码",
            pick(raw, "base.PhoneNumber", "telephony.PhoneNumber", "PhoneNumber")
        )

        rows += SpecialReportRow(
            "IMSI",
            IosCellularIdentityFields.imsi(raw) ?: ""
        )

        rows += SpecialReportRow(
            "WIFI-MAC地址",
            normalizeMac(pick(raw, "base.WiFiAddress", "mobilegestalt.WiFiAddress", "WiFiAddress"))
        )
        rows += SpecialReportRow(
            "蓝牙地址",
            normalizeMac(pick(raw, "base.BluetoothAddress", "mobilegestalt.BluetoothAddress", "BluetoothAddress"))
        )
        rows += SpecialReportRow(
            "蜂窝地址",
            normalizeMac(
                pick(raw, "mobilegestalt.EthernetMacAddress", "base.EthernetAddress", "base.EthernetMacAddress", "Ethernet")
            )
        )
        rows += SpecialReportRow(
            "主板序列号",
            pick(raw, "mobilegestalt.MLBSerialNumber", "base.MLBSerialNumber", "MLBSerialNumber")
        )
        rows += SpecialReportRow(
            "电池序列号",
            pick(raw, "ioreg.AppleARMPMUCharger.Serial", "ioreg.AppleSmartBattery.Serial")
                .ifBlank { pickByContains(raw, "Battery", "Serial") }
        )
        rows += SpecialReportRow(
            "硬盘序列号",
            pick(
                raw,
                "ioreg.AppleEmbeddedNVMeController.Serial Number",
                "ioreg.AppleANS2NVMeController.Serial Number",
                "Serial Number"
            )
        )
        rows += SpecialReportRow(
            "硬盘芯片ID",
            pick(
                raw,
                "ioreg.AppleEmbeddedNVMeController.chip-id",
                "ioreg.AppleANS2NVMeController.chip-id",
                "chip-id"
            )
        )
        rows += SpecialReportRow(
            "基带序列号",
            pick(raw, "base.BasebandSerialNumber", "mobilegestalt.BasebandSerialNumber", "BasebandSerialNumber")
        )
        rows += SpecialReportRow(
            "前置红外像头",
            pickByContains(raw, "FrontIRCameraModuleSerialNumString")
        )
        rows += SpecialReportRow(
            "前置摄像头",
            pickByContains(raw, "FrontCameraModuleSerialNumString")
        )
        rows += SpecialReportRow(
            "前置点阵码",
            pickByContains(raw, "FrontIRStructuredLightProjectorSerialNumString")
        )
        rows += SpecialReportRow(
            "激光雷达",
            pickByContains(raw, "JasperSNUM")
        )
        rows += SpecialReportRow(
            "后置摄像头",
            pickByContains(raw, "BackCameraModuleSerialNumString")
        )
        rows += SpecialReportRow(
            "后置超广角摄像头",
            pickByContains(raw, "BackSuperWideCameraModuleSerialNumString")
        )
        rows += SpecialReportRow(
            "后置长焦摄像头",
            pickByContains(raw, "BackTeleCameraModuleSerialNumString")
        )
        rows += SpecialReportRow(
            "Wi-Fi序列号",
            pickWifiBoardSerial(raw)
        )
        rows += SpecialReportRow(
            "原彩码",
            pickByContains(raw, "ambient-light-sensor-serial-num")
        )
        rows += SpecialReportRow(
            "显示屏码",
            pickByContains(raw, "raw-panel-serial-number")
        )
        rows += SpecialReportRow(
            "前盖板码",
            pickByContains(raw, "coverglass-serial-number")
        )
        // Matches any key that holds both "backglass" and "serial" in any case, wherever they
        // appear in the key.
        rows += SpecialReportRow(
            "后盖板码",
            pickByContains(raw, "backglass", "serial")
        )

        // Removes every row whose value is blank, except the heading, so the maintenance report
        // can shrink to that one row.
        return rows.filter { it.value.isNotBlank() || it.label == "维修专用报告" }
    }

    /**
     * Blank input becomes the "空或者已损坏" text with ERROR status; any other value is kept as given
     * with SUCCESS.
     */
    private fun buildStatusRow(label: String, value: String): SpecialReportRow {
        val status = if (value.isNotBlank()) SpecialReportStatus.SUCCESS else SpecialReportStatus.ERROR
        val text = value.ifBlank { "空或者已损坏" }
        return SpecialReportRow(label, text, status)
    }

    /**
     * All exact lookups run before any substring search, so a later exact key beats an earlier
     * key's substring hit; e.g. keys ("base.WiFiAddress", "WiFiAddress") against a map holding
     * only "x.WiFiAddress"="A" miss both exact lookups, then "wifiaddress" is found inside
     * "x.wifiaddress" and "A" is returned.
     */
    private fun pick(raw: Map<String, String>, vararg keys: String): String {
        keys.forEach { key ->
            val value = raw[key]
            // The non-null assertion holds because isMeaningful returns false for null.
            if (isMeaningful(value)) return value!!.trim()
        }
        keys.forEach { key ->
            val entryValue = pickByContains(raw, key)
            if (entryValue.isNotBlank()) return entryValue
        }
        return ""
    }

    /**
     * Matching ignores case on both sides and picks the first qualifying entry in the map's
     * iteration order; entries whose value is a placeholder are skipped, so a later entry may be
     * chosen instead.
     */
    private fun pickByContains(raw: Map<String, String>, vararg fragments: String): String {
        val normalized = fragments.map { it.lowercase(Locale.US) }
        val match = raw.entries.firstOrNull { entry ->
            val key = entry.key.lowercase(Locale.US)
            normalized.all { key.contains(it) } && isMeaningful(entry.value)
        }
        return match?.value?.trim().orEmpty()
    }

    /**
     * English placeholders are rejected in any case, while the dash and Chinese placeholders are
     * rejected only on an exact match after trimming.
     */
    private fun isMeaningful(value: String?): Boolean {
        val text = value?.trim().orEmpty()
        if (text.isEmpty()) return false
        val normalized = text.lowercase(Locale.US)
        if (normalized == "unknown" || normalized == "na" || normalized == "n/a") return false
        if (normalized == "null" || normalized == "(null)") return false
        if (text == "-" || text == "--" || text == "未知" || text == "不能获取") return false
        return true
    }

    /**
     * Hyphens become colons and letters are lowercased, e.g. "AA-BB-CC-DD-EE-FF" becomes
     * "aa:bb:cc:dd:ee:ff"; anything that is not six hex pairs is returned exactly as given, in its
     * original case.
     */
    private fun normalizeMac(value: String): String {
        if (value.isBlank()) return ""
        val normalized = value.replace('-', ':').lowercase(Locale.US)
        if (Regex("^([0-9a-f]{2}:){5}[0-9a-f]{2}$").matches(normalized)) return normalized
        return value
    }

    /**
     * Trace for "mq8t3ch/a": uppercased to "MQ8T3CH/A", a four-character model "MQ8T" leaves
     * "3CH/A", which fails the suffix, and five characters "MQ8T3" leave "CH/A", which fits, so
     * "MQ8T3" is returned. Input with no such suffix comes back uppercased.
     */
    private fun normalizeSalesModel(model: String): String {
        if (model.isBlank()) return ""
        val upper = model.uppercase(Locale.US)
        // The model part is matched lazily, so the region letters are not taken into it.
        val match = Regex("^([A-Z0-9]{4,6}?)([A-Z]{1,3}/A)$").find(upper)
        return match?.groupValues?.get(1) ?: upper
    }

    /**
     * Tries exact keys first, then three fragment sets in order, each needing all of its fragments
     * in one key, ignoring case; the first meaningful value found wins.
     */
    private fun pickWifiBoardSerial(raw: Map<String, String>): String {
        val preferredKeys = listOf(
            "mobilegestalt.WirelessBoardSerialNumber",
            "base.WirelessBoardSerialNumber",
            "base.WiFiModuleSerialNumber",
            "WirelessBoardSerialNumber",
            "WiFiModuleSerialNumber"
        )
        preferredKeys.forEach { key ->
            val value = raw[key]
            if (isMeaningful(value)) return value!!.trim()
        }
        val fragmentSets = listOf(
            arrayOf("Wireless", "Board", "Serial"),
            arrayOf("WiFi", "Board", "Serial"),
            arrayOf("WiFi", "Module", "Serial")
        )
        fragmentSets.forEach { fragments ->
            val value = pickByContains(raw, *fragments)
            if (value.isNotBlank()) return value
        }
        return ""
    }
}
