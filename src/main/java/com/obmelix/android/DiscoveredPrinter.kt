package com.obmelix.android

/**
 * 一台扫描到的打印机。
 *
 * @property name 显示名
 * @property mac MAC 地址
 * @property transport 传输通道
 * @property bonded 是否已配对
 */
data class DiscoveredPrinter(
    val name: String,
    val mac: String,
    val transport: PrinterTransport,
    val bonded: Boolean = false,
) {
    /**
     * The same MAC on two transports gives two separate cache keys.
     */
    fun cacheKey(): String = "${transport.name}:$mac"

    /**
     * The bonded flag is not carried into the saved target.
     */
    fun asSavedTarget(): SavedPrinterTarget = SavedPrinterTarget(
        name = name,
        mac = mac,
        transport = transport,
    )
}
