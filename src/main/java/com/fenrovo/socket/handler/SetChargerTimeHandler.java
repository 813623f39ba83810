/*
 * Listens to HEARTBEAT frames for a reply whose byte 35 equals UPDATE_TIME and, once its CRC
 * checks out, signals success to the caller's Handler with what=1. Frames of other types or with a
 * bad CRC are ignored with no reply. An exception, such as a frame shorter than 36 bytes, reports
 * what=0.
 */
package com.fenrovo.socket.handler;

import android.os.Handler;
import android.os.Message;

import com.fenrovo.socket.MessageTypes;
import com.fenrovo.utils.CRCUtil;

import io.dcloud.common.DHInterface.IWebview;

public class SetChargerTimeHandler extends BaseHandler {

    private Handler handler;

    public SetChargerTimeHandler(IWebview iWebview, String callback, Handler handler){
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
                    // 检查是否是通信接口板响应 没有状态位
                    if( buffer[35] == MessageTypes.UPDATE_TIME){
                        // The CRC is checked only after byte 35 matches, so frames answering other
                        // commands are skipped without it.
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
