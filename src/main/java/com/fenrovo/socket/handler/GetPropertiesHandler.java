/*
 * Decodes a charger properties frame into a JSONObject of strings, acks the frame, and hands the
 * object to the caller's Handler as what=1. Only GET_PROPERTIES messages are processed, after
 * BaseHandler's shared handling. A wrong start byte or a CRC mismatch posts nothing, so the caller
 * gets no reply for that frame. Any exception, including a failed ack send, posts what=0 instead
 * of the result.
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

import org.json.JSONObject;

/**
 * 远程读取充电桩属性的处理器
 *
 */
public class GetPropertiesHandler extends BaseHandler {
	
    /**
     * The caller's Handler; it receives what=1 with the JSONObject, or what=0 with no obj on
     * failure.
     */
    private Handler handler;

    public GetPropertiesHandler(IWebview pWebview,String CallBackID,Handler handler){
		super(pWebview,CallBackID);
		this.handler = handler;
    }

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		try {
			// The properties frame's type is echoed in the ack. The frame must be at least 97
			// bytes long, since max current ends at offset 96. A shorter frame throws,
			// gets no ack, and the caller receives what=0.
			if(msg.what==MessageTypes.GET_PROPERTIES){
				byte[] returnFrame = (byte[]) msg.obj;
		        //起始符错误 废弃不要 
		        if(returnFrame[0]!=MessageTypes.BEGIN_WITH){
					System.out.println("帧不合法 废弃");
		        }else{
					//判断crc校验
					boolean crc = CRCUtil.compareCRC(returnFrame);
					if(crc){
						//charger_UID 25字节 offset 10
						byte[] UidBytes = new byte[25];
						// The UID sits at the same offset 10 as in the other frames and is reused
						// for the ack below.
						System.arraycopy(returnFrame, 10, UidBytes, 0, 25);
						
						//保留 3字节 offset 35
						byte[] reservedBytes1 = new byte[3];
						System.arraycopy(returnFrame, 35, reservedBytes1, 0, 3);
						
						//型号 1字节 offset 38
						byte[] modelBytes = new byte[1];
						// One-byte fields are read with byteToInt on their single byte, and
						// two-byte fields with bytesToInt.
						System.arraycopy(returnFrame, 38, modelBytes, 0, 1);
						
						//硬件版本 5字节 offset 39
						byte[] hardwareVersionBytes = new byte[5];
						System.arraycopy(returnFrame, 39, hardwareVersionBytes, 0, 5);
						
						//软件版本 5字节 offset 44
						byte[] softwareVersionBytes = new byte[5];
						System.arraycopy(returnFrame, 44, softwareVersionBytes, 0, 5);
						
						//生产日期 6字节 offset 49
						byte[] productionDateBytes = new byte[6];
						System.arraycopy(returnFrame, 49, productionDateBytes, 0, 6);
						
						//wifi名称 7字节 offset 55
						byte[] wifiNameBytes = new byte[7];
						// The Wi-Fi name and password occupy fixed 7-byte slots and are read as
						// ASCII, like the UID and both version strings.
						System.arraycopy(returnFrame, 55, wifiNameBytes, 0, 7);
						
						//wifi密码 7字节 offset 62
						byte[] wifiPasswordBytes = new byte[7];
						System.arraycopy(returnFrame, 62, wifiPasswordBytes, 0, 7);
						
						//过压使能 1字节 offset 69
						byte[] overvoltageEnableBytes = new byte[1];
						System.arraycopy(returnFrame, 69, overvoltageEnableBytes, 0, 1);
						
						//欠压使能 1字节 offset 70
						byte[] undervoltageEnableBytes = new byte[1];
						System.arraycopy(returnFrame, 70, undervoltageEnableBytes, 0, 1);
						
						//过流使能 1字节 offset 71
						byte[] overcurrentEnableBytes = new byte[1];
						System.arraycopy(returnFrame, 71, overcurrentEnableBytes, 0, 1);
						
						//漏电使能 1字节 offset 72
						byte[] leakageEnableBytes = new byte[1];
						System.arraycopy(returnFrame, 72, leakageEnableBytes, 0, 1);
						
						//温度值 各1字节 offset 73-76
						byte[] plugTempValueBytes = new byte[1];
						// These one-byte temperature values are passed on as read, without the
						// offset of 50 that the real-time frame's sensor readings get.
						System.arraycopy(returnFrame, 73, plugTempValueBytes, 0, 1);
						
						byte[] headTempValueBytes = new byte[1];
						System.arraycopy(returnFrame, 74, headTempValueBytes, 0, 1);
						
						byte[] shellTempValueBytes = new byte[1];
						System.arraycopy(returnFrame, 75, shellTempValueBytes, 0, 1);
						
						byte[] chargerTempValueBytes = new byte[1];
						System.arraycopy(returnFrame, 76, chargerTempValueBytes, 0, 1);
						
						//保留 2字节 offset 77
						byte[] reservedBytes2 = new byte[2];
						System.arraycopy(returnFrame, 77, reservedBytes2, 0, 2);
						
						//过压值 2字节 offset 79
						byte[] overvoltageValueBytes = new byte[2];
						System.arraycopy(returnFrame, 79, overvoltageValueBytes, 0, 2);
						
						//欠压值 2字节 offset 81
						byte[] undervoltageValueBytes = new byte[2];
						System.arraycopy(returnFrame, 81, undervoltageValueBytes, 0, 2);
						
						//过流值 2字节 offset 83
						byte[] overcurrentValueBytes = new byte[2];
						System.arraycopy(returnFrame, 83, overcurrentValueBytes, 0, 2);
						
						//漏电值 2字节 offset 85
						byte[] leakageValueBytes = new byte[2];
						System.arraycopy(returnFrame, 85, leakageValueBytes, 0, 2);
						
						//最高温度 各2字节 offset 87-94
						byte[] plugMaxTempBytes = new byte[2];
						System.arraycopy(returnFrame, 87, plugMaxTempBytes, 0, 2);
						
						byte[] headMaxTempBytes = new byte[2];
						System.arraycopy(returnFrame, 89, headMaxTempBytes, 0, 2);
						
						byte[] shellMaxTempBytes = new byte[2];
						System.arraycopy(returnFrame, 91, shellMaxTempBytes, 0, 2);
						
						byte[] chargerMaxTempBytes = new byte[2];
						System.arraycopy(returnFrame, 93, chargerMaxTempBytes, 0, 2);
						
						//最大电流 2字节 offset 95
						byte[] maxAmpereBytes = new byte[2];
						System.arraycopy(returnFrame, 95, maxAmpereBytes, 0, 2);
						
						String chargerUid = HexConvert.bytestoASCII(UidBytes);
						String model = String.valueOf(HexConvert.byteToInt(modelBytes[0]));
						String hardwareVersion = HexConvert.bytestoASCII(hardwareVersionBytes);
						String softwareVersion = HexConvert.bytestoASCII(softwareVersionBytes);
						// The production date goes through a hex string and convertHexToTime, as
						// the start time does in the real-time frame.
						String productionDate = HexConvert.convertHexToTime(HexConvert.BinaryToHexString(productionDateBytes));
						String wifiName = HexConvert.bytestoASCII(wifiNameBytes);
						String wifiPassword = HexConvert.bytestoASCII(wifiPasswordBytes);
						String overvoltageEnable = String.valueOf(HexConvert.byteToInt(overvoltageEnableBytes[0]));
						String undervoltageEnable = String.valueOf(HexConvert.byteToInt(undervoltageEnableBytes[0]));
						String overcurrentEnable = String.valueOf(HexConvert.byteToInt(overcurrentEnableBytes[0]));
						String leakageEnable = String.valueOf(HexConvert.byteToInt(leakageEnableBytes[0]));
						String plugMaxTemp = String.valueOf(HexConvert.bytesToInt(plugMaxTempBytes));
						String headMaxTemp = String.valueOf(HexConvert.bytesToInt(headMaxTempBytes));
						String shellMaxTemp = String.valueOf(HexConvert.bytesToInt(shellMaxTempBytes));
						String chargerMaxTemp = String.valueOf(HexConvert.bytesToInt(chargerMaxTempBytes));
						String overvoltageValue = String.valueOf(HexConvert.bytesToInt(overvoltageValueBytes));
						String undervoltageValue = String.valueOf(HexConvert.bytesToInt(undervoltageValueBytes));
						String overcurrentValue = String.valueOf(HexConvert.bytesToInt(overcurrentValueBytes));
						String leakageValue = String.valueOf(HexConvert.bytesToInt(leakageValueBytes));
						String plugTempValue = String.valueOf(HexConvert.byteToInt(plugTempValueBytes[0]));
						String headTempValue = String.valueOf(HexConvert.byteToInt(headTempValueBytes[0]));
						String shellTempValue = String.valueOf(HexConvert.byteToInt(shellTempValueBytes[0]));
						String chargerTempValue = String.valueOf(HexConvert.byteToInt(chargerTempValueBytes[0]));
						String maxAmpere = String.valueOf(HexConvert.bytesToInt(maxAmpereBytes));
						
						// Every value is put as a string, so a JavaScript consumer gets numeric
						// fields such as "16" rather than 16.
						JSONObject obj = new JSONObject();
						obj.put("chargerUid", chargerUid);
						obj.put("model", model);
						obj.put("hardwareVersion", hardwareVersion);
						obj.put("softwareVersion", softwareVersion);
						obj.put("productionDate", productionDate);
						obj.put("wifiName", wifiName);
						obj.put("wifiPassword", wifiPassword);
						obj.put("overcurrentEnable", overcurrentEnable);
						obj.put("overvoltageEnable", overvoltageEnable);
						obj.put("undervoltageEnable", undervoltageEnable);
						obj.put("leakageEnable", leakageEnable);
						obj.put("plugMaxTemp", plugMaxTemp);
						obj.put("headMaxTemp", headMaxTemp);
						obj.put("shellMaxTemp", shellMaxTemp);
						obj.put("chargerMaxTemp", chargerMaxTemp);
						obj.put("overvoltageValue", overvoltageValue);
						obj.put("undervoltageValue", undervoltageValue);
						obj.put("overcurrentValue", overcurrentValue);
						obj.put("leakageValue", leakageValue);
						obj.put("plugTempValue", plugTempValue);
						obj.put("headTempValue", headTempValue);
						obj.put("shellTempValue", shellTempValue);
						obj.put("chargerTempValue", chargerTempValue);
						obj.put("maxAmpere", maxAmpere);
						
						//回复确认
						MessageEntity messageEntity = new MessageEntity();
						messageEntity.setMessageType(MessageTypes.CALL_AND_RESPONSE);
						messageEntity.setChargerUID(UidBytes);
						messageEntity.setMessageContent(new byte[]{0x00, MessageTypes.GET_PROPERTIES});
						SocketUtil.sendMessage(messageEntity.build());
						
						// what=1 is posted only after the ack is sent; if the send throws, the
						// caller gets what=0 and the parsed object is dropped.
						Message message = new Message();
						message.what = 1;
						message.obj = obj;
						handler.sendMessage(message);
					}
		        	
		        }
			}
			
		} catch (Exception e) {
			// The failure message carries no obj, so the caller can only tell that the read
			// failed, not why.
			Message message = new Message();
			message.what = 0;
			handler.sendMessage(message);
			return;
		}
	}
	
}
