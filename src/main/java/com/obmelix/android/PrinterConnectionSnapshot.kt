/*
 * Immutable value describing a printer connection: state flags, the connected device's transport,
 * name, MAC, model and battery, and a nullable reason. All fields have defaults, so a bare
 * instance means idle.
 */
package com.obmelix.android

data class PrinterConnectionSnapshot(
    val initialized: Boolean = false,
    val connecting: Boolean = false,
    val connected: Boolean = false,
    val verifying: Boolean = false,
    val verified: Boolean = false,
    val connectedTransport: PrinterTransport? = null,
    val connectedName: String = "",
    val connectedMac: String = "",
    val connectedModel: String = "",
    val connectedBatteryPercent: Int? = null,
    val reason: Int? = null
)
