package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for usb-serial-for-android's prober (no registry serves that library): finds the
 * USB-serial adapters that res/xml/device_filter.xml lists (FTDI, Prolific, CP210x, CH34x) by
 * vendor id.
 */
public final class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /** Returns null for a device that is no known serial adapter. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        UsbSerialPort.Chip chip = UsbSerialPort.Chip.forVendor(device.getVendorId());
        return chip == null ? null : new UsbSerialDriver(device, chip);
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null) drivers.add(driver);
        }
        return drivers;
    }
}
