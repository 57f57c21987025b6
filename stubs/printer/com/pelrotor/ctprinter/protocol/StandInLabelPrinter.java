/*
 * Stand-in for the Bluetooth label printer (test code: stubs/printer is a test source folder).
 * It lives on Robolectric's Bluetooth shadows and speaks CTPL's frame format (see the top of
 * CTPL.java) over both transports the app uses: an RFCOMM socket (ShadowBluetoothSocket's piped
 * streams) and a GATT service (ShadowBluetoothGatt, answering through notifications). It prints
 * into memory and keeps the last page, answers property, info and setting queries from its own
 * fields, and counts form feeds and self tests.
 *
 * Usage, in a Robolectric test with the Bluetooth permissions granted:
 *   StandInLabelPrinter printer = StandInLabelPrinter.install(context, "00:11:22:33:44:55");
 *   // a scan sees it bonded, in BLE scan results and, after announceClassic(context) while
 *   // classic discovery runs, in ACTION_FOUND; then connect, print, query as the app does
 *   printer.lastWidth, printer.lastHeight, printer.lastRaster  // the last printed page
 *   printer.stop();                                            // in @After
 * Set refuseBle, or call refuseSpp(), before a connect to have the printer turn it down.
 */
package com.pelrotor.ctprinter.protocol;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

public final class StandInLabelPrinter {
    public static final String NAME = "CT Label Printer";
    /** The service the app asks for over BLE. */
    public static final UUID SERVICE_UUID = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    private static final UUID WRITE_UUID = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    private static final UUID NOTIFY_UUID = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** Field values by PrinterProtocol's field names; queries answer from these. */
    public final Map<String, String> fields = new HashMap<>();
    public volatile boolean refuseBle;
    public volatile int formFeeds;
    public volatile int selfTests;
    public volatile int pagesPrinted;
    public volatile int lastWidth;
    public volatile int lastHeight;
    /** The last page, lastHeight rows of lastWidth / 8 bytes, most significant bit first, 1 = black. */
    public volatile byte[] lastRaster;

    private volatile boolean stopped;
    private int pageWidth;
    private int pageHeight;
    private byte[] raster;
    private volatile BluetoothSocket socket;

    private StandInLabelPrinter(BluetoothDevice device) {
        this.device = device;
        fields.put("Model", "CT-LP40");
        fields.put("Dpi", "203");
        fields.put("Battery", "87");
        fields.put("FirmwareVersion", "1.0.0");
        fields.put("HardwareVersion", "A1");
        fields.put("SerialNumber", "SN0001");
        fields.put("Density", "8");
    }

    /**
     * Turns the adapter on and puts the printer in range: bonded, dual mode (BLE and classic),
     * in the BLE scanner's results, accepting GATT and RFCOMM connections.
     */
    public static StandInLabelPrinter install(Context context, String mac) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(NAME);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_DUAL);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        if (adapter.getBluetoothLeScanner() != null) {
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0L));
        }
        StandInLabelPrinter printer = new StandInLabelPrinter(device);
        shadowDevice.setGattConnectionInterceptor(printer::acceptGatt);
        Thread spp = new Thread(printer::serveSpp, "StandInLabelPrinter-SPP");
        spp.setDaemon(true);
        spp.start();
        return printer;
    }

    /** What classic discovery reports when it comes across the printer. */
    public void announceClassic(Context context) {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .setPackage(context.getPackageName())
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** The next RFCOMM connect to the printer fails. */
    public void refuseSpp() throws IOException {
        BluetoothSocket next = device.createRfcommSocketToServiceRecord(UUID.fromString(PrinterProtocol.SPP_UUID));
        // The shadow throws the given exception from connect() once the socket is closed.
        ((ShadowBluetoothSocket) Shadow.extract(next)).setConnectException(new IOException("connection refused"));
        next.close();
    }

    public void stop() {
        stopped = true;
        BluetoothSocket current = socket;
        if (current != null) {
            try {
                ((ShadowBluetoothSocket) Shadow.extract(current)).getOutputStreamSink().close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }

    /** Black dots in the last page. */
    public int blackDots() {
        int count = 0;
        for (byte b : lastRaster) {
            count += Integer.bitCount(b & 0xFF);
        }
        return count;
    }

    /** Serves one RFCOMM link after another until stopped. */
    private void serveSpp() {
        UUID spp = UUID.fromString(PrinterProtocol.SPP_UUID);
        while (!stopped) {
            try {
                BluetoothSocket current = device.createRfcommSocketToServiceRecord(spp);
                socket = current;
                ShadowBluetoothSocket shadow = Shadow.extract(current);
                InputStream fromApp = shadow.getOutputStreamSink();
                OutputStream toApp = shadow.getInputStreamFeeder();
                ByteArrayOutputStream incoming = new ByteArrayOutputStream();
                byte[] buffer = new byte[PrinterProtocol.BUFFER_SIZE];
                while (!stopped) {
                    int n;
                    try {
                        n = fromApp.read(buffer);
                    } catch (IOException pipeIdle) {
                        // The writing thread ended; a later writer picks the pipe up again.
                        Thread.sleep(20);
                        continue;
                    }
                    if (n < 0) {
                        break;
                    }
                    incoming.write(buffer, 0, n);
                    CTPL.takeFrames(incoming, (command, payload) -> {
                        byte[] reply = handle(command, payload);
                        if (reply != null) {
                            try {
                                toApp.write(reply);
                                toApp.flush();
                            } catch (IOException ignored) {
                                // The app closed its end.
                            }
                        }
                    });
                }
                toApp.close();
                // The app closed the link: the next connect gets a fresh socket.
                ShadowBluetoothDevice.reset();
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    private void acceptGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattCallback app = shadowGatt.getGattCallback();
        if (refuseBle) {
            app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        ByteArrayOutputStream incoming = new ByteArrayOutputStream();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(g, characteristic, status);
                byte[] value = characteristic.getValue();
                incoming.write(value, 0, value.length);
                CTPL.takeFrames(incoming, (command, payload) -> {
                    byte[] reply = handle(command, payload);
                    if (reply != null) {
                        app.onCharacteristicChanged(g, notify, reply);
                    }
                });
            }
        });
        shadowGatt.notifyConnection(device.getAddress());
    }

    /** Runs one command; returns the reply frame, or null when the command has none. */
    private synchronized byte[] handle(byte[] command, byte[] payload) {
        if (Arrays.equals(command, CTPL.CMD_SIZE)) {
            pageWidth = (((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF)) * CTPL.DOTS_PER_MM;
            pageHeight = (((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF)) * CTPL.DOTS_PER_MM;
            raster = new byte[(pageWidth + 7) / 8 * pageHeight];
        } else if (Arrays.equals(command, CTPL.CMD_RASTER)) {
            int row = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
            int rowBytes = (pageWidth + 7) / 8;
            if (raster != null && row < pageHeight) {
                System.arraycopy(payload, 2, raster, row * rowBytes, Math.min(rowBytes, payload.length - 2));
            }
        } else if (Arrays.equals(command, CTPL.CMD_PRINT)) {
            if (raster == null) {
                return CTPL.frame(CTPL.CMD_PRINT, new byte[]{1});
            }
            lastWidth = pageWidth;
            lastHeight = pageHeight;
            lastRaster = raster;
            raster = null;
            pagesPrinted++;
            return CTPL.frame(CTPL.CMD_PRINT, new byte[]{0});
        } else if (Arrays.equals(command, CTPL.CMD_FORM_FEED)) {
            formFeeds++;
        } else if (Arrays.equals(command, CTPL.CMD_SELF_TEST)) {
            selfTests++;
        } else {
            SparseArray<AbstractMap.SimpleEntry<String, Integer>> map = CTPL.fieldsFor(command);
            if (map == null) {
                return null;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            for (byte key : payload) {
                AbstractMap.SimpleEntry<String, Integer> field = map.get(key);
                String value = field == null ? null : fields.get(field.getKey());
                if (value != null) {
                    answer.write(key);
                    answer.write(encode(value, field.getValue()), 0, field.getValue());
                }
            }
            return CTPL.frame(command, answer.toByteArray());
        }
        return null;
    }

    private static byte[] encode(String value, int width) {
        byte[] out = new byte[width];
        if (width > 4) {
            byte[] text = value.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(text, 0, out, 0, Math.min(width, text.length));
            return out;
        }
        long number = Long.parseLong(value);
        for (int i = width - 1; i >= 0; i--) {
            out[i] = (byte) number;
            number >>= 8;
        }
        return out;
    }
}
