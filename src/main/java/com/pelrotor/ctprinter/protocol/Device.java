package com.pelrotor.ctprinter.protocol;

/**
 * The printer that {@link CTPL#connect(Device)} links to.
 */
public class Device {
    String name;
    String bluetoothMacAddr;
    CTPL.Port port = CTPL.Port.SPP;
    String bleServiceUUID;

    public void setName(String name) {
        this.name = name;
    }

    public void setBluetoothMacAddr(String bluetoothMacAddr) {
        this.bluetoothMacAddr = bluetoothMacAddr;
    }

    public void setPort(CTPL.Port port) {
        this.port = port;
    }

    /**
     * The GATT service that holds the printer's write and notify characteristics (BLE only).
     */
    public void setBleServiceUUID(String bleServiceUUID) {
        this.bleServiceUUID = bleServiceUUID;
    }
}
