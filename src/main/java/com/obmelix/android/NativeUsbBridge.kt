/*
 * Loads the native library once and probes a USB device from its file descriptor.
 */
package com.obmelix.android

object NativeUsbBridge {
    init {
        System.loadLibrary("j4usbbridge")
    }

    external fun probeUsbDevice(fd: Int): NativeProbeResult?
}
