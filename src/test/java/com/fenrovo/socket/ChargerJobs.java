package com.fenrovo.socket;

import static org.junit.Assert.assertEquals;

import charger.Charger;

import com.fenrovo.example.Host;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs jobs the way the app does: the host calls SocketUtil by its feature name, with the phone's
 * Wi-Fi gateway on 127.0.0.1, where the charger stand-in listens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChargerJobs {

    protected Charger charger;
    protected Host host;

    @Before
    public void startPhoneAndCharger() throws Exception {
        charger = new Charger();
        host = new Host();
        host.phone(new JSONObject("{wifi: true, gateway: '127.0.0.1', ssid: 'FenroVo_0001', bssid: '02:00:00:00:00:01',"
                + " gps: true, ping: '127.0.0.1', scan: []}"));
    }

    @After
    public void stop() throws Exception {
        if (charger.connected()) {
            host.call("logout", 5_000);
        }
        charger.close();
    }

    protected List<String> call(String method, Object... args) throws Exception {
        return host.call(method, 15_000, args);
    }

    protected void connect() throws Exception {
        assertEquals("OK false " + Charger.UID, call("connect").get(0));
    }

    /** Every call needing the charger answers "offline" before any connection. */
    protected void assertOffline(String... methods) throws Exception {
        for (String method : methods) {
            assertEquals(method, "ERROR false offline", call(method, "[]").get(0));
        }
    }
}
