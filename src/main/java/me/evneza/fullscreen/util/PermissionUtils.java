package me.evneza.fullscreen.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import me.evneza.fullscreen.service.FullscreenService;

/**
 * The overlay permission, and the intents that FullscreenService sends around a toggle.
 */
public final class PermissionUtils {

    public static boolean hasOverlayPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    /**
     * Opens the system screen where the user lets this app draw over other apps.
     */
    public static void requestOverlayPermission(Context context) {
        context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())));
    }

    /**
     * "Fullscreen on start": sends the service the same toggle that the notification's button sends.
     */
    public static void runStartAction(Context context) {
        context.startService(new Intent("me.evneza.fullscreen.action.TOGGLE_FULLSCREEN")
                .setClass(context, FullscreenService.class));
    }

    /**
     * Closes the notification shade that the toggle was tapped in.
     */
    public static void onFullscreenToggled(Context context) {
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }
}
