package me.evneza.fullscreen.prefs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Whether the startup reminder shows; its "never remind" button turns it off.
 */
public final class ReminderPrefs {

    public static boolean shouldShowReminder(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_show_reminder", true);
    }

    public static void setShowReminder(Context context, boolean show) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_show_reminder", show).apply();
    }
}
