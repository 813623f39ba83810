/*
 * Watchdog that polls ReceiveThread's lastHeartbeatTime. Each pass sleeps 10 s, sends what = 0 to
 * the handler if the last heartbeat is over 3 minutes old, then sleeps 10 s more. A stale
 * connection is therefore reported about every 20 s until the socket is null or closed. isOnline
 * applies the same 3-minute test on demand.
 */
package com.fenrovo.socket;

import android.os.Handler;
import android.os.Message;

import java.lang.reflect.Field;
import java.net.Socket;

public class HeartbeatThread extends Thread {

    private Socket socket;

    private Handler handler;

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public HeartbeatThread(Socket socket, Handler handler) {
        this.socket = socket;
        this.handler = handler;
    }

    public void run() {

        while (socket != null && !socket.isClosed()) {
            try {
                Thread.sleep(1000L * 10);
                // getField finds only public fields, and get(null) works because the field is
                // static.
                Field f = ReceiveThread.class.getField("lastHeartbeatTime");
                long lastHeartbeatTime = (long) f.get(null);
                // no heartbeat for more than 3 minutes: report the connection as lost
                if ((System.currentTimeMillis() - lastHeartbeatTime > 1000 * 60 * 3)) {
                    Message msg = new Message();
                    msg.what = 0;
                    if (handler != null) {
                        handler.sendMessage(msg);
                    }

                }

                Thread.sleep(1000L * 10);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Before the first heartbeat the field is still 0, so the gap is huge and this returns false.
     */
    public static boolean isOnline(){
        try {
            Field f = ReceiveThread.class.getField("lastHeartbeatTime");
            long lastHeartbeatTime = (long) f.get(null);
            if ((System.currentTimeMillis() - lastHeartbeatTime <= 1000 * 60 * 3)) {
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return false;
    }

}
