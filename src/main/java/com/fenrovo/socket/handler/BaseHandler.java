/*
 * Turns charger frames that arrive as Android Messages into web view callbacks, system
 * notifications, updates to shared state, and acknowledgements. handleMessage dispatches on
 * msg.what. Alerts reset the shared real-time record's status and go to handleAlert, real-time
 * frames go to handleDataInTime, heartbeats are answered, and what=0 reports "offline" to the
 * callback. The real-time record lives in a static field of ReceiveThread that is reached by
 * reflection; it is read, changed in place and written back through setDataInTimeEntity. Before an
 * alert or real-time frame is acknowledged through SocketUtil.sendMessage, it must start with
 * BEGIN_WITH and pass CRCUtil.compareCRC, and the ack carries the UID taken from the frame.
 */
package com.fenrovo.socket.handler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import com.fenrovo.R;
import com.fenrovo.socket.MessageTypes;
import com.fenrovo.socket.ReceiveThread;
import com.fenrovo.socket.SocketUtil;
import com.fenrovo.socket.entity.AlertEntity;
import com.fenrovo.socket.entity.DataInTimeEntity;
import com.fenrovo.socket.entity.MessageEntity;
import com.fenrovo.utils.CRCUtil;
import com.fenrovo.utils.HexConvert;
import com.fenrovo.utils.InitLanguage;
import com.fenrovo.utils.TimeUtils;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

/**
 * 通用 handler  用于处理固定的数据帧
 *
 */
public abstract class BaseHandler extends Handler {

	/**
	 * Web view and callback id used by every JSUtil.execCallback here and in the subclasses; the
	 * constructor sets both once.
	 */
	public IWebview pWebview;
	public String CallBackID;
	
	
	
	
	public BaseHandler(IWebview pWebview,String CallBackID) {
		this.pWebview = pWebview;
		this.CallBackID = CallBackID;
	}


	/**
	 * Each code is tested with its own if rather than else-if. Subclasses call super first, so
	 * this shared handling runs before their own.
	 */
	@Override
	public void handleMessage(Message msg) {
		if(msg.what==MessageTypes.ALERT){
			//处理 即时报文  状态置 0
			try {
				// The record is a static field read with a null receiver, so all handlers share
				// one instance. Its status is set to "0" before the alert is handled. A reflection
				// failure is only printed, so handleAlert still runs.
				Field field = ReceiveThread.class.getField("dataInTimeEntity");
				
				DataInTimeEntity dataInTimeEntity = (DataInTimeEntity) field.get(null);
				dataInTimeEntity.setStatus("0");			
				
				// The changed record is handed back through ReceiveThread's setter rather than
				// left only in the field.
				Method method = ReceiveThread.class.getMethod("setDataInTimeEntity", DataInTimeEntity.class);
				method.invoke(DataInTimeEntity.class, dataInTimeEntity);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			handleAlert(msg);
		}
		
		//处理 实时报文   0x77
		if(msg.what == MessageTypes.DATA_INTIME){
			handleDataInTime(msg);
		}
	
		
		if(msg.what == MessageTypes.HEARTBEAT){
			
			// A heartbeat is answered only when its CRC matches and byte 35 is zero. The ack
			// reuses SocketUtil.UID, which ConnectHandler fills after login, and its content is
			// 0x00 followed by the heartbeat type.
			byte[] chargerFrame = (byte[])msg.obj;
			//判断crc校验
			boolean crc = CRCUtil.compareCRC(chargerFrame);
			if(crc && chargerFrame[35] == 0){
				
				MessageEntity messageEntity = new MessageEntity();
				messageEntity.setChargerUID(SocketUtil.UID);
				messageEntity.setMessageType(MessageTypes.CALL_AND_RESPONSE);
				messageEntity.setMessageContent(new byte[]{0x00,MessageTypes.HEARTBEAT});
				try {
					SocketUtil.sendMessage(messageEntity.build());
					
				} catch (Exception e) {
					// A failed send reports "offline" with keepCallback false, and the return
					// skips the what=0 check below.
					JSUtil.execCallback(pWebview, CallBackID, "offline", JSUtil.ERROR, false);
					return;
				}
			}
			
		}
		
		
		//如果超时或者网络故障 
		if(msg.what==0){
			// what=0 carries no frame; it only tells the web view that the link is gone.
			JSUtil.execCallback(pWebview, CallBackID, "offline", JSUtil.ERROR, false);
		}
	}
	
	/*
	 * error提醒
	 */
	public void handleAlert(Message msg){
		// The alert frame shares the real-time layout up to the UID: 25 bytes at offset 10, then 2
		// bytes at 35, and the 2-byte alert code at 37. A wrong start byte or a CRC mismatch
		// produces neither a notification nor an ack.
		byte[] returnFrame = (byte[]) msg.obj;
		if(returnFrame[0]!=MessageTypes.BEGIN_WITH){
			System.out.println("帧不合法 废弃");
		}else{
			try {
				Context context = pWebview.getContext();
				boolean crc = CRCUtil.compareCRC(returnFrame);
				if(crc){
					
					byte[] UidBytes = new byte[25];
					System.arraycopy(returnFrame, 10, UidBytes, 0, 25);
					
					byte[] messageTimeBytes = new byte[2];
					System.arraycopy(returnFrame, 35, messageTimeBytes, 0, 2);
					
					byte[] codeBytes = new byte[2];
					System.arraycopy(returnFrame, 37, codeBytes, 0, 2);
					int code= HexConvert.bytesToInt(codeBytes);
					
					NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

					// The locale is read from a static field of InitLanguage by reflection; it
					// picks the language of both the title and the AlertEntity text for this code.
					Object local = InitLanguage.class.getField("locale").get(null);
					
					String locale = local.toString();
					Notification notification;
					// From Android O on, a notification needs a channel, so the channel is created
					// before every alert. Only this branch attaches a content intent.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
						  //只在Android O之上需要渠道，先创建notification的通知渠道
						  		String channelId = "fenrovo";
				                String channelName = "alert";
				                int importance = NotificationManager.IMPORTANCE_DEFAULT;
				                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
				                manager.createNotificationChannel(notificationChannel);
				        String text = new AlertEntity(code, locale).getContent();
				        builder.setContentTitle(InitLanguage.getTitle(locale))
						.setContentText(text)
						.setWhen(System.currentTimeMillis())
						.setPriority(Notification.PRIORITY_DEFAULT)
						.setOngoing(false)
				        .setDefaults(Notification.DEFAULT_VIBRATE)
				        .setSmallIcon(R.drawable.push_small)
				        .setChannelId(channelId);
						// The intent targets the context's own class, so tapping the notification
						// reopens that screen; the request code and flags are both 0.
						Intent intent = new Intent(context,context.getClass());
						PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
						builder.setContentIntent(mPendingIntent);
				        notification = builder.build();

					} else {
						notification = builder.setContentTitle(InitLanguage.getTitle(locale))
						.setContentText(new AlertEntity(code, locale).getContent())
						.setWhen(System.currentTimeMillis())
						.setPriority(Notification.PRIORITY_DEFAULT)
						.setOngoing(false)
				        .setDefaults(Notification.DEFAULT_VIBRATE)
				        .setSmallIcon(R.drawable.push_small)
				        .build();
						
					}
					 	
					
					
					// Auto-cancel removes the notification when it is tapped. The random id lies
					// in 0..9998, so successive alerts show as separate notifications unless two
					// draws happen to match.
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					manager.notify(new Random().nextInt(9999), notification);

					
			        //回复确认
			        MessageEntity messageEntity = new MessageEntity();
			        // The ack is sent only after the notification is posted. Any exception before
			        // this point, such as one from reflection or AlertEntity, skips the ack.
			        messageEntity.setChargerUID(UidBytes);
			        messageEntity.setMessageType(MessageTypes.CALL_AND_RESPONSE);
			        messageEntity.setMessageContent(new byte[]{0x00, MessageTypes.ALERT});
			        SocketUtil.sendMessage(messageEntity.build());
					
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
	}
	
	
	
	
	/**
	 * Parses a real-time frame into the shared ReceiveThread record, writes the record back, and
	 * then acks the frame. Every failure is printed and swallowed, so callers such as
	 * DataInTimeHandler cannot tell whether the record changed.
	 */
	public void handleDataInTime(Message msg){
		try {

			// msg.what is checked again, so calling this method with any other type does nothing.
			if(msg.what==MessageTypes.DATA_INTIME){
		        byte[] returnFrame = (byte[]) msg.obj;
		        //起始符错误 废弃不要 
		        if(returnFrame[0]!=MessageTypes.BEGIN_WITH){
					System.out.println("帧不合法 废弃");
		        }else{
					//判断crc校验
					boolean crc = CRCUtil.compareCRC(returnFrame);
					if(crc){
						
						//charger_UID 25字节	offset 10	0-25
						byte[] UidBytes = new byte[25];
						// Every field is copied from a fixed offset, and the last one ends at byte
						// 92, so the frame must be at least 93 bytes. A shorter frame throws
						// inside the try, and the record and the ack are both left untouched.
						System.arraycopy(returnFrame, 10, UidBytes, 0, 25);
						
						//设备状态 2字节	offset 35 0-1 
						byte[] statusBytes = new byte[2];
						System.arraycopy(returnFrame, 35, statusBytes, 0, 2);
						
						//枪线UID	8字节 offset 37 0-7
						byte[] gunUidBytes = new byte[8];
						System.arraycopy(returnFrame, 37, gunUidBytes, 0, 8);
						
						//充电开始时间	6字节 offset45 0-5
						byte[] startTimeBytes = new byte[6];
						System.arraycopy(returnFrame, 45, startTimeBytes, 0, 6);
						
						//充电结束时间	6字节 offset51 0-5
						byte[] endTimeBytes = new byte[6];
						System.arraycopy(returnFrame, 51, endTimeBytes, 0, 6);
						
						//状态字 2字节 offset 57 0-1
						byte[] statusFlagBytes = new byte[2];
						System.arraycopy(returnFrame, 57, statusFlagBytes, 0, 2);
						
						//额定电缆电流  2字节	offset59 0-1
						byte[] maxCurrentBytes = new byte[2];
						System.arraycopy(returnFrame, 59, maxCurrentBytes, 0, 2);
						
						//设置电流  2字节	offset61 0-1
						byte[] setCurrentBytes = new byte[2];
						System.arraycopy(returnFrame, 61, setCurrentBytes, 0, 2);
						
						//充电电流  2字节  offset 63 0-1
						byte[] chargingCurrentBytes = new byte[2];
						System.arraycopy(returnFrame, 63, chargingCurrentBytes, 0, 2);
						
						//PWM占空比  2字节	offset 65
						byte[] pwmBytes = new byte[2];
						System.arraycopy(returnFrame, 65, pwmBytes, 0, 2);
						
						//CP电压  2字节	offset 67
						byte[] cpBytes = new byte[2];
						System.arraycopy(returnFrame, 67, cpBytes, 0, 2);
						
						//当前电压  2字节  offset 69  0-1
						byte[] voltageBytes = new byte[2];
						System.arraycopy(returnFrame, 69, voltageBytes, 0, 2);
						
						//当前电流  2字节  offset 71  0-1
						byte[] currentBytes = new byte[2];
						System.arraycopy(returnFrame, 71, currentBytes, 0, 2);
						
						//当前功率  2字节  offset 73  0-1
						byte[] powerBytes = new byte[2];
						System.arraycopy(returnFrame, 73, powerBytes, 0, 2);
						
						//有功电量  2字节  offset 75 0-1
						byte[] effectiveBytes = new byte[2];
						System.arraycopy(returnFrame, 75, effectiveBytes, 0, 2);
						
						//总充电时间  2字节 offset 77  0-1
						byte[] totalTimeBytes = new byte[2];
						System.arraycopy(returnFrame, 77, totalTimeBytes, 0, 2);
						
						//充电温度传感器1对应的温度值  2字节 offset 79  0-1
						byte[] sensor1Bytes = new byte[2];
						System.arraycopy(returnFrame, 79, sensor1Bytes, 0, 2);
						
						//充电温度传感器2对应的温度值  2字节 offset 81  0-1
						byte[] sensor2Bytes = new byte[2];
						System.arraycopy(returnFrame, 81, sensor2Bytes, 0, 2);
						
						//充电温度传感器3对应的温度值  2字节 offset 83  0-1
						byte[] sensor3Bytes = new byte[2];
						System.arraycopy(returnFrame, 83, sensor3Bytes, 0, 2);
						
						//保留 2字节   offset  85
						byte[] reservedBytes = new byte[2];
						System.arraycopy(returnFrame, 85, reservedBytes, 0, 2);
						
						//current_time  6字节  offset 87
						byte[] currentTimeBytes = new byte[6];
						System.arraycopy(returnFrame, 87, currentTimeBytes, 0, 6);
						String currentTime = "";
						// Builds "20YY-MM-DD hh:mm:ss" from the six bytes, each printed in decimal
						// and padded to two digits; for example byte 7 becomes "07", and the first
						// byte gets "20" in front of it.
						for(int i=0;i<currentTimeBytes.length;i++){
							String temp = String.valueOf(currentTimeBytes[i]);
							if(temp.length()==1)
								temp = "0"+temp;
							switch (i){
								case 0:
									currentTime = "20"+temp+"-";
									break;
								case 1:
									currentTime += temp+"-";
									break;
								case 2:
									currentTime += temp+" ";
									break;
								case 3:
									currentTime += temp+":";
									break;
					            case 4:
					            	currentTime += temp+":";
					                break;
					            case 5:
					            	currentTime += temp;
					                break;
							}
							
						}
						
						String chargerUid = HexConvert.bytestoASCII(UidBytes);
						String status = String.valueOf(HexConvert.bytesToInt(statusBytes));
						
						// The start and end times go through a hex string and convertHexToTime,
						// unlike the current time above, which uses the byte values directly.
						String hex = HexConvert.BinaryToHexString(startTimeBytes);
						String startTimeString = HexConvert.convertHexToTime(hex);
						
						hex = HexConvert.BinaryToHexString(endTimeBytes);
						String endTimeString = HexConvert.convertHexToTime(hex);
						
						String statusFlag = String.valueOf(HexConvert.bytesToInt(statusFlagBytes));
						String maxCurrent = String.valueOf(HexConvert.bytesToInt(maxCurrentBytes));
						String setCurrent = String.valueOf(HexConvert.bytesToInt(setCurrentBytes));
						String chargingCurrent = String.valueOf(HexConvert.bytesToInt(chargingCurrentBytes));
						// These fields are sent in tenths: a raw voltage of 2205 becomes "220.5",
						// and a raw 0 becomes "0.0".
						String pwm = String.valueOf((double)HexConvert.bytesToInt(pwmBytes)/10);
						
						String cp = String.valueOf((double)HexConvert.bytesToInt(cpBytes)/10);
						String voltage = String.valueOf((double)HexConvert.bytesToInt(voltageBytes)/10);
						String current = String.valueOf((double)HexConvert.bytesToInt(currentBytes)/10);		
						String power = String.valueOf((double)HexConvert.bytesToInt(powerBytes)/10);		
						String effectiveElectricity = String.valueOf((double)HexConvert.bytesToInt(effectiveBytes)/10);		
						// The total time and the three current settings above are passed on
						// unscaled.
						String totalTime = String.valueOf(HexConvert.bytesToInt(totalTimeBytes));
						// Temperatures are stored with an offset of 50: a raw 75 becomes "25", and
						// a raw 30 becomes "-20".
						String sensor1 = String.valueOf(HexConvert.bytesToInt(sensor1Bytes)-50);
						String sensor2 = String.valueOf(HexConvert.bytesToInt(sensor2Bytes)-50);
						String sensor3 = String.valueOf(HexConvert.bytesToInt(sensor3Bytes)-50);
						String reserved = String.valueOf(HexConvert.bytesToInt(reservedBytes)-50);
						
						// One app-side timestamp is shared by the three series setters below, so
						// the sensor, charging and real-time points line up.
						String fenroVoTime = TimeUtils.getCurrentTime();
						//获取单例dataInTImeEntity
						Field field = ReceiveThread.class.getField("dataInTimeEntity");
						
						DataInTimeEntity dataInTimeEntity = (DataInTimeEntity) field.get(null);
						dataInTimeEntity.setSensor(fenroVoTime, sensor1, sensor2, sensor3);
						dataInTimeEntity.setCharging(fenroVoTime, power);
						dataInTimeEntity.setRealTime(fenroVoTime, current, voltage);
						
						dataInTimeEntity.setUID(chargerUid);
						dataInTimeEntity.setStatus(status);
						dataInTimeEntity.setStartTime(startTimeString);
						dataInTimeEntity.setEndTime(endTimeString);
						dataInTimeEntity.setStatusFlag(statusFlag);
						dataInTimeEntity.setCurrent(current);
						dataInTimeEntity.setMaxCurrent(maxCurrent);
						dataInTimeEntity.setSetCurrent(setCurrent);
						dataInTimeEntity.setChargingCurrent(chargingCurrent);
						dataInTimeEntity.setPWMpercent(pwm);
						dataInTimeEntity.setCp(cp);
						dataInTimeEntity.setVoltage(voltage);
						dataInTimeEntity.setPower(power);
						dataInTimeEntity.setEffectiveElectricity(effectiveElectricity);
						dataInTimeEntity.setTotalChargingTime(totalTime);
						dataInTimeEntity.setSensor1(sensor1);
						dataInTimeEntity.setSensor2(sensor2);
						dataInTimeEntity.setSensor3(sensor3);
						dataInTimeEntity.setChargeTime(currentTime);
						// The update time is stamped only after every field of this frame is set.
						dataInTimeEntity.setLastUpdateTime();
						
						
						// The write-back comes before the ack, so a reflection failure here also
						// means no ack is sent.
						Method method = ReceiveThread.class.getMethod("setDataInTimeEntity", DataInTimeEntity.class);
						method.invoke(DataInTimeEntity.class, dataInTimeEntity);
						
						//回复确认
				        MessageEntity messageEntity = new MessageEntity();
				        // The ack uses the UID from this frame, not SocketUtil.UID.
				        messageEntity.setChargerUID(UidBytes);
				        messageEntity.setMessageType(MessageTypes.CALL_AND_RESPONSE);
				        messageEntity.setMessageContent(new byte[]{0x00, MessageTypes.DATA_INTIME});
				        SocketUtil.sendMessage(messageEntity.build());
					}
		        	
		        }
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
