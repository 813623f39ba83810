/*
 * Performs the login handshake on a connected socket and returns the charger's serial string, or
 * null. call sends a login request through SocketUtil, then reads the socket until a frame arrives
 * with BEGIN_WITH at byte 0 and LOGIN_AUTH at byte 9. If that frame's CRC matches, the frame's UID
 * bytes and their ASCII form are stored in SocketUtil.UID and SocketUtil.SN, where later acks in
 * BaseHandler pick them up, and the charger is answered with the current time.
 */
package com.fenrovo.socket.handler;

import com.fenrovo.socket.MessageTypes;
import com.fenrovo.socket.SocketUtil;
import com.fenrovo.socket.entity.MessageEntity;
import com.fenrovo.utils.CRCUtil;
import com.fenrovo.utils.HexConvert;
import com.fenrovo.utils.TimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.Callable;

public class ConnectHandler implements Callable{

    Socket socket;

    public ConnectHandler(Socket socket){
    	this.socket = socket;
    }

    @Override
    public String call() throws Exception {
        try {
            //连接成功后，客户端向服务端发送请求
            String SN = null;

            MessageEntity messageEntity = new MessageEntity();
    		messageEntity.setChargerUID(new byte[25]);
    		messageEntity.setMessageType(MessageTypes.CALL_AND_RESPONSE);
    		messageEntity.setMessageContent(new byte[]{0x01, MessageTypes.LOGIN_AUTH});
    		
    		SocketUtil.sendMessage(messageEntity.build());

            InputStream inputStream = socket.getInputStream();
            
            
            while(!socket.isClosed()){
            	
                /**
                 * 这里读取服务器端返回的数据的处理
                 */
                byte[] bytes = new byte[256];

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
              
                
                // Each read of up to 256 bytes is treated as one whole frame; a frame split across
                // reads, or two frames in one read, is not reassembled.
                int length = inputStream.read(bytes);
                if (length != -1) {
                    bos.write(bytes, 0, length);
                }
              
                // At end of stream the result is empty, so result[0] throws and the catch returns
                // null.
                bos.close();//关闭流

                //获取服务器返回的结果
                byte[] result = bos.toByteArray();
                
                System.out.println("收到信息");
                System.out.println(HexConvert.BinaryToHexString(result));
               

                //处理服务器端返回的结果
              //判断返回的数据帧合法
                if(result[0]!=MessageTypes.BEGIN_WITH){
                	// Frames with a wrong start byte or any type other than login are dropped, and
                	// the loop reads again.
                	continue;
                }
                
             //判断是否是绑定返回，否则废弃
                byte type = result[9];
                if(type!=MessageTypes.LOGIN_AUTH){
                	continue;
                }

                //判断crc校验
                boolean crc = CRCUtil.compareCRC(result);
                // The first login frame always ends the loop; with a bad CRC, SN stays null and
                // null is returned.
                if(crc){
                     //charger_UID 25字节 offset 10 0-24
                     byte[] UidBytes = new byte[25];
                     System.arraycopy(result, 10, UidBytes, 0, 25);
                     SN = HexConvert.bytestoASCII(UidBytes);
                     
                     SocketUtil.UID = UidBytes;
                     SocketUtil.SN = SN;
                     
                     //回复时间
             		MessageEntity messageEntity2 = new MessageEntity();
             		messageEntity2.setChargerUID(UidBytes);
             		messageEntity2.setMessageType(MessageTypes.LOGIN_AUTH_RESPONSE);
             		byte[] currentTime = TimeUtils.get6BytesTime();
             		
             		// The reply body is 7 bytes: 0x01 followed by the 6-byte time from TimeUtils.
             		byte[] bytes7 = new byte[7];
             		bytes7[0] = 0x01;
             		
             		System.arraycopy(currentTime, 0, bytes7, 1, 6);
             		
             		messageEntity2.setMessageContent(bytes7);
             		SocketUtil.sendMessage(messageEntity2.build());
                  
                }
               
                return SN;
               
            }

            

            // Reached only if the socket closes before any frame reaches the return inside the
            // loop, so SN is null here.
            return SN;
        } catch (Exception e) {
            e.printStackTrace();
            //连接出错
            return null;
        }
    }

}
