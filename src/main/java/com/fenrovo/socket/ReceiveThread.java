package com.fenrovo.socket;

import android.os.Handler;
import android.os.Message;

import com.fenrovo.socket.entity.DataInTimeEntity;
import com.fenrovo.utils.HexConvert;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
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
    public static volatile long lastHeartbeatTime = 0;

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
            DataInputStream mInStream = new DataInputStream(socket.getInputStream());
            while (!socket.isClosed()) {
                byte[] buffer = new byte[4096];
                ByteArrayOutputStream bArrayOutputStream = new ByteArrayOutputStream();
                // Each pass reads one whole frame of at most 4096 bytes: the start byte and the 2
                // length bytes, then the rest, 10 + length + 2 bytes in all, however the stream
                // splits or joins frames. End of stream throws here and ends the loop.
                mInStream.readFully(buffer, 0, 3);
                int readNum = 10 + HexConvert.bytesToInt(new byte[]{buffer[1], buffer[2]}) + 2;
                mInStream.readFully(buffer, 3, readNum - 3);
                bArrayOutputStream.write(buffer, 0, readNum);
                bArrayOutputStream.close();
                byte[] receiveByte = bArrayOutputStream.toByteArray();
                Message msg = new Message();
                // The type byte is signed, so 0x80 gives what = -128.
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
