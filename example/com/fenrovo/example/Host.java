/*
 * Lets JUnit code drive the app the way the hybrid runtime would. A static hook on System.out
 * copies every "[callback] " line into one shared list. call() sends [id, args…] to a method of
 * the feature object built in the constructor, through reflection, then idles the main looper
 * until that list holds an ending answer for the id. answers() and lastId() read the same list and
 * counter afterwards. phone() changes the Robolectric shadows of Wi-Fi, location, files and the
 * ping property between calls.
 */
package com.fenrovo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Xml;

import com.fenrovo.MainActivity;
import com.fenrovo.socket.SocketUtil;
import com.fenrovo.utils.PathManager;

import io.dcloud.common.DHInterface.IWebview;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.xmlpull.v1.XmlPullParser;

/**
 * Does the hybrid runtime's part, under Robolectric: starts MainActivity, finds a feature's class
 * through assets/data/dcloud_properties.xml, calls its methods with [callbackId, args…] on the
 * main thread and idles the main looper until the answers come. It also sets the phone as a
 * session says.
 */
public class Host {

    /**
     * Shared by every Host and never cleared, so answers from earlier calls stay; the
     * copy-on-write list lets answers() walk it while lines are added from any thread.
     */
    private static final List<String> callbacks = new CopyOnWriteArrayList<>();

    static {
        // JSUtil prints one line a callback; the host keeps them as they pass.
        PrintStream out = System.out;
        // Installed once, when the class loads; the wrapper still prints to the old stream and
        // flushes on each line.
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                // Only println(String) is caught, and the 11-character prefix is dropped, so
                // "[callback] cb3 OK false x" is stored as "cb3 OK false x".
                if (line != null && line.startsWith("[callback] ")) {
                    callbacks.add(line.substring(11));
                }
                super.println(line);
            }
        });
    }

    public final Activity activity;
    public final IWebview webview;
    private final Object socketUtil;
    private static int nextId;

    public Host() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A lambda works here only because IWebview has a single abstract method; it gives back
        // the started activity.
        webview = () -> activity;
        // Each Host builds one feature object with its no-argument constructor, so any state it
        // holds carries over between calls.
        socketUtil = Class.forName(featureClass("SocketUtil")).getDeclaredConstructor().newInstance();
    }

    /**
     * Scans the XML once and gives the value attribute of the first feature tag whose name
     * attribute matches; if none matches, it throws ClassNotFoundException.
     */
    private String featureClass(String feature) throws Exception {
        try (InputStream in = activity.getAssets().open("data/dcloud_properties.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "feature".equals(parser.getName())
                        && feature.equals(parser.getAttributeValue(null, "name"))) {
                    return parser.getAttributeValue(null, "value");
                }
            }
        }
        throw new ClassNotFoundException("no feature " + feature);
    }

    /**
     * Calls a SocketUtil method and gives its answers so far, each "OK|ERROR keepCallback
     * message", once one that ends the callback comes or limitMillis pass.
     */
    public List<String> call(String method, long limitMillis, Object... args) throws Exception {
        // The counter is static, so ids keep rising across Host instances and a new call never
        // reads an older call's lines; the third call of a run gets "cb3".
        String id = "cb" + (++nextId);
        JSONArray array = new JSONArray().put(id);
        for (Object arg : args) {
            array.put(arg);
        }
        // The method must be public with exactly (IWebview, JSONArray) parameters, or getMethod
        // throws; errors thrown inside it arrive wrapped in InvocationTargetException.
        socketUtil.getClass().getMethod(method, IWebview.class, JSONArray.class).invoke(socketUtil, webview, array);
        long end = System.currentTimeMillis() + limitMillis;
        // Word two of an answer is the keep-callback flag. Waiting stops at the first "false", so
        // if every answer is flagged "true", the call waits out the whole limit. Each answer must
        // have at least two words.
        while (System.currentTimeMillis() < end && !answers(id).stream().anyMatch(a -> a.split(" ", 3)[1].equals("false"))) {
            idle(20);
        }
        return answers(id);
    }

    /** The callback id of the latest call. */
    public String lastId() {
        // Valid only until the next call, which moves the counter.
        return "cb" + nextId;
    }

    public List<String> answers(String id) {
        List<String> answers = new ArrayList<>();
        for (String line : callbacks) {
            // The trailing space keeps "cb1" from matching lines of "cb10".
            if (line.startsWith(id + " ")) {
                answers.add(line.substring(id.length() + 1));
            }
        }
        return answers;
    }

    /** Runs the main thread's loop for the given time. */
    public void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Runs at least one pass even for 0 ms; each pass runs the main looper's due tasks, then
        // sleeps so other threads can post more.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Each notification posted, oldest first, as "title | text". */
    public List<String> notifications() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Copied before sorting by post time; the sort is stable, so equal times keep the shadow's
        // order.
        List<Notification> posted = new ArrayList<>(shadowOf(manager).getAllNotifications());
        posted.sort(Comparator.comparingLong(n -> n.when));
        List<String> texts = new ArrayList<>();
        for (Notification n : posted) {
            texts.add(n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    /**
     * Sets the phone: wifi (on/off), gateway, ssid, bssid, scan [{ssid, bssid, level}], gps,
     * files [{name, ageDays}] in PathManager's folder, ping (the address isNetworkOnline pings).
     */
    public void phone(JSONObject phone) throws Exception {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (phone.has("wifi")) {
            wifi.setWifiEnabled(phone.getBoolean("wifi"));
        }
        if (phone.has("gateway")) {
            DhcpInfo dhcp = new DhcpInfo();
            String[] octets = phone.getString("gateway").split("\\.");
            for (int i = 3; i >= 0; i--) {
                dhcp.gateway = dhcp.gateway << 8 | Integer.parseInt(octets[i]);
            }
            shadowOf(wifi).setDhcpInfo(dhcp);
        }
        if (phone.has("ssid")) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(phone.getString("ssid"));
            shadowOf(info).setBSSID(phone.optString("bssid", "02:00:00:00:00:01"));
            shadowOf(wifi).setConnectionInfo(info);
        }
        if (phone.has("scan")) {
            List<ScanResult> scan = new ArrayList<>();
            JSONArray results = phone.getJSONArray("scan");
            for (int i = 0; i < results.length(); i++) {
                JSONObject r = results.getJSONObject(i);
                // Capabilities are empty, the frequency is fixed at 2412, and the level is -50
                // when absent.
                scan.add(ShadowScanResult.newInstance(r.getString("ssid"), r.getString("bssid"), "", r.optInt("level", -50), 2412));
            }
            shadowOf(wifi).setScanResults(scan);
        }
        if (phone.has("gps")) {
            LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, phone.getBoolean("gps"));
        }
        if (phone.has("files")) {
            JSONArray files = phone.getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                File file = new File(PathManager.getTempDir(), files.getJSONObject(i).getString("name"));
                file.getParentFile().mkdirs();
                file.createNewFile();
                // Each file is created empty; ageDays 2 dates it 172,800,000 ms back, and no
                // ageDays gives 0, so the file is dated now.
                file.setLastModified(System.currentTimeMillis() - files.getJSONObject(i).optLong("ageDays") * 86_400_000L);
            }
        }
        if (phone.has("ping")) {
            System.setProperty(SocketUtil.PING_HOST, phone.getString("ping"));
        }
    }
}
