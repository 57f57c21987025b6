/*
 * Plugs recovery-mode devices described by StandInUsb files, opens them through UsbManager and
 * checks what RecoveryDeviceInfoReader.read builds. One device is named from its listed chip and
 * board without any command sent. The other needs iBoot's environment, shown by the getenv command
 * in the sent list.
 */
package com.obmelix.android

import android.content.Context
import android.hardware.usb.UsbManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.device.StandInUsb

/** RecoveryDeviceInfoReader on the recovery-mode stand-ins of stubs/device. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RecoveryDeviceInfoReaderTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Returns the device together with the info so tests can inspect the commands sent. The !!
     * fails the test if read returns null.
     */
    private fun plugAndRead(fileName: String) = StandInUsb.plug(context, fileName).let { device ->
        val connection = (context.getSystemService(Context.USB_SERVICE) as UsbManager).openDevice(device)
        device to RecoveryDeviceInfoReader.read(device, connection)!!
    }

    @Test
    fun listedChipAndBoardNameTheDeviceWithoutAskingIboot() {
        val (device, info) = plugAndRead("recovery-iphone-13.txt")

        assertEquals("iPhone 13", info.deviceName)
        assertEquals("iPhone14,5", info.productType)
        assertEquals("F4GZQ0AB12CD", info.serialNumber)
        // The board goes under base.HardwareModel, and recovery-reported values use the recovery.
        // prefix.
        assertEquals("D17AP", info.rawInfo["base.HardwareModel"])
        assertEquals("0x001A2B3C4D5E801E", info.rawInfo["recovery.ECID"])
        assertEquals("8110001A2B3C4D5E801E", info.rawInfo["recovery.UniqueDeviceID"])
        assertEquals("9f0c2a7d41b3e5c6d8a90b1c2d3e4f5061728394", info.rawInfo["recovery.NONC"])
        // An empty command list proves iBoot was never queried.
        assertTrue(StandInUsb.commandsSent(device).isEmpty())
    }

    @Test
    fun unlistedDeviceIsDescribedFromIbootEnvironment() {
        val (device, info) = plugAndRead("recovery-unlisted.txt")

        assertEquals("iPhone14,7", info.productType)
        // With no listed name, the device name falls back to the product type.
        assertEquals("iPhone14,7", info.deviceName)
        assertEquals("G7HQX1CD34EF", info.serialNumber)
        assertEquals("D27AP", info.rawInfo["base.HardwareModel"])
        assertEquals("iPhone14,7", info.rawInfo["recovery.getenv.PRODUCT"])
        // The product type was read through this getenv command.
        assertTrue("getenv PRODUCT" in StandInUsb.commandsSent(device))
    }
}
