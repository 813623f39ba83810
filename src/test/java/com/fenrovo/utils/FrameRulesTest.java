/*
 * Checks the frame rules the utility classes must keep by building frames and values and comparing
 * them against fixed bytes: the CRC, where MessageEntity.build places each field, BCD times,
 * unsigned two-byte numbers with the low byte first, and right-aligned 32-byte Wi-Fi fields.
 */
package com.fenrovo.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenrovo.socket.entity.MessageEntity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class FrameRulesTest {

    /**
     * 25 ASCII bytes, the width the layout test expects between offsets 10 and 35.
     */
    private static final byte[] UID = "FV2409230000000000000001A".getBytes(StandardCharsets.US_ASCII);

    /**
     * Fixes the UID so each test varies only the type and content.
     */
    private static byte[] frame(byte type, byte[] content) {
        MessageEntity entity = new MessageEntity();
        entity.setChargerUID(UID);
        entity.setMessageType(type);
        entity.setMessageContent(content);
        return entity.build();
    }

    @Test
    public void crcIsModbusLowByteFirstAndCoversTheWholeFrame() {
        // "123456789" is the usual CRC check string; its CRC-16/MODBUS is 0x4B37, so low byte
        // first it comes out as 0x37, 0x4B.
        assertArrayEquals(new byte[]{0x37, 0x4B}, CRCUtil.calcCrc16("123456789".getBytes(StandardCharsets.US_ASCII)));
        byte[] frame = frame((byte) 0x04, new byte[]{0x01, 0x75});
        assertTrue(CRCUtil.compareCRC(frame));
        // Changing only the start byte must fail the check, which shows the CRC covers the header
        // as well as the content.
        frame[0] = 0x69;
        assertFalse(CRCUtil.compareCRC(frame));
    }

    @Test
    public void frameLayout() {
        byte[] frame = frame((byte) 0x04, new byte[]{0x01, 0x75});
        // 39 = 10 header bytes + 25 UID bytes + 2 content bytes + 2 CRC bytes.
        assertEquals(39, frame.length);
        assertEquals(0x68, frame[0]);
        // 27 = 25 UID bytes + 2 content bytes.
        assertArrayEquals("length of UID and content, low byte first", new byte[]{27, 0}, Arrays.copyOfRange(frame, 1, 3));
        assertEquals(0x04, frame[9]);
        assertArrayEquals(UID, Arrays.copyOfRange(frame, 10, 35));
        assertArrayEquals(new byte[]{0x01, 0x75}, Arrays.copyOfRange(frame, 35, 37));
        assertEquals("FV2409230000000000000001A", HexConvert.bytestoASCII(Arrays.copyOfRange(frame, 10, 35)));
    }

    @Test
    public void bcdTimeBothWays() {
        byte[] bcd = HexConvertUtil.timeToByte("240923101530");
        assertArrayEquals(new byte[]{0x24, 0x09, 0x23, 0x10, 0x15, 0x30}, bcd);
        // The hex string of the BCD bytes already reads as the digits "240923101530", which
        // convertHexToTime must turn into this formatted time.
        assertEquals("2024-09-23 10:15:30", HexConvert.convertHexToTime(HexConvert.BinaryToHexString(bcd)));
    }

    @Test
    public void twoByteNumbersAreUnsignedLowByteFirst() {
        assertArrayEquals(new byte[]{0x23, 0x00}, HexConvert.intToLowBytes(35));
        assertEquals(2205, HexConvert.bytesToInt(HexConvert.intToLowBytes(2205)));
        // 0xFF, 0xFF must give 65535 rather than -1, so neither byte may be sign-extended.
        assertEquals(65535, HexConvert.bytesToInt(new byte[]{(byte) 0xFF, (byte) 0xFF}));
        // (byte) 200 is -56 in Java, so byteToInt has to mask it back to 200.
        assertEquals(200, HexConvert.byteToInt((byte) 200));
    }

    @Test
    public void wifiFieldsAreRightAlignedSoAnEmptyOneEndsInZero() {
        // "Home" must fill bytes 28 to 31, which leaves 'e' in the last byte and zeros before it.
        byte[] field = HexConvert.ASCIIto32Bytes("Home");
        assertEquals(32, field.length);
        assertEquals('e', field[31]);
        assertEquals(0, field[27]);
        assertEquals("Home", HexConvert.convertHexToASCII(HexConvert.BinaryToHexString(field)));
        // An empty value gives 32 zero bytes.
        assertArrayEquals(new byte[32], HexConvert.ASCIIto32Bytes(""));
    }
}
