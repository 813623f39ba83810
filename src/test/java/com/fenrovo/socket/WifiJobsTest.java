/*
 * Wi-Fi jobs: the phone's scan joined with the Charger's saved records, and checking and writing
 * those records in plain, escaped and unescaped forms. It also covers the Charger's network
 * checks. Every job but the first connects first.
 */
package com.fenrovo.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class WifiJobsTest extends ChargerJobs {

    /**
     * Two records, the second name holding double quotes, to show how setWifiList escapes them.
     */
    private static final String TWO = "[{wifiname: 'Home', wifipwd: 'secret1'}, {wifiname: 'Cafe \"Blue\"', wifipwd: 'latte22'}]";

    @Test
    public void wifiCallsAnswerOfflineWithoutACharger() throws Exception {
        assertOffline("getWifiList", "checkWifiList", "setWifiList", "setWifiListT", "setWifiListNull", "checkWifi", "checkWifiT");
    }

    @Test
    public void wifiListJoinsThePhonesScanAndTheChargersRecords() throws Exception {
        // Six scan entries: a duplicate Home, names starting EVCharger_ and FenroVo_, and one with
        // a backslash. The expected list keeps only Home once and the apostrophe name.
        host.phone(new JSONObject("{scan: [{ssid: 'Home', bssid: 'a'}, {ssid: 'Home', bssid: 'b'}, {ssid: \"Joe's\", bssid: 'c'},"
                + " {ssid: 'EVCharger_2', bssid: 'd'}, {ssid: 'FenroVo_3', bssid: 'e'}, {ssid: 'x\\\\y', bssid: 'f'}]}"));
        // Slots are numbered from 1, and the id in saved_wifi is the slot as a string.
        charger.setWifi(1, "Home", "secret1");
        charger.setWifi(2, "Joe's", "pw");
        connect();
        String answer = call("getWifiList").get(0);
        assertTrue(answer, answer.startsWith("OK false "));
        JSONObject lists = new JSONObject(answer.substring(9));
        // The apostrophe name comes back in the form this escaped literal spells out, in both
        // lists.
        assertEquals("[\"Home\",\"Joe\u5c4e\u5c3f\u5c41\u5c4c\u5c3bs\"]", lists.getJSONArray("available_wifi").toString());
        JSONArray saved = lists.getJSONArray("saved_wifi");
        assertEquals(2, saved.length());
        assertEquals("1", saved.getJSONObject(0).getString("id"));
        assertEquals("secret1", saved.getJSONObject(0).getString("wifipwd"));
        assertEquals("Joe\u5c4e\u5c3f\u5c41\u5c4c\u5c3bs", saved.getJSONObject(1).getString("wifiname"));
    }

    @Test
    public void checkWifiListTellsWhetherTheChargerHoldsAName() throws Exception {
        connect();
        // With every slot empty, the check answers ERROR.
        assertEquals("ERROR false ", call("checkWifiList").get(0));
        charger.setWifi(1, "Home", "secret1");
        assertEquals("OK false ", call("checkWifiList").get(0));
    }

    @Test
    public void setWifiListSendsTheRecordsAndTheChargerJoins() throws Exception {
        connect();
        assertEquals("OK false 9", call("setWifiList", new JSONArray(TWO)).get(0));
        assertEquals("Home", charger.wifiName(1));
        // setWifiList puts a backslash before each double quote.
        assertEquals("Cafe \\\"Blue\\\"", charger.wifiName(2));
        String answer = call("getWifiList").get(0);
        assertTrue(answer, answer.contains("{\"wifiname\":\"Home\",\"wifipwd\":\"secret1\",\"id\":\"1\"}"));
    }

    @Test
    public void setWifiListWithAnEmptyNameIsRefusedWith8() throws Exception {
        connect();
        // The ERROR 8 answer is awaited for up to 20 s, above the helper's 15 s.
        assertEquals("ERROR false 8", host.call("setWifiList", 20_000, new JSONArray("[{wifiname: '', wifipwd: 'x'}]")).get(0));
    }

    @Test
    public void setWifiListTEscapesQuotesAndNullSendsThemAsTheyAre() throws Exception {
        connect();
        assertEquals("OK false ", call("setWifiListT", new JSONArray("[{wifiname: \"Joe's\", wifipwd: 'pw'}]")).get(0));
        // setWifiListT puts a backslash before the apostrophe; setWifiListNull stores the name
        // unchanged.
        assertEquals("Joe\\'s", charger.wifiName(1));
        assertEquals("OK false ", call("setWifiListNull", new JSONArray("[{wifiname: \"Joe's\", wifipwd: 'pw'}]")).get(0));
        assertEquals("Joe's", charger.wifiName(1));
    }

    @Test
    public void checkWifiGivesModel0WhenTheChargerHasNoNetwork() throws Exception {
        connect();
        // No saved network gives model 0.
        assertEquals("OK false {\"model\":0}", call("checkWifi").get(0));
    }

    @Test
    public void checkWifiTGives9WithANetworkAnd8Without() throws Exception {
        connect();
        assertEquals("ERROR false 8", host.call("checkWifiT", 20_000).get(0));
        charger.setWifi(1, "Home", "secret1");
        assertEquals("OK false 9", call("checkWifiT").get(0));
    }

    @Test
    public void checkWifiTTakesARepeated8() throws Exception {
        connect();
        // No answer comes within 1 s, and a report while nothing is saved still gives none. Only
        // the report after setWifi ends the job, with 9 on the same id.
        assertTrue(host.call("checkWifiT", 1_000).isEmpty());
        charger.reportWifi();
        host.idle(1_000);
        charger.setWifi(1, "Home", "secret1");
        charger.reportWifi();
        host.idle(1_000);
        // call() has already returned, so the answer is read by id.
        assertEquals("OK false 9", host.answers(host.lastId()).get(0));
    }
}
