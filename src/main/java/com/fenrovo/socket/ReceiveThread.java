package com.fenrovo.socket;

import android.os.Handler;
import android.os.Message;

import com.fenrovo.socket.entity.DataInTimeEntity;
import com.fenrovo.utils.HexConvert;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;

public class ReceiveThread extends Thread {

    private Socket socket;

    private Handler handler;

    public static DataInTimeEntity dataInTimeEntity = new DataInTimeEntity();

    public static void setDataInTimeEntity(DataInTimeEntity dataInTimeEntity) {
        ReceiveThread.dataInTimeEntity = dataInTimeEntity;
    }

    /**
     * Must stay public static long because HeartbeatThread reads it by name through reflection.
     * Stays 0 until the first heartbeat frame.
     */
    public static long lastHeartbeatTime = 0;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public ReceiveThread(Handler handler, Socket socket) {
        this.socket = socket;
        this.handler = handler;
    }

    // 重写 run
    public void run() {
        try {
            InputStream mInStream = socket.getInputStream();
            while (!socket.isClosed()) {
                byte[] buffer = new byte[4096];
                ByteArrayOutputStream bArrayOutputStream = new ByteArrayOutputStream();
                // Each read is handled as one complete frame of at most 4096 bytes.
                int readNum = mInStream.read(buffer);
                if (readNum != -1) {
                    bArrayOutputStream.write(buffer, 0, readNum);
                }
                bArrayOutputStream.close();
                byte[] receiveByte = bArrayOutputStream.toByteArray();
                Message msg = new Message();
                // Frames shorter than 10 bytes, including the empty one at end of stream, throw
                // here and end the loop. The type byte is signed, so 0x80 gives what = -128.
                msg.what = receiveByte[9];
                if (receiveByte[9] == MessageTypes.HEARTBEAT) {
                    lastHeartbeatTime = System.currentTimeMillis();
                }
                msg.obj = receiveByte;
                System.out.println("收到信息 on Receive");
                System.out.println(HexConvert.BinaryToHexString(receiveByte) + "   time:" + System.currentTimeMillis());
                if (handler != null) {
                    handler.sendMessage(msg);
                }

            }
        } catch (Exception e) {
            // Any failure sends what=0, the same code HeartbeatThread sends for a lost connection.
            e.printStackTrace();
            Message msg = new Message();
            msg.what = 0;
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    }
}
