/*
 * Builds one outgoing frame. It holds the start byte, 2 length bytes, 4 serial bytes, 2 encrypt
 * bytes and the type at offset 9, then the charger UID and content, then a 2-byte CRC over all
 * bytes before it. Set the type and UID before calling build; serial and encrypt default to zeros.
 */
package com.fenrovo.socket.entity;

import com.fenrovo.socket.MessageTypes;
import com.fenrovo.utils.CRCUtil;
import com.fenrovo.utils.HexConvert;

public class MessageEntity {


    private byte beginWith = MessageTypes.BEGIN_WITH;
    /**
     * build overwrites this with the body length, so a value given to setContentLength is not
     * used.
     */
    private byte[] contentLength = {0x00, 0x00};  // default [0x00, 0x00]

    private byte[] chargerUID;

    private byte messageType;
    private byte[] serial = {0x00, 0x00, 0x00, 0x00};  // default [0x00, 0x00, 0x00, 0x00]
    private byte[] encrypt = {0x00, 0x00}; // default [0x00, 0x00]
    private byte[] messageContent;
    private byte[] crc;

    public void setMessageType(byte msgType) {
        this.messageType = msgType;
    }

    public void setChargerUID(byte[] uid) {
        this.chargerUID = uid;
    }


    public void setMessageContent(byte[] content) {
        this.messageContent = content;
    }

    public void setContentLength(byte[] contentLength) {
        this.contentLength = contentLength;
    }

    public void setSerial(byte[] serial) {
        this.serial = serial;
    }

    public void setEncrypt(byte[] encrypt) {
        this.encrypt = encrypt;
    }

    public byte[] build() {

        // 37 is 10 header bytes, the 25-byte UID and 2 CRC bytes; for example, 4 content bytes
        // give 41 bytes in all, a length field of 29, and the CRC at offsets 39 and 40.
        int totalLength = 37;  // 后面 内容长度默认 37 - 报文对象的总字节
        if (messageContent != null) {
            totalLength = totalLength + messageContent.length;
        }
        byte[] total = new byte[totalLength];

        total[0] = beginWith;
        total[9] = messageType;
        // serial
        System.arraycopy(serial, 0, total, 3, 4);
        // encrypt
        System.arraycopy(encrypt, 0, total, 7, 2);

        byte[] content = messageContent != null ? messageContent : new byte[0];
        // chargerUID
        byte[] body = new byte[chargerUID.length + content.length];
        // chargerUID must be exactly 25 bytes: a shorter one throws here, and a longer one makes
        // the body copy into total throw.
        System.arraycopy(chargerUID, 0, body, 0, 25);
        // message body
        System.arraycopy(content, 0, body, 25, content.length);

        contentLength = HexConvert.intToLowBytes(body.length);
        //content length
        System.arraycopy(contentLength, 0, total, 1, 2);

        System.arraycopy(body, 0, total, 10, body.length);

        byte[] checkPart = new byte[total.length - 2];
        System.arraycopy(total, 0, checkPart, 0, checkPart.length);
        crc = CRCUtil.calcCrc16(checkPart);
        //CRC
        System.arraycopy(crc, 0, total, total.length - 2, 2);

        return total;
    }

}
