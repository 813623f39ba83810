/*
 * Collects network entries from successive GET_WIFI_LIST reply frames into the static result list
 * and hands them to the caller's Handler. Each valid frame is parsed into at most one map with id,
 * wifiname and wifipwd. While this instance has seen two or fewer frames it asks the device for
 * the list again. On the second frame it sends what=1 with the accumulated list and sets result
 * back to null. A bad header or CRC drops the frame silently; any exception reports what=0.
 */
package com.fenrovo.socket.handler;

import android.os.Handler;
import android.os.Message;

import com.fenrovo.socket.MessageTypes;
import com.fenrovo.socket.SocketUtil;
import com.fenrovo.socket.entity.MessageEntity;
import com.fenrovo.utils.CRCUtil;
import com.fenrovo.utils.HexConvert;

import io.dcloud.common.DHInterface.IWebview;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class GetWifiHandler extends BaseHandler {

    private Handler handler;

    /**
     * Shared by every instance; it carries the first frame's entries until the second frame
     * arrives.
     */
    public static ArrayList result = null;
    public int times=0;
    public static void setResult(ArrayList result) {
        GetWifiHandler.result =result;
    }


    public GetWifiHandler(IWebview iWebview, String callback, Handler handler){
        super(iWebview,callback);
        this.handler=handler;
    }

    @Override
    public synchronized void handleMessage(Message msg) {
        super.handleMessage(msg);
       try {
           if (msg.what == MessageTypes.GET_WIFI_LIST) {
               byte[] buffer = (byte[]) msg.obj;
               // 帧头不正确，直接返回
               if (buffer[0] != MessageTypes.BEGIN_WITH) {
                   System.out.println("帧不合法 废弃");
                   return;
               } else {
                   boolean compareResult = CRCUtil.compareCRC(buffer);
                   if (!compareResult) {
                       System.out.println("CRC ERROR");
                       return;
                   }
                   byte[] deviceNo = new byte[25];
                   System.arraycopy(buffer, 10, deviceNo, 0, 25);
                   byte[] No = new byte[1];
                   System.arraycopy(buffer, 35, No, 0, 1);
                   byte[] wifiName = new byte[32];
                   System.arraycopy(buffer, 36, wifiName, 0, 32);
                   byte[] wifiPassword = new byte[32];
                   System.arraycopy(buffer, 68, wifiPassword, 0, 32);


                   HexConvert.bytestoASCII(deviceNo);
                   String wifi = wifiName[31] == 0 ? "" : HexConvert.convertHexToASCII(HexConvert.BinaryToHexString(wifiName));
                   String password = wifiPassword[31] == 0 ? "" : HexConvert.convertHexToASCII(HexConvert.BinaryToHexString(wifiPassword));

                   ArrayList arrayList=new ArrayList();
                   if(wifi!=""){
                       HashMap hashMap=new HashMap();
                       hashMap.put("id",String. valueOf(No[0]));
                       hashMap.put("wifiname",wifi);
                       hashMap.put("wifipwd",password);
                       arrayList.add(hashMap);
                   }
                    // times counts valid frames per instance, and this method only increments it.
                    // For example, frame 1 stores its entry in result and frame 2 appends to it
                    // and reports. A third frame only starts result again, since times is then 3.
                    times++;
                   if(times<=2){
                       // The follow-up request uses CALL_AND_RESPONSE with content {0,
                       // GET_WIFI_LIST} and goes out for frames 1 and 2.
                       MessageEntity mes0x75 = new MessageEntity();
                       mes0x75.setChargerUID(SocketUtil.UID);
                       mes0x75.setMessageType(MessageTypes.CALL_AND_RESPONSE);
                       mes0x75.setMessageContent(new byte[]{0,MessageTypes.GET_WIFI_LIST});
                       SocketUtil.sendMessage(mes0x75.build());
                   }

                    Class cls1 = GetWifiHandler.class;
                    // 获取 result 值
                    Field field = cls1.getField("result");
                    ArrayList datas = (ArrayList) field.get(null);

                    // 获取 setResult 方法
                    Method setResult = cls1.getMethod("setResult",ArrayList.class);

                    // datas is the shared list itself, so addAll changes result in place before
                    // setResult stores it again; invoke ignores its first argument because
                    // setResult is static.
                    if(datas!=null){
                        datas.addAll(arrayList);
                        setResult.invoke(ArrayList.class,datas);
                        if(times==2){
                            Message message=new Message();
                            // Wrapping null in an Object array passes one null argument; a bare
                            // null would be read as no arguments and the call would throw.
                            setResult.invoke(ArrayList.class,new Object[]{null});
                            message.what=1;
                            message.obj=datas;
                            handler.sendMessage(message);
                        }
                    }else{
                        setResult.invoke(ArrayList.class, arrayList);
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
