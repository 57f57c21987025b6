/*
 * Immutable value pairing a printer name and mac with its transport.
 */
package com.obmelix.android

data class SavedPrinterTarget(
    val name: String,
    val mac: String,
    val transport: PrinterTransport
)
