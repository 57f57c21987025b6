/*
 * Stand-in for the USB devices a user plugs into the phone: an iPhone (its usbmux interface, read
 * by the j4usbbridge stand-in ShadowNativeBridges.kt), a USB-serial adapter carrying an iPhone's
 * iBoot log, and an iPhone in recovery mode. Each comes from a device description file in this
 * folder, is added to Robolectric's ShadowUsbManager and announced with the attach broadcast.
 * Needs the shadows listed in src/test/resources/robolectric.properties (this file's
 * ShadowStandInUsbDevice gives each device its id).
 *
 * Devices here: iphone-13.txt (unlocked, trusted), iphone-locked.txt (error -17),
 * iphone-untrusted.txt (error -19), serial-cp2102-iboot.txt (CP210x adapter with an iBoot log),
 * recovery-iphone-13.txt, recovery-unlisted.txt (a model RecoveryDeviceCatalog lacks).
 *
 * Usage in a Robolectric test (DebugToolsActivityTest does this):
 *   val activity = Robolectric.buildActivity(NewMainActivity::class.java).setup().get()
 *   val phone = StandInUsb.plug(activity, "iphone-13.txt")  // in UsbManager, attach broadcast sent
 *   // then loop: shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(10)
 *   // until the screen shows the device: the app's reads run on Dispatchers.IO and resume on
 *   // the main looper, and its delays need looper time.
 *   StandInUsb.describe(phone, "iphone-13.txt")              // e.g. the locked phone gets unlocked
 *   StandInUsb.sendSerial(adapter, "more log\r\n")           // more text on a serial adapter
 *   StandInUsb.commandsSent(recoveryDevice)                  // recovery commands, device actions
 *   StandInUsb.unplug(activity, phone)                       // detach broadcast
 *   StandInUsb.pull(activity, adapter)                       // gone, broadcast not yet sent
 * plug(..., permissionGranted = false) leaves the USB permission to be asked for.
 */
package stubs.device

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper

object StandInUsb {
    /** Folder of the description files, relative to the project (Maven's working directory). */
    val folder = File("stubs/device")

    private val nextAddress = AtomicInteger(1)
    private val nextFd = AtomicInteger(100)
    private val descriptions = ConcurrentHashMap<String, DeviceDescription>()
    private val devicesByFd = ConcurrentHashMap<Int, UsbDevice>()
    private val serialInput = ConcurrentHashMap<String, LinkedBlockingDeque<ByteArray>>()
    private val commands = ConcurrentHashMap<String, MutableList<String>>()

    fun plug(context: Context, fileName: String, permissionGranted: Boolean = true): UsbDevice {
        val description = DeviceDescription.load(File(folder, fileName))
        val device = buildDevice(description, "/dev/bus/usb/001/%03d".format(nextAddress.getAndIncrement()))
        descriptions[device.deviceName] = description
        if (description.kind == DeviceDescription.Kind.SERIAL) {
            serialInput[device.deviceName] = LinkedBlockingDeque()
            sendSerial(device, description.body.joinToString("\r\n", postfix = "\r\n"))
        }
        shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, permissionGranted)
        broadcast(context, UsbManager.ACTION_USB_DEVICE_ATTACHED, device)
        return device
    }

    /** After this, the device's transfers fail at once and the native stand-in no longer finds it. */
    fun unplug(context: Context, device: UsbDevice) {
        pull(context, device)
        broadcast(context, UsbManager.ACTION_USB_DEVICE_DETACHED, device)
    }

    /** Unplugs the device without the detach broadcast yet: the app sees its transfers fail first. */
    fun pull(context: Context, device: UsbDevice) {
        descriptions.remove(device.deviceName)
        serialInput.remove(device.deviceName)
        shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).removeUsbDevice(device)
    }

    /** Points a plugged device at another description file, e.g. the same phone once unlocked. */
    fun describe(device: UsbDevice, fileName: String) {
        descriptions[device.deviceName] = DeviceDescription.load(File(folder, fileName))
    }

    /** Queues text on a serial adapter, cut into the small pieces a UART read returns. */
    fun sendSerial(device: UsbDevice, text: String) {
        val queue = serialInput.getValue(device.deviceName)
        text.toByteArray(Charsets.UTF_8).asList().chunked(SERIAL_PIECE).forEach { queue.add(it.toByteArray()) }
    }

    /** Recovery-mode commands (control transfers) and device actions sent to a device, in order. */
    fun commandsSent(device: UsbDevice): List<String> = commands[device.deviceName].orEmpty().toList()

    internal fun description(device: UsbDevice): DeviceDescription? = descriptions[device.deviceName]

    internal fun deviceForFd(fd: Int): UsbDevice? = devicesByFd[fd]

    internal fun openFd(device: UsbDevice): Int = nextFd.getAndIncrement().also { devicesByFd[it] = device }

    internal fun serialInput(device: UsbDevice): LinkedBlockingDeque<ByteArray>? = serialInput[device.deviceName]

    internal fun recordCommand(device: UsbDevice, command: String) {
        commands.getOrPut(device.deviceName) { Collections.synchronizedList(mutableListOf()) }.add(command)
    }

    private fun broadcast(context: Context, action: String, device: UsbDevice) {
        context.sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device))
        ShadowLooper.idleMainLooper()
    }

    private fun buildDevice(description: DeviceDescription, name: String): UsbDevice {
        val interfaces = when (description.kind) {
            DeviceDescription.Kind.IPHONE -> listOf(
                usbInterface(0, 0x06, 0x01, 0x01, endpoint(0x81), endpoint(0x02)), // PTP
                usbInterface(1, 0xFF, 0xFE, 0x02, endpoint(0x85), endpoint(0x04)), // usbmux
            )
            DeviceDescription.Kind.RECOVERY -> listOf(usbInterface(0, 0xFF, 0xFF, 0x00, endpoint(0x04)))
            DeviceDescription.Kind.SERIAL -> listOf(usbInterface(0, 0xFF, 0xFF, 0xFF, endpoint(0x81), endpoint(0x02)))
        }
        val configuration = UsbConfiguration(1, "", 0x80, 250).apply { setInterfaces(interfaces.toTypedArray()) }
        val serial = description.setting("usb.serial")
        return UsbDevice.Builder(
            name, description.vendorId, description.productId, 0, 0, 0,
            description.setting("usb.manufacturer"), description.setting("usb.product"), "1.00",
            arrayOf(configuration), serial, false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?): String? = serial
        })
    }

    private fun usbInterface(id: Int, cls: Int, subclass: Int, protocol: Int, vararg endpoints: UsbEndpoint) =
        UsbInterface(id, 0, null, cls, subclass, protocol).apply { setEndpoints(endpoints) }

    /** A bulk endpoint with 64-byte packets; bit 7 of the address marks IN. */
    private fun endpoint(address: Int) = UsbEndpoint(address, 0x02, 64, 0)

    private const val SERIAL_PIECE = 48
}

/** Gives each plugged-in device the id Android derives from its name: bus * 1000 + address. */
@Implements(UsbDevice::class)
class ShadowStandInUsbDevice {
    companion object {
        @JvmStatic
        @Implementation
        fun native_get_device_id(name: String): Int =
            name.split('/').takeLast(2).let { (bus, address) -> bus.toInt() * 1000 + address.toInt() }
    }
}
