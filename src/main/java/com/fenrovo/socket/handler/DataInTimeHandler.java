/*
 * Sends each real-time frame to the web view as JSON, after BaseHandler has parsed the frame into
 * the shared ReceiveThread record.
 */
package com.fenrovo.socket.handler;

import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.fenrovo.socket.MessageTypes;
import com.fenrovo.socket.ReceiveThread;
import com.fenrovo.socket.entity.DataInTimeEntity;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import java.lang.reflect.Field;

/**
 * 实时数据处理器
 *
 */
public class DataInTimeHandler extends BaseHandler {

	public DataInTimeHandler(IWebview pWebview,String CallBackID){
		super(pWebview,CallBackID);
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			// super runs first so the record holds this frame's values. super swallows its own
			// parse errors, so a rejected frame still sends the previous values.
			super.handleMessage(msg);
			
			if(msg.what == MessageTypes.DATA_INTIME){
				//获取单例dataInTImeEntity
				Field field = ReceiveThread.class.getField("dataInTimeEntity");
				DataInTimeEntity dataInTimeEntity = (DataInTimeEntity) field.get(null);
				
				//标记为新数据
				dataInTimeEntity.isOld = false;
				JSUtil.execCallback(pWebview, CallBackID, JSON.toJSONString(dataInTimeEntity), JSUtil.OK,true);
			}
			
		} catch (Exception e) {
			JSUtil.execCallback(pWebview, CallBackID, "", JSUtil.ERROR,true);
			return;
		}

	}


}
