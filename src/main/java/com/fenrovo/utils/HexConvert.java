package com.fenrovo.utils;

import java.nio.charset.StandardCharsets;

/**
 * Byte and text conversions of the charger's frames. Numbers of two bytes are unsigned, low byte
 * first.
 */
public class HexConvert {

    /**
     * Two upper-case hex digits a byte, no separators.
     */
    public static String BinaryToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The bytes as text, zero bytes left out.
     */
    public static String bytestoASCII(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (b != 0) {
                sb.append((char) (b & 0xFF));
            }
        }
        return sb.toString();
    }

    /**
     * Hex text, two digits a byte, as text, zero bytes left out.
     */
    public static String convertHexToASCII(String hex) {
        return bytestoASCII(hexToBytes(hex));
    }

    /**
     * Hex text, two digits a byte, as bytes: "24" gives 0x24.
     */
    static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Two bytes, low byte first, unsigned.
     */
    public static int bytesToInt(byte[] bytes) {
        return (bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8;
    }

    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Two bytes, low byte first: 35 gives {0x23, 0x00}.
     */
    public static byte[] intToLowBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >>> 8)};
    }

    /**
     * Twelve hex digits of six BCD bytes yyMMddHHmmss to "20yy-MM-dd HH:mm:ss".
     */
    public static String convertHexToTime(String hex) {
        return "20" + hex.substring(0, 2) + "-" + hex.substring(2, 4) + "-" + hex.substring(4, 6) + " "
                + hex.substring(6, 8) + ":" + hex.substring(8, 10) + ":" + hex.substring(10, 12);
    }

    /**
     * A 32-byte field with the text's bytes at its end and zeros in front, since a field whose
     * last byte is 0 reads as empty. Text of 32 bytes or more is given as its bytes.
     */
    public static byte[] ASCIIto32Bytes(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length >= 32) {
            return bytes;
        }
        byte[] field = new byte[32];
        System.arraycopy(bytes, 0, field, 32 - bytes.length, bytes.length);
        return field;
    }
}
