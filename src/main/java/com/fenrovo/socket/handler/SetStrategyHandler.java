/*
 * Waits among HEARTBEAT frames for the reply whose byte 35 equals CHARGING_STRATEGY and, if its
 * CRC matches, sends what=1 to the caller's Handler. Other frames and CRC failures pass silently,
 * so a missing reply shows up only as no message. Any exception, such as a frame under 36 bytes,
 * sends what=0.
 */
package com.fenrovo.socket.handler;

import android.os.Handler;
import android.os.Message;

import com.fenrovo.socket.MessageTypes;
import com.fenrovo.utils.CRCUtil;

import io.dcloud.common.DHInterface.IWebview;

public class SetStrategyHandler extends BaseHandler {

    private Handler handler;

    public SetStrategyHandler(IWebview iWebview, String callback, Handler handler){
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
                if(buffer[0] != MessageTypes.BEGIN_WITH){
                    System.out.println("帧不合法 废弃");
                    return;
                }else{
                    // 正常响应回复
                    if( buffer[35] == MessageTypes.CHARGING_STRATEGY){
                        // The CRC runs only on frames already matched at byte 35.
                        if(!CRCUtil.compareCRC(buffer)){
                            return;
                        }
                        Message message=new Message();
                        message.what=1;
                        handler.sendMessage(message);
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
