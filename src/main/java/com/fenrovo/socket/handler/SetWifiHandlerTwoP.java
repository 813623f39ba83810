/*
 * Sends a two-packet Wi-Fi setting from SetWifiHandler's static list, one packet per
 * acknowledgement, and reports completion itself. A HEARTBEAT frame passing the first-byte, byte 9
 * and CRC checks, with byte 35 equal to SET_WIFI_LIST, advances the step kept in time. Element 1
 * goes out first and element 9 second; the following ack sends what=1, clears that list and sets
 * time back to 0. Send failures and any exception send what=0 and set time to 0, so the next
 * attempt starts over.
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

public class SetWifiHandlerTwoP extends BaseHandler {

    private Handler handler;


    public static boolean setWifiGo=false;
    public static ArrayList list=null;
    /**
     * Step shared by every instance: 0 and 1 choose the next packet, and 2 means both were
     * acknowledged.
     */
    public static int time=0;
    public static int errorTimes=0;
    public static long lastTime=0;

    public static void setList(ArrayList list) {
        SetWifiHandlerTwoP.list =list;
    }

    /**
     * Assigns the static field through this, so all instances see it.
     */
    public void setErrorTimes(int errorTimes){
        this.errorTimes=errorTimes;
    }

    public void setLastTime(long lastTime){
        this.lastTime=lastTime;
    }

    private boolean status = false;

    public SetWifiHandlerTwoP(IWebview iWebview, String callback, Handler handler){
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
                        // Waits 20 ms on the handler's thread before the next packet is built.
                        Thread.sleep(20);
                       // The packets come from SetWifiHandler's list, which must hold at least 10
                       // elements because indexes 1 and 9 are read.
                       Class cls1 = SetWifiHandler.class;
                       // 获取 list 值
                       Field field = cls1.getField("list");
                       ArrayList list1 = (ArrayList) field.get(null);

                        // Setting time to 0 before returning lets a later run start again from
                        // element 1.
                        if(time==2){
                            Message message=new Message();
                            message.what=1;
                            handler.sendMessage(message);
                            Method setList = SetWifiHandler.class.getMethod("setList", ArrayList.class);
                            setList.invoke(MessageEntity.class,new Object[]{null});
                            time=0;
                            return;
                        }

                        // Example: the ack with time 0 sends element 1 and sets time to 1; the ack
                        // with time 1 sends element 9 and sets time to 2.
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
                                // Resetting time after a failed send means the next ack restarts
                                // with element 1.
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
        }catch (Exception e){
            // A failure anywhere also rewinds time to 0.
            time=0;
            Message message=new Message();
            message.what=0;
            handler.sendMessage(message);
        }
    }
}
