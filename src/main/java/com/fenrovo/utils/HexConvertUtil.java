package com.fenrovo.utils;

import java.io.ByteArrayOutputStream;

public class HexConvertUtil {

    /**
     * Twelve digits yyMMddHHmmss to six BCD bytes: "24" gives 0x24.
     */
    public static byte[] timeToByte(String time) {
        byte[] bytes = new byte[time.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(time.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static byte[] byteMergerAll(byte[]... arrays) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            out.write(array, 0, array.length);
        }
        return out.toByteArray();
    }
}
