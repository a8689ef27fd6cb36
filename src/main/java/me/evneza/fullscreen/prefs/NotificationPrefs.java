package me.evneza.fullscreen.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The notification and fullscreen settings, in the default preferences that the settings screen
 * writes; keys and defaults match xml/settings.
 */
public final class NotificationPrefs {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isNotificationEnabled(Context context) {
        return prefs(context).getBoolean("pref_notification_enabled", false);
    }

    public static void setNotificationEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("pref_notification_enabled", enabled).apply();
    }

    /**
     * The ListPreference stores the priority as a string, e.g. "-1".
     */
    public static int getNotificationPriority(Context context) {
        return Integer.parseInt(prefs(context).getString("pref_notification_priority", "0"));
    }

    public static boolean isHideStatusBar(Context context) {
        return prefs(context).getBoolean("pref_hide_status_bar", true);
    }

    public static boolean isKeepScreenOn(Context context) {
        return prefs(context).getBoolean("pref_keep_screen_on", false);
    }

    public static boolean shouldRunStartAction(Context context) {
        return prefs(context).getBoolean("pref_start_fullscreen", false);
    }
}
