/*
 * Turns a 16-bit alarm mask into one localized line of text. getContent renders the mask as
 * binary. getErrors maps each set bit from 10 down to 0 to a message in the content list, and
 * getContent joins that list with commas behind a prefix. Only "zh" and "en" produce messages, and
 * bits 15 to 11 produce none.
 */
package com.fenrovo.socket.entity;

import java.util.ArrayList;

public class AlertEntity {

    /**
     * Filled by getErrors and never cleared, so each getContent call appends its messages after
     * those of earlier calls.
     */
    private ArrayList<String> content = new ArrayList<>();

    private String locale;

    /**
     * The alarm mask; only its low 16 bits are read.
     */
    private int type;
    private String title;

    public AlertEntity(int type, String locale) {
        this.type = type;
        this.locale = locale;
    }

    /**
     * Example: type 5 with locale "en" gives "Detailed information:Under Voltage,CP Signal
     * Problem".
     */
    public String getContent() {
        // A negative type yields 32 characters, but the padding and substring in getErrors still
        // keep just the low 16 bits.
        String data = Integer.toBinaryString(type);
        getErrors(data);
        StringBuffer sb = new StringBuffer();
        // Commas go only between entries, so an empty list leaves just the prefix.
        for (int i = 0; i < content.size(); i++) {
            if (i == content.size() - 1) {
                sb.append(content.get(i));
            } else {
                sb.append(content.get(i) + ",");
            }
        }
        // Any locale other than "zh" gets the English prefix; a null locale throws
        // NullPointerException.
        return (locale.equals("zh") ? "告警内容:" : "Detailed information:") + sb.toString();
    }

    /**
     * Left-padding with 16 zeros and then taking the last 16 characters fixes the width, so
     * data[i] holds bit 15 - i: "101" becomes "0000000000000101", which sets data[13] and
     * data[15].
     */
    private void getErrors(String s) {
        String temp = ("0000000000000000" + s);
        char[] data = temp.substring(temp.length() - 16).toCharArray();

        // Bits 15 to 11 (data[0] to data[4]) are reserved and produce no text.

        if (data[5] == '1') {
            if (locale.equals("zh")) {
                content.add("充电枪过温");
            }
            if (locale.equals("en")) {
                content.add("Charging Gun Overheat");
            }
            // The "fr" and "es" branches add nothing, so for those locales every bit is silent.
            if (locale.equals("fr")) {

            }
            if (locale.equals("es")) {

            }
        }
        if (data[6] == '1') {
            if (locale.equals("zh")) {
                content.add("壳内过温");
            }
            if (locale.equals("en")) {
                content.add("Interior Overheat");
            }
            if (locale.equals("fr")) {

            }
            if (locale.equals("es")) {

            }
        }
        if (data[7] == '1') {
            if (locale.equals("zh")) {
                content.add("公头过温");
            }
            if (locale.equals("en")) {
                content.add("Male Connector Overheat");
            }
            if (locale.equals("fr")) {

            }
            if (locale.equals("es")) {

            }
        }
        if (data[8] == '1') {
            if (locale.equals("zh")) {
                content.add("插头过温");
            }
            if (locale.equals("en")) {
                content.add("Plug Overheat");
            }
            if (locale.equals("fr")) {

            }
            if (locale.equals("es")) {

            }
        }

        // data[9] is bit 6, and each later index follows the same rule, bit 15 - index, down to
        // data[15] as bit 0.
        if (data[9] == '1') {
            if (locale.equals("zh")) {
                content.add("未接地");
            }
            if (locale.equals("en")) {
                content.add("No Grounding");
            }
            if (locale.equals("fr")) {

            }
            if (locale.equals("es")) {

            }
        }
        if (data[10] == '1') {
            if (locale.equals("zh")) {
                content.add("DC 漏电");
            }
            if (locale.equals("en")) {
                content.add("DC Leakage");
            }
            if (locale.equals("fr")) {

            }
            if (locale.equals("es")) {

            }
        }
        if (data[11] == '1') {
            if (locale.equals("zh")) {
                content.add("AC 漏电");
            }
            if (locale.equals("en")) {
                content.add("AC Leakage");
            }
            if (locale.equals("fr")) {

            }
            if (locale.equals("es")) {

            }
        }
        if (data[12] == '1') {
            if (locale.equals("zh")) {
                content.add("过流");
            }
            if (locale.equals("en")) {
                content.add("Over Current");
            }
            if (locale.equals("fr")) {

            }
            if (locale.equals("es")) {

            }
        }
        if (data[13] == '1') {
            if (locale.equals("zh")) {
                content.add("欠压");
            }
            if (locale.equals("en")) {
                content.add("Under Voltage");
            }
            if (locale.equals("fr")) {

            }
            if (locale.equals("es")) {

            }
        }
        if (data[14] == '1') {
            if (locale.equals("zh")) {
                content.add("过压");
            }
            if (locale.equals("en")) {
                content.add("Over Voltage");
            }
            if (locale.equals("fr")) {

            }
            if (locale.equals("es")) {

            }
        }
        if (data[15] == '1') {
            if (locale.equals("zh")) {
                content.add("CP 信号异常");
            }
            if (locale.equals("en")) {
                content.add("CP Signal Problem");
            }
            if (locale.equals("fr")) {

            }
            if (locale.equals("es")) {

            }
        }

    }

}
