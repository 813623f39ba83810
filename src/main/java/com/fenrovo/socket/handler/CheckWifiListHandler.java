/*
 * Turns a GET_WIFI_LIST reply frame into a yes/no signal on the caller's Handler: what=1 when the
 * frame carries a network name, what=0 when the name is empty or parsing throws. Frames whose
 * first byte is wrong or whose CRC fails are dropped with no message, so the caller hears nothing
 * for them.
 */
package com.fenrovo.socket.handler;

import android.os.Handler;
import android.os.Message;

import com.fenrovo.socket.MessageTypes;
import com.fenrovo.utils.CRCUtil;
import com.fenrovo.utils.HexConvert;

import io.dcloud.common.DHInterface.IWebview;

import java.util.ArrayList;

public class CheckWifiListHandler extends BaseHandler {

    private Handler handler;

    public static ArrayList result = null;
    public int times=0;
    public static void setResult(ArrayList result) {
        CheckWifiListHandler.result =result;
    }


    public CheckWifiListHandler(IWebview iWebview, String callback, Handler handler){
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
                   // Fields sit at fixed offsets: 25 bytes from 10, one byte at 35, a 32-byte name
                   // from 36 and a 32-byte password from 68. A frame shorter than 100 bytes makes
                   // arraycopy throw, which ends in what=0.
                   byte[] deviceNo = new byte[25];
                   System.arraycopy(buffer, 10, deviceNo, 0, 25);
                   byte[] No = new byte[1];
                   System.arraycopy(buffer, 35, No, 0, 1);
                   byte[] wifiName = new byte[32];
                   System.arraycopy(buffer, 36, wifiName, 0, 32);
                   byte[] wifiPassword = new byte[32];
                   System.arraycopy(buffer, 68, wifiPassword, 0, 32);


                   // The name counts as empty when its final byte, index 31, is zero; only
                   // otherwise is it hex-encoded and decoded back to text.
                   String wifi = wifiName[31] == 0 ? "" : HexConvert.convertHexToASCII(HexConvert.BinaryToHexString(wifiName));

                   Message message=new Message();
                    if(wifi.isEmpty()){
                        message.what=0;
                    }else {
                        message.what=1;
                    }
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
