/*
 * Drives the send of a multi-packet Wi-Fi setting to the device, one packet per acknowledgement.
 * An ack is a HEARTBEAT frame whose byte 9 is HEARTBEAT, whose CRC passes and whose byte 35 is
 * SET_WIFI_LIST; each one triggers the next packet from the static list. Packets at indexes 1, 2
 * and 9 go out in turn, counted by time, and the ack after the last one sends what=1 and clears
 * list. A send failure or any other exception sends what=0. All progress is kept in static fields,
 * so every instance shares it.
 */
package com.fenrovo.socket.handler;

import android.os.Handler;
import android.os.Message;

import com.fenrovo.socket.MessageTypes;
import com.fenrovo.socket.SocketUtil;
import com.fenrovo.socket.entity.MessageEntity;
import com.fenrovo.utils.CRCUtil;

import io.dcloud.common.DHInterface.IWebview;

import java.lang.reflect.Method;
import java.net.SocketException;
import java.util.ArrayList;

public class SetWifiHandler extends BaseHandler {

    private Handler handler;


    public static boolean setWifiGo=false;
    public static ArrayList list=null;
    /**
     * Step counter shared by all instances: 0 to 2 select the next packet, and 3 means the last
     * packet was acknowledged; this method does not reset it.
     */
    public static int time=0;
    public static int errorTimes=0;
    public static long lastTime=0;

    public static void setList(ArrayList list) {
        SetWifiHandler.list =list;
    }

    /**
     * Though called on an instance, it writes the static field, so every instance sees the new
     * value.
     */
    public void setErrorTimes(int errorTimes){
        this.errorTimes=errorTimes;
    }

    public void setLastTime(long lastTime){
        this.lastTime=lastTime;
    }

    private boolean status = false;

    public SetWifiHandler(IWebview iWebview, String callback, Handler handler){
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
                        // Waits 20 ms on the handler's thread before replying with the next
                        // packet.
                        Thread.sleep(20);
                        ArrayList list1=(ArrayList)SetWifiHandler.class.getField("list").get(null);
                        // Checked before list is used, so completion is reported even if list has
                        // already been cleared.
                        if(time==3){
                            Message message=new Message();
                            message.what=1;
                            handler.sendMessage(message);
                           Method setList = SetWifiHandler.class.getMethod("setList", ArrayList.class);
                           setList.invoke(MessageEntity.class,new Object[]{null});
                           return;
                        }

                        // Example: acks with time 0 and 1 send elements 1 and 2; element 0 is
                        // never sent here. The list needs at least 10 elements, or get throws and
                        // the catch reports what=0.
                        if(list1!=null && time<2){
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
                                Message message=new Message();
                                message.what=0;
                                handler.sendMessage(message);
                                return;
                            }
                        }else if(time==2){
                            // The third packet is element 9; after it time is 3, and the next ack
                            // finishes the run.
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
                                Message message=new Message();
                                message.what=0;
                                handler.sendMessage(message);
                                return;
                            }
                        }
                    }
                }

            }
        }catch (Exception e){
            Message message=new Message();
            message.what=0;
            handler.sendMessage(message);
        }
    }
}
