/*
 * Reads identifying data from a USB device in recovery mode over an Android UsbDeviceConnection
 * and builds an IosDeviceInfo from it. read drives the flow: it fetches the device-descriptor
 * serial string and string descriptor 1, passes both to RecoveryIbootInfo.parse, and looks the
 * parsed values up in RecoveryDeviceCatalog. It sends vendor getenv commands only when there is no
 * catalog match or no parsed serial. firstMeaningful picks each field by priority, and a flat raw
 * map records every non-empty value under several key prefixes. The connection must already be
 * open for the same device, and every transfer blocks up to its timeout.
 */
package com.obmelix.android

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import java.util.Locale

object RecoveryDeviceInfoReader {
    private const val USB_TIMEOUT_MS = 1500
    /**
     * Vendor-type request types, OUT for sending a recovery command and IN for reading its reply;
     * recoveryGetenv uses both.
     */
    private const val USB_RECOVERY_SEND_COMMAND = UsbConstants.USB_DIR_OUT or UsbConstants.USB_TYPE_VENDOR
    private const val USB_RECOVERY_READ_RESPONSE = UsbConstants.USB_DIR_IN or UsbConstants.USB_TYPE_VENDOR
    private const val USB_REQ_GET_DESCRIPTOR = 0x06
    private const val USB_DESCRIPTOR_TYPE_STRING = 0x03
    private const val USB_RECIP_DEVICE = 0x00
    /**
     * Standard descriptor reads have their own timeout, separate from USB_TIMEOUT_MS used for
     * recovery commands.
     */
    private const val USB_DESCRIPTOR_TIMEOUT_MS = 1200

    /**
     * Returns null only when the serial string, serial number, product type and ECID hex are all
     * blank; otherwise every field falls back to a placeholder.
     */
    fun read(device: UsbDevice, connection: UsbDeviceConnection): IosDeviceInfo? {
        val ibootSerial = readIbootSerialString(device, connection).orEmpty()
        val nonceString = readStringDescriptor(connection, 1).orEmpty()
        val iboot = RecoveryIbootInfo.parse(ibootSerial, nonceString)
        val catalogMatch = RecoveryDeviceCatalog.findByChipAndBoard(iboot.cpid, iboot.bdid)
        // The getenv transfers are skipped only when the catalog already identified the device and
        // a serial was parsed; either gap triggers the slower per-key reads.
        val env = when {
            catalogMatch != null && !iboot.srnm.isNullOrBlank() -> emptyMap()
            else -> readUsefulEnvironment(connection)
        }
        // With env empty, env["PRODUCT"] is null, so this second lookup only matters when the
        // getenv path ran.
        val productMatch = catalogMatch ?: RecoveryDeviceCatalog.findByProductType(env["PRODUCT"])

        val productType = firstMeaningful(productMatch?.productType, env["PRODUCT"])
        val hardwareModel = firstMeaningful(productMatch?.hardwareModel, env["MODEL"], env["HardwareModel"])
        val deviceName = firstMeaningful(productMatch?.displayName, env["NAME"], env["DeviceName"], productType)
            .ifBlank { "恢复模式 Apple 设备" }
        // Catalog and parsed values win over getenv, and the plain USB serial is used last.
        val serialNumber = firstMeaningful(iboot.srnm, env["SRNM"], safePlainDeviceSerial(device))
        val imei = firstMeaningful(iboot.imei, env["IMEI"])
        val ecidHex = iboot.ecidHex.orEmpty()
        val chipId = iboot.cpid?.let { formatHex(it, 4) }.orEmpty()
        // Concatenates the 4-digit chip id and the ECID hex with no separator, skipping blanks, so
        // a null cpid leaves only the ECID hex.
        val uniqueDeviceId = listOf(chipId, ecidHex)
            .filter { it.isNotBlank() }
            .joinToString("")

        if (ibootSerial.isBlank() && serialNumber.isBlank() && productType.isBlank() && ecidHex.isBlank()) return null

        // Insertion order is kept, so raw lists keys in the order written below; repeating a key
        // overwrites it in place.
        val raw = linkedMapOf<String, String>()
        raw["Source"] = "Android/Recovery"
        raw["recovery.Mode"] = "recovery"
        putIfMeaningful(raw, "recovery.SerialString", ibootSerial)
        putIfMeaningful(raw, "recovery.NonceString", nonceString)
        putHex(raw, "recovery.CPID", iboot.cpid, 4)
        putHex(raw, "recovery.CPRV", iboot.cprv, 2)
        putHex(raw, "recovery.BDID", iboot.bdid, 2)
        // Only this key gets a 0x prefix; derived and base ECID keys store the bare hex.
        putIfMeaningful(raw, "recovery.ECID", ecidHex.takeIf { it.isNotBlank() }?.let { "0x$it" })
        putHex(raw, "recovery.CPFM", iboot.cpfm, 2)
        putHex(raw, "recovery.SCEP", iboot.scep, 2)
        putHex(raw, "recovery.IBFL", iboot.ibfl, 2)
        putIfMeaningful(raw, "recovery.SRTG", iboot.srtg)
        putIfMeaningful(raw, "recovery.SRNM", serialNumber)
        putIfMeaningful(raw, "recovery.IMEI", imei)
        putIfMeaningful(raw, "recovery.NONC", iboot.nonc)
        putIfMeaningful(raw, "recovery.SNON", iboot.snon)
        putIfMeaningful(raw, "recovery.UniqueDeviceID", uniqueDeviceId)
        putIfMeaningful(raw, "recovery.ProductType", productType)
        putIfMeaningful(raw, "recovery.HardwareModel", hardwareModel)
        putIfMeaningful(raw, "recovery.DeviceName", deviceName)
        putIfMeaningful(raw, "base.SerialNumber", serialNumber)
        putIfMeaningful(raw, "mobilegestalt.SerialNumber", serialNumber)
        putIfMeaningful(raw, "base.ProductType", productType)
        putIfMeaningful(raw, "mobilegestalt.ProductType", productType)
        putIfMeaningful(raw, "base.HardwareModel", hardwareModel)
        putIfMeaningful(raw, "mobilegestalt.HardwareModel", hardwareModel)
        putIfMeaningful(raw, "base.DeviceName", deviceName)
        putIfMeaningful(raw, "mobilegestalt.ProductName", deviceName)
        putIfMeaningful(raw, "mobilegestalt.MarketingProductName", deviceName)
        putIfMeaningful(raw, "base.FirmwareVersion", iboot.ibfl?.let { formatHex(it, 2) })
        putIfMeaningful(raw, "derived.ECID", ecidHex)
        putIfMeaningful(raw, "base.DieID", ecidHex)
        putIfMeaningful(raw, "base.UniqueChipID", ecidHex)
        putIfMeaningful(raw, "mobilegestalt.UniqueChipID", ecidHex)
        putIfMeaningful(raw, "base.ChipID", chipId)
        putIfMeaningful(raw, "mobilegestalt.ChipID", chipId)
        putIfMeaningful(raw, "itunes.SerialNumber", serialNumber)
        // getenv values go last, under their own prefix, so they never replace the derived keys
        // above.
        env.forEach { (key, value) ->
            putIfMeaningful(raw, "recovery.getenv.$key", value)
        }

        // Fields that this code never reads are filled with the fixed text N/A; productType falls
        // back to hardwareModel, then to a fixed label.
        return IosDeviceInfo(
            deviceName = deviceName,
            productType = productType.ifBlank { hardwareModel.ifBlank { "恢复模式" } },
            productVersion = "N/A",
            udid = "N/A",
            serialNumber = serialNumber.ifBlank { "N/A" },
            imei = imei.ifBlank { "N/A" },
            batteryInfo = "N/A",
            storageTotal = "N/A",
            storageAvailable = "N/A",
            memoryInfo = "N/A",
            rawInfo = raw
        )
    }

    /**
     * Selects configuration 0 first, ignoring any error, and then reads the serial-number index
     * from the raw device descriptor.
     */
    private fun readIbootSerialString(device: UsbDevice, connection: UsbDeviceConnection): String {
        runCatching {
            if (device.configurationCount > 0) {
                connection.setConfiguration(device.getConfiguration(0))
            }
        }
        val rawDescriptors = runCatching { connection.rawDescriptors }.getOrNull()
        // Byte 16 of the device descriptor is the iSerialNumber string index.
        val deviceDescriptorSerialIndex = rawDescriptors?.getOrNull(16)?.toInt()?.and(0xff) ?: 0
        // An index of 0, including when no descriptors were read, makes readStringDescriptor
        // return null, so the string from device.serialNumber is used instead.
        return readStringDescriptor(connection, deviceDescriptorSerialIndex)
            ?: safeDeviceSerial(device)
    }

    /**
     * Returns null for index 0 or below and for replies of two bytes or fewer, which covers failed
     * transfers with negative lengths.
     */
    private fun readStringDescriptor(connection: UsbDeviceConnection, index: Int): String? {
        if (index <= 0) return null
        val langId = readDefaultLanguageId(connection)
        val buffer = ByteArray(512)
        // wValue puts the descriptor type in the high byte and the index in the low byte, so index
        // 1 gives 0x0301.
        val length = connection.controlTransfer(
            UsbConstants.USB_DIR_IN or UsbConstants.USB_TYPE_STANDARD or USB_RECIP_DEVICE,
            USB_REQ_GET_DESCRIPTOR,
            (USB_DESCRIPTOR_TYPE_STRING shl 8) or index,
            langId,
            buffer,
            buffer.size,
            USB_DESCRIPTOR_TIMEOUT_MS
        )
        if (length <= 2) return null
        return decodeUsbStringDescriptor(buffer, length)
    }

    /**
     * String descriptor 0 carries the first language id little-endian at bytes 2 and 3, so bytes
     * 0x07 and 0x04 give 0x0407.
     */
    private fun readDefaultLanguageId(connection: UsbDeviceConnection): Int {
        val buffer = ByteArray(16)
        val length = connection.controlTransfer(
            UsbConstants.USB_DIR_IN or UsbConstants.USB_TYPE_STANDARD or USB_RECIP_DEVICE,
            USB_REQ_GET_DESCRIPTOR,
            USB_DESCRIPTOR_TYPE_STRING shl 8,
            0,
            buffer,
            buffer.size,
            USB_DESCRIPTOR_TIMEOUT_MS
        )
        // A failed or short reply falls back to the fixed id 0x0409.
        if (length < 4) return 0x0409
        return (buffer[2].toInt() and 0xff) or ((buffer[3].toInt() and 0xff) shl 8)
    }

    private fun decodeUsbStringDescriptor(buffer: ByteArray, actualLength: Int): String? {
        // The declared length is clamped to the bytes actually received, so a truncated reply is
        // never read past its end.
        val descriptorLength = (buffer[0].toInt() and 0xff).coerceAtMost(actualLength)
        if (descriptorLength <= 2 || (buffer[1].toInt() and 0xff) != USB_DESCRIPTOR_TYPE_STRING) return null
        val payload = buffer.copyOfRange(2, descriptorLength)
        // Each pair of bytes is one little-endian UTF-16 code unit, so 41 00 42 00 gives "AB". NUL
        // units are dropped and an odd trailing byte is ignored.
        return buildString(payload.size / 2) {
            var index = 0
            while (index + 1 < payload.size) {
                val codeUnit = (payload[index].toInt() and 0xff) or ((payload[index + 1].toInt() and 0xff) shl 8)
                if (codeUnit != 0) append(codeUnit.toChar())
                index += 2
            }
        }.trim().takeIf { it.isNotBlank() }
    }

    /**
     * Each key is queried separately; a thrown error, null or blank reply just omits that key, and
     * the map keeps the list order.
     */
    private fun readUsefulEnvironment(connection: UsbDeviceConnection): Map<String, String> {
        return listOf("PRODUCT", "MODEL", "NAME", "DeviceName", "HardwareModel", "SRNM", "IMEI")
            .mapNotNull { key ->
                runCatching { recoveryGetenv(connection, key) }.getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { key to it }
            }
            .toMap()
    }

    private fun recoveryGetenv(connection: UsbDeviceConnection, key: String): String? {
        // The command is ASCII text with a trailing zero byte, sent in the data stage of a vendor
        // OUT transfer.
        val command = "getenv $key".toByteArray(Charsets.US_ASCII) + byteArrayOf(0)
        val written = connection.controlTransfer(USB_RECOVERY_SEND_COMMAND, 0, 0, 0, command, command.size, USB_TIMEOUT_MS)
        if (written < 0) return null
        // Pauses 40 ms between sending the command and reading the reply.
        Thread.sleep(40)

        val buffer = ByteArray(256)
        // Reads at most 255 bytes, so the last buffer byte is never filled.
        val length = connection.controlTransfer(USB_RECOVERY_READ_RESPONSE, 0, 0, 0, buffer, buffer.size - 1, USB_TIMEOUT_MS)
        if (length <= 0) return null
        // Trims NULs, line breaks and spaces from both ends, then rejects blank, N/A, unknown and
        // unknown-variable replies.
        return buffer.copyOf(length)
            .toString(Charsets.UTF_8)
            .trim('\u0000', '\r', '\n', ' ')
            .takeIf { value ->
                value.isNotBlank() &&
                    !value.equals("N/A", ignoreCase = true) &&
                    !value.equals("unknown", ignoreCase = true) &&
                    !value.contains("unknown variable", ignoreCase = true)
            }
    }

    /**
     * Any exception from reading serialNumber becomes an empty string.
     */
    private fun safeDeviceSerial(device: UsbDevice): String =
        runCatching { device.serialNumber.orEmpty() }.getOrDefault("")

    /**
     * Rejects serials holding the CPID:, ECID: or SRNM: tags, so a structured string is never
     * reported as a plain serial.
     */
    private fun safePlainDeviceSerial(device: UsbDevice): String =
        safeDeviceSerial(device).trim().takeIf {
            it.isNotBlank() && !it.contains("CPID:", ignoreCase = true) && !it.contains("ECID:", ignoreCase = true) && !it.contains("SRNM:", ignoreCase = true)
        }.orEmpty()

    private fun putHex(map: MutableMap<String, String>, key: String, value: Int?, width: Int) {
        putIfMeaningful(map, key, value?.let { "0x" + formatHex(it.toLong(), width) })
    }

    private fun putHex(map: MutableMap<String, String>, key: String, value: Long?, width: Int) {
        putIfMeaningful(map, key, value?.let { "0x" + formatHex(it, width) })
    }

    /**
     * Stores the trimmed value; blank or N/A values (any case) are skipped and leave an existing
     * key untouched.
     */
    private fun putIfMeaningful(map: MutableMap<String, String>, key: String, value: String?) {
        val trimmed = value?.trim().orEmpty()
        if (trimmed.isNotBlank() && !trimmed.equals("N/A", ignoreCase = true)) {
            map[key] = trimmed
        }
    }

    /**
     * Returns the first argument that is not a placeholder after trimming, or "" if none
     * qualifies; for example, ("N/A", " X1 ") gives "X1".
     */
    private fun firstMeaningful(vararg values: String?): String =
        values.firstNotNullOfOrNull { value ->
            value?.trim()?.takeIf {
                it.isNotBlank() &&
                    !it.equals("N/A", ignoreCase = true) &&
                    !it.equals("NA", ignoreCase = true) &&
                    !it.equals("unknown", ignoreCase = true) &&
                    !it.equals("null", ignoreCase = true) &&
                    !it.equals("(null)", ignoreCase = true) &&
                    it != "-" &&
                    it != "--"
            }
        }.orEmpty()

    private fun formatHex(value: Int, width: Int): String =
        formatHex(value.toLong(), width)

    /**
     * padStart only widens, so 0x1234 at width 2 stays "1234". Going through ULong prints
     * negatives as 64-bit two's complement: Int -1 is sign-extended and gives sixteen F digits.
     */
    private fun formatHex(value: Long, width: Int): String =
        value.toULong().toString(16).uppercase(Locale.US).padStart(width, '0')
}
