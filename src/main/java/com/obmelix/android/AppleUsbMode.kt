/*
 * Lists the USB modes an Apple device can be in, including an UNKNOWN fallback.
 */
package com.obmelix.android

enum class AppleUsbMode {
    NORMAL,
    RECOVERY,
    DFU,
    UNKNOWN,
}
