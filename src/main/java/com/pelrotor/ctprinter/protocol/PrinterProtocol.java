/*
 * Holds the printer protocol's fixed tables: command-type codes, timeouts, two-byte command lists,
 * and three keyed tables that pair a field name with an integer size. A static initializer fills
 * the three SparseArray tables from their key arrays and then sums each table's sizes into a
 * matching total, so the key arrays, the maps and the totals must stay in step. A lookup method
 * maps a model string to a two-element page size, with an unknown, empty or null model falling
 * back to a default.
 */
package com.pelrotor.ctprinter.protocol;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.AbstractMap;

/**
 * 打印机协议常量定义
 */
final class PrinterProtocol {
    // 命令类型
    protected static final byte TYPE_NONE = 0;
    /**
     * The first byte of every pair in the command tables below is one of these five values (1, 2,
     * 4, 5 or 6).
     */
    protected static final byte TYPE_BASIC = 1;
    protected static final byte TYPE_CONTROL = 2;
    protected static final byte TYPE_CONFIG = 4;
    protected static final byte TYPE_DATA = 5;
    protected static final byte TYPE_SYSTEM = 6;

    /**
     * 0x0100 is 256.
     */
    protected static final int BUFFER_SIZE = 0x0100;
    protected static final String[] PAIRING_PINS = {"0000", "1234"};

    // SPP UUID
    protected static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    /**
     * 20 seconds for scanning and 30 seconds for connecting, both in milliseconds.
     */
    protected static final long SCAN_TIMEOUT_MS = 20000L;
    protected static final long CONNECT_TIMEOUT_MS = 30000L;
    protected static final int RESPONSE_TIMEOUT_CODE = 0x17;
    protected static final int DEFAULT_RETRY_COUNT = 5;
    protected static final int INVALID_VALUE = -1;

    // USB 权限广播
    protected static final String USB_PERMISSION_ACTION = ".usb_permission_resp";

    /**
     * Each entry is a two-byte pair: a type byte from the TYPE_ constants, then a command byte.
     */
    protected static final byte[][] INIT_COMMANDS = {
            {2, 2}, {2, 3}, {2, 4}, {2, 0x11}, {2, 0x12}, {2, 0x13}
    };
    /**
     * The pair {1, -1} uses a negative literal, which is the byte with bit pattern 0xFF.
     */
    protected static final byte[][] STATUS_COMMANDS = {
            {5, 0x24}, {5, 0x22}, {5, 0x03}, {5, 0x02}, {1, 0x01}, {1, 0x16},
            {5, 0x2A}, {1, -1}, {1, 0x09}, {1, 0x10}, {1, 0x11}, {1, 0x14},
            {1, 0x05}, {1, 0x06}, {1, 0x08}, {1, 0x12}, {1, 0x13},
            {5, 0x29}, {5, 0x20}, {1, 0x15}
    };
    protected static final byte[][] CONFIG_COMMANDS = {
            {6, 0x02}, {4, 0x02}, {5, 0x35}, {5, 0x11}, {5, 0x07},
            {5, 0x02}, {5, 0x03}, {5, 0x12}, {5, 0x33}, {5, 0x06},
            {5, 0x34}, {6, 0x03}, {6, 0x04}, {5, 0x04}, {6, 0x08}
    };
    protected static final byte[][] QUERY_COMMANDS = {
            {5, 0x34}, {5, 0x11}, {5, 0x07}, {5, 0x12}, {5, 0x31}
    };
    /**
     * The (byte) casts are required because values above 0x7F do not fit a signed byte; 0x81 is
     * stored as -127 but keeps the same bit pattern.
     */
    protected static final byte[][] PROPERTY_COMMANDS = {
            {1, (byte) 0x81}, {5, (byte) 0x81}, {5, (byte) 0x82}, {5, (byte) 0x83},
            {5, (byte) 0x86}, {5, (byte) 0x87}, {5, (byte) 0x88},
            {5, (byte) 0x91}, {5, (byte) 0x92}, {5, (byte) 0x96}, {5, (byte) 0x97},
            {5, (byte) 0x99}, {5, (byte) 0xA1}, {5, (byte) 0xA5}, {5, (byte) 0xA6},
            {5, (byte) 0xA7}, {2, (byte) 0x82}
    };

    /**
     * These three tables are filled only by the static block below, and each maps a small key to a
     * name and an integer size. They are static and mutable, so a put anywhere would change them
     * for every caller.
     */
    protected static final SparseArray<AbstractMap.SimpleEntry<String, Integer>> DEVICE_PROPERTY_MAP = new SparseArray<>();
    protected static final SparseArray<AbstractMap.SimpleEntry<String, Integer>> SETTING_MAP = new SparseArray<>();
    protected static final SparseArray<AbstractMap.SimpleEntry<String, Integer>> INFO_MAP = new SparseArray<>();

    /**
     * The order of each key array sets the order the static block walks its map when summing.
     */
    protected static final byte[] DEVICE_PROPERTY_KEYS = {
            1, 2, 3, 4, 5, 6, 7, 8, 9
    };
    protected static final byte[] SETTING_KEYS = {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12
    };
    protected static final byte[] INFO_KEYS = {
            1, 2, 3, 4, 5
    };

    /**
     * Derived sums: devices 16+1+1+1+1+1+1+2+1 = 25, settings 4+1+1+1+1+2+1+1+1+1+1+4 = 19, info
     * 1+48+16+6+1 = 72.
     */
    protected static final int DEVICE_PROPERTY_TOTAL;
    protected static final int SETTING_TOTAL;
    protected static final int INFO_TOTAL;

    static {
        DEVICE_PROPERTY_MAP.put(DEVICE_PROPERTY_KEYS[0], new AbstractMap.SimpleEntry<String, Integer>("Model", 16));
        DEVICE_PROPERTY_MAP.put(DEVICE_PROPERTY_KEYS[1], new AbstractMap.SimpleEntry<String, Integer>("Dpi", 1));
        DEVICE_PROPERTY_MAP.put(DEVICE_PROPERTY_KEYS[2], new AbstractMap.SimpleEntry<String, Integer>("SupportCompress", 1));
        DEVICE_PROPERTY_MAP.put(DEVICE_PROPERTY_KEYS[3], new AbstractMap.SimpleEntry<String, Integer>("TwoColor", 1));
        DEVICE_PROPERTY_MAP.put(DEVICE_PROPERTY_KEYS[4], new AbstractMap.SimpleEntry<String, Integer>("DeviceCutter", 1));
        DEVICE_PROPERTY_MAP.put(DEVICE_PROPERTY_KEYS[5], new AbstractMap.SimpleEntry<String, Integer>("SupportCarbonDetection", 1));
        DEVICE_PROPERTY_MAP.put(DEVICE_PROPERTY_KEYS[6], new AbstractMap.SimpleEntry<String, Integer>("DevicePrintMaxWidthMM", 1));
        DEVICE_PROPERTY_MAP.put(DEVICE_PROPERTY_KEYS[7], new AbstractMap.SimpleEntry<String, Integer>("DevicePrintMaxHeightMM", 2));
        DEVICE_PROPERTY_MAP.put(DEVICE_PROPERTY_KEYS[8], new AbstractMap.SimpleEntry<String, Integer>("PrintAlignment", 1));

        SETTING_MAP.put(SETTING_KEYS[0], new AbstractMap.SimpleEntry<String, Integer>("FunctionStatus", 4));
        SETTING_MAP.put(SETTING_KEYS[1], new AbstractMap.SimpleEntry<String, Integer>("PaperType", 1));
        SETTING_MAP.put(SETTING_KEYS[2], new AbstractMap.SimpleEntry<String, Integer>("GapHeightMM", 1));
        SETTING_MAP.put(SETTING_KEYS[3], new AbstractMap.SimpleEntry<String, Integer>("FeedOffsetMM", 1));
        SETTING_MAP.put(SETTING_KEYS[4], new AbstractMap.SimpleEntry<String, Integer>("Density", 1));
        SETTING_MAP.put(SETTING_KEYS[5], new AbstractMap.SimpleEntry<String, Integer>("Speed", 2));
        SETTING_MAP.put(SETTING_KEYS[6], new AbstractMap.SimpleEntry<String, Integer>("Direction", 1));
        SETTING_MAP.put(SETTING_KEYS[7], new AbstractMap.SimpleEntry<String, Integer>("PrintOffsetYMM", 1));
        SETTING_MAP.put(SETTING_KEYS[8], new AbstractMap.SimpleEntry<String, Integer>("PrintOffsetXMM", 1));
        SETTING_MAP.put(SETTING_KEYS[9], new AbstractMap.SimpleEntry<String, Integer>("CalibrationMM", 1));
        SETTING_MAP.put(SETTING_KEYS[10], new AbstractMap.SimpleEntry<String, Integer>("AutoShutdown", 1));
        SETTING_MAP.put(SETTING_KEYS[11], new AbstractMap.SimpleEntry<String, Integer>("MemoryBufferIdle", 4));

        INFO_MAP.put(INFO_KEYS[0], new AbstractMap.SimpleEntry<String, Integer>("PrintMode", 1));
        INFO_MAP.put(INFO_KEYS[1], new AbstractMap.SimpleEntry<String, Integer>("SerialNumber", 48));
        INFO_MAP.put(INFO_KEYS[2], new AbstractMap.SimpleEntry<String, Integer>("FirmwareVersion", 16));
        INFO_MAP.put(INFO_KEYS[3], new AbstractMap.SimpleEntry<String, Integer>("HardwareVersion", 6));
        INFO_MAP.put(INFO_KEYS[4], new AbstractMap.SimpleEntry<String, Integer>("Battery", 1));

        // Each loop runs to the map's size and indexes the key array by position, so it depends on
        // keys being distinct. A repeated key would overwrite an entry, shrink the map and drop
        // the last key's size from the total. A key with no mapping would make get return null,
        // and unboxing it would throw during class initialization.
        int total = 0;
        for (int i = 0; i < DEVICE_PROPERTY_MAP.size(); i++) {
            total += DEVICE_PROPERTY_MAP.get(DEVICE_PROPERTY_KEYS[i]).getValue();
        }
        DEVICE_PROPERTY_TOTAL = total;

        total = 0;
        for (int i = 0; i < SETTING_MAP.size(); i++) {
            total += SETTING_MAP.get(SETTING_KEYS[i]).getValue();
        }
        SETTING_TOTAL = total;

        total = 0;
        for (int i = 0; i < INFO_MAP.size(); i++) {
            total += INFO_MAP.get(INFO_KEYS[i]).getValue();
        }
        INFO_TOTAL = total;
    }

    // 按型号返回页面尺寸
    protected static long[] getPageSizeForModel(String model) {
        // A switch on a null String throws NullPointerException, so null is turned into "" here.
        // Together with case "" and default, this sends empty or missing models to the default
        // size.
        if (TextUtils.isEmpty(model)) model = "";
        // Matching is exact and case-sensitive. For example, "K20F" gives {2048, 375}, while
        // "k20f" falls through to {1433, 350}.
        switch (model) {
            case "F18":
            case "K20F":
            case "CT230B":
                // A new array is built on each call, so a caller may change the one it receives
                // without affecting later results.
                return new long[]{2048, 375};
            case "0XFF":
                return new long[]{307, 180};
            case "CT320B":
            case "K30F":
                return new long[]{1433, 350};
            case "":
            default:
                return new long[]{1433, 350};
        }
    }
}
