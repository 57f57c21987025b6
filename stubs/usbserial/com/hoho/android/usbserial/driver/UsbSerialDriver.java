package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for usb-serial-for-android's driver: one adapter with its single port.
 */
public final class UsbSerialDriver {
    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    UsbSerialDriver(UsbDevice device, UsbSerialPort.Chip chip) {
        this.device = device;
        // Exactly one port, unlike the library's multi-port FTDI drivers.
        this.ports = Collections.singletonList(new UsbSerialPort(device, chip));
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
