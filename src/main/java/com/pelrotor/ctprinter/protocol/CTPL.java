package com.pelrotor.ctprinter.protocol;

import android.app.Application;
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
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The label printer link: connects to a printer by MAC over classic Bluetooth (an RFCOMM socket
 * with {@link PrinterProtocol#SPP_UUID}) or BLE (GATT: the service given by the {@link Device},
 * its first writable characteristic for commands and its first notifying one for replies),
 * queues chained commands and sends them on {@link #execute()}. Answers come through
 * {@link RespCallback}: onConnectRespsonse(port ordinal, reason) with reason 0x100 (SPP link up),
 * 0x101 (BLE link up), 4 (disconnected), 0x201 (the link could not be opened), 0x202 (connect()
 * while a link is open) or 0x17 (BLE set-up timed out, PrinterProtocol.RESPONSE_TIMEOUT_CODE).
 *
 * <p>Frame format (both directions; the printer stand-in in stubs/printer speaks it too):
 * <pre>
 *   0xA5 | type | code | length (2 bytes, big endian) | payload (length bytes) | check
 * </pre>
 * check is the XOR of type, code, the two length bytes and the payload. {type, code} pairs come
 * from PrinterProtocol's tables:
 * <ul>
 * <li>{4,0x02} CONFIG_COMMANDS[1] page size: width mm (2 bytes), height mm (2 bytes)</li>
 * <li>{5,0x24} STATUS_COMMANDS[0] one raster row: row index (2 bytes), then the row's dots, 8 a
 * byte, most significant bit first, 1 = black; the page is 8 dots a mm</li>
 * <li>{2,0x02} INIT_COMMANDS[0] print the page: copies (1 byte); the printer answers with the same
 * pair and one status byte, 0 = printed</li>
 * <li>{2,0x03} INIT_COMMANDS[1] form feed; {2,0x04} INIT_COMMANDS[2] self test</li>
 * <li>queries carry the keys of the fields asked for, and the reply (same pair) carries
 * key-value pairs, each value as wide as its map entry: {1,0x81} PROPERTY_COMMANDS[0] reads
 * DEVICE_PROPERTY_MAP, {5,0x34} QUERY_COMMANDS[0] reads INFO_MAP, {5,0x11} QUERY_COMMANDS[1]
 * reads SETTING_MAP. Values of up to 4 bytes are unsigned big-endian numbers, wider ones text.
 * {5,0x07} QUERY_COMMANDS[2] asks for the USB vendor and product ids, which have no fields
 * here.</li>
 * </ul>
 */
public final class CTPL {
    public enum Port {
        BLE,
        SPP
    }

    private static final int REASON_DISCONNECTED = 4;
    private static final int REASON_CONNECTED_SPP = 0x100;
    private static final int REASON_CONNECTED_BLE = 0x101;
    /** The link could not be opened, or broke while it was being set up. */
    private static final int REASON_CONNECT_FAILED = 0x201;
    /** connect() while a link is open. */
    private static final int REASON_ALREADY_CONNECTED = 0x202;

    static final int FRAME_HEAD = 0xA5;
    static final int DOTS_PER_MM = 8;
    static final byte[] CMD_SIZE = PrinterProtocol.CONFIG_COMMANDS[1];
    static final byte[] CMD_RASTER = PrinterProtocol.STATUS_COMMANDS[0];
    static final byte[] CMD_PRINT = PrinterProtocol.INIT_COMMANDS[0];
    static final byte[] CMD_FORM_FEED = PrinterProtocol.INIT_COMMANDS[1];
    static final byte[] CMD_SELF_TEST = PrinterProtocol.INIT_COMMANDS[2];
    static final byte[] CMD_PROPERTY = PrinterProtocol.PROPERTY_COMMANDS[0];
    static final byte[] CMD_INFO = PrinterProtocol.QUERY_COMMANDS[0];
    static final byte[] CMD_SETTING = PrinterProtocol.QUERY_COMMANDS[1];
    static final byte[] CMD_VID_PID = PrinterProtocol.QUERY_COMMANDS[2];
    private static final long PRINT_ACK_TIMEOUT_MS = 10000L;
    private static final int BLE_CHUNK = 20;
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int[] BAYER_4X4 = {0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5};

    private static final CTPL INSTANCE = new CTPL();

    public static CTPL getInstance() {
        return INSTANCE;
    }

    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "CTPL");
        thread.setDaemon(true);
        return thread;
    });
    private Context context;
    private volatile RespCallback callback;
    private volatile Link link;
    private volatile boolean backpressure;
    private final List<byte[]> queue = new ArrayList<>();
    private Bitmap page;
    private boolean dither;
    private boolean printQueued;

    private CTPL() {
    }

    public void init(Application application, RespCallback respCallback) {
        context = application.getApplicationContext();
        callback = respCallback;
    }

    public String getSdkVersion() {
        return "1.0";
    }

    public boolean isConnected() {
        Link current = link;
        return current != null && current.ready;
    }

    public String getConnectedBLEName() {
        Link current = link;
        return current != null && current.ready ? current.device.name : null;
    }

    public String getConnectedBLEMac() {
        Link current = link;
        return current != null && current.ready ? current.device.bluetoothMacAddr : null;
    }

    /**
     * Opens the link in the background; the result comes through onConnectRespsonse.
     */
    public void connect(Device device) {
        Link old = link;
        if (old != null && old.ready) {
            worker.execute(() -> report(device.port, REASON_ALREADY_CONNECTED));
            return;
        }
        if (old != null) {
            old.close();
        }
        Link next = new Link(device);
        link = next;
        worker.execute(next::open);
    }

    /**
     * Closes the link; a link that was open or opening is answered with reason 4.
     */
    public void disconnect() {
        Link old = link;
        link = null;
        if (old != null) {
            old.close();
            worker.execute(() -> report(old.device.port, REASON_DISCONNECTED));
        }
    }

    /**
     * With backpressure on, execute() waits until the printer confirms each printed page.
     */
    public void setBackpressure(boolean enabled) {
        backpressure = enabled;
    }

    /** Drops the queued commands and the page being drawn. */
    public synchronized void clean() {
        queue.clear();
        page = null;
        printQueued = false;
    }

    public synchronized CTPL setSize(int widthMm, int heightMm) {
        page = Bitmap.createBitmap(widthMm * DOTS_PER_MM, heightMm * DOTS_PER_MM, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        queue.add(frame(CMD_SIZE, new byte[]{(byte) (widthMm >> 8), (byte) widthMm, (byte) (heightMm >> 8), (byte) heightMm}));
        return this;
    }

    /**
     * Draws the bitmap into dst on the page; with dither, grey turns into an ordered dot pattern
     * instead of a plain black/white cut.
     */
    public synchronized CTPL drawBitmap(Rect dst, Bitmap bitmap, boolean dither, Paint paint) {
        if (page == null) {
            throw new IllegalStateException("setSize must come before drawBitmap");
        }
        new Canvas(page).drawBitmap(bitmap, null, dst, paint);
        this.dither = dither;
        return this;
    }

    public synchronized CTPL print(int copies) {
        if (page == null) {
            throw new IllegalStateException("nothing to print: setSize first");
        }
        int width = page.getWidth();
        int height = page.getHeight();
        int[] pixels = new int[width * height];
        page.getPixels(pixels, 0, width, 0, 0, width, height);
        int rowBytes = (width + 7) / 8;
        for (int y = 0; y < height; y++) {
            byte[] row = new byte[2 + rowBytes];
            row[0] = (byte) (y >> 8);
            row[1] = (byte) y;
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                int luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                int threshold = dither ? BAYER_4X4[(y & 3) * 4 + (x & 3)] * 16 + 8 : 128;
                if (luminance < threshold) {
                    row[2 + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            queue.add(frame(CMD_RASTER, row));
        }
        queue.add(frame(CMD_PRINT, new byte[]{(byte) copies}));
        page = null;
        printQueued = true;
        return this;
    }

    public synchronized CTPL setFormFeed() {
        queue.add(frame(CMD_FORM_FEED, new byte[0]));
        return this;
    }

    public synchronized CTPL selfTest() {
        queue.add(frame(CMD_SELF_TEST, new byte[0]));
        return this;
    }

    public synchronized CTPL queryHardwareModel() {
        queue.add(frame(CMD_PROPERTY, new byte[]{PrinterProtocol.DEVICE_PROPERTY_KEYS[0]}));
        return this;
    }

    public synchronized CTPL queryBattery() {
        queue.add(frame(CMD_INFO, new byte[]{PrinterProtocol.INFO_KEYS[4]}));
        return this;
    }

    /** Print mode, serial number, firmware and hardware versions. */
    public synchronized CTPL queryBinaryInfo() {
        queue.add(frame(CMD_INFO, Arrays.copyOf(PrinterProtocol.INFO_KEYS, 4)));
        return this;
    }

    public synchronized CTPL queryVidAndPid() {
        queue.add(frame(CMD_VID_PID, new byte[0]));
        return this;
    }

    /** Every field of SETTING_MAP. */
    public synchronized CTPL queryPrintState() {
        queue.add(frame(CMD_SETTING, PrinterProtocol.SETTING_KEYS.clone()));
        return this;
    }

    /**
     * Sends the queued commands. Throws when there is no open link, when writing fails, or, with
     * backpressure on, when the printer does not confirm a queued page in time.
     */
    public synchronized void execute() throws IOException, InterruptedException {
        Link current = link;
        try {
            if (current == null || !current.ready) {
                throw new IOException("printer not connected");
            }
            CountDownLatch ack = new CountDownLatch(printQueued && backpressure ? 1 : 0);
            current.printStatus = 0;
            current.printAck = ack;
            for (byte[] frame : queue) {
                current.write(frame);
            }
            if (!ack.await(PRINT_ACK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new IOException("printer did not confirm the page");
            }
            if (current.printStatus != 0) {
                throw new IOException("printer refused the page, status " + current.printStatus);
            }
        } finally {
            queue.clear();
            printQueued = false;
        }
    }

    static byte[] frame(byte[] command, byte[] payload) {
        byte[] out = new byte[6 + payload.length];
        out[0] = (byte) FRAME_HEAD;
        out[1] = command[0];
        out[2] = command[1];
        out[3] = (byte) (payload.length >> 8);
        out[4] = (byte) payload.length;
        System.arraycopy(payload, 0, out, 5, payload.length);
        byte check = 0;
        for (int i = 1; i < out.length - 1; i++) {
            check ^= out[i];
        }
        out[out.length - 1] = check;
        return out;
    }

    /**
     * Cuts whole frames off the front of buf, hands each to sink as {type, code, payload...} and
     * leaves an incomplete tail in buf. Bytes before a frame head and frames with a wrong check are
     * skipped.
     */
    static void takeFrames(ByteArrayOutputStream buf, FrameSink sink) {
        byte[] data = buf.toByteArray();
        int pos = 0;
        while (pos < data.length) {
            if ((data[pos] & 0xFF) != FRAME_HEAD) {
                pos++;
                continue;
            }
            if (data.length - pos < 6) {
                break;
            }
            int length = ((data[pos + 3] & 0xFF) << 8) | (data[pos + 4] & 0xFF);
            if (data.length - pos < 6 + length) {
                break;
            }
            byte check = 0;
            for (int i = pos + 1; i < pos + 5 + length; i++) {
                check ^= data[i];
            }
            if (check != data[pos + 5 + length]) {
                pos++;
                continue;
            }
            byte[] command = {data[pos + 1], data[pos + 2]};
            sink.onFrame(command, Arrays.copyOfRange(data, pos + 5, pos + 5 + length));
            pos += 6 + length;
        }
        buf.reset();
        buf.write(data, pos, data.length - pos);
    }

    interface FrameSink {
        void onFrame(byte[] command, byte[] payload);
    }

    static SparseArray<AbstractMap.SimpleEntry<String, Integer>> fieldsFor(byte[] command) {
        if (Arrays.equals(command, CMD_PROPERTY)) return PrinterProtocol.DEVICE_PROPERTY_MAP;
        if (Arrays.equals(command, CMD_INFO)) return PrinterProtocol.INFO_MAP;
        if (Arrays.equals(command, CMD_SETTING)) return PrinterProtocol.SETTING_MAP;
        return null;
    }

    private void onReply(Link from, byte[] command, byte[] payload) {
        if (Arrays.equals(command, CMD_PRINT)) {
            from.printStatus = payload.length > 0 ? payload[0] : 0;
            from.printAck.countDown();
            return;
        }
        SparseArray<AbstractMap.SimpleEntry<String, Integer>> fields = fieldsFor(command);
        if (fields == null) {
            return;
        }
        HashMap<String, String> result = new HashMap<>();
        int pos = 0;
        while (pos < payload.length) {
            AbstractMap.SimpleEntry<String, Integer> field = fields.get(payload[pos]);
            if (field == null || pos + 1 + field.getValue() > payload.length) {
                break;
            }
            byte[] value = Arrays.copyOfRange(payload, pos + 1, pos + 1 + field.getValue());
            result.put(field.getKey(), decodeValue(value));
            pos += 1 + field.getValue();
        }
        RespCallback cb = callback;
        if (cb != null) {
            cb.onDataResponse(result);
        }
    }

    private static String decodeValue(byte[] value) {
        if (value.length > 4) {
            return new String(value, java.nio.charset.StandardCharsets.UTF_8).replace("\u0000", "").trim();
        }
        long number = 0;
        for (byte b : value) {
            number = (number << 8) | (b & 0xFF);
        }
        return Long.toString(number);
    }

    private void report(Port port, int reason) {
        RespCallback cb = callback;
        if (cb != null) {
            cb.onConnectRespsonse(port.ordinal(), reason);
        }
    }

    /** One connection attempt and, once ready, the open link. */
    private final class Link extends BluetoothGattCallback {
        final Device device;
        volatile boolean ready;
        volatile boolean closed;
        volatile CountDownLatch printAck = new CountDownLatch(0);
        volatile int printStatus;
        private BluetoothSocket socket;
        private OutputStream out;
        private BluetoothGatt gatt;
        private BluetoothGattCharacteristic writeCharacteristic;
        private final Semaphore writeDone = new Semaphore(0);
        private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();

        Link(Device device) {
            this.device = device;
        }

        void open() {
            if (closed) {
                return;
            }
            try {
                BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                BluetoothDevice remote = adapter.getRemoteDevice(device.bluetoothMacAddr);
                if (device.port == Port.BLE) {
                    BluetoothGatt opened = remote.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
                    synchronized (this) {
                        if (gatt == null) gatt = opened;
                    }
                    worker.schedule(() -> fail(PrinterProtocol.RESPONSE_TIMEOUT_CODE), PrinterProtocol.CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    return;
                }
                RespCallback cb = callback;
                if (cb != null && cb.autoSPPBond() && remote.getBondState() == BluetoothDevice.BOND_NONE) {
                    remote.createBond();
                }
                BluetoothSocket opened = remote.createRfcommSocketToServiceRecord(UUID.fromString(PrinterProtocol.SPP_UUID));
                socket = opened;
                opened.connect();
                InputStream in = opened.getInputStream();
                out = opened.getOutputStream();
                Thread reader = new Thread(() -> readLoop(in), "CTPL-SPP");
                reader.setDaemon(true);
                reader.start();
                becomeReady(REASON_CONNECTED_SPP);
            } catch (IOException | RuntimeException e) {
                fail(REASON_CONNECT_FAILED);
            }
        }

        private void readLoop(InputStream in) {
            byte[] buffer = new byte[PrinterProtocol.BUFFER_SIZE];
            try {
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    received(buffer, n);
                }
            } catch (IOException ignored) {
                // The link broke or was closed.
            }
            lost();
        }

        private void received(byte[] data, int length) {
            synchronized (incoming) {
                incoming.write(data, 0, length);
                takeFrames(incoming, (command, payload) -> onReply(this, command, payload));
            }
        }

        private void becomeReady(int reason) {
            if (closed || link != this) {
                close();
                return;
            }
            ready = true;
            report(device.port, reason);
        }

        /** A failed attempt: closes it and answers with reason, unless it was already over. */
        private void fail(int reason) {
            if (ready || closed || link != this) {
                return;
            }
            link = null;
            close();
            report(device.port, reason);
        }

        /** The printer went away on its own. */
        private void lost() {
            if (closed || link != this) {
                return;
            }
            boolean wasReady = ready;
            link = null;
            close();
            report(device.port, wasReady ? REASON_DISCONNECTED : REASON_CONNECT_FAILED);
        }

        void write(byte[] frame) throws IOException, InterruptedException {
            if (device.port == Port.SPP) {
                out.write(frame);
                out.flush();
                return;
            }
            for (int start = 0; start < frame.length; start += BLE_CHUNK) {
                byte[] chunk = Arrays.copyOfRange(frame, start, Math.min(frame.length, start + BLE_CHUNK));
                boolean started;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    started = gatt.writeCharacteristic(writeCharacteristic, chunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
                } else {
                    writeCharacteristic.setValue(chunk);
                    started = gatt.writeCharacteristic(writeCharacteristic);
                }
                if (!started || !writeDone.tryAcquire(PrinterProtocol.CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    throw new IOException("BLE write failed");
                }
            }
        }

        synchronized void close() {
            closed = true;
            ready = false;
            printAck.countDown();
            writeDone.release();
            try {
                if (out != null) out.close();
                if (socket != null) {
                    socket.getInputStream().close();
                    socket.close();
                }
            } catch (IOException ignored) {
                // Closing anyway.
            }
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            synchronized (this) {
                if (gatt == null) gatt = g;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!g.discoverServices()) {
                    fail(REASON_CONNECT_FAILED);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                lost();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = device.bleServiceUUID == null ? null : g.getService(UUID.fromString(device.bleServiceUUID));
            BluetoothGattCharacteristic notify = null;
            if (service != null) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int props = c.getProperties();
                    if (writeCharacteristic == null && (props & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writeCharacteristic = c;
                    }
                    if (notify == null && (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notify = c;
                    }
                }
            }
            if (status != BluetoothGatt.GATT_SUCCESS || writeCharacteristic == null || notify == null || !g.setCharacteristicNotification(notify, true)) {
                fail(REASON_CONNECT_FAILED);
                return;
            }
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CCCD);
            if (descriptor == null) {
                becomeReady(REASON_CONNECTED_BLE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(descriptor);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                becomeReady(REASON_CONNECTED_BLE);
            } else {
                fail(REASON_CONNECT_FAILED);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            writeDone.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            received(value, value.length);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            received(value, value.length);
        }
    }
}
