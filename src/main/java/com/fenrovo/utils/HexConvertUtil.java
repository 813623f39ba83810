/*
 * Helpers for building frames: BCD time bytes, and byte arrays joined in order.
 */
package com.fenrovo.utils;

import java.io.ByteArrayOutputStream;

public class HexConvertUtil {

    /**
     * Twelve digits yyMMddHHmmss to six BCD bytes: "24" gives 0x24.
     */
    public static byte[] timeToByte(String time) {
        // "240923220000" gives 0x24 0x09 0x23 0x22 0x00 0x00; an odd last digit is dropped.
        return HexConvert.hexToBytes(time);
    }

    public static byte[] byteMergerAll(byte[]... arrays) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            out.write(array, 0, array.length);
        }
        return out.toByteArray();
    }
}
