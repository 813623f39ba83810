/*
 * Connection-level jobs: app start, the network check, connect and its failures, heartbeats under
 * the default handler, logout, the phone-side Wi-Fi check and the update-file check. Each starts
 * from the phone state that ChargerJobs sets up.
 */
package com.fenrovo.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import charger.Charger;

import com.fenrovo.MainActivity;
import com.fenrovo.utils.PathManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

public class ConnectionJobsTest extends ChargerJobs {

    @Test
    public void appStartGivesMainActivitysClass() {
        // getInstance is compared with the class object itself.
        assertEquals(MainActivity.class, MainActivity.getInstance());
    }

    @Test
    public void networkCheckPingsTheAddressInTheSetting() throws Exception {
        assertEquals("OK false Online", call("isNetworkOnline").get(0));
        // Names under .invalid never resolve, so the ping fails.
        host.phone(new JSONObject("{ping: 'nohost.invalid'}"));
        assertEquals("OK false Offline", call("isNetworkOnline").get(0));
    }

    @Test
    public void connectGivesTheChargersSerialNumber() throws Exception {
        connect();
        // Index 1 is the second frame the Charger received after connect.
        assertEquals("bound, the charger takes the phone's time", "02", charger.received.get(1).substring(0, 2));
    }

    @Test
    public void connectFailsWithWifiOffAndWithNoCharger() throws Exception {
        host.phone(new JSONObject("{wifi: false}"));
        assertEquals("ERROR false ", call("connect").get(0));
        charger.close();
        // Wi-Fi is still off for this call too, since phone settings persist until changed.
        assertEquals("ERROR false ", call("connect").get(0));
    }

    @Test
    public void defaultHandlerAcksHeartbeats() throws Exception {
        assertEquals("no connection yet", "ERROR false ", call("setDefaultHandler").get(0));
        connect();
        // No answer is expected, so a short limit keeps the test from waiting 15 s; the 3.5 s idle
        // leaves time for the ack to be sent.
        assertTrue(host.call("setDefaultHandler", 300).isEmpty());
        host.idle(3_500);
        assertTrue(charger.received.contains("04 0003"));
    }

    @Test
    public void logoutSendsQuitAndCloses() throws Exception {
        connect();
        assertEquals("OK false ", call("logout").get(0));
        // Gives the quit frame time to reach the Charger before the checks.
        host.idle(1_000);
        assertTrue(charger.received.contains("7C 00"));
        assertFalse(charger.connected());
        assertNull(SocketUtil.socket);
        assertOffline("getProperties");
    }

    @Test
    public void chargerNetworkCheck() throws Exception {
        // Starts from the setup's ssid. Codes 1 and 2 follow from the next two phone changes, and
        // gps off keeps the ssid Home.
        assertEquals("OK false 0", call("checkWIFIName").get(0));
        host.phone(new JSONObject("{ssid: 'Home'}"));
        assertEquals("OK false 1", call("checkWIFIName").get(0));
        host.phone(new JSONObject("{gps: false}"));
        assertEquals("OK false 2", call("checkWIFIName").get(0));
    }

    @Test
    public void updateFileOfTodayIsKeptAndAnOlderOneCleared() throws Exception {
        // Nothing is answered for an empty folder, hence the short limit.
        assertTrue("empty folder, no answer", host.call("checkApk", 300).isEmpty());
        host.phone(new JSONObject("{files: [{name: 'today.apk'}]}"));
        assertEquals("OK false " + new File(PathManager.getTempDir(), "today.apk").getPath(), call("checkApk").get(0));
        assertEquals("OK false ", call("deletApk").get(0));
        assertNull(PathManager.listfGetOne());
        // A file dated two days back is answered with 0 and removed.
        host.phone(new JSONObject("{files: [{name: 'old.apk', ageDays: 2}]}"));
        assertEquals("OK false 0", call("checkApk").get(0));
        assertNull(PathManager.listfGetOne());
    }

    @Test
    public void timeZoneAnswersNothingAsWritten() throws Exception {
        // Expects no answer within 300 ms.
        assertTrue(host.call("getTimeZone", 300).isEmpty());
    }
}
