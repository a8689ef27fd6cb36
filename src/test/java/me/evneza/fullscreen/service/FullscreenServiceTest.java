/*
 * Runs FullscreenService under Robolectric and drives it the way the app and the shade would.
 * JUnit builds a fresh test instance for each test, so each test gets one created service. Intents
 * the app starts for it pile up in the shadow application until deliver() hands them to that same
 * instance, so a UI action or a notification tap takes effect only once deliver() runs. Overlays
 * are read back from the shadow window manager. Notification buttons are reached by inflating the
 * last foreground notification's RemoteViews and clicking them.
 */
package me.evneza.fullscreen.service;

import static android.view.View.SYSTEM_UI_FLAG_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static me.evneza.fullscreen.TestApp.launch;
import static me.evneza.fullscreen.TestApp.notificationSwitch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import me.evneza.fullscreen.R;
import me.evneza.fullscreen.TestApp;
import me.evneza.fullscreen.prefs.NotificationPrefs;
import me.evneza.fullscreen.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class FullscreenServiceTest {
    /**
     * The field initializers run once per test because JUnit makes a new instance for each test
     * method; create() has already run the service's onCreate before any test body starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<FullscreenService> controller = Robolectric.buildService(FullscreenService.class).create();
    private final FullscreenService service = controller.get();

    /** Delivers each intent the app started for FullscreenService to the one running service. */
    private void deliver() {
        // getNextStartedService removes each intent it returns, so the loop drains the queue. This
        // includes intents queued while earlier ones were being handled, such as the start toggle
        // that follows a start.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            assertEquals(FullscreenService.class.getName(), intent.getComponent().getClassName());
            // startId is fixed at 1 because these tests never stop the service by startId.
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** The windows added over other apps. */
    private List<View> overlays() {
        // The shadow window manager keeps every view added through it. Filtering on
        // TYPE_SYSTEM_ALERT counts only the windows drawn over other apps, so views of other
        // window types are left out.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()
                .stream().filter(v -> params(v).type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
                .collect(Collectors.toList());
    }

    private static WindowManager.LayoutParams params(View view) {
        // Views added through WindowManager.addView carry WindowManager.LayoutParams, so the cast
        // holds for every view that overlays() returns.
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    /** The notification's views, as the shade inflates them. */
    private View notificationView() {
        // Re-inflated on each call from the latest foreground notification, so the tree reflects
        // the service's most recent update, such as a swapped toggle icon.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
    }

    private void tapToggle() {
        // The click fires the button's pending intent, which only queues a service start;
        // deliver() is what makes the service act on it.
        notificationView().findViewById(R.id.toggle_fullscreen).performClick();
        deliver();
    }

    private int toggleImage() {
        ImageView toggle = notificationView().findViewById(R.id.toggle_fullscreen);
        // Compares by the drawable resource the image was created from, because drawables
        // themselves can't be compared directly.
        return shadowOf(toggle.getDrawable()).getCreatedFromResId();
    }

    private void start() {
        // Starts the service without launching the activity, for tests that need only the
        // notification.
        service.onStartCommand(new Intent("me.evneza.fullscreen.action.START_FULLSCREEN_SERVICE"), 0, 1);
    }

    @Test
    public void switchOnStartsNotificationAtSetPriorityAndFullscreenOnStart() throws Exception {
        // Settings.canDrawOverlays now returns true, which is what
        // PermissionUtils.hasOverlayPermission reads.
        ShadowSettings.setCanDrawOverlays(true);
        Activity activity = launch();
        ((ListPreference) TestApp.settings(activity).findPreference("pref_notification_priority")).setValue("1");
        ((CheckBoxPreference) TestApp.settings(activity).findPreference("pref_start_fullscreen")).setChecked(true);

        // The priority value "1" is parsed by NotificationPrefs.getNotificationPriority to 1,
        // which is Notification.PRIORITY_HIGH.
        notificationSwitch(activity).setChecked(true);
        assertTrue(NotificationPrefs.isNotificationEnabled(activity));
        // peek leaves the intent queued, so the deliver() that follows still hands it to the
        // service.
        assertEquals("me.evneza.fullscreen.action.START_FULLSCREEN_SERVICE", shadowOf(app).peekNextStartedService().getAction());
        deliver();
        assertEquals(3648, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(Notification.PRIORITY_HIGH, shadowOf(service).getLastForegroundNotification().priority);
        // The single overlay comes from the start action: with "fullscreen on start" checked,
        // handling the start queues a toggle, which the same deliver() loop picks up.
        assertEquals(1, overlays().size());
    }

    @Test
    public void switchOffStopsServiceAndRemovesOverlay() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Activity activity = launch();
        notificationSwitch(activity).setChecked(true);
        deliver();
        tapToggle();
        assertEquals(1, overlays().size());

        notificationSwitch(activity).setChecked(false);
        deliver();
        assertFalse(NotificationPrefs.isNotificationEnabled(activity));
        // The service stops itself and drops its foreground notification.
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        // The overlay is checked only after controller.destroy() runs onDestroy, since stopSelf
        // alone does not destroy the service here.
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void toggleShowsOverlayHidingBarsAsSetAndToggleAgainRemovesIt() {
        ShadowSettings.setCanDrawOverlays(true);
        start();
        tapToggle();
        View overlay = overlays().get(0);
        // OR-ing width, height and the keep-screen-on bit gives 0 only if all three are 0. That
        // means a zero-size window, with keep-screen-on off as its default false leaves it.
        assertEquals(0, params(overlay).width | params(overlay).height | params(overlay).flags & FLAG_KEEP_SCREEN_ON);
        // The bars are still shown right after the window is added; the hiding flags appear only
        // once the main looper has run 100 ms of delayed work.
        assertEquals(0, overlay.getSystemUiVisibility());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(SYSTEM_UI_FLAG_IMMERSIVE_STICKY | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION, overlay.getSystemUiVisibility());
        assertEquals(R.drawable.ic_action_fullscreen_exit, toggleImage());
        // The first broadcast is the close-shade intent from PermissionUtils.onFullscreenToggled.
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(app).getBroadcastIntents().get(0).getAction());

        tapToggle();
        assertTrue(overlays().isEmpty());
        assertEquals(R.drawable.ic_action_fullscreen, toggleImage());

        // Preferences are read at each toggle, so the new values apply without restarting the
        // service.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_hide_status_bar", false).putBoolean("pref_keep_screen_on", true).apply();
        tapToggle();
        overlay = overlays().get(0);
        assertEquals(FLAG_KEEP_SCREEN_ON, params(overlay).flags & FLAG_KEEP_SCREEN_ON);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // With pref_hide_status_bar false, SYSTEM_UI_FLAG_FULLSCREEN drops out and only the
        // navigation bar is hidden.
        assertEquals(SYSTEM_UI_FLAG_IMMERSIVE_STICKY | SYSTEM_UI_FLAG_HIDE_NAVIGATION, overlay.getSystemUiVisibility());
    }

    @Test
    public void toggleWithoutPermissionToastsAndAddsNothing() {
        // No setCanDrawOverlays(true) here, so the permission check fails and the toggle must not
        // add a window.
        start();
        tapToggle();
        assertEquals(app.getString(R.string.toast_permission_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void notificationIconAndSettingsOpenMainActivity() {
        start();
        // Both views must lead to MainActivity; getNextStartedActivity removes each result, so the
        // loop checks two separate starts.
        for (int id : new int[]{R.id.app_icon, R.id.btn_settings}) {
            notificationView().findViewById(id).performClick();
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void nullIntentOrUnknownActionDoesNothing() {
        // A null intent, or one with an action the service doesn't handle, still returns
        // START_STICKY, and it neither posts a notification nor stops the service.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent("unknown"), 0, 2));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }
}
