/*
 * Reads a device description file of this folder, the stand-in for one physical device. Lines
 * starting with # are comments. "usb.<key>: value" describes the USB device (vendorId, productId
 * in hex, manufacturer, product, serial, string.<index> for other string descriptors),
 * "result.<field>: value" sets a field of the j4usbbridge read result (success, message,
 * errorCode, deviceName, productType, ...), "action.<name>: message" answers a device action.
 * Every other line is what the device says: an iPhone's "Key: Value" info lines (rawInfoText),
 * a serial adapter's log, or a recovery device's environment ("NAME: value", read by getenv).
 * Apple's vendor id with a recovery product id (0x1280-0x1283) is a recovery-mode device, other
 * Apple ids an iPhone in normal mode, any other vendor a USB-serial adapter.
 */
package stubs.device

import java.io.File

class DeviceDescription(val settings: Map<String, String>, val body: List<String>) {
    enum class Kind { IPHONE, RECOVERY, SERIAL }

    val vendorId = hex("usb.vendorId")
    val productId = hex("usb.productId")
    val kind = when {
        vendorId != APPLE_VENDOR_ID -> Kind.SERIAL
        productId in 0x1280..0x1283 -> Kind.RECOVERY
        else -> Kind.IPHONE
    }

    fun setting(key: String): String? = settings[key]

    fun text(key: String): String = settings[key].orEmpty()

    /** The string descriptor at [index]: 1 manufacturer, 2 product, 3 serial, unless usb.string.N says otherwise. */
    fun stringDescriptor(index: Int): String? = settings["usb.string.$index"] ?: when (index) {
        1 -> settings["usb.manufacturer"]
        2 -> settings["usb.product"]
        3 -> settings["usb.serial"]
        else -> null
    }

    /** A body line's value by its key, such as an environment variable or "jailbreak.Status". */
    fun bodyValue(key: String): String? = body.firstNotNullOfOrNull { line ->
        line.substringAfter(':', "").trim().takeIf { line.substringBefore(':').trim() == key }
    }

    private fun hex(key: String): Int = text(key).removePrefix("0x").removePrefix("0X").toIntOrNull(16) ?: 0

    companion object {
        private const val APPLE_VENDOR_ID = 0x05AC
        private val SETTING = Regex("""^((?:usb|result|action)\.[\w.]+):\s?(.*)$""")

        fun load(file: File): DeviceDescription {
            val settings = linkedMapOf<String, String>()
            val body = mutableListOf<String>()
            file.readLines(Charsets.UTF_8).filterNot { it.startsWith("#") }.forEach { line ->
                val match = SETTING.find(line)
                if (match != null) settings[match.groupValues[1]] = match.groupValues[2].trim() else body += line
            }
            return DeviceDescription(settings, body.dropWhile { it.isBlank() }.dropLastWhile { it.isBlank() })
        }
    }
}
