package com.prilemex.aiairclient.utils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Byte conversions for BLE frames. Multi-byte values are big-endian unless the name says
 * otherwise (toLH: low byte first).
 */
public class ArrayUtils {

    /** The unsigned value of one byte, 0-255. */
    public static int Byte2Int(byte b) {
        return b & 0xff;
    }

    /** The unsigned big-endian value of the bytes, e.g. 12 02 gives 0x1202. */
    public static int Byte2Int(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Only the last four bytes survive the shifts; no bytes gives 0.
            value = (value << 8) | Byte2Int(b);
        }
        return value;
    }

    /** The low len bytes of value, big-endian. */
    public static byte[] Int2Bytes(int value, int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            // Keep len within 1-4: Java takes shift counts modulo 32, so a fifth byte would repeat
            // the lowest.
            bytes[len - 1 - i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    /** The 4 bytes of value, little-endian. */
    public static byte[] toLH(int value) {
        // 0x12345678 gives 78 56 34 12.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] getSHA256Hash(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this should not run.
            throw new IllegalStateException(e);
        }
    }

    public static String byte2Hex(byte[] bytes) {
        return bytesToHex(bytes);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // A negative byte prints as its unsigned value, so -1 prints as FF.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /** The unsigned values of the bytes, for JS. */
    public static WritableArray bytesToWritableArray(byte[] bytes) {
        WritableArray array = Arguments.createArray();
        for (byte b : bytes) {
            // So 0xFF reaches JS as 255, not -1.
            array.pushInt(Byte2Int(b));
        }
        return array;
    }
}
