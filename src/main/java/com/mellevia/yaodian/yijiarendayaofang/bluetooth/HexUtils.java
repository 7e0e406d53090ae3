package com.mellevia.yaodian.yijiarendayaofang.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

public class HexUtils {
    private static final int[] PERMISSIONS = {
            BluetoothGattCharacteristic.PERMISSION_READ, BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED,
            BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM, BluetoothGattCharacteristic.PERMISSION_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED, BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM,
            BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED, BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM};
    private static final String[] PERMISSION_NAMES = {"READ", "READ_ENCRYPTED", "READ_ENCRYPTED_MITM", "WRITE",
            "WRITE_ENCRYPTED", "WRITE_ENCRYPTED_MITM", "WRITE_SIGNED", "WRITE_SIGNED_MITM"};
    private static final int[] PROPERTIES = {
            BluetoothGattCharacteristic.PROPERTY_BROADCAST, BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PROPERTY_INDICATE,
            BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE, BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS};
    private static final String[] PROPERTY_NAMES = {"BROADCAST", "READ", "WRITE_NO_RESPONSE", "WRITE",
            "NOTIFY", "INDICATE", "SIGNED_WRITE", "EXTENDED_PROPS"};

    /**
     * "0455AA03" -> {0x04, 0x55, 0xAA, 0x03}
     */
    public static byte[] getHexBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * {0x04, 0x55, 0xAA, 0x03} -> "0455aa03"; null for null
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    public static int hexToInt(String hex) {
        return Integer.parseInt(hex, 16);
    }

    /**
     * 测量进度里的心跳标志：01 有心跳
     */
    public static boolean hasHeartBeat(String hex) {
        return hexToInt(hex) == 1;
    }

    /**
     * 测量结果里的心跳标志：01 有心跳
     */
    public static boolean hasHeartRate(String hex) {
        return hasHeartBeat(hex);
    }

    public static String getCharPermission(int permission) {
        return bitsToText(permission, PERMISSIONS, PERMISSION_NAMES);
    }

    public static String getCharPropertie(int property) {
        return bitsToText(property, PROPERTIES, PROPERTY_NAMES);
    }

    public static String getDescPermission(int permission) {
        return bitsToText(permission, PERMISSIONS, PERMISSION_NAMES);
    }

    private static String bitsToText(int bits, int[] values, String[] names) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if ((bits & values[i]) != 0) {
                sb.append(sb.length() > 0 ? "|" : "").append(names[i]);
            }
        }
        return sb.length() > 0 ? sb.toString() : "NONE";
    }
}
