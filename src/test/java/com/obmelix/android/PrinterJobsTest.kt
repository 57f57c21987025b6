/*
 * Runs the label printer flow under Robolectric against a StandInLabelPrinter installed at a fixed
 * address. setUp grants the Bluetooth permissions and moves the shadow clock forward. Each test
 * connects through CtPrinterManager and reads its state back from currentSnapshot(). tearDown
 * disconnects, waits for CTPL to report the link closed, stops the printer and records the clock.
 * CtPrinterManager and CTPL are shared across tests, so clockAtLastTest carries elapsed realtime
 * from one test into the next. waitUntil links the test thread to the printer threads by idling
 * the main looper in 100 ms steps under a 10 s wall-clock deadline.
 */
package com.obmelix.android

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.widget.LinearLayout
import androidx.test.core.app.ApplicationProvider
import com.pelrotor.ctprinter.protocol.CTPL
import com.pelrotor.ctprinter.protocol.StandInLabelPrinter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * The label printer jobs (9 and 10) through CtPrinterManager, CTPL and the stand-in printer in
 * stubs/printer, as ObmeLixApp joins them at startup.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrinterJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A new one is made for each test. Tests set refuseBle, call refuseSpp() or fill fields to
     * shape its answers.
     */
    private lateinit var printer: StandInLabelPrinter

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(*BluetoothPermissionHelper.requiredPermissions())
        printer = StandInLabelPrinter.install(app, MAC)
        // CtPrinterManager outlives a test but Robolectric's clock starts again: carry the clock on
        // past the reconnect cooldown (5 s) and throttle (15 s), or they count from the "future".
        ShadowSystemClock.advanceBy(Duration.ofMillis(clockAtLastTest + 20_000))
    }

    @After
    fun tearDown() {
        // Disconnects and waits before stopping the printer, so the shared manager does not carry
        // a half-open link into the next test.
        CtPrinterManager.disconnect()
        waitUntil("the link to close") { !CTPL.getInstance().isConnected() }
        printer.stop()
        // Read after the link is closed, so the next setUp advances past every timestamp this test
        // could have left.
        clockAtLastTest = SystemClock.elapsedRealtime()
    }

    @Test
    fun managerScreenFindsThePrinterOnBothTransportsConnectsAndDisconnects() {
        // setup() takes the activity through create, start and resume, which is what starts the
        // scan counted below.
        val activity = Robolectric.buildActivity(PrinterManagerActivity::class.java).setup().get()
        val recommended = activity.findViewById<LinearLayout>(R.id.layout_printer_manager_recommended)
        // Bonded and in the BLE scan: one BLE row at once.
        assertEquals(1, recommended.childCount)
        // Classic discovery starts at 4.5 s and reports the printer as SPP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4_600))
        printer.announceClassic(activity)
        // The second row only appears once the looper runs the announcement's callbacks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, recommended.childCount)

        // The first row is the BLE one (BLE sorts first among equals).
        recommended.getChildAt(0).findViewById<android.view.View>(R.id.btn_printer_device_connect).performClick()
        // The connect runs on printer threads, so verification is polled instead of checked right
        // after the click.
        waitUntil("a verified BLE link") { CtPrinterManager.currentSnapshot().verified }
        assertEquals(PrinterTransport.BLE, CtPrinterManager.currentSnapshot().connectedTransport)
        waitUntil("model and battery") { CtPrinterManager.currentSnapshot().connectedBatteryPercent != null }
        assertEquals("CT-LP40", CtPrinterManager.currentSnapshot().connectedModel)
        // A verified connect stores the printer's address in AppPrefs.
        assertEquals(MAC, AppPrefs(app).selectedPrinterMac)
        // The battery reply's listeners (ObmeLixApp saves the printer) run on the status thread.
        Thread.sleep(300)

        activity.findViewById<android.view.View>(R.id.btn_printer_manager_disconnect).performClick()
        waitUntil("the link to close") { !CTPL.getInstance().isConnected() }
        assertFalse(CtPrinterManager.currentSnapshot().connected)
        // A manual disconnect clears the saved address to an empty string.
        assertEquals("", AppPrefs(app).selectedPrinterMac)
        // With no link, commands are refused.
        assertTrue(runCatching { CTPL.getInstance().queryBattery().execute() }.isFailure)
        assertTrue(CtPrinterManager.queryBattery().isFailure)
    }

    @Test
    fun theSavedPrinterIsReconnectedWhenTheAppComesToTheForeground() {
        // Only the saved name, address and "SPP" transport are given. There is no connect call, so
        // these prefs alone drive the reconnect.
        AppPrefs(app).apply {
            selectedPrinterName = StandInLabelPrinter.NAME
            selectedPrinterMac = MAC
            selectedPrinterTransport = "SPP"
        }
        // Resuming an activity unrelated to printers is enough to start the reconnect.
        Robolectric.buildActivity(PrintTemplateSettingsActivity::class.java).setup()

        waitUntil("the saved printer to reconnect") { CtPrinterManager.currentSnapshot().verified }
        assertEquals(PrinterTransport.SPP, CtPrinterManager.currentSnapshot().connectedTransport)
    }

    @Test
    fun printsALabelRenderedFromADeviceWithQueryResults() {
        connect(PrinterTransport.BLE)
        // The first default template, so the test needs no server.
        val template = UltraQueryTemplateCache.defaultTemplates().first()
        val info = IosDeviceInfo(
            deviceName = "iPhone", productType = "iPhone14,2", productVersion = "17.5", udid = "00008110-001A2B3C4D5E6F70",
            serialNumber = "F2LXK0ABCDEF", imei = "356789012345678", batteryInfo = "", storageTotal = "", storageAvailable = "",
            memoryInfo = "", rawInfo = mapOf("base.SerialNumber" to "F2LXK0ABCDEF")
        )
        // A long raw result: each blank keyword used to double the text on every render.
        val result = UltraQueryQueryResult(
            1, "service", "svc", "done", "", "", "IMEI: 356789012345678\n".repeat(200), "", "1", true, false
        )
        val bitmap = LabelTemplateRenderer.renderPrintBitmap(
            template, LabelTemplateRenderer.RenderModel(info, "F2LXK0ABCDEF", listOf(result))
        )
        // The label size in millimetres, used for both the print call and the size assertions.
        val (widthMm, heightMm) = LabelTemplateRenderer.resolveTemplateSizeMm(template)

        assertTrue(CtPrinterManager.printBitmap(bitmap, widthMm, heightMm).isSuccess)

        assertEquals(1, printer.pagesPrinted)
        // Eight dots per millimetre. For example, a 40 by 30 mm label arrives as 320 by 240 dots,
        // and its raster is 320 / 8 × 240 = 9 600 bytes at one bit per dot.
        assertEquals(widthMm * 8, printer.lastWidth)
        assertEquals(heightMm * 8, printer.lastHeight)
        assertEquals(printer.lastWidth / 8 * printer.lastHeight, printer.lastRaster.size)
        // At least one black dot shows that rendered content reached the raster, not a blank page.
        assertTrue(printer.blackDots() > 0)
    }

    @Test
    fun debugCommandsReachThePrinterAndBringModelAndBatteryBack() {
        connect(PrinterTransport.SPP)
        // These values are set after connecting, so they can only reach the snapshot through the
        // query replies below.
        printer.fields["Model"] = "CT-LP50"
        printer.fields["Battery"] = "42"

        assertTrue(CtPrinterManager.testFormFeed().isSuccess)
        assertTrue(CtPrinterManager.testSelfTest().isSuccess)
        assertTrue(CtPrinterManager.queryModel().isSuccess)
        assertTrue(CtPrinterManager.queryBattery().isSuccess)

        // The queries only report that they were sent. Model and battery land in the snapshot
        // later, from the replies.
        waitUntil("the new model and battery") {
            CtPrinterManager.currentSnapshot().let { it.connectedModel == "CT-LP50" && it.connectedBatteryPercent == 42 }
        }
        // Exactly one of each, so neither command was sent twice.
        assertEquals(1, printer.formFeeds)
        assertEquals(1, printer.selfTests)
    }

    @Test
    fun refusedBleConnectFallsBackToSppOnce() {
        printer.refuseBle = true
        CtPrinterManager.connect(SavedPrinterTarget(StandInLabelPrinter.NAME, MAC, PrinterTransport.BLE))

        waitUntil("the SPP fallback") { CtPrinterManager.currentSnapshot().verified }
        assertEquals(PrinterTransport.SPP, CtPrinterManager.currentSnapshot().connectedTransport)
        // One GATT object means BLE was tried once and then SPP was used, with no second BLE
        // attempt.
        assertEquals(1, shadowOf(printer.device).bluetoothGatts.size)
    }

    @Test
    fun aFailedFallbackIsNotBouncedBack() {
        printer.refuseBle = true
        printer.refuseSpp()
        CtPrinterManager.connect(SavedPrinterTarget(StandInLabelPrinter.NAME, MAC, PrinterTransport.BLE))

        waitUntil("both transports to fail") { CtPrinterManager.currentSnapshot().let { !it.connecting && !it.connected } }
        // Runs 25 s of looper time, past the 5 s cooldown and 15 s throttle, to show that no
        // further attempt is scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        assertFalse(CtPrinterManager.currentSnapshot().connecting)
        // Still one GATT, so the failed SPP fallback did not go back to BLE.
        assertEquals(1, shadowOf(printer.device).bluetoothGatts.size)
    }

    @Test
    fun aSecondAlreadyConnectedAnswerIsNotRecoveredAgain() {
        connect(PrinterTransport.BLE)
        // Reason 514: the SDK says a link is already up. The first one resets it and retries the same transport.
        CtPrinterManager.handleConnectResponse(514)
        assertEquals(PrinterTransport.BLE, CtPrinterManager.currentSnapshot().connectedTransport)
        waitUntil("the retried link") { CtPrinterManager.currentSnapshot().verified }

        // A second one takes the other transport instead of resetting once more.
        CtPrinterManager.handleConnectResponse(514)
        // Checked at once with no wait: the switch to SPP is made inside the call.
        assertEquals(PrinterTransport.SPP, CtPrinterManager.currentSnapshot().connectedTransport)
    }

    /**
     * Connects and asserts that the requested transport is the one in use, so tests start from a
     * known link.
     */
    private fun connect(transport: PrinterTransport) {
        CtPrinterManager.connect(SavedPrinterTarget(StandInLabelPrinter.NAME, MAC, transport))
        waitUntil("a verified link") { CtPrinterManager.currentSnapshot().verified }
        assertEquals(transport, CtPrinterManager.currentSnapshot().connectedTransport)
    }

    /** Runs the main looper (and its clock) while the printer threads answer. */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        // The deadline uses the wall clock because the looper's clock is moved on by hand on every
        // pass.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // On timeout, the failure message carries PrinterDiagnostics.copyableText() to show
            // the printer state.
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what\n" + PrinterDiagnostics.copyableText() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // A real sleep gives the printer threads time to answer between looper passes.
            Thread.sleep(10)
        }
    }

    private companion object {
        const val MAC = "00:11:22:33:44:55"
        /**
         * Kept in the companion because JUnit builds a new instance for each test, while this
         * value must outlive it.
         */
        var clockAtLastTest = 0L
    }
}
