package me.evneza.fullscreen.ui;

import static me.evneza.fullscreen.TestApp.idle;
import static me.evneza.fullscreen.TestApp.launch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.evneza.fullscreen.R;
import me.evneza.fullscreen.TestApp;
import me.evneza.fullscreen.prefs.NotificationPrefs;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void changesToastOnlyWhileNotificationEnabled() throws Exception {
        Activity activity = launch();
        SettingsFragment settings = TestApp.settings(activity);
        ListPreference priority = (ListPreference) settings.findPreference("pref_notification_priority");
        priority.setValue("-1");
        // The notification is off by default, so changing a setting shows no toast.
        assertNull(ShadowToast.getLatestToast());

        // Enables the notification through the preference alone, without starting the service,
        // since only the flag decides whether a toast appears.
        NotificationPrefs.setNotificationEnabled(activity, true);
        priority.setValue("2");
        assertEquals(activity.getString(R.string.toast_notification_settings_changed), ShadowToast.getTextOfLatestToast());
        for (String key : new String[]{"pref_hide_status_bar", "pref_keep_screen_on"}) {
            // The toast record is cleared each round so the assertion sees only the toast from
            // this key's change.
            ShadowToast.reset();
            CheckBoxPreference preference = (CheckBoxPreference) settings.findPreference(key);
            // Flipping the current state makes this a real change whatever the default is.
            preference.setChecked(!preference.isChecked());
            assertEquals(activity.getString(R.string.toast_fullscreen_settings_changed), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void feedbackRatesInMarketOrWebAndMailsOrToasts() throws Exception {
        Activity activity = launch();
        shadowOf(activity.getApplication()).checkActivities(true);
        String web = "http://play.google.com/store/apps/details?id=me.evneza.fullscreen";
        handle(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(web)));
        // With only a web handler installed, rating opens the web page.
        assertEquals(web, feedback(activity, DialogAction.POSITIVE).getDataString());
        handle(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=me.evneza.fullscreen")));
        // Once a market handler is also installed, rating prefers it over the web page.
        assertEquals("market", feedback(activity, DialogAction.POSITIVE).getScheme());

        // No mail app is installed yet, so the negative button starts nothing and shows the error
        // toast instead.
        assertNull(feedback(activity, DialogAction.NEGATIVE));
        assertEquals(activity.getString(R.string.error_mail_not_found), ShadowToast.getTextOfLatestToast());
        handle(activity, new Intent(Intent.ACTION_SEND).setType("message/rfc822"));
        // With a handler for message/rfc822 sends, the mail intent starts and carries the feedback
        // address as its first EXTRA_EMAIL entry.
        assertEquals("feedback@mail.example", feedback(activity, DialogAction.NEGATIVE).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** Installs an app that takes this intent. */
    private static void handle(Activity activity, Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Handler";
        // The shadow package manager now returns this entry for the matching intent, which is
        // enough for checkActivities to let the start through.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Taps Feedback, then a button of its dialog; returns the activity that started, if any. */
    private static Intent feedback(Activity activity, DialogAction button) {
        Preference preference = TestApp.settings(activity).findPreference("pref_feedback");
        // The click listener is called directly instead of tapping a list row, which needs no
        // laid-out preference view.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(button).performClick();
        // Returns null when the button started nothing; each call removes the intent it returns.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void versionShowsNameAndCode() throws Exception {
        // The summary is the version name followed by the version code in parentheses.
        assertEquals("4 (400)", TestApp.settings(launch()).findPreference("pref_version").getSummary().toString());
    }
}
