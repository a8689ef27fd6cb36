/*
 * Launches the app through the launcher intent and checks MainActivity's reminder, About and
 * permission dialogs. It finds each dialog through the DialogFragment that MainActivity adds under
 * a tag. Overlay permission is never granted here, so turning the notification switch on always
 * reaches the permission dialog instead of the service. Preferences persist across launches within
 * a test, which is how the reminder test sees "never remind" take effect.
 */
package me.evneza.fullscreen.ui;

import static me.evneza.fullscreen.TestApp.idle;
import static me.evneza.fullscreen.TestApp.launch;
import static me.evneza.fullscreen.TestApp.notificationSwitch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.evneza.fullscreen.R;
import me.evneza.fullscreen.TestApp;
import me.evneza.fullscreen.prefs.NotificationPrefs;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The dialog that MainActivity shows under this tag, or null. */
    private static MaterialDialog dialog(Activity activity, String tag) {
        // A missing fragment yields null. This is how a test tells that a dialog was never shown,
        // such as the reminder after "never remind".
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (MaterialDialog) fragment.getDialog();
    }

    private static String text(MaterialDialog dialog, DialogAction button) {
        return dialog.getActionButton(button).getText().toString();
    }

    @Test
    public void launcherShowsSettingsWithSwitchAndAbout() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof MainActivity);
        assertNotNull(TestApp.settings(activity).findPreference("pref_notification_priority"));
        assertFalse(notificationSwitch(activity).isChecked());
        // The toolbar is looked up by the appcompat action-bar id because the menu lives on it
        // rather than on a framework action bar.
        Toolbar bar = activity.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertEquals("About", bar.getMenu().findItem(R.id.action_about).getTitle().toString());
    }

    @Test
    public void reminderShowsUntilNeverRemind() throws Exception {
        MaterialDialog reminder = dialog(launch(), "tag:remind");
        assertFalse(shadowOf(reminder).isCancelable());
        assertEquals("Never remind", text(reminder, DialogAction.NEGATIVE));
        // The positive button only closes the reminder and leaves pref_show_reminder true, so the
        // next launch shows it again.
        reminder.getActionButton(DialogAction.POSITIVE).performClick();

        reminder = dialog(launch(), "tag:remind");
        assertTrue(reminder.isShowing());
        reminder.getActionButton(DialogAction.NEGATIVE).performClick();
        // The negative button stores false in pref_show_reminder, so the third launch adds no
        // reminder fragment at all.
        assertNull(dialog(launch(), "tag:remind"));
    }

    @Test
    public void aboutIsCancelableWithOkOnly() throws Exception {
        Activity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        idle();
        MaterialDialog about = dialog(activity, "tag:about");
        assertTrue(shadowOf(about).isCancelable());
        assertEquals("OK", text(about, DialogAction.POSITIVE));
        // About sets no negative button, so its action button carries no text.
        assertEquals("", text(about, DialogAction.NEGATIVE));
    }

    @Test
    public void switchWithoutPermissionAsksOnceAndStaysOff() throws Exception {
        Activity activity = launch();
        SwitchCompat notificationSwitch = notificationSwitch(activity);
        // The count is taken after launch because launch itself may already have shown the
        // reminder.
        int shown = ShadowDialog.getShownDialogs().size();
        notificationSwitch.setChecked(true);
        idle();
        notificationSwitch.setChecked(true);
        idle();

        // Exactly one more dialog, so the second switch-on, made while the first permission dialog
        // is still up, shows no second one.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(dialog(activity, "tag:permission").isShowing());
        // Without permission the switch is turned back off, nothing is stored, and no service is
        // started.
        assertFalse(notificationSwitch.isChecked());
        assertFalse(NotificationPrefs.isNotificationEnabled(activity));
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void permissionDenyOnlyClosesAllowOpensOverlaySettings() throws Exception {
        Activity activity = launch();
        notificationSwitch(activity).setChecked(true);
        idle();
        MaterialDialog permission = dialog(activity, "tag:permission");
        permission.getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
        assertFalse(permission.isShowing());
        // Denying only dismisses the dialog; no settings screen is opened.
        assertNull(shadowOf(activity).getNextStartedActivity());

        notificationSwitch(activity).setChecked(true);
        idle();
        dialog(activity, "tag:permission").getActionButton(DialogAction.POSITIVE).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // Allowing opens the system overlay-permission screen for this app's package, as
        // PermissionUtils.requestOverlayPermission builds it.
        assertEquals("package:me.evneza.fullscreen", settings.getDataString());
    }
}
