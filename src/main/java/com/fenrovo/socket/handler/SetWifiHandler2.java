/*
 * Sends a Wi-Fi setting one packet per acknowledgement, reading and clearing SetWifiHandler's
 * static list rather than its own. Acks that pass the header, byte 9, CRC and byte 35 checks send
 * list element 1, then element 9. The ack after that clears the list and sets time to 0 without
 * reporting. Success is reported instead when a message with what 0x08, 0x52 or 0x09 arrives, as
 * what=1 with that code in arg1. Send failures and exceptions report what=0 and also set time to
 * 0.
 */
package com.fenrovo.socket.handler;

import android.os.Handler;
import android.os.Message;

import com.fenrovo.socket.MessageTypes;
import com.fenrovo.socket.SocketUtil;
import com.fenrovo.socket.entity.MessageEntity;
import com.fenrovo.utils.CRCUtil;

import io.dcloud.common.DHInterface.IWebview;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.util.ArrayList;

public class SetWifiHandler2 extends BaseHandler {

    private Handler handler;


    public static boolean setWifiGo=false;
    public static ArrayList list=null;
    public static int time=0;  // 0 1 2
    public static int errorTimes=0;
    public static int is08=0;
    public static long lastTime=0;

    public static void setList(ArrayList list) {
        SetWifiHandler2.list =list;
    }

    /**
     * Writes the static field through this, so the value is shared by every instance.
     */
    public void setErrorTimes(int errorTimes){
        this.errorTimes=errorTimes;
    }

    public void setLastTime(long lastTime){
        this.lastTime=lastTime;
    }

    private boolean status = false;

    public SetWifiHandler2(IWebview iWebview, String callback, Handler handler){
        super(iWebview,callback);
        this.handler=handler;
    }



    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        try {
            if (msg.what == MessageTypes.HEARTBEAT) {
                byte[] buffer = (byte[]) msg.obj;

                // 帧头不正确，直接返回
                if (buffer[0] != MessageTypes.BEGIN_WITH) {
                    System.out.println("帧不合法 废弃");
                    return;
                } else {
                    if (buffer[9] != MessageTypes.HEARTBEAT)
                        return;
                    if(!CRCUtil.compareCRC(buffer)){
                        return;
                    }
                   if(buffer[35]==MessageTypes.SET_WIFI_LIST){
                        // Pauses 20 ms on the handler's thread before answering.
                        Thread.sleep(20);
                       // The packets are taken from SetWifiHandler, so that class's list is the
                       // one that has to be filled for anything to be sent.
                       Class cls1 = SetWifiHandler.class;
                       // 获取 list 值
                       Field field = cls1.getField("list");
                       ArrayList list1 = (ArrayList) field.get(null);

                        // On the third ack, clearing list1 and setting time to 0 makes both send
                        // branches below skip, so nothing more is sent for this ack.
                        if(time==2){
                            Method setList = SetWifiHandler.class.getMethod("setList", ArrayList.class);
                            setList.invoke(MessageEntity.class,new Object[]{null});
                            time=0;
                            list1=null;
                        }else{
                            // 上个包正常回复 发下一个包
                        }

                        // Trace: the ack with time 0 sends element 1 and sets time to 1; the ack
                        // with time 1 sends element 9 and sets time to 2. The list needs at least
                        // 10 elements.
                        if(list1!=null && time<1){
                            byte[] bt=(byte[]) list1.get(time+1);
                            MessageEntity mes0x76 = new MessageEntity();
                            mes0x76.setMessageType(MessageTypes.SET_WIFI_LIST);
                            mes0x76.setChargerUID(SocketUtil.UID);
                            mes0x76.setMessageContent(bt);
                            try {
                                SocketUtil.sendMessage(mes0x76.build());
                                lastTime=System.currentTimeMillis();
                                time++;
                                errorTimes=0;
                            } catch (SocketException e) {
                                // Resetting time on a failed send makes the next ack start again
                                // from element 1.
                                time=0;
                                Message message=new Message();
                                message.what=0;
                                handler.sendMessage(message);
                                return;
                            }
                        }else if(time==1){
                            byte[] bt=(byte[]) list1.get(9);
                            MessageEntity mes0x76 = new MessageEntity();
                            mes0x76.setMessageType(MessageTypes.SET_WIFI_LIST);
                            mes0x76.setChargerUID(SocketUtil.UID);
                            mes0x76.setMessageContent(bt);
                            try {
                                SocketUtil.sendMessage(mes0x76.build());
                                lastTime=System.currentTimeMillis();
                                time++;
                                errorTimes=0;
                            } catch (SocketException e) {
                                time=0;
                                Message message=new Message();
                                message.what=0;
                                handler.sendMessage(message);
                                return;
                            }
                        }
                    }
                }

            }
            // Runs after the HEARTBEAT branch when that branch did not return. It copies the
            // incoming code into arg1 so the caller can tell these three apart.
            if (msg.what == 0x08 || msg.what == 0x52 || msg.what == 0x09) {
                Message message=new Message();
                message.what=1;
                message.arg1=msg.what;
                handler.sendMessage(message);
            }
        }catch (Exception e){
            // Any exception in either branch reports what=0 and sets time back to 0.
            time=0;
            Message message=new Message();
            message.what=0;
            handler.sendMessage(message);
        }
    }
}
