/*
 * Runs a foreground notification whose button toggles a fullscreen mode, made from an invisible
 * system-alert overlay window that asks for immersive system UI. Every control path arrives as an
 * Intent action in onStartCommand: the activity sends start and stop, and the notification's
 * toggle button sends the toggle action back to this same service. The toggle flips
 * fullscreenEnabled, rebuilds the notification so its icon matches, then adds or removes the
 * overlay. showOverlay posts to the handler, which onCreate creates before any command arrives.
 */
package me.evneza.fullscreen.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import me.evneza.fullscreen.R;
import me.evneza.fullscreen.prefs.NotificationPrefs;
import me.evneza.fullscreen.util.PermissionUtils;
import me.evneza.fullscreen.ui.MainActivity;

public class FullscreenService extends Service {

    /**
     * Held only in memory: a new instance starts at false, so after the service is recreated the
     * first toggle turns fullscreen on.
     */
    private boolean fullscreenEnabled;
    /**
     * Set when the overlay window is added and cleared when hideOverlay removes it.
     */
    private View overlayView;
    private Handler handler;

    public FullscreenService() {
        fullscreenEnabled = false;
    }

    private void showOverlay() {
        final Context context = getApplicationContext();

        // The window is added only when the permission check passes; otherwise a toast is shown
        // and no overlay is created.
        if (PermissionUtils.hasOverlayPermission(context)) {
            overlayView = new View(context);
            // Both listeners return false, so touch and key events are not consumed by the
            // overlay.
            overlayView.setOnTouchListener((v, event) -> false);
            overlayView.setOnKeyListener((v, keyCode, event) -> false);

            getWindowManager().addView(overlayView, createOverlayLayoutParams());

            // The system UI flags are applied 100 ms after the window is added rather than at
            // once, and the null check skips them if hideOverlay ran in the meantime.
            handler.postDelayed(() -> {
                if (overlayView != null) {
                    overlayView.setSystemUiVisibility(getSystemUiFlags());
                }
            }, 100);
        } else {
            Toast.makeText(context, R.string.toast_permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    private void hideOverlay() {
        if (overlayView != null) {
            // Clears the immersive flags before the window goes away; the null check makes the
            // whole method do nothing when no overlay exists, so both onDestroy and a toggle-off
            // can call it.
            overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            getWindowManager().removeView(overlayView);
            overlayView = null;
        }
    }

    private void showNotification() {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_fullscreen);

        // The icon shows what a tap would do: the exit icon while fullscreen is on, the enter icon
        // while it is off.
        remoteViews.setImageViewResource(R.id.toggle_fullscreen, fullscreenEnabled ? R.drawable.ic_action_fullscreen_exit : R.drawable.ic_action_fullscreen);
        remoteViews.setOnClickPendingIntent(R.id.toggle_fullscreen, createToggleIntent());
        remoteViews.setOnClickPendingIntent(R.id.app_icon, createLaunchIntent());
        remoteViews.setOnClickPendingIntent(R.id.btn_settings, createLaunchIntent());

        final Notification notification = new Notification.Builder(getApplicationContext())
                .setContent(remoteViews)
                .setPriority(NotificationPrefs.getNotificationPriority(this))
                .setSmallIcon(R.drawable.ic_stat_fullscreen)
                .build();

        // Every call uses the same notification id, so each rebuild replaces the shown
        // notification instead of adding another, and the service stays in the foreground.
        startForeground(3648, notification);
    }

    private PendingIntent createLaunchIntent() {
        final Context context = getApplicationContext();

        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The app icon and the settings button both get this same intent with request code 0.
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    private PendingIntent createToggleIntent() {
        final Context context = getApplicationContext();

        // Aimed back at this service, so a tap on the notification button arrives in
        // onStartCommand under the toggle case.
        final Intent intent = new Intent("me.evneza.fullscreen.action.TOGGLE_FULLSCREEN");
        intent.setClass(context, FullscreenService.class);

        return PendingIntent.getService(context, 0, intent, 0);
    }

    private WindowManager getWindowManager() {
        return (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
    }

    private WindowManager.LayoutParams createOverlayLayoutParams() {
        // The two flag sets differ only in FLAG_KEEP_SCREEN_ON, added when that preference is set;
        // FLAG_NOT_TOUCHABLE lets touches pass through to whatever lies beneath the window.
        int flags = NotificationPrefs.isKeepScreenOn(this)
                ? WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                : WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // A zero-by-zero transparent window: it draws nothing and exists only to carry the system
        // UI flags.
        final WindowManager.LayoutParams overlayLayoutParams = new WindowManager.LayoutParams(
                0,
                0,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                flags,
                PixelFormat.TRANSPARENT
        );

        overlayLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        return overlayLayoutParams;
    }

    private int getSystemUiFlags() {
        // Immersive sticky with a hidden navigation bar in both cases; the status bar is also
        // hidden only when the hide-status-bar preference is on.
        return NotificationPrefs.isHideStatusBar(this)
                ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                : View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created without a looper argument, so it posts to the thread running onCreate, before
        // any onStartCommand can reach showOverlay.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        hideOverlay();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Defaults to an empty action so a null intent, as a sticky restart delivers, matches no
        // case instead of a switch on null throwing.
        String action = "";
        if (intent != null && intent.getAction() != null) {
            action = intent.getAction();
        }

        switch (action) {
            case "me.evneza.fullscreen.action.START_FULLSCREEN_SERVICE":
                showNotification();

                if (NotificationPrefs.shouldRunStartAction(this)) {
                    PermissionUtils.runStartAction(this);
                }
                break;
            case "me.evneza.fullscreen.action.TOGGLE_FULLSCREEN":
                // Flipped before showNotification so the rebuilt notification already shows the
                // new icon.
                fullscreenEnabled = !fullscreenEnabled;

                showNotification();
                PermissionUtils.onFullscreenToggled(this);

                if (fullscreenEnabled) {
                    showOverlay();
                } else {
                    hideOverlay();
                }
                break;
            case "me.evneza.fullscreen.action.STOP_FULLSCREEN_SERVICE":
                // Removes the foreground notification, then stops; onDestroy then removes any
                // overlay still attached.
                stopForeground(true);
                stopSelf();
                break;
        }

        // Asks the system to recreate the service if its process is killed; that restart carries a
        // null intent, handled by the empty-action default above.
        return START_STICKY;
    }
}
