/*
 * Builds the customer and maintenance reports from DeviceInfoFormatterTest's usbDevice, varied
 * with copy, and checks rows by label as value-and-status pairs. The customer report lists every
 * row and marks missing data as an error. It shows the five-code result according to its match
 * state and the login state. The maintenance report keeps its header and drops rows without a
 * value.
 */
package com.obmelix.android

import com.obmelix.android.DeviceInfoFormatterTest.Companion.usbDevice
import org.junit.Assert.assertEquals
import org.junit.Test

class SpecialReportFormatterTest {

    /**
     * single fails when a label is missing or appears more than once, so each lookup also checks
     * that the row is unique.
     */
    private fun List<SpecialReportRow>.row(label: String) = single { it.label == label }.let { it.value to it.status }

    @Test
    fun customerReportForALoggedInUserShowsModelFiveCodeAndComponentStates() {
        val device = usbDevice().copy(fiveCodeMatchResult = FiveCodeMatchResult("正确匹配", "五码一致"))
        val rows = SpecialReportFormatter.buildCustomerReport(device, isLoggedOut = false)
        assertEquals("已识别" to SpecialReportStatus.SUCCESS, rows.row("验机报告"))
        assertEquals("iPhone 13 128GB 午夜色 (CH/A) (A2633)" to SpecialReportStatus.NORMAL, rows.row("设备型号"))
        assertEquals("MLPF3 CH/A", rows.row("型号号码").first)
        // A match state of "正确匹配" yields SUCCESS with the detail after the prefix. "匹配异常" below
        // yields ERROR, and no result at all yields UNKNOWN with a fixed text.
        assertEquals("是：五码一致" to SpecialReportStatus.SUCCESS, rows.row("5码匹配"))
        assertEquals("aa:bb:cc:dd:ee:01" to SpecialReportStatus.SUCCESS, rows.row("WIFI-MAC地址"))
        assertEquals("F5D1234ABCD" to SpecialReportStatus.SUCCESS, rows.row("电池序列号"))
        // The default usbDevice yields this row as an error, while its other serials above
        // succeed.
        assertEquals("空或者已损坏" to SpecialReportStatus.ERROR, rows.row("主板序列号"))

        val mismatch = device.copy(fiveCodeMatchResult = FiveCodeMatchResult("匹配异常", "序列号不符"))
        assertEquals("异常：序列号不符" to SpecialReportStatus.ERROR, SpecialReportFormatter.buildCustomerReport(mismatch).row("5码匹配"))
        val unchecked = SpecialReportFormatter.buildCustomerReport(usbDevice())
        assertEquals("未知：数据库暂无验证数据" to SpecialReportStatus.UNKNOWN, unchecked.row("5码匹配"))
    }

    @Test
    fun customerReportForALoggedOutUserHidesTheFiveCodeResult() {
        val device = usbDevice().copy(fiveCodeMatchResult = FiveCodeMatchResult("正确匹配", "五码一致"))
        val rows = SpecialReportFormatter.buildCustomerReport(device, isLoggedOut = true)
        assertEquals("未登录：登录后可查看" to SpecialReportStatus.UNKNOWN, rows.row("5码匹配"))
    }

    @Test
    fun customerReportWithoutASerialFailsItsHeader() {
        val device = usbDevice("", "base.SerialNumber").copy(serialNumber = "")
        assertEquals("空或者已损坏" to SpecialReportStatus.ERROR, SpecialReportFormatter.buildCustomerReport(device).row("验机报告"))
    }

    @Test
    fun reportsTakeTheSalesModelAndTheBatterySerialFromTheirOwnKeys() {
        // A five-character model number with its region suffix, and no battery serial among the raw keys.
        val device = usbDevice("base.ModelNumber: MLPF3LL/A", "ioreg.AppleARMPMUCharger.Serial")
        val rows = SpecialReportFormatter.buildCustomerReport(device)
        assertEquals("MLPF3 CH/A", rows.row("型号号码").first)
        assertEquals("空或者已损坏" to SpecialReportStatus.ERROR, rows.row("电池序列号"))
        // The customer report shows the missing battery serial as an error, but the maintenance
        // report leaves the row out.
        assertEquals(emptyList<SpecialReportRow>(), SpecialReportFormatter.buildMaintenanceReport(device).filter { it.label == "电池序列号" })
    }

    @Test
    fun maintenanceReportKeepsTheHeaderAndOnlyRowsWithValues() {
        val rows = SpecialReportFormatter.buildMaintenanceReport(usbDevice())
        // No motherboard serial row appears here, although the customer report for the same device
        // has one marked as an error.
        assertEquals(
            listOf(
                "维修专用报告" to "",
                "IMEI" to "356789012345678",
                "IMEI2" to "356789012345679",
                "UDID" to "00008110-000A1B2C3D4E5F60",
                "ECID" to "1234567890123456",
                "WIFI-MAC地址" to "aa:bb:cc:dd:ee:01",
                "蓝牙地址" to "aa:bb:cc:dd:ee:02",
                "电池序列号" to "F5D1234ABCD",
            ),
            rows.map { it.label to it.value },
        )
    }
}
