package com.fenrovo.socket;

import android.os.Handler;
import android.os.Message;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens the TCP connection to the charger and hands it to the handler: what 1 with the socket in
 * obj, or what 0 when it can't connect.
 */
public class ClientThread implements Runnable {

    /**
     * The charger's port.
     */
    public static final int PORT = 8899;

    private static final int CONNECT_TIMEOUT = 5000;

    private final Handler handler;
    private final String ip;

    public ClientThread(Handler handler, String ip) {
        this.handler = handler;
        this.ip = ip;
    }

    @Override
    public void run() {
        Message msg = new Message();
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(ip, PORT), CONNECT_TIMEOUT);
            msg.what = 1;
            msg.obj = socket;
        } catch (Exception e) {
            e.printStackTrace();
            msg.what = 0;
        }
        handler.sendMessage(msg);
    }
}
