package com.mi.dlabs.vr.sdk;

/**
 * Byte helpers for the sensor-box packets. Multi-byte fields are sent low byte first.
 */
public class DataTools {
    // sensor box vendor id / product id
    public static final int vid = 10007;
    public static final int pid = 4660;

    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    public static int twobyteToInt(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    public static int fourbyteToInt(byte[] buf, int off) {
        return (buf[off] & 0xFF) | ((buf[off + 1] & 0xFF) << 8)
                | ((buf[off + 2] & 0xFF) << 16) | ((buf[off + 3] & 0xFF) << 24);
    }

    public static float byte2float(byte[] buf, int off) {
        return Float.intBitsToFloat(fourbyteToInt(buf, off));
    }

    public static byte[] int2bytes(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
