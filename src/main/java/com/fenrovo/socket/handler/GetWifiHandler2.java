/*
 * Parses a single GET_WIFI_LIST reply frame and reports it at once to the caller's Handler as
 * what=1. message.obj holds a list of zero or one map of id, wifiname and wifipwd. No follow-up
 * request is sent, and result is null again when the call ends. Frames with a bad first byte or
 * CRC are dropped with no reply; exceptions, such as a frame shorter than 100 bytes, report
 * what=0.
 */
package com.fenrovo.socket.handler;

import android.os.Handler;
import android.os.Message;

import com.fenrovo.socket.MessageTypes;
import com.fenrovo.utils.CRCUtil;
import com.fenrovo.utils.HexConvert;

import io.dcloud.common.DHInterface.IWebview;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class GetWifiHandler2 extends BaseHandler {

    private Handler handler;

    public static ArrayList result = null;
    public int times=0;
    public static void setResult(ArrayList result) {
        GetWifiHandler2.result =result;
    }


    public GetWifiHandler2(IWebview iWebview, String callback, Handler handler){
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
                   // Name and password are each treated as empty when their byte 31 is zero,
                   // otherwise decoded from hex. A name read as empty this way adds no entry, but
                   // what=1 is still sent with the empty list.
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
                    Class cls1 = GetWifiHandler2.class;

                    // 获取 setResult 方法
                    Method setResult = cls1.getMethod("setResult",ArrayList.class);

                    // result is set to this frame's list and then straight back to null. invoke
                    // ignores ArrayList.class because setResult is static, and new Object[]{null}
                    // passes one null argument.
                    setResult.invoke(ArrayList.class, arrayList);

                    Message message=new Message();
                    setResult.invoke(ArrayList.class,new Object[]{null});
                    message.what=1;
                    message.obj=arrayList;
                    handler.sendMessage(message);


               }
           }
       }catch (Exception e){
            Message message=new Message();
            message.what=0;
            handler.sendMessage(message);
       }
    }
}
