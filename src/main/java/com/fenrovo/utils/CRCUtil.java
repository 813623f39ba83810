package com.fenrovo.utils;

/**
 * CRC-16/MODBUS over a frame, written low byte first.
 */
public class CRCUtil {

    /**
     * Gives the 2 CRC bytes of data, low byte first: "123456789" gives {0x37, 0x4B}.
     */
    public static byte[] calcCrc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return new byte[]{(byte) crc, (byte) (crc >>> 8)};
    }

    /**
     * True when the frame's last two bytes are the CRC of all the bytes before them.
     */
    public static boolean compareCRC(byte[] frame) {
        if (frame == null || frame.length < 2) {
            return false;
        }
        byte[] body = new byte[frame.length - 2];
        System.arraycopy(frame, 0, body, 0, body.length);
        byte[] crc = calcCrc16(body);
        return crc[0] == frame[frame.length - 2] && crc[1] == frame[frame.length - 1];
    }
}
