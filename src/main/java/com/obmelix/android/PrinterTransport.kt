/*
 * Lists the two printer transports. fromStorage matches stored text ignoring surrounding
 * whitespace and case, so " ble " gives BLE, and any other text gives null.
 */
package com.obmelix.android

enum class PrinterTransport {
    BLE,
    SPP;

    companion object {
        fun fromStorage(value: String): PrinterTransport? {
            val normalized = value.trim()
            return entries.firstOrNull { transport ->
                transport.name.equals(normalized, ignoreCase = true)
            }
        }
    }
}
