/*
 * Watches HEARTBEAT frames for a SET_PROPERTIES reply at byte 35, verifies its CRC, and reports
 * what=1 only when byte 17 also equals 0x76. A reply with any other byte 17, a bad CRC or a bad
 * first byte produces no message at all; an exception reports what=0.
 */
package com.fenrovo.socket.handler;

import android.os.Handler;
import android.os.Message;

import com.fenrovo.socket.MessageTypes;
import com.fenrovo.utils.CRCUtil;

import io.dcloud.common.DHInterface.IWebview;

public class SetPropertiesHandler extends BaseHandler {

    /**
     * Public, so code outside the class can replace the Handler that receives the results.
     */
    public Handler handler;
    public SetPropertiesHandler(IWebview iWebview, String callback, Handler handler){
        super(iWebview,callback);
        this.handler=handler;
    }


    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        try {

            // Replies arrive under the HEARTBEAT message code; the command they answer is read
            // from byte 35.
            if (msg.what == MessageTypes.HEARTBEAT) {
                byte[] buffer = (byte[]) msg.obj;

                // 帧头不正确，直接返回
                if(buffer[0] != MessageTypes.BEGIN_WITH){
                    System.out.println("帧不合法 废弃");
                    return;
                }else{
                    // 检查是否是通信接口板响应 没有状态位
                    if(buffer[35]==MessageTypes.SET_PROPERTIES){
                        if(!CRCUtil.compareCRC(buffer)){
                            return;
                        }
                        // 检查设置是否成功
                        if(buffer[17]==0x76){
                            Message message=new Message();
                            message.what=1;
                            handler.sendMessage(message);
                        }
                    }
                }

            }
        } catch (Exception e) {
            Message message=new Message();
            message.what=0;
            handler.sendMessage(message);
        }
    }
}
