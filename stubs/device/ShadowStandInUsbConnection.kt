/*
 * Stand-in for the USB connection to a device plugged in by StandInUsb (a Robolectric shadow of
 * UsbDeviceConnection, replacing Robolectric's own): it hands out a file descriptor, answers
 * string descriptor requests and recovery-mode getenv requests from the device's description,
 * records the commands sent to it, and feeds a serial adapter's queued log to bulk IN reads
 * (with FTDI's two status bytes in front of each packet). Transfers to an unplugged device fail.
 */
package stubs.device

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers

@Implements(UsbDeviceConnection::class)
class ShadowStandInUsbConnection : ShadowUsbDeviceConnection() {
    @RealObject
    private lateinit var realConnection: UsbDeviceConnection

    private var fd = -1
    private var closed = false
    private var pendingGetenv: String? = null

    private val device: UsbDevice
        get() = ReflectionHelpers.getField(realConnection, "mDevice")

    @Implementation
    protected fun getFileDescriptor(): Int {
        if (closed) return -1
        if (fd < 0) fd = StandInUsb.openFd(device)
        return fd
    }

    @Implementation
    protected fun close() {
        closed = true
    }

    @Implementation
    protected fun setConfiguration(configuration: UsbConfiguration): Boolean = true

    /** An 18-byte device descriptor whose iSerialNumber (byte 16) is string 3. */
    @Implementation
    protected fun getRawDescriptors(): ByteArray = byteArrayOf(
        18, 1, 0, 2, 0, 0, 0, 64,
        device.vendorId.toByte(), (device.vendorId shr 8).toByte(),
        device.productId.toByte(), (device.productId shr 8).toByte(),
        0, 1, 1, 2, 3, 1,
    )

    @Implementation
    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int =
        controlTransfer(requestType, request, value, index, buffer, 0, length, timeout)

    @Implementation
    override fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, offset: Int, length: Int, timeout: Int,
    ): Int {
        val description = StandInUsb.description(device) ?: return -1 // unplugged
        return when {
            // GET_DESCRIPTOR of a string: index 0 is the language table (US English).
            requestType == 0x80 && request == 0x06 && value shr 8 == 0x03 -> {
                val stringIndex = value and 0xFF
                val reply = if (stringIndex == 0) {
                    byteArrayOf(4, 3, 0x09, 0x04)
                } else {
                    val text = description.stringDescriptor(stringIndex) ?: return -1
                    val utf16 = text.toByteArray(Charsets.UTF_16LE)
                    byteArrayOf((utf16.size + 2).toByte(), 3) + utf16
                }
                copyReply(reply, buffer, offset, length)
            }
            // A recovery command: NUL-terminated ASCII.
            requestType == 0x40 && buffer != null && length > 0 -> {
                val command = String(buffer, offset, length, Charsets.US_ASCII).substringBefore('\u0000')
                StandInUsb.recordCommand(device, command)
                pendingGetenv = command.removePrefix("getenv ").takeIf { command.startsWith("getenv ") }
                length
            }
            // The reply to the last getenv; an unknown variable gives no data.
            requestType == 0xC0 -> {
                val variable = pendingGetenv?.let { description.bodyValue(it) } ?: return 0
                pendingGetenv = null
                copyReply(variable.toByteArray(Charsets.US_ASCII) + 0.toByte(), buffer, offset, length)
            }
            else -> maxOf(length, 0)
        }
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        if (StandInUsb.description(device) == null) return -1 // unplugged
        if (endpoint.direction != UsbConstants.USB_DIR_IN) return length
        val queue = StandInUsb.serialInput(device)
        if (queue == null) {
            Thread.sleep(timeout.toLong())
            return -1
        }
        // Android reports a timed-out transfer as -1.
        var piece = queue.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        val statusBytes = if (device.vendorId == FTDI_VENDOR_ID) 2 else 0
        val room = minOf(length, endpoint.maxPacketSize) - statusBytes
        if (piece.size > room) {
            queue.addFirst(piece.copyOfRange(room, piece.size))
            piece = piece.copyOf(room)
        }
        if (statusBytes > 0) piece = byteArrayOf(0x01, 0x60) + piece
        piece.copyInto(buffer, offset)
        return piece.size
    }

    private fun copyReply(reply: ByteArray, buffer: ByteArray?, offset: Int, length: Int): Int {
        val count = minOf(reply.size, length)
        if (buffer != null) reply.copyInto(buffer, offset, 0, count)
        return count
    }

    private companion object {
        const val FTDI_VENDOR_ID = 0x0403
    }
}
