/*
 * Feeds the serial adapter's iBoot log, joined with CRLF line endings, to SerialLineStreamParser
 * in 13-character chunks and checks when it reports a device and what the report holds. A clock
 * starts at 10,000 ms and moves 10 ms per chunk, so later calls can be placed at exact times after
 * the last chunk.
 */
package com.obmelix.android

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.device.DeviceDescription

/** The iBoot log of the serial stand-in, fed in chunks that cut its lines apart. */
class SerialLineStreamParserTest {
    private val log = DeviceDescription.load(File("stubs/device/serial-cp2102-iboot.txt"))
        .body.joinToString("\r\n", postfix = "\r\n")

    private var nowMs = 10_000L

    /**
     * Each chunk gets the current clock value, and then the clock advances; mapNotNull keeps only
     * the chunks on which the parser returned a report.
     */
    private fun feed(parser: SerialLineStreamParser, text: String): List<SerialDetectedDevice> =
        text.chunked(13).mapNotNull { chunk -> parser.onChunk(chunk, nowMs.also { nowMs += 10 }) }

    @Test
    fun reportsTheDeviceOnceSerialIbootVersionAndBoardHaveArrived() {
        val reports = feed(SerialLineStreamParser(), log)

        assertEquals(1, reports.size)
        val device = reports.single()
        assertEquals("F4GZQ0AB12CD", device.serialNumber)
        assertEquals("iBoot-8422.141.2", device.iBootVersion)
        assertEquals("d17ap", device.iBootModel)
        assertEquals("03", device.cpfm)
        assertFalse(device.isRecycleDevice)
    }

    @Test
    fun withoutSerialReportsOnlyASecondAfterUsbSerialNumber() {
        val parser = SerialLineStreamParser()
        // With the SRNM line and its CRLF removed, no chunk yields a report.
        assertTrue(feed(parser, log.replace(Regex("::\tSRNM:.*\r\n"), "")).isEmpty())
        val lastChunkAt = nowMs

        // 500 ms after the clock's last value there is still no report; at 1,000 ms one arrives
        // without a serial number.
        assertNull(parser.onChunk("\r\n", lastChunkAt + 500))
        val device = parser.onChunk("\r\n", lastChunkAt + 1_000)!!
        assertFalse(device.hasSerialNumber)
        assertEquals(SerialDetectedDevice.NO_SERIAL_PLACEHOLDER, device.serialDisplay)
        assertEquals("d17ap", device.iBootModel)
    }

    @Test
    fun recycleCpfmMarksTheDevice() {
        // single() also fails the test if the changed CPFM yields more or fewer than one report.
        val device = feed(SerialLineStreamParser(), log.replace("CPFM=03", "CPFM=01")).single()

        assertEquals("01", device.cpfm)
        assertTrue(device.isRecycleDevice)
        assertEquals(SerialDetectedDevice.RECYCLE_NOTICE, device.recycleNotice)
    }
}
