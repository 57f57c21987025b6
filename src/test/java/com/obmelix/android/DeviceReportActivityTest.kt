/*
 * Drives DeviceReportActivity under Robolectric, using a phone that NativeIdeviceBridge reads from
 * the USB device StandInUsb attaches. readStandInPhone opens that device and reads it. It folds
 * the raw key: value text into an IosDeviceInfo and returns the file descriptor too, because the
 * jailbreak probe reuses the same open connection. The first test registers that probe context
 * under the token createIntent put in the intent, then waits on the main looper for the probe's
 * answer before checking the rows, the filter and the clipboard copy. The second test follows each
 * report button into the SpecialReportActivity it starts.
 */
package com.obmelix.android

import android.content.ClipboardManager
import android.content.Context
import android.hardware.usb.UsbManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import stubs.device.StandInUsb

/**
 * The local report and the customer and maintenance reports it opens, for the stand-in iPhone 13
 * as the j4usbbridge stand-in reads it over a plugged-in USB connection.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DeviceReportActivityTest {
    /**
     * Application context, used both for system services and to read the clipboard that the
     * activities write to.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** The phone as the first read sees it (no jailbreak status yet), with its open connection. */
    private fun readStandInPhone(): Pair<IosDeviceInfo, Int> {
        // openDevice is called on whatever StandInUsb.plug returns for the named description file.
        // Its file descriptor is the one connection that the read here and the later jailbreak
        // probe both use.
        val usbManager = context.getSystemService(UsbManager::class.java)
        val fd = usbManager.openDevice(StandInUsb.plug(context, "iphone-13.txt")).fileDescriptor
        // The two empty strings go to readDetailedInfo unchanged, and the probe context in the
        // first test passes the same pair.
        val read = NativeIdeviceBridge.readDetailedInfo(fd, "", "")
        // Only lines holding a colon become raw entries, split at the first colon and trimmed, so
        // "a: b:c" maps a to "b:c". Lines starting with "jailbreak." are dropped so the info
        // starts with no jailbreak status and the report has to probe for it. For a repeated key,
        // associate keeps the last line.
        val raw = read.rawInfoText.lines().filter { ':' in it && !it.startsWith("jailbreak.") }
            .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
        // The descriptor is returned beside the info because the connection stays open for the
        // probe; nothing in this test closes it.
        return IosDeviceInfo(
            read.deviceName, read.productType, read.productVersion, read.udid, read.serialNumber, read.imei,
            read.batteryInfo, read.storageTotal, read.storageAvailable, read.memoryInfo, raw,
        ) to fd
    }

    /**
     * Flattens each report row to its label. The value is appended after one space only while its
     * view is VISIBLE, so a row with a hidden value yields just the label, which is the string
     * shape the assertions compare against.
     */
    private fun rowTexts(activity: DeviceReportActivity): List<String> {
        val rows = activity.findViewById<ViewGroup>(R.id.layout_device_report_rows)
        return (0 until rows.childCount).map { index ->
            val row = rows.getChildAt(index)
            val value = row.findViewById<TextView>(R.id.tv_report_value)
            row.findViewById<TextView>(R.id.tv_report_label).text.toString() +
                if (value.visibility == View.VISIBLE) " " + value.text else ""
        }
    }

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun reportShowsFiltersAndCopiesTheDevicesRowsAndProbesJailbreak() {
        // Both values come from one read, so the info shown and the connection probed belong to
        // the same device.
        val (info, fd) = readStandInPhone()
        val intent = DeviceReportActivity.createIntent(context, info)
        // pendingJailbreakContexts is keyed by this token, so the test reads it back from the
        // intent rather than choosing its own.
        val token = intent.getStringExtra(DeviceReportActivity.EXTRA_REPORT_TOKEN)!!
        // Registered before launch so the activity finds the open connection as it starts; without
        // it no probe could answer and the wait below would time out.
        DeviceReportActivity.pendingJailbreakContexts[token] =
            DeviceReportActivity.Companion.JailbreakProbeContext(fd, "", "", info.udid)
        ActivityScenario.launch<DeviceReportActivity>(intent).use { scenario ->
            lateinit var activity: DeviceReportActivity
            scenario.onActivity { activity = it }
            // The jailbreak row first ends with the in-progress text; once it ends with anything
            // else, the probe's result has been rendered.
            idleMainLooperUntil { rowTexts(activity).any { it.startsWith("越狱状态:") && !it.endsWith("检测中…") } }
            val rows = rowTexts(activity)
            assertTrue(rows.toString(), "序列号: F4GZQ0AB12CD" in rows)
            assertTrue(rows.toString(), rows.any { it.startsWith("越狱状态:") && it.contains("未越狱") })
            assertEquals("iPhone14,5 / iOS 17.5.1", text(activity, R.id.tv_device_report_meta))

            // Setting the text alone re-filters, with no submit: the serial matches exactly one
            // row.
            activity.findViewById<EditText>(R.id.et_device_report_filter).setText("F4GZQ0AB12CD")
            assertEquals("匹配 1 项", text(activity, R.id.tv_device_report_filter_count))
            assertTrue(rowTexts(activity).contains("序列号: F4GZQ0AB12CD"))
            // A string no row contains brings up the empty-filter notice.
            activity.findViewById<EditText>(R.id.et_device_report_filter).setText("no such field")
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_device_report_filter_empty).visibility)

            // Copy is pressed while the non-matching filter is still set, yet the clipboard must
            // hold the serial and jailbreak rows, so copying takes the full row set, not the
            // filtered view.
            activity.findViewById<View>(R.id.btn_device_report_copy).performClick()
            val copied = context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
            assertTrue(copied, copied.contains("序列号: F4GZQ0AB12CD"))
            assertTrue(copied, copied.contains("越狱状态: 未越狱"))
        }
    }

    @Test
    fun customerAndMaintenanceReportsShowTheirRows() {
        // No jailbreak context is registered here; this test only needs the info the two special
        // reports are built from.
        val intent = DeviceReportActivity.createIntent(context, readStandInPhone().first)
        ActivityScenario.launch<DeviceReportActivity>(intent).use { scenario ->
            lateinit var activity: DeviceReportActivity
            scenario.onActivity { activity = it }
            // Each triple pairs a button with the title and one copied line that its report must
            // show.
            for ((button, title, line) in listOf(
                Triple(R.id.btn_customer_report, "客户验机报告", "设备型号: iPhone 13 128GB (CH/A)"),
                Triple(R.id.btn_maintenance_report, "维修专用报告", "IMEI: 356123456789012"),
            )) {
                activity.findViewById<View>(button).performClick()
                // nextStartedActivity removes the intent recorded by the click, so each loop pass
                // gets the intent its own button started.
                val opened = shadowOf(activity).nextStartedActivity
                ActivityScenario.launch<SpecialReportActivity>(opened).use { special ->
                    special.onActivity { report ->
                        assertEquals(title, text(report, R.id.tv_title))
                        val rows = report.findViewById<ViewGroup>(R.id.layout_rows)
                        // Only checks that there are more than three rows; their content is
                        // checked through the copied text below.
                        assertTrue(rows.childCount > 3)
                        report.findViewById<View>(R.id.btn_copy).performClick()
                        val copied = context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
                        assertTrue(copied.toString(), copied.contains(line))
                    }
                }
            }
        }
    }
}
