/*
 * Hooks called by MainActivity and SettingsFragment that do nothing: both setup methods are empty,
 * and handleMenuItem always returns false, so callers fall through to their own default menu
 * handling.
 */
package me.evneza.fullscreen.util;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;

import me.evneza.fullscreen.ui.SettingsFragment;

/**
 * No-op helper.
 */
@SuppressWarnings("unused")
public final class FullscreenHelper {

    @SuppressWarnings("EmptyMethod")
    public static void setupSettings(SettingsFragment settingsFragment) {
    }

    @SuppressWarnings("EmptyMethod")
    public static void setupActivity(Activity activity) {
    }

    public static boolean handleMenuItem(Context context, MenuItem menuItem) {
        return false;
    }
}
