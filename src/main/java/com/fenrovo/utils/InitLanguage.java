package com.fenrovo.utils;

import java.util.Locale;

public class InitLanguage {

    /**
     * The phone's language code ("zh", "en", …), read when the class loads.
     */
    public static String locale = Locale.getDefault().getLanguage();

    /**
     * The alert notification's title.
     */
    public static String getTitle(String locale) {
        return "zh".equals(locale) ? "充电桩告警" : "Charger alert";
    }
}
