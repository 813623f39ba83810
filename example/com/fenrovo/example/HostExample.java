/*
 * Plays one JSON session through Host against a Charger on the loopback address. The Charger's
 * Wi-Fi slots are filled first. Host then starts the activity and applies the session's phone
 * settings. Each step runs in order, and after every step the notifications not yet shown are
 * printed.
 */
package com.fenrovo.example;

import charger.Charger;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a session file (-Dsession, JSON) through the app as the hybrid runtime would, with the
 * charger stand-in on 127.0.0.1. A session has "phone" (see Host.phone), "charger" {"wifi":
 * [{wifiname, wifipwd}]} and "steps", each one of: {"call": method, "args": [...], "limit": ms},
 * {"phone": {...}}, {"alert": code}, {"wait": ms}. It prints every callback line, the stand-in's
 * lines and each notification posted.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // The path comes from the session system property, which must be set.
        JSONObject session = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("session")))));
        Charger charger = new Charger();
        try {
            JSONArray records = session.optJSONObject("charger") != null
                    ? session.getJSONObject("charger").optJSONArray("wifi") : null;
            // Record i goes to slot i + 1, so the first record fills slot 1; with no charger or
            // wifi key, no slot is written.
            for (int i = 0; records != null && i < records.length(); i++) {
                charger.setWifi(i + 1, records.getJSONObject(i).getString("wifiname"), records.getJSONObject(i).getString("wifipwd"));
            }
            Host host = new Host();
            System.out.println("== MainActivity started: " + com.fenrovo.MainActivity.getInstance().getName());
            // No phone object means an empty one, which changes nothing.
            host.phone(session.optJSONObject("phone") != null ? session.getJSONObject("phone") : new JSONObject());
            int shown = 0;
            JSONArray steps = session.getJSONArray("steps");
            for (int i = 0; i < steps.length(); i++) {
                JSONObject step = steps.getJSONObject(i);
                if (step.has("call")) {
                    System.out.println("== " + step.getString("call"));
                    JSONArray args = step.optJSONArray("args");
                    // Args are passed as the JSON values themselves, so objects and arrays reach
                    // the method as JSONObject and JSONArray; with no args, only the id is sent.
                    Object[] values = new Object[args == null ? 0 : args.length()];
                    for (int a = 0; a < values.length; a++) {
                        values[a] = args.get(a);
                    }
                    host.call(step.getString("call"), step.optLong("limit", 15_000), values);
                } else if (step.has("phone")) {
                    System.out.println("== phone " + step.getJSONObject("phone"));
                    host.phone(step.getJSONObject("phone"));
                } else if (step.has("alert")) {
                    System.out.println("== alert " + step.getInt("alert"));
                    charger.alert(step.getInt("alert"));
                    // Alert steps idle 2 s unless a limit is given, so the app has time to read
                    // the alert and post notifications.
                    host.idle(step.optLong("limit", 2_000));
                } else if (step.has("wait")) {
                    System.out.println("== wait " + step.getLong("wait") + " ms");
                    host.idle(step.getLong("wait"));
                }
                List<String> notifications = host.notifications();
                // shown lives across steps, so each notification is printed once; this relies on
                // notifications() listing oldest first.
                for (; shown < notifications.size(); shown++) {
                    System.out.println("[notification] " + notifications.get(shown));
                }
            }
        } finally {
            // Closed even when a step throws.
            charger.close();
        }
    }
}
