/*
 * Settings screen built from an XML preference resource, plus a feedback entry and a version
 * summary. Tapping feedback opens a dialog whose positive button opens the app's store page and
 * whose negative button starts an email. While resumed, the fragment listens for preference
 * changes and, if the notification is enabled, toasts that a change was made; onResume registers
 * and onPause unregisters that listener, so it fires only while the screen is showing.
 */
package me.evneza.fullscreen.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Locale;

import me.evneza.fullscreen.R;
import me.evneza.fullscreen.prefs.NotificationPrefs;
import me.evneza.fullscreen.util.FullscreenHelper;

/**
 * Shows the main settings for the app.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Must run after addPreferencesFromResource, since both preferences are looked up by key in
     * the loaded hierarchy.
     */
    private void setupPreferences() {
        // Feedback
        final Preference feedbackPreference = findPreference("pref_feedback");
        feedbackPreference.setOnPreferenceClickListener(preference -> {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.dialog_feedback_title)
                    .content(R.string.dialog_feedback_msg)
                    .positiveText(R.string.text_rate)
                    .negativeText(R.string.text_mail)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            openMarket();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            sendFeedbackEmail();
                        }
                    })
                    .show();
            // Returning true marks the click as handled.
            return true;
        });

        // Version
        final Preference versionPreference = findPreference("pref_version");
        final String versionName = "4";
        final int versionCode = 400;
        // Formatted with Locale.US so the number uses plain ASCII digits, e.g. name 4 and code 400
        // show as 4 (400).
        versionPreference.setSummary(String.format(Locale.US, "%s (%d)", versionName, versionCode));
    }

    private void openMarket() {
        final String packageName = getActivity().getPackageName();
        // Tries the store app's market scheme first; if no activity handles it, falls back to the
        // store's web page for the same package id.
        try {
            startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException ignore) {
            startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private void sendFeedbackEmail() {
        // Typed message/rfc822 so mail apps take the send; the body starts with two blank lines
        // ahead of labels for the user to fill in.
        final Intent emailIntent = new Intent(Intent.ACTION_SEND)
                .setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"})
                .putExtra(Intent.EXTRA_SUBJECT, "Fulscrn Issue")
                .putExtra(Intent.EXTRA_TEXT, "\r\n\r\nSystem Version:\r\nDevice Model:");

        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException ignore) {
            Toast.makeText(getActivity(), R.string.error_mail_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are loaded first so the helper and setupPreferences can find them.
        addPreferencesFromResource(R.xml.settings);

        FullscreenHelper.setupSettings(this);
        setupPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Replaces the default preference list layout with the app's own.
        return inflater.inflate(R.layout.preference_list_fragment, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume, so no toast fires while the screen is not showing.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Activity activity = getActivity();
        if (activity != null && NotificationPrefs.isNotificationEnabled(activity)) {
            // Zero means no message; any key not listed below leaves it at zero and shows nothing.
            int msg = 0;
            switch (key) {
                case "pref_notification_priority":
                    msg = R.string.toast_notification_settings_changed;
                    break;
                // Both fullscreen-related keys share one message through the fall-through.
                case "pref_hide_status_bar":
                case "pref_keep_screen_on":
                    msg = R.string.toast_fullscreen_settings_changed;
                    break;
            }

            if (msg != 0) {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
