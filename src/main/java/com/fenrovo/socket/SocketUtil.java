/*
 * Runs a set of plugin methods that a web page calls, each with a callback ID in array element 0,
 * to talk to a charger over one TCP socket kept in static fields. connect reads the Wi-Fi gateway
 * address, opens the socket through ClientThread, runs the ConnectHandler handshake and then
 * starts the shared ReceiveThread and HeartbeatThread. Most request methods then check
 * HeartbeatThread.isOnline, tear everything down with an "offline" error if the link is gone,
 * build a MessageEntity stamped with UID, write it with sendMessage and install a reply handler on
 * receiveThread. Replies reach a per-call Handler on the caller's looper, which stops a spinning
 * watchdog thread and forwards the outcome to a HandlerThread that runs the JS callback and then
 * quits its thread. Other helpers work on the phone alone: a ping check, scan-list filtering, SSID
 * and location checks, and temp-file checks.
 */
package com.fenrovo.socket;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.fenrovo.socket.entity.DataInTimeEntity;
import com.fenrovo.socket.entity.MessageEntity;
import com.fenrovo.socket.handler.BaseHandler;
import com.fenrovo.socket.handler.CheckWifiListHandler;
import com.fenrovo.socket.handler.ConnectHandler;
import com.fenrovo.socket.handler.DataInTimeHandler;
import com.fenrovo.socket.handler.GetCheckwifiHandler;
import com.fenrovo.socket.handler.GetPropertiesHandler;
import com.fenrovo.socket.handler.GetWifiHandler;
import com.fenrovo.socket.handler.SetChargerTimeHandler;
import com.fenrovo.socket.handler.SetStrategyHandler;
import com.fenrovo.socket.handler.SetWifiHandler;
import com.fenrovo.socket.handler.SetWifiHandler2;
import com.fenrovo.socket.handler.SetWifiHandlerTwoP;
import com.fenrovo.utils.HexConvert;
import com.fenrovo.utils.HexConvertUtil;
import com.fenrovo.utils.PathManager;
import com.fenrovo.utils.TimeUtils;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocketUtil extends StandardFeature{
    /**
     * Reader thread for the open socket, started by connect and nulled by each teardown shown
     * here. Request methods swap its handler with setHandler so the next reply goes to a handler
     * built for that request.
     */
    public static ReceiveThread receiveThread;
    /**
     * The one shared connection. It is null before connect and after a teardown; sendMessage
     * throws a plain Exception when it is null, which callers report as an empty error rather than
     * "offline".
     */
    public static Socket socket;
    /**
     * Charger ID stamped into each outgoing MessageEntity; every request that builds a frame
     * throws "not connected" while it is null. Code in this class only reads it.
     */
    public static byte[] UID;
    public static String SN;
    public static Thread checkSuccess;

    /**
     * Keep-alive thread paired with receiveThread and stopped with it. connect starts it with a
     * null handler; setDataInTimeHandler later gives it one whose what 0 message triggers a
     * teardown.
     */
    public static HeartbeatThread heartbeatThread;
    /**
     * Holds the device's saved-network list while getWifiList builds its reply. It is written on
     * the getWifi HandlerThread and nulled on the calling thread; volatile makes each write
     * visible across those threads.
     */
    public volatile static  ArrayList WifiList ;

    /**
     * Gateway address in dotted form, written by getRouteIP and read right after by connect. It is
     * null when Wi-Fi was off at the last check.
     */
    private static String ip;
    /**
     * Brand value that isHarmonyOS compares the reflected OS brand against.
     */
    private static final String HARMONY_OS = "harmony";
    /**
     * Setting (a Java system property) that names the address isNetworkOnline pings.
     */
    public static final String PING_HOST = "fenrovo.ping.host";

    /**
     * Answers "Online" or "Offline" from the exit status of a ping to the address in PING_HOST. Exit status
     * 0 means replies came back.
     */
    public void isNetworkOnline(IWebview pWebview, JSONArray array){
        String CallBackID = array.optString(0);

        final   Runtime runtime = Runtime.getRuntime();
        try {
            Callable callable = new Callable<String>(){
                @Override
                public String call() throws Exception {
                    // -c 3 sends three echo requests; when the PING_HOST property is unset the
                    // built-in default address is pinged. waitFor blocks only this worker thread
                    // until the ping process exits.
                    Process ipProcess = runtime.exec("ping -c 3 -W 1000 " + System.getProperty(PING_HOST, "114.114.114.114"));
                    int exitValue = ipProcess.waitFor();

                    if (exitValue == 0){
                        return "Online";
                    }else {
                        return "Offline";
                    }
                }
            };
            // The ping runs on its own thread so the calling thread can bound its wait with get.
            FutureTask<String> futureTask = new FutureTask<>(callable);
            new Thread(futureTask).start();
            // Waits at most 4 seconds; past that get throws TimeoutException and the catch below
            // takes over.
            String result = futureTask.get(4, TimeUnit.SECONDS);
            JSUtil.execCallback(pWebview,CallBackID, result, JSUtil.OK, false);
        } catch (Exception e) {
            // A timeout reports "Offline" as success. Any other failure reports the error.
            if (e instanceof TimeoutException){
                JSUtil.execCallback(pWebview,CallBackID,"Offline",JSUtil.OK,false);
                return;
            }
            e.printStackTrace();
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
        }
    }

    /**
     * Opens the charger connection on the Wi-Fi gateway address. On success the callback gets the
     * charger's SN from ConnectHandler. It gets an empty error on failure or when Wi-Fi is off.
     */
    public void connect(final IWebview pWebview, JSONArray array){
        final String CallBackID = array.optString(0);

        // Sets ip before the null check below. With Wi-Fi off it comes back null and the call
        // fails at once, so the page must call connect again after Wi-Fi is up.
        getRouteIP(pWebview.getContext());


        // Default reply handler given to the new ReceiveThread. It carries this call's callback
        // ID, and its override only defers to BaseHandler.
        final BaseHandler baseHandler = new BaseHandler(pWebview,CallBackID) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };


        // Any earlier connection is closed and dropped first, so the socket delivered by
        // ClientThread below is the one that gets stored; a close failure is only logged.
        if (socket != null){
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        socket = null;

        if (ip != null){
            // Built without a looper, so its callback runs on the calling thread's looper. It
            // treats what 1 as an opened Socket in msg.obj and what 0 as a failed connect.
            Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == 1){
                        // The delivered socket is kept only when none is set yet; a socket stored
                        // in between by another connect call stays in place.
                        if (socket == null){
                            socket = (Socket) msg.obj;
                        }
                        // A fresh HandlerThread per attempt receives the handshake result; both
                        // outcome branches quit it.
                        final HandlerThread connectThread = new HandlerThread("connectThread");
                        connectThread.start();

                        final Handler connectHandler = new Handler( connectThread.getLooper()){
                            @Override
                            public void handleMessage(Message msg) {

                                if(msg.what == 1) {
                                    final String sn = (String) msg.obj;

                                    // Receiver and heartbeat start only after the handshake
                                    // returned an SN, and both are built on the shared socket.
                                    receiveThread = new ReceiveThread(baseHandler,socket);
                                    // Stamps the shared lastHeartbeatTime with now as the link
                                    // starts; logout later sets it back to 0.
                                    ReceiveThread.lastHeartbeatTime = System.currentTimeMillis();
                                    receiveThread.setName("receive-thread");
                                    receiveThread.start();

                                    // Starts with a null handler; setDataInTimeHandler supplies
                                    // one later.
                                    heartbeatThread = new HeartbeatThread(socket,null);
                                    heartbeatThread.setName("heartbeat-thread");
                                    heartbeatThread.start();



                                    // The page receives the SN from the handshake as the success
                                    // value.
                                    JSUtil.execCallback(pWebview,CallBackID,sn,JSUtil.OK,false);

                                    try {
                                        // Passes a new, empty DataInTimeEntity to
                                        // ReceiveThread.setDataInTimeEntity by reflection, so live
                                        // data from an earlier session is not reused. Any
                                        // reflection failure is only logged and the connection
                                        // stays up.
                                        final Method method = ReceiveThread.class.getMethod("setDataInTimeEntity",DataInTimeEntity.class);
                                        method.invoke(DataInTimeEntity.class,new DataInTimeEntity());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    connectThread.quit();
                                }

                                // Handshake failed, timed out or gave no SN: the page gets an
                                // empty error, the HandlerThread quits, and the socket is closed
                                // and cleared.
                                if (msg.what == 0){
                                    System.out.println("\u8fde\u63a5\u5931\u8d25");
                                    JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
                                    connectThread.quit();
                                    try {
                                        socket.close();
                                        socket = null;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        };
                        // The handshake runs off the looper thread. ConnectHandler is a Callable
                        // run on yet another thread, and get waits up to 10 seconds for its SN; a
                        // timeout lands in the catch as what 0.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Callable callable = new ConnectHandler(socket);
                                    FutureTask<String> futureTask = new FutureTask<>(callable);
                                    new Thread(futureTask).start();
                                    String sn = futureTask.get(10,TimeUnit.SECONDS);
                                    // A null SN counts as failure and takes the same what 0 path
                                    // as an exception.
                                    if (sn == null) {
                                        throw new Exception();
                                    }
                                    Message message = new Message();
                                    message.what = 1;
                                    message.obj = sn;
                                    connectHandler.sendMessage(message);
                                }catch (Exception e){
                                    Message message = new Message();
                                    message.what = 0;
                                    connectHandler.sendMessage(message);
                                }
                            }
                        }).start();
                    }

                    // A what 0 from the connect step ends the call with an empty error and no
                    // handshake.
                    if (msg.what == 0){

                        JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
                    }

                    return true;
                }
            });
            // ClientThread gets the gateway address and the handler above; the message it sends
            // drives the steps above.
            new Thread(new ClientThread(handler,ip)).start();
        }else {
            // Reached when getRouteIP found Wi-Fi off and left ip null.
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
        }

    }

    /**
     * Stores the Wi-Fi gateway as dotted text in ip, or null when Wi-Fi is off.
     * setWifiEnabled(true) only requests Wi-Fi; the current call still sees null.
     */
    public void getRouteIP(Context context) {
        WifiManager wifiManager = (WifiManager) context
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()){
            ip = null;
            wifiManager.setWifiEnabled(true);
        }else {
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            // The gateway int holds the first octet in its lowest byte. Example: 0x0101A8C0 reads
            // as bytes C0, A8, 01, 01 from low to high, giving 192.168.1.1. Locale.US keeps the
            // digits ASCII whatever the phone's locale.
            int gateway = dhcpInfo.gateway;
            // the gateway address is stored with its first octet in the lowest byte
          ip = String.format(
                    Locale.US,
                    "%d.%d.%d.%d",
                    (gateway & 0xff),
                    (gateway >> 8 & 0xff),
                    (gateway >> 16 & 0xff),
                    (gateway >> 24 & 0xff)
          );

        }


    }

    /**
     * Writes one encoded frame to the shared socket. It logs the bytes as hex, pauses 100 ms, then
     * writes on a new thread and blocks until that thread finishes. A null socket throws a plain
     * Exception; a write error comes back as "fail" and is rethrown as SocketException, which
     * callers turn into "offline".
     */
    public static void sendMessage(final byte[] msg) throws Exception {

        System.out.println("\u53d1\u9001\u6d88\u606f");
        System.out.println(HexConvert.BinaryToHexString(msg));
        // Each call blocks its caller for 100 ms before writing, so back-to-back sends are spaced
        // at least that far apart.
        Thread.sleep(100);
        if (socket == null) {
            System.out.println("socket\u672a\u8fde\u63a5");
            throw new Exception("socket not connected");

        }
        Callable  callable  = new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    // A new DataOutputStream wraps the socket stream on each call; flush pushes
                    // the bytes out before "ok" is returned, and any exception here becomes
                    // "fail".
                    OutputStream outputStream= socket.getOutputStream();
                    DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
                    dataOutputStream.write(msg);
                    dataOutputStream.flush();
                    return "ok";
                }catch (Exception e) {
                    e.printStackTrace();
                    return "fail";
                }
            }
        };
        FutureTask<String> futureTask = new FutureTask<>(callable);
        new Thread(futureTask).start();
        // Waits for the write thread with no time limit.
        String result = futureTask.get();

        if (result.equals("fail")){
            throw new SocketException();
        }

    }


    /**
     * Asks the device for its saved networks and answers with JSON holding two lists: saved_wifi
     * from the device and available_wifi from the phone's own scan. Without a result within 10
     * seconds the page gets an empty error.
     */
    public void getWifiList(final IWebview pWebview, JSONArray array){

        final String CallBackID = array.optString(0);


        // If the heartbeat says the link is down or the socket is closed, receiver, heartbeat and
        // socket are stopped and nulled, errors ignored, and the page gets "offline". isClosed is
        // only read when isOnline is true.
        if (HeartbeatThread.isOnline() == false || socket.isClosed()){
            try {
                if(receiveThread != null){
                    receiveThread.interrupt();
                    receiveThread = null;
                }
                if(heartbeatThread != null){
                    heartbeatThread.interrupt();
                    heartbeatThread = null;
                }
                if (socket != null){
                    socket.close();
                    socket = null;
                }
            }catch (Throwable e){

            }

            JSUtil.execCallback(pWebview,CallBackID,"offline",JSUtil.ERROR,false);
            return;
        }

        try {
            // Clears GetWifiHandler's stored result by calling setResult(null) through reflection
            // before a new request goes out.
            Method method = GetWifiHandler.class.getMethod("setResult",ArrayList.class);
            method.invoke(ArrayList.class,new Object[]{null});

            // This HandlerThread runs the final callback; each branch below quits it after one
            // message.
            HandlerThread handlerThread = new HandlerThread("getWifi");
            handlerThread.start();

            final Handler getWifiHandler = new Handler(handlerThread.getLooper()){
                @Override
                public void handleMessage(Message msg) {
                    // what 1 carries the device's list in obj; any other value is a failure with
                    // an empty error.
                    if (msg.what == 1){
                        try {

                            // msg.obj is the device's saved-network list. encodeSavedWifiNames
                            // reads it as a list of maps, each with a non-null wifiname.
                            WifiList = (ArrayList) msg.obj;

                            // Edits the maps in place, so saved_wifi below holds the encoded
                            // names.
                            encodeSavedWifiNames(WifiList);


                            final HashMap hashMap = new HashMap<>();

                            // Asking to enable Wi-Fi does not refill the scan list at once;
                            // getScanResults returns the results the system last stored.
                            WifiManager wifiManager=(WifiManager) pWebview.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            if (!wifiManager.isWifiEnabled()){
                                wifiManager.setWifiEnabled(true);
                            }
                            List<ScanResult> wifiList = wifiManager.getScanResults();
                            WifiInfo connectionInfo = wifiManager.getConnectionInfo();

                            List<ScanResult> scanResults_temp = new ArrayList<>();

                            for (int i = 0; i < wifiList.size(); i++) {
                                if (connectionInfo == null || !(connectionInfo.getBSSID().equals(wifiList.get(i).BSSID))) {
                                    int temp_index = getItemPosition(scanResults_temp, wifiList.get(i));
                                    if (temp_index != -1) {
                                        if (scanResults_temp.get(temp_index).level <  wifiList.get(i).level) {
                                            scanResults_temp.remove(temp_index);
                                            scanResults_temp.add(temp_index, wifiList.get(i));

                                        }
                                    } else {
                                        scanResults_temp.add(wifiList.get(i));
                                    }
                                }
                            }

                            Collections.sort(scanResults_temp, new Comparator<ScanResult>() {
                                @Override
                                public int compare(ScanResult lhs, ScanResult rhs) {
                                    return new Double(lhs.level).compareTo(new Double(rhs.level));
                                }
                            });

                            // removeDuplicate edits wifiList itself, so the SSIDs copied next are
                            // the filtered and encoded ones.
                            removeDuplicate(wifiList);
                            final ArrayList finalScanResults = new ArrayList<>();
                            for (ScanResult sr :wifiList){
                                finalScanResults.add(sr.SSID);
                            }
                            // Result shape after fastjson's toJSONString: available_wifi is a list
                            // of SSID strings such as ["Home"], and saved_wifi is the device's
                            // list of maps, each with its wifiname.
                            hashMap.put("available_wifi", finalScanResults);
                            hashMap.put("saved_wifi", WifiList);
                            JSUtil.execCallback(pWebview, CallBackID, JSON.toJSONString(hashMap), JSUtil.OK,false);


                            handlerThread.quit();

                        }catch (Exception e){
                            // A wrong type in obj or a saved map without wifiname throws here and
                            // ends in an empty error; the HandlerThread still quits.
                            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
                            handlerThread.quit();
                        }
                    }else{

                        JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
                        handlerThread.quit();
                    }


                }
            };

            // Request frame: CALL_AND_RESPONSE type with content 0x01 then GET_WIFI_LIST, stamped
            // with UID.
            MessageEntity messageEntity = new MessageEntity();
            messageEntity.setMessageType(MessageTypes.CALL_AND_RESPONSE);
            if (UID == null){
                throw new Exception("not connected");
            }
            messageEntity.setChargerUID(UID);
            messageEntity.setMessageContent(new byte[]{0x01,MessageTypes.GET_WIFI_LIST});
            try {
                // A write failure means the link dropped: the page gets "offline" and the method
                // stops before any reply handler is installed or timer started.
                sendMessage(messageEntity.build());
            } catch (SocketException e) {
                JSUtil.execCallback(pWebview,CallBackID,"offline",JSUtil.ERROR,false);
                return;
            }
            // Watchdog. It waits 10 seconds on a task that spins until interrupted. If t is
            // interrupted first, because loopHandler got a message, it cancels the task quietly;
            // if the wait times out it sends what 0 so the page gets an error. cancel(true)
            // interrupts the spinning thread, which ends its loop.
            final Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    FutureTask<Object> objectFutureTask = null;
                    try {
                        Callable callable = new Callable(){

                            @Override
                            public Object call() {
                                while (!Thread.currentThread().isInterrupted()){

                                }
                                return null;
                            }
                        };

                        objectFutureTask = new FutureTask<>(callable);
                        new Thread(objectFutureTask).start();
                        objectFutureTask.get(10, TimeUnit.SECONDS);
                    }catch (InterruptedException e){
                        if (objectFutureTask!=null) {
                            objectFutureTask.cancel(true);
                        }
                    }catch (Exception e){
                        Message message = new Message();
                        message.what = 0;
                        getWifiHandler.sendMessage(message);
                        if (objectFutureTask!=null) {
                            objectFutureTask.cancel(true);
                        }
                    }
                }
            });
            // Bound to the calling thread's looper. Each message interrupts the watchdog and
            // forwards what 1 with its obj, or what 0, to getWifiHandler.
            Handler loopHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1){
                        t.interrupt();
                        Message message = new Message();
                        message.what = msg.what;
                        message.obj = msg.obj;
                        getWifiHandler.sendMessage(message);
                    }else {
                        t.interrupt();
                        Message message = new Message();
                        message.what = 0;
                        getWifiHandler.sendMessage(message);
                    }
                }
            };

            // receiveThread now uses this handler, replacing whichever was set by connect or an
            // earlier request; loopHandler is its path back into this method.
            GetWifiHandler replyHandler = new GetWifiHandler(pWebview, CallBackID, loopHandler);
            receiveThread.setHandler(replyHandler);
            // The 10-second watchdog starts only after the frame is written and the handler is in
            // place.
            t.start();
        } catch (TimeoutException e) {
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
        } catch (Exception e) {
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);

        }finally {
            WifiList= null;
        }

    }


    /**
     * Returns the index of the first entry with the same SSID, or -1; the match is case-sensitive.
     * Example: looking up B in [A, B, B] gives 1.
     */
    private int getItemPosition(List<ScanResult> scanResults, ScanResult scanResult) {
        for (int i = 0; i < scanResults.size(); i++) {
            if (scanResult.SSID.equals(scanResults.get(i).SSID))
                return i;
        }
        return -1;
    }
    /**
     * Edits the scan list in place. It keeps the first result for each SSID; drops entries whose
     * SSID contains "FenroVo_", "EVCharger_" or a backslash; and replaces quote characters with
     * placeholder text. Example: SSIDs A, B, A, A reduce to A, B.
     */
    public static void removeDuplicate(List<ScanResult> wifiList) {

        int p=0,q=1;
        for(p=0;p<wifiList.size();p=q){
            q=p+1;
            for(;q<wifiList.size();){
                if(

                        wifiList.get(p).SSID.equals(wifiList.get(  q  ).SSID   )
                )
                {
                    wifiList.remove(q);
                }else{
                    q++;
                }
            }
        }

        // Removing at a and then stepping a back rechecks the entry that slid into slot a.
        // Example: two matching entries at positions 0 and 1 followed by Y leave just [Y].
        for (int a=0;a<wifiList.size();a++){
            if(wifiList.get(a).SSID.indexOf("FenroVo_")>=0){
                wifiList.remove(a);
                a--;
            }
        }
        // Same in-place scan for the second name marker, with the same step-back after each
        // removal.
        for (int b=0;b<wifiList.size();b++){
            if(wifiList.get(b).SSID.indexOf("EVCharger_")>=0){
                wifiList.remove(b);
                b--;
            }
        }
        // Entries whose SSID holds a backslash are dropped outright; encodeSavedWifiNames instead
        // deletes the backslash from saved names.
        for (int c=0;c<wifiList.size();c++){
            if(wifiList.get(c).SSID.indexOf("\\")>=0){
                wifiList.remove(c);
                c--;
            }
        }

        // quote characters are swapped for fixed placeholder text
        for (int i=0;i<wifiList.size();i++){
            // Single quotes are handled before double quotes. Example: the SSID Bob's becomes Bob,
            // then the first placeholder, then s. ScanResult.SSID is a public field, so the change
            // is made on the scan objects themselves.
            if(wifiList.get(i).SSID.indexOf("'")>=0){
                // These placeholders must match the ones in encodeSavedWifiNames, so scanned names
                // and saved names are encoded the same way.
                String z = wifiList.get(i).SSID.replace("'","\u5c4e\u5c3f\u5c41\u5c4c\u5c3b");
                wifiList.get(i).SSID = z;
            }
        }
        // Each double quote gets the second placeholder; an SSID holding both kinds of quote gets
        // both.
        for (int i=0;i<wifiList.size();i++){
            if(wifiList.get(i).SSID.indexOf("\"")>=0){
                String z = wifiList.get(i).SSID.replace("\"","\u7c73\u6c34\u6bd4\u540a\u4e5d");
                wifiList.get(i).SSID = z;
            }
        }
    }

    /**
     * Encodes the wifiname of each saved-network map in place: single quotes, then double quotes,
     * become the same placeholders as in removeDuplicate, and backslashes are deleted. Example:
     * a\b becomes ab. A map without wifiname throws NullPointerException, which getWifiList
     * reports as an empty error.
     */
    private static void encodeSavedWifiNames(List<HashMap<String,String>> savedWifi) {
        for (int i=0;i<savedWifi.size();i++){
            if(savedWifi.get(i).get("wifiname").indexOf("'")>=0){
                String y = savedWifi.get(i).get("wifiname").replace("'","\u5c4e\u5c3f\u5c41\u5c4c\u5c3b");
                // remove then put leaves the new value under the same key; the map keeps its other
                // entries.
                savedWifi.get(i).remove("wifiname");
                savedWifi.get(i).put("wifiname",y);
            }
        }
        for (int i=0;i<savedWifi.size();i++){
            if(savedWifi.get(i).get("wifiname").indexOf("\"")>=0){
                String y = savedWifi.get(i).get("wifiname").replace("\"","\u7c73\u6c34\u6bd4\u540a\u4e5d");
                savedWifi.get(i).remove("wifiname");
                savedWifi.get(i).put("wifiname",y);
            }
        }
        for (int a=0;a<savedWifi.size();a++){
            // Runs after the quote passes, so the placeholders it leaves are never touched here.
            if(savedWifi.get(a).get("wifiname").indexOf("\\")>=0){
                String z = savedWifi.get(a).get("wifiname").replace("\\","");
                savedWifi.get(a).remove("wifiname");
                savedWifi.get(a).put("wifiname",z);
            }
        }

    }


    /**
     * Sends the same request bytes as getWifiList but routes the reply through
     * CheckWifiListHandler. It reports only success or failure, with an empty result, within 10
     * seconds.
     */
    public void checkWifiList(final IWebview pWebview, JSONArray array){

        final String CallBackID = array.optString(0);


        if (HeartbeatThread.isOnline() == false || socket.isClosed()){
            try {
                if(receiveThread != null){
                    receiveThread.interrupt();
                    receiveThread = null;
                }
                if(heartbeatThread != null){
                    heartbeatThread.interrupt();
                    heartbeatThread = null;
                }
                if (socket != null){
                    socket.close();
                    socket = null;
                }
            }catch (Throwable e){

            }

            JSUtil.execCallback(pWebview,CallBackID,"offline",JSUtil.ERROR,false);
            return;
        }

        try {
            // Resets GetWifiHandler's stored result through reflection, as getWifiList does,
            // before the same request goes out.
            Method method = GetWifiHandler.class.getMethod("setResult",ArrayList.class);
            method.invoke(ArrayList.class,new Object[]{null});

            HandlerThread handlerThread = new HandlerThread("checkWifiList");
            handlerThread.start();

            final Handler checkWifiListHandler = new Handler(handlerThread.getLooper()){
                @Override
                public void handleMessage(Message msg) {
                    // Success gives an empty string; loopHandler below does not forward any obj,
                    // so no data reaches this handler.
                    if (msg.what == 1){
                        try {
                            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.OK,false);
                            handlerThread.quit();

                        }catch (Exception e){
                            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
                            handlerThread.quit();
                        }
                    }else{

                        JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
                        handlerThread.quit();
                    }


                }
            };

            MessageEntity messageEntity = new MessageEntity();
            messageEntity.setMessageType(MessageTypes.CALL_AND_RESPONSE);
            if (UID == null){
                throw new Exception("not connected");
            }
            messageEntity.setChargerUID(UID);
            messageEntity.setMessageContent(new byte[]{0x01,MessageTypes.GET_WIFI_LIST});
            try {
                sendMessage(messageEntity.build());
            } catch (SocketException e) {
                JSUtil.execCallback(pWebview,CallBackID,"offline",JSUtil.ERROR,false);
                return;
            }
            // Same 10-second spinning watchdog as getWifiList: an interrupt cancels it quietly, a
            // timeout sends what 0.
            final Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    FutureTask<Object> objectFutureTask = null;
                    try {
                        Callable callable = new Callable(){

                            @Override
                            public Object call() {
                                while (!Thread.currentThread().isInterrupted()){

                                }
                                return null;
                            }
                        };

                        objectFutureTask = new FutureTask<>(callable);
                        new Thread(objectFutureTask).start();
                        objectFutureTask.get(10, TimeUnit.SECONDS);
                    }catch (InterruptedException e){
                        if (objectFutureTask!=null) {
                            objectFutureTask.cancel(true);
                        }
                    }catch (Exception e){
                        Message message = new Message();
                        message.what = 0;
                        checkWifiListHandler.sendMessage(message);
                        if (objectFutureTask!=null) {
                            objectFutureTask.cancel(true);
                        }
                    }
                }
            });
            // Forwards only what, dropping any obj, and interrupts the watchdog whichever value
            // arrives.
            Handler loopHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1){
                        t.interrupt();
                        Message message = new Message();
                        message.what = msg.what;
                        checkWifiListHandler.sendMessage(message);
                    }else {
                        t.interrupt();
                        Message message = new Message();
                        message.what = 0;
                        checkWifiListHandler.sendMessage(message);
                    }
                }
            };

            // Replaces receiveThread's handler; the next message on loopHandler decides the
            // outcome.
            CheckWifiListHandler replyHandler = new CheckWifiListHandler(pWebview, CallBackID, loopHandler);
            receiveThread.setHandler(replyHandler);
            t.start();
        } catch (TimeoutException e) {
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
        } catch (Exception e) {
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);

        }finally {
            WifiList= null;
        }

    }

    /**
     * Puts back a plain BaseHandler carrying this callback ID on receiveThread, replacing whatever
     * request handler was installed. No callback is made on success; without a receiver the page
     * gets an empty error.
     */
    public void setDefaultHandler(IWebview webview, JSONArray array) {

        final String CallBackID = array.optString(0);
        try {
        BaseHandler baseHandler = new BaseHandler(webview,CallBackID) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

            if (receiveThread != null){
                receiveThread.setHandler(baseHandler);
            }else {
                throw new Exception("Thread is null");
            }

        }catch (Exception e){
            JSUtil.execCallback(webview,CallBackID,"",JSUtil.ERROR,false);
        }
    }
    /**
     * Sends the cached live data at once and then keeps the callback open for later updates. The
     * snapshot comes from ReceiveThread's dataInTimeEntity; afterwards DataInTimeHandler takes
     * over replies, and a handler on heartbeatThread reports "offline" and tears down when it gets
     * what 0.
     */
    public void setDataInTimeHandler(IWebview pWebview, JSONArray array){



        final String CallBackID = array.optString(0);
        // Offline check first: with a dead link the threads and socket are dropped and the page
        // gets "offline" instead of a snapshot.
        if (HeartbeatThread.isOnline() == false || socket.isClosed()){
            try {
                if(receiveThread != null){
                    receiveThread.interrupt();
                    receiveThread = null;
                }
                if(heartbeatThread != null){
                    heartbeatThread.interrupt();
                    heartbeatThread = null;
                }
                if (socket != null){
                    socket.close();
                    socket = null;
                }
            }catch (Throwable e){

            }

            JSUtil.execCallback(pWebview,CallBackID,"offline",JSUtil.ERROR,false);
            return;
        }


        try {
            // getField needs a public field, and get(null) needs it to be static; the entity read
            // here is the one connect resets.
            Field dataInTimeEntity = ReceiveThread.class.getField("dataInTimeEntity");
            DataInTimeEntity entity = (DataInTimeEntity) dataInTimeEntity.get(null);

            // The flag is set on the shared object itself, not on a copy, and is sent as true in
            // this snapshot.
            entity.isOld = true;

            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("isOld",entity.isOld);
            // statusOr2 turns null or "0" into "2"; other fields turn null into "" so each key
            // stays present.
            jsonObject.put("status",statusOr2(entity.status));
            jsonObject.put("power",emptyIfNull(entity.power));
            jsonObject.put("current",emptyIfNull(entity.current));
            jsonObject.put("voltage",emptyIfNull(entity.voltage));
            jsonObject.put("totalChargingTime",emptyIfNull(entity.totalChargingTime));
            jsonObject.put("effectiveElectricity",emptyIfNull(entity.effectiveElectricity));
            jsonObject.put("current",emptyIfNull(entity.current));
            jsonObject.put("sensor1",emptyIfNull(entity.sensor1));
            jsonObject.put("sensor2",emptyIfNull(entity.sensor2));
            jsonObject.put("sensor3",emptyIfNull(entity.sensor3));
            jsonObject.put("chargeTime",emptyIfNull(entity.chargeTime));

            // The final true keeps the JS callback open, so DataInTimeHandler and offhandler can
            // answer later on the same ID.
            JSUtil.execCallback(pWebview,CallBackID,jsonObject,JSUtil.OK,true);

            DataInTimeHandler dataInTimeHandler = new DataInTimeHandler(pWebview,CallBackID);

            // Bound to the calling thread's looper. Only what 0 acts: it stops both threads,
            // closes the socket and reports "offline" on the kept callback.
            Handler offhandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0){
                        if(receiveThread != null){
                            receiveThread.interrupt();
                            receiveThread = null;
                        }
                        if(heartbeatThread != null){
                            heartbeatThread.interrupt();
                            heartbeatThread = null;
                        }
                        try {
                            if (socket != null) {
                                socket.close();
                                socket = null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        JSUtil.execCallback(pWebview,CallBackID,"offline",JSUtil.ERROR,false);
                        return;
                    }
                }
            };
            // Both threads must exist; a missing one gives an empty error on the same callback
            // after the snapshot was already delivered.
            if (receiveThread!=null){
                receiveThread.setHandler(dataInTimeHandler);
            }else {
                throw new Exception("Thread is null");
            }
            if (heartbeatThread != null){
                heartbeatThread.setHandler(offhandler);
            }else {
                throw new Exception("Thread is null");
            }






        } catch (Exception e) {
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
        }



    }

    /**
     * Sends up to ten networks to the device; array element 1 is a JSON array of objects with
     * wifiname and wifipwd. Answers "9" on success, "8" as an error once the device has reported
     * 0x52 or 0x08, "offline" as an error when the first record can't be written, and an empty
     * error otherwise.
     */
    public void setWifiList(IWebview pWebview, JSONArray array){
        // Resets the shared state SetWifiHandler and SetWifiHandler2 keep between runs: time,
        // lastTime and errorTimes to 0, is08 to 0, setWifiGo to true. Any reflection failure is
        // ignored and the run goes on.
        try{
            Field time = SetWifiHandler.class.getField("time");
            time.setInt(long.class,0);
            Field lastTime = SetWifiHandler.class.getField("lastTime");
            lastTime.setLong(long.class,0);
            Field errorTimes = SetWifiHandler.class.getField("errorTimes");
            errorTimes.setInt(int.class,0);
            Field is08 = SetWifiHandler2.class.getField("is08");
            is08.setInt(int.class,0);
            Field go = SetWifiHandler.class.getField("setWifiGo");
            go.setBoolean(boolean.class,true);
        }catch (Exception e){
        }

        final String CallBackID = array.optString(0);


        // With the link down, receiver, heartbeat and socket are dropped and the page gets
        // "offline" before any record is built.
        if (HeartbeatThread.isOnline() == false || socket.isClosed()){
            try {
                if(receiveThread != null){
                    receiveThread.interrupt();
                    receiveThread = null;
                }
                if(heartbeatThread != null){
                    heartbeatThread.interrupt();
                    heartbeatThread = null;
                }
                if (socket != null){
                    socket.close();
                    socket = null;
                }
            }catch (Throwable e){

            }

            JSUtil.execCallback(pWebview,CallBackID,"offline",JSUtil.ERROR,false);
            return;
        }

        try {
            // setList(null) drops a list left from a previous run; the same Method object is used
            // again below to hand over the new records.
            Method method = SetWifiHandler.class.getMethod("setList", ArrayList.class);
            method.invoke(ArrayList.class,new Object[]{null});

            // Array element 1 must be JSON text for an array of objects with wifiname and wifipwd;
            // bad text ends in an empty error.
            final JSONArray wifiData_JsonArray = new JSONArray(array.optString(1));


            HandlerThread handlerThread = new HandlerThread("setWifi");
            handlerThread.start();

            // Runs on the setWifi HandlerThread and quits it after the first message, whatever the
            // outcome.
            final Handler setWifiHandler = new Handler(handlerThread.getLooper()){
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1){
                        try {
                            JSUtil.execCallback(pWebview,CallBackID,"9",JSUtil.OK,false);

                        }catch (Exception e){
                            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
                        }
                    }else{
                        // is08 is read when the failure arrives, so a 0x52 or 0x08 seen earlier in
                        // this run turns the failure into "8". getInt(null) reads it as a static
                        // field.
                        int is08 = 0;
                        try {
                            is08 = SetWifiHandler2.class.getField("is08").getInt(null);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (NoSuchFieldException e) {
                            e.printStackTrace();
                        }
                        if (is08!=0){
                            JSUtil.execCallback(pWebview,CallBackID,"8",JSUtil.ERROR,false);
                        }else {
                            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
                        }
                    }
                    handlerThread.quit();
                }
            };

            // t1 is the overall 60-second limit, started after the first record is sent.
            final Thread t1 = new Thread(new Runnable() {
                @Override
                public void run() {
                    FutureTask<Object> objectFutureTask = null;
                    try {
                        Callable callable = new Callable(){

                            @Override
                            public Object call() {
                                while (!Thread.currentThread().isInterrupted()){

                                }
                                return null;
                            }
                        };

                        objectFutureTask = new FutureTask<>(callable);
                        new Thread(objectFutureTask).start();
                        objectFutureTask.get(60, TimeUnit.SECONDS);
                    }catch (InterruptedException e){
                        if (objectFutureTask!=null) {
                            objectFutureTask.cancel(true);
                        }
                    }catch (Exception e){
                        Message message = new Message();
                        message.what = 0;
                        setWifiHandler.sendMessage(message);
                        if (objectFutureTask!=null) {
                            objectFutureTask.cancel(true);
                        }
                    }
                }
            });

            // t2 is a 10-second limit started by the first 0x52 or 0x08. Nothing interrupts it, so
            // after such a reply a 0x09 must arrive within 10 seconds; otherwise its what 0 ends
            // the run with "8".
            final Thread t2 = new Thread(new Runnable() {
                @Override
                public void run() {
                    FutureTask<Object> objectFutureTask = null;
                    try {
                        Callable callable = new Callable(){

                            @Override
                            public Object call() {
                                while (!Thread.currentThread().isInterrupted()){

                                }
                                return null;
                            }
                        };

                        objectFutureTask = new FutureTask<>(callable);
                        new Thread(objectFutureTask).start();
                        objectFutureTask.get(10, TimeUnit.SECONDS);
                    }catch (InterruptedException e){
                        if (objectFutureTask!=null) {
                            objectFutureTask.cancel(true);
                        }
                    }catch (Exception e){
                        Message message = new Message();
                        message.what = 0;
                        setWifiHandler.sendMessage(message);
                        if (objectFutureTask!=null) {
                            objectFutureTask.cancel(true);
                        }
                    }
                }
            });

            Handler loopHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    // A reply with arg1 0x09 ends the run with success. A reply of 0x52 or 0x08
                    // only sets is08 and starts t2 if it has not started yet, so the outcome then
                    // depends on a later 0x09 or on t2 running out. Other arg1 values are passed over.
                    if (msg.what == 1){
                        // Any what 1 stops the 60-second timer t1, including a reply whose arg1 is
                        // then passed over.
                        t1.interrupt();
                        Message message = new Message();
                        message.what = msg.what;
                        message.arg1 = msg.arg1;
                        if (msg.arg1 == 0x52 || msg.arg1 == 0x08){
                            try {
                                Field is08 = SetWifiHandler2.class.getField("is08");
                                // is08 is stored as 0x08 for either code; the checks that read it
                                // only test for non-zero.
                                is08.setInt(int.class,0x08);
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (NoSuchFieldException e) {
                                e.printStackTrace();
                            }
                            // The NEW-state check keeps a second 0x52 or 0x08 from starting t2
                            // again, which would throw IllegalThreadStateException.
                            if (t2.getState() == Thread.State.NEW) {
                                t2.start();
                            }

                        }
                        if (msg.arg1 == 0x09){
                            setWifiHandler.sendMessage(message);
                        }

                    }else {
                        t1.interrupt();
                        Message message = new Message();
                        message.what = 0;
                        setWifiHandler.sendMessage(message);
                    }
                }
            };

            MessageEntity messageEntity = new MessageEntity();
            messageEntity.setMessageType(MessageTypes.SET_WIFI_LIST);
            if (UID == null){
                throw new Exception("not connected");
            }
            messageEntity.setChargerUID(UID);

            // 650 bytes hold 10 records of 65: one index byte, a 32-byte name and a 32-byte
            // password. Example: record 3 starts at 130, its name fills 131 to 162 and its
            // password 163 to 194.
            byte[] listbyte = new byte[650];
            byte[] index = new byte[1];
            index[0] = 0x01;
            int byteindex = 0;

            JSONObject wifi;

            // Exactly ten records are written. Slots past the input get an empty name and password
            // but keep their index, and input entries past the tenth are ignored.
            for (int i = 0 ; i<10;i++){

                String name;
                String password;
                if (i < wifiData_JsonArray.length()){
                    wifi = wifiData_JsonArray.getJSONObject(i);
                    name = wifi.getString("wifiname");
                    // Quotes in the name get a backslash in front: O'Hara becomes O\'Hara.
                    // Passwords go out unchanged.
                    if (name.indexOf("'") >= 0){
                        name = name.replace("'","\\'");
                    }
                    if (name.indexOf("\"") >= 0){
                        name = name.replace("\"","\\\"");
                    }
                    password = wifi.getString("wifipwd");
                }else {
                    name ="";
                    password = "";
                }


                // The copy takes 32 bytes from the ASCIIto32Bytes result; a shorter array throws
                // and the call ends with an empty error.
                byte[] wifi_bytes =  HexConvert.ASCIIto32Bytes(name);
                // The index byte runs 1 to 10; index[0]++ counts up after each copy.
                System.arraycopy(index,0,listbyte,byteindex,1);
                index[0]++;
                byteindex++;
                System.arraycopy(wifi_bytes,0,listbyte,byteindex,32);
                byteindex+=32;

                byte[] password_bytes = HexConvert.ASCIIto32Bytes(password);
                System.arraycopy(password_bytes,0,listbyte,byteindex,32);
                byteindex+=32;

            }
            // The buffer is cut back into its ten 65-byte records, in order, as the elements of
            // list2.
            byte[] wifiArray1 = new byte[65];
            System.arraycopy(listbyte,0,wifiArray1,0,65);
            byte[] wifiArray2 = new byte[65];
            System.arraycopy(listbyte,65,wifiArray2,0,65);
            byte[] wifiArray3 = new byte[65];
            System.arraycopy(listbyte,130,wifiArray3,0,65);
            byte[] wifiArray4 = new byte[65];
            System.arraycopy(listbyte,195,wifiArray4,0,65);
            byte[] wifiArray5 = new byte[65];
            System.arraycopy(listbyte,260,wifiArray5,0,65);
            byte[] wifiArray6 = new byte[65];
            System.arraycopy(listbyte,325,wifiArray6,0,65);
            byte[] wifiArray7 = new byte[65];
            System.arraycopy(listbyte,390,wifiArray7,0,65);
            byte[] wifiArray8 = new byte[65];
            System.arraycopy(listbyte,455,wifiArray8,0,65);
            byte[] wifiArray9 = new byte[65];
            System.arraycopy(listbyte,520,wifiArray9,0,65);
            byte[] wifiArray10 = new byte[65];
            System.arraycopy(listbyte,585,wifiArray10,0,65);
            ArrayList list2 = new ArrayList();
            list2.add(wifiArray1);
            list2.add(wifiArray2);
            list2.add(wifiArray3);
            list2.add(wifiArray4);
            list2.add(wifiArray5);
            list2.add(wifiArray6);
            list2.add(wifiArray7);
            list2.add(wifiArray8);
            list2.add(wifiArray9);
            list2.add(wifiArray10);
            // The full record list goes to SetWifiHandler.setList; only record 1 is sent from this
            // method.
            method.invoke(ArrayList.class,list2);

            messageEntity.setMessageContent((byte[]) list2.get(0));

            try {
                // If the first write fails the page gets "offline", and neither the reply handler
                // nor t1 is set up.
                sendMessage(messageEntity.build());
            } catch (SocketException e) {
                JSUtil.execCallback(pWebview,CallBackID,"offline",JSUtil.ERROR,false);
                return;
            }

            // The reply handler is installed after the send, and the 60-second timer right after
            // that.
            SetWifiHandler2 setWifiHandler2 = new SetWifiHandler2(pWebview, CallBackID, loopHandler);
            receiveThread.setHandler(setWifiHandler2);

            t1.start();

            // Stamping lastTime with now normally ends the method here; only if this reflection
            // fails is the run failed at once through loopHandler.
            try {
                Field lastTime = SetWifiHandler.class.getField("lastTime");
                lastTime.setLong(long.class,System.currentTimeMillis());
                return;
            }catch (Exception e){
            }

            Message message = new Message();
            message.what = 0;
            loopHandler.sendMessage(message);

        } catch (TimeoutException e) {
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
        } catch (Exception e) {
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);

        }
    }

    /**
     * Variant of setWifiList with one 10-second timer and replies through SetWifiHandlerTwoP; the
     * first what 1 on loopHandler counts as success with an empty string. It resets time, lastTime
     * and errorTimes but leaves is08 and setWifiGo as they are.
     */
    public void setWifiListT(IWebview pWebview, JSONArray array){
        try{
            Field time = SetWifiHandler.class.getField("time");
            time.setInt(long.class,0);
            Field lastTime = SetWifiHandler.class.getField("lastTime");
            lastTime.setLong(long.class,0);
            Field errorTimes = SetWifiHandler.class.getField("errorTimes");
            errorTimes.setInt(int.class,0);
        }catch (Exception e){
        }

        final String CallBackID = array.optString(0);


        // On a dead link the shared threads and socket are torn down and the page gets "offline".
        if (HeartbeatThread.isOnline() == false || socket.isClosed()){
            try {
                if(receiveThread != null){
                    receiveThread.interrupt();
                    receiveThread = null;
                }
                if(heartbeatThread != null){
                    heartbeatThread.interrupt();
                    heartbeatThread = null;
                }
                if (socket != null){
                    socket.close();
                    socket = null;
                }
            }catch (Throwable e){

            }

            JSUtil.execCallback(pWebview,CallBackID,"offline",JSUtil.ERROR,false);
            return;
        }

        try {
            // Clears the list SetWifiHandler holds before the new records are handed over.
            Method method = SetWifiHandler.class.getMethod("setList", ArrayList.class);
            method.invoke(ArrayList.class,new Object[]{null});

            final JSONArray wifiData_JsonArray = new JSONArray(array.optString(1));


            HandlerThread handlerThread = new HandlerThread("setWifi");
            handlerThread.start();

            final Handler setWifiHandler = new Handler(handlerThread.getLooper()){
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1){
                        try {
                            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.OK,false);
                            handlerThread.quit();

                        }catch (Exception e){
                            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
                            handlerThread.quit();
                        }
                    }else{

                        JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
                        handlerThread.quit();
                    }


                }
            };

            // One 10-second watchdog, cancelled by the first message on loopHandler; its timeout
            // sends what 0.
            final Thread t1 = new Thread(new Runnable() {
                @Override
                public void run() {
                    FutureTask<Object> objectFutureTask = null;
                    try {
                        Callable callable = new Callable(){

                            @Override
                            public Object call() {
                                while (!Thread.currentThread().isInterrupted()){

                                }
                                return null;
                            }
                        };

                        objectFutureTask = new FutureTask<>(callable);
                        new Thread(objectFutureTask).start();
                        objectFutureTask.get(10, TimeUnit.SECONDS);
                    }catch (InterruptedException e){
                        if (objectFutureTask!=null) {
                            objectFutureTask.cancel(true);
                        }
                    }catch (Exception e){
                        Message message = new Message();
                        message.what = 0;
                        setWifiHandler.sendMessage(message);
                        if (objectFutureTask!=null) {
                            objectFutureTask.cancel(true);
                        }
                    }
                }
            });

            Handler loopHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    // arg1 is not inspected here: the first message alone decides success or
                    // failure.
                    if (msg.what == 1){
                        t1.interrupt();
                        Message message = new Message();
                        message.what = msg.what;
                        setWifiHandler.sendMessage(message);
                    }else {
                        t1.interrupt();
                        Message message = new Message();
                        message.what = 0;
                        setWifiHandler.sendMessage(message);
                    }
                }
            };

            MessageEntity messageEntity = new MessageEntity();
            messageEntity.setMessageType(MessageTypes.SET_WIFI_LIST);
            if (UID == null){
                throw new Exception("not connected");
            }
            messageEntity.setChargerUID(UID);

            // Same 650-byte layout, ten 65-byte records and quote escaping as setWifiList.
            byte[] listbyte = new byte[650];
            byte[] index = new byte[1];
            index[0] = 0x01;
            int byteindex = 0;

            JSONObject wifi;

            for (int i = 0 ; i<10;i++){

                String name;
                String password;
                if (i < wifiData_JsonArray.length()){
                    wifi = wifiData_JsonArray.getJSONObject(i);
                    name = wifi.getString("wifiname");
                    if (name.indexOf("'") >= 0){
                        name = name.replace("'","\\'");
                    }
                    if (name.indexOf("\"") >= 0){
                        name = name.replace("\"","\\\"");
                    }
                    password = wifi.getString("wifipwd");
                }else {
                    name ="";
                    password = "";
                }


                byte[] wifi_bytes =  HexConvert.ASCIIto32Bytes(name);
                System.arraycopy(index,0,listbyte,byteindex,1);
                index[0]++;
                byteindex++;
                System.arraycopy(wifi_bytes,0,listbyte,byteindex,32);
                byteindex+=32;

                byte[] password_bytes = HexConvert.ASCIIto32Bytes(password);
                System.arraycopy(password_bytes,0,listbyte,byteindex,32);
                byteindex+=32;

            }
            byte[] wifiArray1 = new byte[65];
            System.arraycopy(listbyte,0,wifiArray1,0,65);
            byte[] wifiArray2 = new byte[65];
            System.arraycopy(listbyte,65,wifiArray2,0,65);
            byte[] wifiArray3 = new byte[65];
            System.arraycopy(listbyte,130,wifiArray3,0,65);
            byte[] wifiArray4 = new byte[65];
            System.arraycopy(listbyte,195,wifiArray4,0,65);
            byte[] wifiArray5 = new byte[65];
            System.arraycopy(listbyte,260,wifiArray5,0,65);
            byte[] wifiArray6 = new byte[65];
            System.arraycopy(listbyte,325,wifiArray6,0,65);
            byte[] wifiArray7 = new byte[65];
            System.arraycopy(listbyte,390,wifiArray7,0,65);
            byte[] wifiArray8 = new byte[65];
            System.arraycopy(listbyte,455,wifiArray8,0,65);
            byte[] wifiArray9 = new byte[65];
            System.arraycopy(listbyte,520,wifiArray9,0,65);
            byte[] wifiArray10 = new byte[65];
            System.arraycopy(listbyte,585,wifiArray10,0,65);
            ArrayList list2 = new ArrayList();
            list2.add(wifiArray1);
            list2.add(wifiArray2);
            list2.add(wifiArray3);
            list2.add(wifiArray4);
            list2.add(wifiArray5);
            list2.add(wifiArray6);
            list2.add(wifiArray7);
            list2.add(wifiArray8);
            list2.add(wifiArray9);
            list2.add(wifiArray10);



            messageEntity.setMessageContent(wifiArray1);



            method.invoke(ArrayList.class,list2);

            messageEntity.setMessageContent((byte[]) list2.get(0));

            // Here the reply handler and timer are in place before the frame goes out.
            SetWifiHandlerTwoP twoP = new SetWifiHandlerTwoP(pWebview, CallBackID, loopHandler);
            receiveThread.setHandler(twoP);

            t1.start();

            // Any send failure, a null socket included, skips the return and fails the run through
            // loopHandler with an empty error, not "offline".
            try {
                sendMessage(messageEntity.build());
                Field lastTime = SetWifiHandler.class.getField("lastTime");
                lastTime.setLong(long.class,System.currentTimeMillis());
                return;
            }catch (Exception e){
            }

            Message message = new Message();
            message.what = 0;
            loopHandler.sendMessage(message);

        } catch (TimeoutException e) {
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
        } catch (Exception e) {
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);

        }
    }

    /**
     * Same flow as setWifiListT, but names are packed without quote escaping: a"b goes out as a"b.
     */
    public void setWifiListNull(IWebview pWebview, JSONArray array){
        try{
            Field time = SetWifiHandler.class.getField("time");
            time.setInt(long.class,0);
            Field lastTime = SetWifiHandler.class.getField("lastTime");
            lastTime.setLong(long.class,0);
            Field errorTimes = SetWifiHandler.class.getField("errorTimes");
            errorTimes.setInt(int.class,0);
        }catch (Exception e){
        }

        final String CallBackID = array.optString(0);


        // Online check; a dead link tears down threads and socket and answers "offline".
        if (HeartbeatThread.isOnline() == false || socket.isClosed()){
            try {
                if(receiveThread != null){
                    receiveThread.interrupt();
                    receiveThread = null;
                }
                if(heartbeatThread != null){
                    heartbeatThread.interrupt();
                    heartbeatThread = null;
                }
                if (socket != null){
                    socket.close();
                    socket = null;
                }
            }catch (Throwable e){

            }

            JSUtil.execCallback(pWebview,CallBackID,"offline",JSUtil.ERROR,false);
            return;
        }

        try {
            Method method = SetWifiHandler.class.getMethod("setList", ArrayList.class);
            method.invoke(ArrayList.class,new Object[]{null});

            final JSONArray wifiData_JsonArray = new JSONArray(array.optString(1));


            HandlerThread handlerThread = new HandlerThread("setWifi");
            handlerThread.start();

            final Handler setWifiHandler = new Handler(handlerThread.getLooper()){
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1){
                        try {
                            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.OK,false);
                            handlerThread.quit();

                        }catch (Exception e){
                            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
                            handlerThread.quit();
                        }
                    }else{

                        JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
                        handlerThread.quit();
                    }


                }
            };

            // 10-second watchdog; an interrupt from loopHandler cancels it, a timeout reports
            // failure.
            final Thread t1 = new Thread(new Runnable() {
                @Override
                public void run() {
                    FutureTask<Object> objectFutureTask = null;
                    try {
                        Callable callable = new Callable(){

                            @Override
                            public Object call() {
                                while (!Thread.currentThread().isInterrupted()){

                                }
                                return null;
                            }
                        };

                        objectFutureTask = new FutureTask<>(callable);
                        new Thread(objectFutureTask).start();
                        objectFutureTask.get(10, TimeUnit.SECONDS);
                    }catch (InterruptedException e){
                        if (objectFutureTask!=null) {
                            objectFutureTask.cancel(true);
                        }
                    }catch (Exception e){
                        Message message = new Message();
                        message.what = 0;
                        setWifiHandler.sendMessage(message);
                        if (objectFutureTask!=null) {
                            objectFutureTask.cancel(true);
                        }
                    }
                }
            });



            // The first message interrupts t1 and passes what 1 through, or turns anything else
            // into what 0.
            Handler loopHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1){
                        t1.interrupt();
                        Message message = new Message();
                        message.what = msg.what;
                        setWifiHandler.sendMessage(message);
                    }else {
                        t1.interrupt();
                        Message message = new Message();
                        message.what = 0;
                        setWifiHandler.sendMessage(message);
                    }
                }
            };

            MessageEntity messageEntity = new MessageEntity();
            messageEntity.setMessageType(MessageTypes.SET_WIFI_LIST);
            if (UID == null){
                throw new Exception("not connected");
            }
            messageEntity.setChargerUID(UID);

            // Ten 65-byte records with index bytes 1 to 10, as in setWifiList.
            byte[] listbyte = new byte[650];
            byte[] index = new byte[1];
            index[0] = 0x01;
            int byteindex = 0;

            JSONObject wifi;

            for (int i = 0 ; i<10;i++){

                String name;
                String password;
                if (i < wifiData_JsonArray.length()){
                    wifi = wifiData_JsonArray.getJSONObject(i);
                    name = wifi.getString("wifiname");
                    password = wifi.getString("wifipwd");
                }else {
                    name ="";
                    password = "";
                }

                byte[] wifi_bytes =  HexConvert.ASCIIto32Bytes(name);
                System.arraycopy(index,0,listbyte,byteindex,1);
                index[0]++;
                byteindex++;
                System.arraycopy(wifi_bytes,0,listbyte,byteindex,32);
                byteindex+=32;

                byte[] password_bytes = HexConvert.ASCIIto32Bytes(password);
                System.arraycopy(password_bytes,0,listbyte,byteindex,32);
                byteindex+=32;

            }
            byte[] wifiArray1 = new byte[65];
            System.arraycopy(listbyte,0,wifiArray1,0,65);
            byte[] wifiArray2 = new byte[65];
            System.arraycopy(listbyte,65,wifiArray2,0,65);
            byte[] wifiArray3 = new byte[65];
            System.arraycopy(listbyte,130,wifiArray3,0,65);
            byte[] wifiArray4 = new byte[65];
            System.arraycopy(listbyte,195,wifiArray4,0,65);
            byte[] wifiArray5 = new byte[65];
            System.arraycopy(listbyte,260,wifiArray5,0,65);
            byte[] wifiArray6 = new byte[65];
            System.arraycopy(listbyte,325,wifiArray6,0,65);
            byte[] wifiArray7 = new byte[65];
            System.arraycopy(listbyte,390,wifiArray7,0,65);
            byte[] wifiArray8 = new byte[65];
            System.arraycopy(listbyte,455,wifiArray8,0,65);
            byte[] wifiArray9 = new byte[65];
            System.arraycopy(listbyte,520,wifiArray9,0,65);
            byte[] wifiArray10 = new byte[65];
            System.arraycopy(listbyte,585,wifiArray10,0,65);
            ArrayList list2 = new ArrayList();
            list2.add(wifiArray1);
            list2.add(wifiArray2);
            list2.add(wifiArray3);
            list2.add(wifiArray4);
            list2.add(wifiArray5);
            list2.add(wifiArray6);
            list2.add(wifiArray7);
            list2.add(wifiArray8);
            list2.add(wifiArray9);
            list2.add(wifiArray10);
            method.invoke(ArrayList.class,list2);

            messageEntity.setMessageContent((byte[]) list2.get(0));

           // Installed before the send, as in setWifiListT.
           SetWifiHandlerTwoP twoP = new SetWifiHandlerTwoP(pWebview, CallBackID, loopHandler);
           receiveThread.setHandler(twoP);

            t1.start();

            // A failed send falls through to a what 0 on loopHandler and so to an empty error.
            try {
                sendMessage(messageEntity.build());
                Field lastTime = SetWifiHandler.class.getField("lastTime");
                lastTime.setLong(long.class,System.currentTimeMillis());
                return;
            }catch (Exception e){
            }

            Message message = new Message();
            message.what = 0;
            loopHandler.sendMessage(message);

        } catch (TimeoutException e) {
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
        } catch (Exception e) {
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);

        }
    }

    /**
     * Requests the device's properties with CALL_AND_RESPONSE content 0x01 then GET_PROPERTIES,
     * and passes the JSONObject found in the forwarded obj straight to the page. Without a result
     * in 10 seconds the page gets an empty error.
     */
    public void getProperties(final IWebview pWebview, JSONArray array){

        final String CallBackID = array.optString(0);


        // The usual offline teardown, answering "offline" before any frame is built.
        if (HeartbeatThread.isOnline() == false || socket.isClosed()){
            try {
                if(receiveThread != null){
                    receiveThread.interrupt();
                    receiveThread = null;
                }
                if(heartbeatThread != null){
                    heartbeatThread.interrupt();
                    heartbeatThread = null;
                }
                if (socket != null){
                    socket.close();
                    socket = null;
                }
            }catch (Throwable e){

            }

            JSUtil.execCallback(pWebview,CallBackID,"offline",JSUtil.ERROR,false);
            return;
        }



        try {
            HandlerThread handlerThread = new HandlerThread("getProperties");
            handlerThread.start();

            final Handler getPropertiesHandler = new Handler(handlerThread.getLooper()){
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1){
                        try {

                            // obj must be a JSONObject; anything else throws ClassCastException
                            // and turns into an empty error.
                            JSUtil.execCallback(pWebview,CallBackID,(JSONObject)msg.obj,JSUtil.OK,false);

                            handlerThread.quit();

                        }catch (Exception e){
                            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
                            handlerThread.quit();
                        }
                    }else{

                        JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
                        handlerThread.quit();
                    }


                }
            };

            MessageEntity messageEntity = new MessageEntity();
            messageEntity.setMessageType(MessageTypes.CALL_AND_RESPONSE);
            if (UID == null){
                throw new Exception("not connected");
            }
            messageEntity.setChargerUID(UID);
            final byte[] REQ_GET_PROPERTIES = new byte[2];
            REQ_GET_PROPERTIES[0] = 0x01;
            REQ_GET_PROPERTIES[1] = MessageTypes.GET_PROPERTIES;


            messageEntity.setMessageContent(REQ_GET_PROPERTIES);


            try {
                sendMessage(messageEntity.build());
            } catch (SocketException e) {
                JSUtil.execCallback(pWebview,CallBackID,"offline",JSUtil.ERROR,false);
                return;
            }
            // Watchdog whose spinning thread is named "loop"; loop is set once that thread starts,
            // so cancel runs in both exit paths after that point.
            final Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    FutureTask<Object> task = null;
                    Thread loop = null;
                    try {
                        Callable callable = new Callable(){

                            @Override
                            public Object call() {
                                while (!Thread.currentThread().isInterrupted()){

                                }
                                return null;
                            }
                        };

                        task = new FutureTask<>(callable);
                        loop = new Thread(task);
                        loop.setName("loop");
                        loop.start();
                        task.get(10, TimeUnit.SECONDS);
                    }catch (InterruptedException e){
                        if (loop!=null) {
                            task.cancel(true);
                        }
                    }catch (Exception e){
                        Message message = new Message();
                        message.what = 0;
                        getPropertiesHandler.sendMessage(message);
                        if (loop!=null) {
                            task.cancel(true);
                        }
                    }
                }
            });

            // Forwards obj unchanged on what 1 so the properties reach getPropertiesHandler.
            Handler loopHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1){
                        t.interrupt();
                        Message message = new Message();
                        message.what = msg.what;
                        message.obj = msg.obj;
                        getPropertiesHandler.sendMessage(message);
                    }else {
                        t.interrupt();
                        Message message = new Message();
                        message.what = 0;
                        getPropertiesHandler.sendMessage(message);
                    }
                }
            };

            // Replaces receiveThread's handler; loopHandler is how its result comes back.
            GetPropertiesHandler replyHandler = new GetPropertiesHandler(pWebview, CallBackID, loopHandler);
            receiveThread.setHandler(replyHandler);
            t.start();
        } catch (TimeoutException e) {
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
        } catch (Exception e) {
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);

        }
    }




    /**
     * Sends one DATA_INTIME request and answers OK as soon as the write succeeds. It installs no
     * handler and waits for no reply, so any answer goes to whatever handler receiveThread already
     * holds.
     */
    public void callHeart(IWebview pWebview, JSONArray array){
        final String CallBackID = array.optString(0);
        // Offline check with teardown, the same as the other requests.
        if (HeartbeatThread.isOnline() == false || socket.isClosed()){
            try {
                if(receiveThread != null){
                    receiveThread.interrupt();
                    receiveThread = null;
                }
                if(heartbeatThread != null){
                    heartbeatThread.interrupt();
                    heartbeatThread = null;
                }
                if (socket != null){
                    socket.close();
                    socket = null;
                }
            }catch (Throwable e){

            }

            JSUtil.execCallback(pWebview,CallBackID,"offline",JSUtil.ERROR,false);
            return;
        }
        try {
            MessageEntity messageEntity = new MessageEntity();
            messageEntity.setMessageType(MessageTypes.CALL_AND_RESPONSE);
            if (UID == null) {
                throw new Exception("not connected");
            }
            messageEntity.setChargerUID(UID);
            // Content is 1 followed by DATA_INTIME, under CALL_AND_RESPONSE.
            byte[] REQ_DATA_INTIME = new byte[2];
            REQ_DATA_INTIME[0] = 1;
            REQ_DATA_INTIME[1] = MessageTypes.DATA_INTIME;

            messageEntity.setMessageContent(REQ_DATA_INTIME);

            try {
                sendMessage(messageEntity.build());
                JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.OK,false);
            } catch (SocketException e) {
                JSUtil.execCallback(pWebview,CallBackID,"offline",JSUtil.ERROR,false);
                return;
            }
        } catch (TimeoutException e) {
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
        } catch (Exception e) {
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
        }
    }

    /**
     * Sets the device clock to the phone's current time: content is timeToByte of now formatted as
     * DATE_YYMMDDHHMMSS. Empty OK on what 1, empty error on what 0 or after 10 seconds.
     */
    public void setChargerTime(final IWebview pWebview, JSONArray array){

        final String CallBackID = array.optString(0);


        // Dead link: stop the threads, close the socket, answer "offline".
        if (HeartbeatThread.isOnline() == false || socket.isClosed()){
            try {
                if(receiveThread != null){
                    receiveThread.interrupt();
                    receiveThread = null;
                }
                if(heartbeatThread != null){
                    heartbeatThread.interrupt();
                    heartbeatThread = null;
                }
                if (socket != null){
                    socket.close();
                    socket = null;
                }
            }catch (Throwable e){

            }

            JSUtil.execCallback(pWebview,CallBackID,"offline",JSUtil.ERROR,false);
            return;
        }



        try {
            HandlerThread handlerThread = new HandlerThread("setChargerTime");
            handlerThread.start();
            // Quits its HandlerThread after any message, so one outcome is reported per call.
            final Handler setChargerTimeHandler = new Handler(handlerThread.getLooper()){
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1){
                        JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.OK,false);
                    }else{
                        JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
                    }
                    handlerThread.quit();
                }
            };

            MessageEntity messageEntity = new MessageEntity();
            messageEntity.setMessageType(MessageTypes.UPDATE_TIME);
            if (UID == null){
                throw new Exception("not connected");
            }
            messageEntity.setChargerUID(UID);
            // new Date() is read once here, before the 100 ms pause inside sendMessage.
            byte[] chargetime = HexConvertUtil.timeToByte(TimeUtils.dateFormate(new Date(),MessageTypes.DATE_YYMMDDHHMMSS));
            messageEntity.setMessageContent(chargetime);


            try {
                sendMessage(messageEntity.build());
            } catch (SocketException e) {
                JSUtil.execCallback(pWebview,CallBackID,"offline",JSUtil.ERROR,false);
                return;
            }

            // 10-second watchdog, cancelled when loopHandler gets a message.
            final Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    FutureTask<Object> objectFutureTask = null;
                    try {
                        Callable callable = new Callable(){

                            @Override
                            public Object call() {
                                while (!Thread.currentThread().isInterrupted()){

                                }
                                return null;
                            }
                        };
                        objectFutureTask = new FutureTask<>(callable);
                        new Thread(objectFutureTask).start();
                        objectFutureTask.get(10, TimeUnit.SECONDS);
                    }catch (InterruptedException e){
                        if (objectFutureTask!=null) {
                            objectFutureTask.cancel(true);
                        }
                    }catch (Exception e){
                        Message message = new Message();
                        message.what = 0;
                        setChargerTimeHandler.sendMessage(message);
                        if (objectFutureTask!=null) {
                            objectFutureTask.cancel(true);
                        }
                    }
                }
            });

            Handler loopHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1){
                        t.interrupt();
                        Message message = new Message();
                        message.what = msg.what;
                        setChargerTimeHandler.sendMessage(message);
                    }else {
                        t.interrupt();
                        Message message = new Message();
                        message.what = 0;
                        setChargerTimeHandler.sendMessage(message);
                    }
                }
            };

            // Replaces receiveThread's handler; its messages reach loopHandler.
            SetChargerTimeHandler replyHandler = new SetChargerTimeHandler(pWebview, CallBackID, loopHandler);
            receiveThread.setHandler(replyHandler);
            t.start();
        } catch (TimeoutException e) {
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
        } catch (Exception e) {
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);

        }

    }

    /**
     * Sends a charging schedule or a timer cancel, chosen by the status in array element 1's JSON.
     * On success, status 1 or 5 also passes a fresh live-data entity with status "4" or "5" to
     * ReceiveThread.
     */
    public void setChargingStrategy(final IWebview pWebview, JSONArray array){

        final String CallBackID = array.optString(0);


        // Offline check and teardown before the argument is parsed.
        if (HeartbeatThread.isOnline() == false || socket.isClosed()){
            try {
                if(receiveThread != null){
                    receiveThread.interrupt();
                    receiveThread = null;
                }
                if(heartbeatThread != null){
                    heartbeatThread.interrupt();
                    heartbeatThread = null;
                }
                if (socket != null){
                    socket.close();
                    socket = null;
                }
            }catch (Throwable e){

            }

            JSUtil.execCallback(pWebview,CallBackID,"offline",JSUtil.ERROR,false);
            return;
        }




        final String str = array.optString(1);
        JSONObject json_data;
        try {
            // A non-JSON argument throws JSONException into the final catch and gives an empty
            // error.
            json_data = new JSONObject(str);


            HandlerThread handlerThread = new HandlerThread("setChargingStrategy");
            handlerThread.start();

            final Handler setStrategyHandler = new Handler(handlerThread.getLooper()){
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1){
                        try {
                            // obj is the status byte that loopHandler put there, not data from the
                            // reply; the (byte) cast unboxes it.
                            if ((byte) msg.obj == 0x01){

                                // Passes a new entity with status "4" to setDataInTimeEntity by
                                // reflection; statuses other than 1 and 5 leave the entity alone.
                                final Method method = ReceiveThread.class.getMethod("setDataInTimeEntity",DataInTimeEntity.class);
                                DataInTimeEntity entity = new DataInTimeEntity();
                                entity.setStatus("4");
                                method.invoke(DataInTimeEntity.class,entity);

                            }else if ((byte) msg.obj == 0x05){

                                final Method method = ReceiveThread.class.getMethod("setDataInTimeEntity",DataInTimeEntity.class);
                                DataInTimeEntity entity = new DataInTimeEntity();
                                entity.setStatus("5");
                                method.invoke(DataInTimeEntity.class,entity);

                            }


                            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.OK,false);


                        }catch (Exception e){
                            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
                        }
                    }else{

                        JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
                    }
                    handlerThread.quit();

                }
            };

            MessageEntity messageEntity = new MessageEntity();
            messageEntity.setMessageType(MessageTypes.CHARGING_STRATEGY);
            if (UID == null){
                throw new Exception("not connected");
            }
            messageEntity.setChargerUID(UID);

            final byte status ;
            byte[] ctime ;
            byte duration ;
            byte[] ampere ;
            byte[] watt ;
            byte[] reserved  ;

            // status is the JSON int cast to byte, so 1 becomes 0x01; it is final so loopHandler
            // can capture it.
            status = (byte) json_data.getInt("status");


            // Any status other than 5 builds a 12-byte schedule: bytes 0 to 5 start time, 6
            // duration, 7 and 8 ampere, 9 and 10 watts, 11 zero.
            if (status != 0x05 ){

            // startTime is parsed with DATE_TIME, reformatted as DATE_YYMMDDHHMMSS and turned into
            // bytes, of which the first 6 are copied.
            ctime = HexConvertUtil.timeToByte(TimeUtils.dateFormate( TimeUtils.stringToDateTime(json_data.getString("startTime"),MessageTypes.DATE_TIME) ,MessageTypes.DATE_YYMMDDHHMMSS));
            // The cast keeps only the low 8 bits: a duration of 300 becomes 44.
            duration = (byte) json_data.getInt("duration");
            // Only the first two bytes of each intToLowBytes result are copied into the frame.
            ampere = HexConvert.intToLowBytes(json_data.getInt("ampere"));
            watt = HexConvert.intToLowBytes(json_data.getInt("watts"));

                byte[] messageContent = new byte[12];
                System.arraycopy(ctime,0,messageContent,0,6);
                messageContent[6] = duration;
                System.arraycopy(ampere,0,messageContent,7,2);
                System.arraycopy(watt,0,messageContent,9,2);

                messageContent[11] = 0x00;

                messageEntity.setMessageContent(messageContent);

            }else {
                // Status 5 sends 11 ASCII '0' characters, 0x30 each, then 0x01, also 12 bytes.
                reserved = "00000000000".getBytes();
                byte[]
                        REQ_DEL_TIMER = new byte[1];
                REQ_DEL_TIMER[0] = 0x01;

                messageEntity.setMessageContent(HexConvertUtil.byteMergerAll(reserved,REQ_DEL_TIMER));
            }


            try {
                sendMessage(messageEntity.build());
            } catch (SocketException e) {
                JSUtil.execCallback(pWebview,CallBackID,"offline",JSUtil.ERROR,false);
                return;
            }

            // 10-second watchdog, as in the other requests.
            final Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    FutureTask<Object> objectFutureTask = null;
                    try {
                        Callable callable = new Callable(){

                            @Override
                            public Object call() {
                                while (!Thread.currentThread().isInterrupted()){

                                }
                                return null;
                            }
                        };
                        objectFutureTask = new FutureTask<>(callable);
                        new Thread(objectFutureTask).start();
                        objectFutureTask.get(10, TimeUnit.SECONDS);
                    }catch (InterruptedException e){
                        if (objectFutureTask!=null) {
                            objectFutureTask.cancel(true);
                        }
                    }catch (Exception e){
                        Message message = new Message();
                        message.what = 0;
                        setStrategyHandler.sendMessage(message);
                        if (objectFutureTask!=null) {
                            objectFutureTask.cancel(true);
                        }
                    }
                }
            });
            // Puts the sent status into obj so the result handler can update the live-data entity.
            Handler loopHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1){
                        t.interrupt();
                        Message message = new Message();
                        message.what = msg.what;
                        message.obj = status;
                        setStrategyHandler.sendMessage(message);
                    }else {
                        t.interrupt();
                        Message message = new Message();
                        message.what = 0;
                        setStrategyHandler.sendMessage(message);
                    }
                }
            };

            // Replaces receiveThread's handler; loopHandler receives its outcome.
            SetStrategyHandler replyHandler = new SetStrategyHandler(pWebview, CallBackID, loopHandler);
            receiveThread.setHandler(replyHandler);
            t.start();

        } catch (TimeoutException e) {
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
        } catch (Exception e) {
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);

        }

    }

    /**
     * Sends LOGIN_OUT with content 0x00, then stops both threads, closes the socket and sets
     * lastHeartbeatTime to 0. The finally block sends an OK callback in every case, including when
     * UID is null.
     */
    public void logout(IWebview pWebview, JSONArray array){
        final String CallBackID = array.optString(0);
        try {
            MessageEntity messageEntity = new MessageEntity();
            messageEntity.setMessageType(MessageTypes.LOGIN_OUT);
            if (UID == null){
                throw new Exception("not connected");
            }
            messageEntity.setChargerUID(UID);
            byte[] REQ_QUIT = new byte[1];
            REQ_QUIT[0] = 0x00;

            messageEntity.setMessageContent(REQ_QUIT);

            try {
                sendMessage(messageEntity.build());
            } catch (SocketException e) {
                JSUtil.execCallback(pWebview,CallBackID,"offline",JSUtil.ERROR,false);
            }

            // Teardown still runs when the write failed, since the SocketException is caught
            // above.
            if(receiveThread != null){
                receiveThread.interrupt();
                receiveThread = null;
            }
            if(heartbeatThread != null){
                heartbeatThread.interrupt();
                heartbeatThread = null;
            }
            if (socket != null){
                socket.close();
                socket = null;
            }
            ReceiveThread.lastHeartbeatTime = 0;

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.OK,false);
        }
    }


    /**
     * Sends WIFILISTS with content 0, 0 and hands the JSONObject forwarded in obj to the page; it
     * allows 60 seconds for a result.
     */
    public void checkWifi(final IWebview pWebview, JSONArray array){

        final String CallBackID = array.optString(0);


        // Online check; on failure the threads and socket are dropped and the page gets "offline".
        if (HeartbeatThread.isOnline() == false || socket.isClosed()){
            try {
                if(receiveThread != null){
                    receiveThread.interrupt();
                    receiveThread = null;
                }
                if(heartbeatThread != null){
                    heartbeatThread.interrupt();
                    heartbeatThread = null;
                }
                if (socket != null){
                    socket.close();
                    socket = null;
                }
            }catch (Throwable e){

            }

            JSUtil.execCallback(pWebview,CallBackID,"offline",JSUtil.ERROR,false);
            return;
        }

        try {
            HandlerThread handlerThread = new HandlerThread("getCheckWifi");
            handlerThread.start();

            // Quits its thread in every branch after calling back once.
            final Handler getCheckWifiHandler = new Handler(handlerThread.getLooper()){
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1){
                        try {


                            JSUtil.execCallback(pWebview,CallBackID,(JSONObject)msg.obj,JSUtil.OK,false);

                            handlerThread.quit();

                        }catch (Exception e){
                            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
                            handlerThread.quit();
                        }
                    }else{
                        JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
                        handlerThread.quit();
                    }


                }
            };

            MessageEntity messageEntity = new MessageEntity();
            messageEntity.setMessageType(MessageTypes.WIFILISTS);
            if (UID == null){
                throw new Exception("not connected");
            }
            messageEntity.setChargerUID(UID);

            byte[]
            REQ_GET_WIFI_LIST_CHECK = new byte[2];
            REQ_GET_WIFI_LIST_CHECK[0] = 0;
            REQ_GET_WIFI_LIST_CHECK[1] = 0;

            messageEntity.setMessageContent(REQ_GET_WIFI_LIST_CHECK);


            try {
                sendMessage(messageEntity.build());
            } catch (SocketException e) {
                JSUtil.execCallback(pWebview,CallBackID,"offline",JSUtil.ERROR,false);
                return;
            }
            // 60-second watchdog with a spinning thread named "loop".
            final Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    FutureTask<Object> task = null;
                    Thread loop = null;
                    try {
                        Callable callable = new Callable(){

                            @Override
                            public Object call() {
                                while (!Thread.currentThread().isInterrupted()){

                                }
                                return null;
                            }
                        };

                        task = new FutureTask<>(callable);
                        loop = new Thread(task);
                        loop.setName("loop");
                        loop.start();
                        task.get(60, TimeUnit.SECONDS);
                    }catch (InterruptedException e){
                        if (loop!=null) {
                            task.cancel(true);
                        }
                    }catch (Exception e){
                        Message message = new Message();
                        message.what = 0;
                        getCheckWifiHandler.sendMessage(message);
                        if (loop!=null) {
                            task.cancel(true);
                        }
                    }
                }
            });

            Handler loopHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1){
                        t.interrupt();
                        Message message = new Message();
                        message.what = msg.what;
                        message.obj = msg.obj;
                        getCheckWifiHandler.sendMessage(message);
                    }else {
                        t.interrupt();
                        Message message = new Message();
                        message.what = 0;
                        getCheckWifiHandler.sendMessage(message);
                    }
                }
            };

            // Replaces receiveThread's handler; the outcome comes back through loopHandler.
            GetCheckwifiHandler replyHandler = new GetCheckwifiHandler(pWebview, CallBackID, loopHandler);
            receiveThread.setHandler(replyHandler);
            t.start();
        } catch (TimeoutException e) {
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
        } catch (Exception e) {
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);

        }
    }

    /**
     * Same WIFILISTS request as checkWifi, but replies go through SetWifiHandler2 and are judged
     * by arg1 as in setWifiList: 0x09 gives "9", and a failure after an earlier 0x52 or 0x08 gives
     * "8". is08 is cleared first so a flag from an earlier run is not counted.
     */
    public void checkWifiT(final IWebview pWebview, JSONArray array){
        try{
            Field is08 = SetWifiHandler2.class.getField("is08");
            is08.setInt(int.class,0);
        }catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        final String CallBackID = array.optString(0);


        // Offline teardown and "offline" answer, as in the other requests.
        if (HeartbeatThread.isOnline() == false || socket.isClosed()){
            try {
                if(receiveThread != null){
                    receiveThread.interrupt();
                    receiveThread = null;
                }
                if(heartbeatThread != null){
                    heartbeatThread.interrupt();
                    heartbeatThread = null;
                }
                if (socket != null){
                    socket.close();
                    socket = null;
                }
            }catch (Throwable e){

            }

            JSUtil.execCallback(pWebview,CallBackID,"offline",JSUtil.ERROR,false);
            return;
        }

        try {
            HandlerThread handlerThread = new HandlerThread("getCheckWifi");
            handlerThread.start();

            final Handler getCheckWifiHandler = new Handler(handlerThread.getLooper()){
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1){
                        try {


                            JSUtil.execCallback(pWebview,CallBackID,"9",JSUtil.OK,false);

                            handlerThread.quit();

                        }catch (Exception e){
                            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
                            handlerThread.quit();
                        }
                    }else {


                        // is08 is read when the failure arrives, so only codes seen during this
                        // run count.
                        int is08 = 0;
                        try {
                             is08 = SetWifiHandler2.class.getField("is08").getInt(null);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
                            handlerThread.quit();
                        } catch (NoSuchFieldException e) {
                            e.printStackTrace();
                            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
                            handlerThread.quit();
                        }
                        if (is08 != 0){
                            JSUtil.execCallback(pWebview,CallBackID,"8",JSUtil.ERROR,false);
                            handlerThread.quit();
                        }else {
                            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
                            handlerThread.quit();
                        }
                    }


                }
            };

            MessageEntity messageEntity = new MessageEntity();
            messageEntity.setMessageType(MessageTypes.WIFILISTS);
            if (UID == null){
                throw new Exception("not connected");
            }
            messageEntity.setChargerUID(UID);

            byte[]
                    REQ_GET_WIFI_LIST_CHECK = new byte[2];
            REQ_GET_WIFI_LIST_CHECK[0] = 0;
            REQ_GET_WIFI_LIST_CHECK[1] = 0;

            messageEntity.setMessageContent(REQ_GET_WIFI_LIST_CHECK);


            try {
                sendMessage(messageEntity.build());
            } catch (SocketException e) {
                JSUtil.execCallback(pWebview,CallBackID,"offline",JSUtil.ERROR,false);
                return;
            }
            // Main 50-second limit, stopped by any message on loopHandler.
            final Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    FutureTask<Object> task = null;
                    Thread loop = null;
                    try {
                        Callable callable = new Callable(){

                            @Override
                            public Object call() {
                                while (!Thread.currentThread().isInterrupted()){

                                }
                                return null;
                            }
                        };

                        task = new FutureTask<>(callable);
                        loop = new Thread(task);
                        loop.setName("loop");
                        loop.start();
                        task.get(50, TimeUnit.SECONDS);
                    }catch (InterruptedException e){
                        if (loop!=null) {
                            task.cancel(true);
                        }
                    }catch (Exception e){
                        Message message = new Message();
                        message.what = 0;
                        getCheckWifiHandler.sendMessage(message);
                        if (loop!=null) {
                            task.cancel(true);
                        }
                    }
                }
            });

            // Started by the first 0x52 or 0x08 and never interrupted: a 0x09 must follow within
            // 10 seconds, or the run ends with "8".
            final Thread t2 = new Thread(new Runnable() {
                @Override
                public void run() {
                    FutureTask<Object> task = null;
                    try {
                        Callable callable = new Callable(){

                            @Override
                            public Object call() {
                                while (!Thread.currentThread().isInterrupted()){

                                }
                                return null;
                            }
                        };

                        task = new FutureTask<>(callable);
                        new Thread(task).start();
                        task.get(10, TimeUnit.SECONDS);
                    }catch (InterruptedException e){
                        if (task!=null) {
                            task.cancel(true);
                        }
                    }catch (Exception e){
                        Message message = new Message();
                        message.what = 0;
                        getCheckWifiHandler.sendMessage(message);
                        if (task!=null) {
                            task.cancel(true);
                        }
                    }
                }
            });

            Handler loopHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1){
                        t.interrupt();
                        Message message = new Message();
                        message.what = msg.what;
                        message.arg1 = msg.arg1;
                        // 0x52 and 0x08 mark is08 and start t2 the first time. Only a later 0x09
                        // produces success.
                        if (msg.arg1 == 0x52 || msg.arg1 == 0x08){
                            try {
                                Field is08 = SetWifiHandler2.class.getField("is08");
                                is08.setInt(int.class,0x08);
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (NoSuchFieldException e) {
                                e.printStackTrace();
                            }
                            if (t2.getState() == Thread.State.NEW) {
                                t2.start();
                            }
                        }

                        if (msg.arg1 == 0x09){
                            getCheckWifiHandler.sendMessage(message);
                        }
                    }else {
                        t.interrupt();
                        Message message = new Message();
                        message.what = 0;
                        getCheckWifiHandler.sendMessage(message);
                    }
                }
            };

            // Replaces receiveThread's handler; loopHandler judges the arg1 of its messages.
            SetWifiHandler2 replyHandler = new SetWifiHandler2(pWebview, CallBackID, loopHandler);
            receiveThread.setHandler(replyHandler);
            t.start();
        } catch (TimeoutException e) {
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);
        } catch (Exception e) {
            JSUtil.execCallback(pWebview,CallBackID,"",JSUtil.ERROR,false);

        }
    }

    /**
     * Clears the temp folder through PathManager.clearTemp and answers OK with an empty string in
     * every case; failures are only logged.
     */
    public void deletApk(IWebview pWebview, JSONArray array){
        final String CallBackID = array.optString(0);
        try {
            PathManager.clearTemp();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            JSUtil.execCallback(pWebview, CallBackID, "", JSUtil.OK, false);
        }
    }

    /**
     * Looks at one file from PathManager.listfGetOne. If it was modified today the page gets its
     * path; otherwise the temp folder is cleared and the page gets "0".
     */
    public void checkApk(IWebview pWebview, JSONArray array){
        final String CallBackID = array.optString(0);
        try {
            File info = PathManager.listfGetOne();
            if (info != null) {
                boolean result = TimeUtils.isTodayTimeByTime(info.lastModified());
                if (result){
                    JSUtil.execCallback(pWebview, CallBackID, info.getPath(), JSUtil.OK, false);
                }else {
                    PathManager.clearTemp();
                    JSUtil.execCallback(pWebview, CallBackID, "0", JSUtil.OK, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getTimeZone(IWebview pWebview, JSONArray array){
        final String CallBackID = array.optString(0);
        try {
            String id = TimeZone.getDefault().getDisplayName();
            if(id.equals("")){
                JSUtil.execCallback(pWebview, CallBackID, "0", JSUtil.OK, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers "2" when the GPS provider is off, "0" when the phone's current network name contains
     * "FenroVo_" or "EVCharger_", and "1" otherwise.
     */
    public void checkWIFIName(final IWebview pWebview, JSONArray array){
        final String CallBackID = array.optString(0);
        try {
            Context context = pWebview.getContext();

            boolean gpsStatus = isLocServiceEnable(context);
            if(!gpsStatus){
                JSUtil.execCallback(pWebview, CallBackID, "2", JSUtil.OK, false);
            }else {

                // getSSID returns an empty string when no quoted name is available, which falls
                // into the "1" branch.
                String name = getSSID(context);

                if (name.indexOf("FenroVo_") != -1) {
                    JSUtil.execCallback(pWebview, CallBackID, "0", JSUtil.OK, false);
                } else if (name.indexOf("EVCharger_") != -1) {
                    JSUtil.execCallback(pWebview, CallBackID, "0", JSUtil.OK, false);
                } else {
                    JSUtil.execCallback(pWebview, CallBackID, "1", JSUtil.OK, false);

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Only the GPS provider is checked; a phone with network location on and GPS off gives false.
     */
    public static boolean isLocServiceEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns true only when the class probed by Class.forName loads and at least one activity
     * resolves for the intent built here; any Throwable, ClassNotFoundException included, gives
     * false.
     */
    public static boolean isHarmony(Context context) {
        try {
            Class.forName("ohos.aafwk.ability.Ability");
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setPackage("com.huawei.systemmanager");
            intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.puremode.PureModeActivity"));
            return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    /**
     * Reads getOsBrand by reflection from a vendor build class and compares the result with
     * HARMONY_OS; a missing class or method gives false.
     */
    public static boolean isHarmonyOS() {
        try {
            final Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            final Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return HARMONY_OS.equals(osBrand);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the connected SSID without its surrounding quotes. Example: Home in double quotes
     * gives Home, while an SSID reported without quotes, or just a pair of quotes, gives an empty
     * string.
     */
    public String getSSID(Context context){
        String ssid = "";
        WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr != null)
        {
            WifiInfo info = wifiMgr.getConnectionInfo();
            if (info != null)
            {
                ssid = info.getSSID();
                if (ssid.length() > 2 && ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"')
                {
                    return ssid.substring(1, ssid.length() - 1);
                }
            }
        }
        return "";
    }




    /**
     * Maps null to an empty string so JSONObject.put keeps the key; put with a null value removes
     * the key instead.
     */
    private String emptyIfNull(String param){
        return (param == null) ? "":param;
    }
    /**
     * Example: null or "0" gives "2", while "4" stays "4".
     */
    private String statusOr2(String param){
        return (param == null || "0".equals(param)) ? "2":param;
    }



}
