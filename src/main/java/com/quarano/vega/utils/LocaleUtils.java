package com.quarano.vega.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Applies the app language chosen in ChooseAppLanguageActivity to each screen's base context.
 * After a change, every screen that is already open must recreate itself once: isUpdateScreen
 * reports it, and addUpdatedScreen marks it done.
 */
public final class LocaleUtils {
    private static final String PREF_APP_LANGUAGE = "pref_app_language";

    /**
     * Screens recreated since the last language change; null while no change is pending.
     */
    private static Set<String> updatedScreens;

    private LocaleUtils() {
    }

    /**
     * Without a chosen language the context is returned as it is, so the system language applies.
     */
    public static Context onAttach(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_APP_LANGUAGE, null);
        if (language == null) {
            return context;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        // in place: a configuration context would be a context of its own, with system services
        // (the accounts among them) of its own
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        return context;
    }

    public static synchronized void setLocale(Context context, String language) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_APP_LANGUAGE, language).apply();
        updatedScreens = new HashSet<>();
    }

    public static synchronized boolean isUpdateScreen(String screen) {
        return updatedScreens != null && !updatedScreens.contains(screen);
    }

    public static synchronized void addUpdatedScreen(String screen) {
        if (updatedScreens != null) {
            updatedScreens.add(screen);
        }
    }
}
