/*
 * Checks DeviceInfoFormatter's functions against fixed device records. buildStructuredDetails
 * turns an IosDeviceInfo and its raw key map into an ordered map from label to value, with section
 * headers. The tests also cover the title and name resolvers, jailbreak-text normalisation and
 * storage rounding. Inputs come from usbDevice, which parses the companion's raw text and lets a
 * test add or drop single keys, or from serialDevice. Tests share nothing but these builders.
 */
package com.obmelix.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class DeviceInfoFormatterTest {

    @Test
    fun structuredDetailsKeepTheirSectionsInOrderWithRawExtrasLast() {
        // Adds one telephony key, which should show up, and one session key, which should not.
        val details = DeviceInfoFormatter.buildStructuredDetails(usbDevice("telephony.CarrierName: 中国移动\nsession.Id: 42"))
        // Headers are the keys that open with 【. Filtering keeps map order, so the next assertion
        // fixes the order of the sections.
        val headers = details.filter { it.key.startsWith("【") }
        assertEquals(
            listOf("【基本信息】", "【安全状态】", "【硬件健康】", "【存储详情】", "【网络与通信】", "【组件编号】", "【其他信息】"),
            headers.keys.toList(),
        )
        // Headers carry no value: every one maps to the empty string.
        assertEquals(setOf(""), headers.values.toSet())
        // Raw keys outside the known fields come after the last header with their prefix removed.
        // "telephony.CarrierName" ends up last as "CarrierName".
        assertEquals(listOf("【其他信息】", "CarrierName"), details.keys.toList().takeLast(2))
        assertEquals("中国移动", details["CarrierName"])
        // The session key must not appear, not even with its prefix removed.
        assertFalse(details.containsKey("Id"))
        // Derived from ActivationState Activated, jailbreak.Status and fmip.IsAssociated true in
        // the raw text.
        assertEquals("已激活", details["激活状态"])
        assertEquals("未越狱（未检测到越狱特征）", details["越狱状态"])
        assertEquals("开启(查找设备已关联)", details["iCloud状态"])
    }

    @Test
    fun structuredDetailsFormatIdentifiers() {
        val details = DeviceInfoFormatter.buildStructuredDetails(usbDevice())
        assertEquals("F4GXK0ABCDEF", details["序列号"])
        assertEquals("00008110-000A1B2C3D4E5F60", details["UDID"])
        assertEquals("356789012345678", details["IMEI"])
        assertEquals("356789012345679", details["IMEI2"])
        // The decimal chip id is shown as 16 hex digits.
        assertEquals("000462D53C8ABAC0", details["ECID"])
        // The raw WiFiAddress "AA-BB-CC-DD-EE-01" comes out lower case with colons.
        assertEquals("aa:bb:cc:dd:ee:01", details["WiFi地址"])
        assertEquals("是", details["五码匹配"])
        // Year code X and week code K of the serial: week 16 of 2018, ending on its Sunday.
        assertEquals("2018年04月22日 (第16周)", details["生产日期"])
    }

    @Test
    fun structuredDetailsDeriveBatteryHealth() {
        // Without a reported percentage: nominal over design capacity, 2700 / 3000.
        assertEquals("90%", DeviceInfoFormatter.buildStructuredDetails(usbDevice())["电池寿命"])
        val direct = usbDevice("diag.GasGauge.MaximumCapacityPercent: 87")
        // A reported percentage of 87 is used over the 2700 / 3000 ratio.
        assertEquals("87%", DeviceInfoFormatter.buildStructuredDetails(direct)["电池寿命"])
        val aboveDesign = usbDevice("diag.GasGauge.NominalChargeCapacity: 3300", "diag.GasGauge.NominalChargeCapacity")
        // 3300 / 3000 is 110%, which is shown capped at 100%.
        assertEquals("100%", DeviceInfoFormatter.buildStructuredDetails(aboveDesign)["电池寿命"])
    }

    @Test
    fun structuredDetailsShowStorageFromDiskBytesOrTheReportedTotal() {
        val details = DeviceInfoFormatter.buildStructuredDetails(usbDevice())
        // 128000000000 bytes divided by 10^9 is 128, written without a space. The design-capacity
        // row keeps storageTotal's "128 GB" spelling.
        assertEquals("128GB", details["总容量"])
        assertEquals("128 GB", details["设计容量"])
        assertEquals("100.5 GB", details["可用容量"])
        val withoutDiskKeys = usbDevice("", "disk.TotalDiskCapacity").copy(storageTotal = "256 GB")
        // With the disk byte count dropped, the total comes from storageTotal. "256 GB" goes
        // through the same rounding and comes out as "256GB".
        assertEquals("256GB", DeviceInfoFormatter.buildStructuredDetails(withoutDiskKeys)["总容量"])
    }

    @Test
    fun structuredDetailsNameColoursFromTheProductTable() {
        // Enclosure code 1 for iPhone14,5 is looked up in the colour table and shown with the code
        // in parentheses.
        assertEquals("午夜色 (1)", DeviceInfoFormatter.buildStructuredDetails(usbDevice())["外壳颜色"])
        // A colour named by the query service wins over the enclosure code.
        val named = usbDevice("query.DeviceName: iPhone 13 128GB 粉色")
        // The colour word that ends the query name replaces the table's name. The code is still
        // added after it.
        assertEquals("粉色 (1)", DeviceInfoFormatter.buildStructuredDetails(named)["外壳颜色"])
        // A product with a table does not fall back to the generic numbering.
        val unknownCode = usbDevice("mobilegestalt.DeviceEnclosureColor: 42", "mobilegestalt.DeviceEnclosureColor")
        // Code 42 is not in iPhone14,5's table, so the no-match label comes back with the code.
        assertEquals("未匹配到 (42)", DeviceInfoFormatter.buildStructuredDetails(unknownCode)["外壳颜色"])
    }

    @Test
    fun structuredDetailsResolveTheSalesRegion() {
        val details = DeviceInfoFormatter.buildStructuredDetails(usbDevice())
        // MPN is the model number MLPF3 followed by RegionInfo CH/A. The leading M gives the
        // retail sales type.
        assertEquals("MLPF3", details["销售型号"])
        assertEquals("CH/A", details["销售地区"])
        assertEquals("MLPF3CH/A", details["MPN"])
        assertEquals("零售机", details["销售类型"])
        // Without RegionInfo the region comes from the model number's suffix.
        val fromModel = usbDevice("base.ModelNumber: NLPF3LL/A", "base.RegionInfo", "base.ModelNumber")
        val fromModelDetails = DeviceInfoFormatter.buildStructuredDetails(fromModel)
        assertEquals("LL/A", fromModelDetails["销售地区"])
        assertEquals("NLPF3", fromModelDetails["销售型号"])
        assertEquals("官换机", fromModelDetails["销售类型"])
    }

    @Test
    fun bestDeviceTitleOverUsbNamesTheModelNumber() {
        // The title comes from product type iPhone14,5. A given optimizedName is returned as it
        // is.
        assertEquals("iPhone 13", DeviceInfoFormatter.bestDeviceTitle(usbDevice()))
        assertEquals("自定义", DeviceInfoFormatter.bestDeviceTitle(usbDevice(), optimizedName = "自定义"))
    }

    @Test
    fun bestDeviceTitleOnTheSerialLineSkipsModelNumberAndPlaceholderNames() {
        // The serial line's placeholder name does not count, so the iBoot model is the title.
        assertEquals("N999AP", DeviceInfoFormatter.bestDeviceTitle(serialDevice(), isSerialMode = true))
    }

    @Test
    fun resolveBestDeviceNameOverUsbAssemblesTheModelLine() {
        // The name is built from model name, "128GB", the colour name and the region in
        // parentheses. There are no query results here.
        val name = DeviceInfoFormatter.resolveBestDeviceName(usbDevice(), "F4GXK0ABCDEF", emptyList(), null)
        assertEquals("iPhone 13 128GB 午夜色 (CH/A)", name)
    }

    @Test
    fun resolveBestDeviceNameOnTheSerialLinePrefersTheRichestQueryCandidate() {
        // Two candidates. Only the second has capacity, colour and region, so it should be chosen.
        val results = listOf(
            queryResult("型号: iPhone 14 Pro<br>IMEI: 356789012345678"),
            queryResult("<div>设备型号：iPhone 14 Pro 256GB 深紫色 (CH/A)</div>序列号: F4GXK0ABCDEF"),
        )
        val name = DeviceInfoFormatter.resolveBestDeviceName(
            serialDevice(), "F4GXK0ABCDEF", results, null, baseDeviceName = "iPhone 14 Pro", isSerialMode = true,
        )
        // The chosen line comes back without its HTML, its label and its region suffix.
        assertEquals("iPhone 14 Pro 256GB 深紫色", name)
        val noResults = DeviceInfoFormatter.resolveBestDeviceName(
            serialDevice(), "F4GXK0ABCDEF", emptyList(), null, baseDeviceName = "iPhone 14 Pro", isSerialMode = true,
        )
        // With no candidates, baseDeviceName is returned unchanged.
        assertEquals("iPhone 14 Pro", noResults)
    }

    @Test
    fun normalizeJailbreakStatusTextNamesWhatTheProbeFound() {
        // Each probe text is mapped to its shown text. Text that no rule matches, like the last
        // case, passes through unchanged.
        val cases = mapOf(
            "已越狱 AFC2" to "已越狱 · AFC2（极高可信）",
            "已越狱 SSH 22" to "已越狱 · SSH（高可信）",
            "已越狱App: Cydia（/Applications/Cydia.app）" to "已越狱 · 发现Cydia",
            "已越狱Svc: frida（27042）" to "已越狱 · 发现frida服务",
            "not jailbroken" to "未越狱（未检测到越狱特征）",
            "true" to "已越狱",
            "越狱探测失败: timeout" to "越狱检测异常",
            "其他" to "其他",
        )
        // The probe is the assertion message, so a failure names the case.
        cases.forEach { (probe, shown) -> assertEquals(probe, shown, DeviceInfoFormatter.normalizeJailbreakStatusText(probe)) }
    }

    @Test
    fun beautifyStorageSnapsToMarketingCapacities() {
        // Bytes are divided by 10^9, a bare "256" counts as GB, and "1TB" becomes 1024GB.
        // Non-numeric "abc" comes back unchanged, while the unavailable text gives null.
        assertEquals("128GB", DeviceInfoFormatter.beautifyStorage("128000000000"))
        assertEquals("64GB", DeviceInfoFormatter.beautifyStorage("64 GB"))
        assertEquals("256GB", DeviceInfoFormatter.beautifyStorage("256"))
        assertEquals("1024GB", DeviceInfoFormatter.beautifyStorage("1TB"))
        assertEquals("abc", DeviceInfoFormatter.beautifyStorage("abc"))
        assertNull(DeviceInfoFormatter.beautifyStorage("不能获取"))
    }

    companion object {
        /**
         * Lines without a colon, such as the blank first and last ones, are dropped by
         * parseRawInfoText. The Bluetooth value keeps its colons because only the first colon
         * splits.
         */
        private const val USB_RAW_INFO_TEXT = """
base.DeviceName: Alice的iPhone
base.ProductType: iPhone14,5
base.ModelNumber: MLPF3
base.RegionInfo: CH/A
base.SerialNumber: F4GXK0ABCDEF
base.UniqueDeviceID: 00008110-000A1B2C3D4E5F60
base.InternationalMobileEquipmentIdentity: 356789012345678
base.InternationalMobileEquipmentIdentity2: 356789012345679
base.UniqueChipID: 1234567890123456
base.WiFiAddress: AA-BB-CC-DD-EE-01
base.BluetoothAddress: aa:bb:cc:dd:ee:02
base.ActivationState: Activated
mobilegestalt.DeviceEnclosureColor: 1
mobilegestalt.RegulatoryModelNumber: A2633
diag.GasGauge.NominalChargeCapacity: 2700
diag.GasGauge.DesignCapacity: 3000
disk.TotalDiskCapacity: 128000000000
ioreg.AppleARMPMUCharger.Serial: F5D1234ABCD
fmip.IsAssociated: true
jailbreak.Status: 未检测到越狱特征
"""

        /** A device read over USB: the raw lines as readDetailedInfo returns them, [extra] added, [dropKey]s removed. */
        fun usbDevice(extra: String = "", vararg dropKey: String): IosDeviceInfo {
            // Dropped keys are removed before extra is merged. On a key in both, + keeps extra's
            // value. An empty extra adds nothing.
            val raw = parseRawInfoText(USB_RAW_INFO_TEXT).filterKeys { it !in dropKey } + parseRawInfoText(extra)
            // The typed fields stay fixed even when raw keys are dropped. storageTotal stays "128
            // GB" unless a test replaces it with copy.
            return IosDeviceInfo(
                deviceName = "Alice的iPhone",
                productType = "iPhone14,5",
                productVersion = "17.2",
                udid = "00008110-000A1B2C3D4E5F60",
                serialNumber = "F4GXK0ABCDEF",
                imei = "356789012345678",
                batteryInfo = "90%",
                storageTotal = "128 GB",
                storageAvailable = "100.5 GB",
                memoryInfo = "4 GB",
                rawInfo = raw,
            )
        }

        /** A device read over the serial cable: an iBoot model the catalog does not know, no model name yet. */
        fun serialDevice(): IosDeviceInfo = IosDeviceInfo(
            deviceName = "串口识别设备",
            productType = "N999AP",
            productVersion = "iBoot-8422.100.650",
            udid = "",
            serialNumber = "F4GXK0ABCDEF",
            imei = "",
            batteryInfo = "串口模式不可用",
            storageTotal = "串口模式不可用",
            storageAvailable = "串口模式不可用",
            memoryInfo = "串口模式不可用",
            rawInfo = linkedMapOf(
                "serial.Mode" to "serial_line",
                "base.FirmwareVersion" to "iBoot-8422.100.650",
                "base.HardwareModel" to "N999AP",
                "base.SerialNumber" to "F4GXK0ABCDEF",
                "base.ModelNumber" to "MLPF3",
            ),
        )

        /**
         * A completed, successful result for one service. Only formattedResult and rawResult vary
         * between tests.
         */
        fun queryResult(formatted: String, raw: String = "") = UltraQueryQueryResult(
            serviceId = 1, serviceName = "基础信息", serviceIdentifier = "base", status = "completed",
            statusText = "完成", message = "", rawResult = raw, formattedResult = formatted, orderId = "1",
            isSuccess = true, shouldPoll = false,
        )

        /** "Key: Value" lines into a map, split at the first colon as the app reads rawInfoText. */
        private fun parseRawInfoText(text: String): Map<String, String> = text.lines()
            .filter { ':' in it }
            .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
    }
}
