/*
 * Data jobs over a connected Charger: properties, the real-time snapshot and stream, clock and
 * timer setting, and alerts turned into notifications. Each reply frame is expected to be acked
 * back to the Charger.
 */
package com.fenrovo.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenrovo.utils.HexConvert;
import com.fenrovo.utils.InitLanguage;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class DataJobsTest extends ChargerJobs {

    @Test
    public void dataCallsAnswerOfflineWithoutACharger() throws Exception {
        assertOffline("getProperties", "callHeart", "setDataInTimeHandler", "setChargerTime", "setChargingStrategy");
    }

    @Test
    public void propertiesComeAsTheChargerSendsThem() throws Exception {
        connect();
        String answer = call("getProperties").get(0);
        assertTrue(answer, answer.startsWith("OK false "));
        // substring(9) drops "OK false ".
        JSONObject properties = new JSONObject(answer.substring(9));
        assertEquals("V1.02", properties.getString("hardwareVersion"));
        assertEquals("2024-09-23 10:00:00", properties.getString("productionDate"));
        assertEquals("264", properties.getString("overvoltageValue"));
        assertEquals("176", properties.getString("undervoltageValue"));
        // The test idles so the ack can reach the Charger before it checks.
        host.idle(300);
        assertTrue("acked", charger.received.contains("04 0071"));
    }

    @Test
    public void realTimeDataFollowsTheSnapshotOnTheSameCallback() throws Exception {
        connect();
        // The snapshot comes with keep-callback true, so call() returns only when the 300 ms limit
        // runs out, and later data arrives under the same id.
        List<String> answers = host.call("setDataInTimeHandler", 300);
        // Read at once, before another call moves the counter.
        String id = host.lastId();
        assertTrue(answers.get(0), answers.get(0).startsWith("OK true {\"isOld\":true,\"status\":\"2\""));
        assertEquals("OK false ", call("callHeart").get(0));
        host.idle(1_500);
        answers = host.answers(id);
        // answers.get(1) is the first streamed frame; substring(8) drops "OK true ".
        JSONObject data = new JSONObject(answers.get(1).substring(8));
        assertEquals("220.5", data.getString("voltage"));
        assertEquals("25", data.getString("sensor1"));
        // Series 1 holds one voltage sample so far.
        assertEquals("[\"220.5\"]", data.getJSONObject("realTime").getJSONArray("series").getJSONObject(1).getJSONArray("data").toString());
        assertTrue("acked", charger.received.contains("04 0077"));
    }

    @Test
    public void setChargerTimeSetsTheChargersClock() throws Exception {
        connect();
        assertEquals("OK false ", call("setChargerTime").get(0));
        // Allows up to 5 s between the Charger's clock and now.
        assertTrue(Duration.between(charger.clock(), LocalDateTime.now()).abs().getSeconds() < 5);
    }

    @Test
    public void chargingTimerIsStoredThenDeleted() throws Exception {
        connect();
        JSONObject timer = new JSONObject("{status: 1, startTime: '2024-09-23 22:00:00', duration: 4, ampere: 16, watts: 3520}");
        assertEquals("OK false ", call("setChargingStrategy", timer).get(0));
        // The timer's first six bytes are the start time in BCD, yyMMddHHmmss.
        assertEquals("240923220000", HexConvert.BinaryToHexString(Arrays.copyOf(charger.timer(), 6)));
        assertTrue(host.call("setDataInTimeHandler", 300).get(0).contains("\"status\":\"4\""));
        // Status 5 deletes the timer, and the snapshot then reports status 5.
        assertEquals("OK false ", call("setChargingStrategy", new JSONObject("{status: 5}")).get(0));
        assertNull(charger.timer());
        assertTrue(host.call("setDataInTimeHandler", 300).get(0).contains("\"status\":\"5\""));
    }

    @Test
    public void alertsBecomeNotificationsAndAreAcked() throws Exception {
        connect();
        // Registers the default handler, which gives no answer, hence the short limit.
        host.call("setDefaultHandler", 300);
        charger.alert(5, 0x0400);
        host.idle(1_500);
        // The title depends on the locale read when InitLanguage loads.
        String title = InitLanguage.getTitle(InitLanguage.locale);
        // The alert yields two notifications, listed oldest first.
        assertEquals(Arrays.asList(title + " | Detailed information:Under Voltage,CP Signal Problem",
                title + " | Detailed information:Charging Gun Overheat"), host.notifications());
        // Counts exact matches, so each of the two acks must be the frame "04 0078" alone.
        assertEquals(2, charger.received.stream().filter("04 0078"::equals).count());
    }
}
