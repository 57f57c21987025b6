/*
 * Connection modes, each carrying a Chinese label used as its display name.
 */
package com.obmelix.android

enum class DeviceConnectionMode(val displayName: String) {
    NONE("待机"),
    USB_DIRECT("USB 直连"),
    SERIAL_LINE("工程线模式"),
}
