/*
 * Answers a Wi-Fi check by posting {"model":0} as what=1 to the caller's Handler whenever a
 * message with what 8 or 0x52 arrives, after BaseHandler's shared handling.
 */
package com.fenrovo.socket.handler;

import android.os.Handler;
import android.os.Message;

import com.fenrovo.utils.HexConvert;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public class GetCheckwifiHandler extends BaseHandler {

	 private Handler handler;

	    public GetCheckwifiHandler(IWebview pWebview,String CallBackID,Handler handler){
			super(pWebview,CallBackID);
			this.handler = handler;
	    }

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			try {			

				 // The cast runs for every message; an obj that is not a byte[] throws, and the
				 // catch posts what=0 to the caller.
				 byte[] chargerFrame = (byte[])msg.obj;
				 System.out.println("03帧:"+HexConvert.BinaryToHexString(chargerFrame));
				        
		
				
				// The reply is fixed; the frame's bytes are only logged, never read.
				if(msg.what==8 || msg.what==0x52){
					
					JSONObject obj = new JSONObject();
					obj.put("model",0);
					
					Message message = new Message();
					message.what = 1;
					message.obj = obj;
					handler.sendMessage(message);
				}
				
			} catch (Exception e) {
				Message message = new Message();
				message.what = 0;
				handler.sendMessage(message);
				return;
			}
		}
	
}
