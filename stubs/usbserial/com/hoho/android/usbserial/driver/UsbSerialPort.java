package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import java.io.IOException;

/**
 * Stand-in for usb-serial-for-android's port: claims the adapter's data interface, sets the line
 * with the chip's control transfers and reads its bulk IN endpoint. Parity values: 0 none, 1 odd,
 * 2 even, 3 mark, 4 space; stop bits: 1, 2, or 3 for one and a half.
 */
public final class UsbSerialPort {
    /**
     * Only PARITY_NONE is declared, unlike the library, which also declares the other parity,
     * data-bit and stop-bit constants.
     */
    public static final int PARITY_NONE = 0;

    enum Chip {
        FTDI(0x0403), PROLIFIC(0x067B), CP210X(0x10C4), CH34X(0x1A86);

        final int vendorId;

        Chip(int vendorId) {
            this.vendorId = vendorId;
        }

        /**
         * Matches the vendor id alone, unlike the library's prober, which also checks product ids,
         * so any device from these vendors is taken here.
         */
        static Chip forVendor(int vendorId) {
            for (Chip chip : values()) {
                if (chip.vendorId == vendorId) return chip;
            }
            return null;
        }
    }

    private static final int TIMEOUT_MS = 1000;
    /** Names the failed status request, the wording by which the caller tells a gone adapter. */
    private static final String GONE_MESSAGE = "工程线连接已中断 (USB status request failed)";
    private final UsbDevice device;
    private final Chip chip;
    private UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;

    UsbSerialPort(UsbDevice device, Chip chip) {
        this.device = device;
        this.chip = chip;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) throw new IOException("串口已打开");
        for (int i = 0; i < device.getInterfaceCount() && readEndpoint == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidate.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    dataInterface = candidate;
                    readEndpoint = endpoint;
                    break;
                }
            }
        }
        if (readEndpoint == null) throw new IOException("未找到串口数据端点");
        if (!connection.claimInterface(dataInterface, true)) throw failure(connection, "无法占用串口接口");
        this.connection = connection;
        int index = dataInterface.getId();
        switch (chip) {
            case FTDI:
                control(0x40, 0x00, 0, 0, null); // reset
                control(0x40, 0x01, 0x0303, 0, null); // DTR and RTS on
                break;
            case CP210X:
                control(0x41, 0x00, 1, index, null); // interface enable
                control(0x41, 0x07, 0x0303, index, null); // DTR and RTS on
                break;
            case PROLIFIC:
                control(0x21, 0x22, 0x0003, index, null); // DTR and RTS on
                break;
            case CH34X:
                control(0x40, 0xA1, 0, 0, null); // serial init
                control(0x40, 0xA4, ~0x60 & 0xFF, 0, null); // DTR and RTS on (active low)
                break;
        }
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        if (connection == null) throw new IOException("串口未打开");
        int stopCode = stopBits == 2 ? 2 : stopBits == 3 ? 1 : 0;
        int index = dataInterface.getId();
        switch (chip) {
            case FTDI: {
                int eighths = Math.round(24_000_000f / baudRate); // 3 MHz clock, divisor in 1/8ths
                int[] fractionCodes = {0, 3, 2, 4, 1, 5, 6, 7};
                int code = fractionCodes[eighths & 7];
                int divisor = eighths >> 3;
                control(0x40, 0x03, (divisor & 0x3FFF) | ((code & 3) << 14), code >> 2, null);
                control(0x40, 0x04, dataBits | (parity << 8) | (stopCode << 11), 0, null);
                break;
            }
            case CP210X:
                control(0x41, 0x1E, 0, index, littleEndian(baudRate));
                control(0x41, 0x03, stopCode | (parity << 4) | (dataBits << 8), index, null);
                break;
            case PROLIFIC: {
                byte[] lineCoding = new byte[7];
                System.arraycopy(littleEndian(baudRate), 0, lineCoding, 0, 4);
                lineCoding[4] = (byte) stopCode;
                lineCoding[5] = (byte) parity;
                lineCoding[6] = (byte) dataBits;
                control(0x21, 0x20, 0, index, lineCoding);
                break;
            }
            case CH34X: {
                int factor = 1_532_620_800 / baudRate;
                int prescaler = 3;
                while (factor > 0xFFF0 && prescaler > 0) {
                    factor >>= 3;
                    prescaler--;
                }
                factor = 0x10000 - factor;
                control(0x40, 0x9A, 0x1312, (factor & 0xFF00) | prescaler | 0x80, null);
                control(0x40, 0x9A, 0x0F2C, factor & 0xFF, null);
                int[] parityBits = {0x00, 0x08, 0x18, 0x28, 0x38};
                int lcr = 0xC0 | (dataBits - 5) | parityBits[parity] | (stopBits == 2 ? 0x04 : 0);
                control(0x40, 0x9A, 0x2518, lcr, null);
                break;
            }
        }
    }

    /**
     * Returns the bytes read, or 0 when nothing arrived within timeoutMs. A transfer that fails
     * before the timeout has run out means the adapter is gone.
     */
    public int read(byte[] buffer, int timeoutMs) throws IOException {
        UsbDeviceConnection current = connection;
        if (current == null) throw new IOException("串口未打开");
        long startedAt = System.nanoTime();
        byte[] target = chip == Chip.FTDI ? new byte[buffer.length] : buffer;
        int length = current.bulkTransfer(readEndpoint, target, target.length, timeoutMs);
        if (length < 0) {
            long elapsedMs = (System.nanoTime() - startedAt) / 1_000_000L;
            // Judges the adapter gone from timing alone, with no status request, unlike the
            // library, which probes the connection before throwing.
            if (elapsedMs < timeoutMs / 2) throw new IOException(GONE_MESSAGE);
            return 0;
        }
        if (chip != Chip.FTDI) return length;
        // Every FTDI packet starts with two modem status bytes.
        int packetSize = readEndpoint.getMaxPacketSize();
        int count = 0;
        for (int start = 0; start < length; start += packetSize) {
            int payload = Math.min(packetSize, length - start) - 2;
            if (payload <= 0) continue;
            System.arraycopy(target, start + 2, buffer, count, payload);
            count += payload;
        }
        return count;
    }

    public void close() throws IOException {
        UsbDeviceConnection current = connection;
        if (current == null) throw new IOException("串口未打开");
        if (chip == Chip.CP210X) current.controlTransfer(0x41, 0x00, 0, dataInterface.getId(), null, 0, TIMEOUT_MS);
        // Leaves the UsbDeviceConnection open, unlike the library's close, which also closes the
        // connection.
        current.releaseInterface(dataInterface);
        connection = null;
        readEndpoint = null;
        dataInterface = null;
    }

    private void control(int requestType, int request, int value, int index, byte[] data) throws IOException {
        int length = data == null ? 0 : data.length;
        int result = connection.controlTransfer(requestType, request, value, index, data, length, TIMEOUT_MS);
        if (result < 0) throw failure(connection, "串口参数设置失败 (request 0x" + Integer.toHexString(request) + ")");
    }

    /** The error of a failed request: the adapter is gone when it no longer answers a GET_STATUS request. */
    private static IOException failure(UsbDeviceConnection connection, String message) {
        int status = connection.controlTransfer(0x80, 0x00, 0, 0, new byte[2], 2, TIMEOUT_MS);
        return new IOException(status < 0 ? GONE_MESSAGE : message);
    }

    private static byte[] littleEndian(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
