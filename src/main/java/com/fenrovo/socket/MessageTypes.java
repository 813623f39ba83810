/*
 * Byte codes for the frame type at offset 9, which ReceiveThread copies into Message.what, plus
 * the frame start byte and two date patterns.
 */
package com.fenrovo.socket;

public class MessageTypes {

    /**
     * The cast is needed because byte is signed: 0x80 is stored as -128, so a handler switching on
     * what must match -128.
     */
    public static final byte WIFILISTS = (byte) 0x80;
    public static final byte WIFILISTS2 = 0x09;
    public static final byte WIFILISTS3 = 0x08;
    public static final byte WIFILISTS4 = 0x52;

    public static final byte HEARTBEAT = 0x03; // 心跳
    public static final byte LOGIN_AUTH = 0x01; // 请求登录
    public static final byte LOGIN_AUTH_RESPONSE = 0x02; // 返回登录授权
    public static final byte CALL_AND_RESPONSE = 0x04; // 呼叫子站


    public static final byte LOGIN_OUT = 0x7c; // 退出登录
    public static final byte GET_PROPERTIES = 0x71; // 获取充电桩配置

    public static final byte SET_PROPERTIES = 0x72; // 设置充电桩配置
    public static final byte ALERT = 0x78; // 告警

    public static final byte CHARGING_STRATEGY = 0x7B; // 有序充电策略
    public static final byte UPDATE_TIME = 0x7A; // 方式一 工作站校时

    public static final byte DATA_INTIME = 0x77; // 实时检测数据


    /**
     * SimpleDateFormat patterns; the second gives 12 digits with a two-digit year and no
     * separators.
     */
    public static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_YYMMDDHHMMSS = "yyMMddHHmmss";

    /**
     * Start byte of every frame, as MessageEntity builds it.
     */
    public static final byte BEGIN_WITH = 0x68;

    public static final byte GET_WIFI_LIST = 0x75; // 获取wifi列表
    public static final byte SET_WIFI_LIST = 0x76; // 设置wifi列表
}
