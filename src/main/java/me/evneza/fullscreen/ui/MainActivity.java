/*
 * Main screen whose action-bar switch starts or stops the fullscreen service and stores whether
 * its notification is enabled. Turning the switch on requires the overlay permission, otherwise
 * the permission dialog is shown instead; every dialog goes through showDialogOnce so a tag is
 * never shown twice at once.
 */
package me.evneza.fullscreen.ui;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import me.evneza.fullscreen.R;
import me.evneza.fullscreen.prefs.NotificationPrefs;
import me.evneza.fullscreen.prefs.ReminderPrefs;
import me.evneza.fullscreen.service.FullscreenService;
import me.evneza.fullscreen.util.FullscreenHelper;
import me.evneza.fullscreen.util.PermissionUtils;

public class MainActivity extends AppCompatActivity {

    /**
     * Skips showing if a fragment with this tag already exists, for example one restored after the
     * activity was recreated, so the same dialog is not stacked twice.
     */
    private void showDialogOnce(DialogFragment dialog, String tag) {
        final FragmentManager fm = getFragmentManager();
        if (fm.findFragmentByTag(tag) == null) {
            dialog.show(fm, tag);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        FullscreenHelper.setupActivity(this);

        // The reminder uses the non-cancelable variant, which also offers an option to stop future
        // reminders.
        if (ReminderPrefs.shouldShowReminder(this)) {
            showDialogOnce(RemindDialogFragment.newInstance(), "tag:remind");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);

        final MenuItem toggleItem = menu.findItem(R.id.action_notification_toggle);

        SwitchCompat sc = toggleItem.getActionView().findViewById(R.id.switch_compat);
        // The switch starts from the stored preference, not from whether the service is actually
        // running.
        sc.setChecked(NotificationPrefs.isNotificationEnabled(this));
        sc.setOnCheckedChangeListener((check, isChecked) -> {
            // Turning on without overlay permission opens the permission dialog and reverts the
            // switch; the revert does not re-enter this listener, and the stored state stays
            // disabled.
            if (isChecked && !PermissionUtils.hasOverlayPermission(check.getContext())) {
                showDialogOnce(PermissionDialogFragment.newInstance(), "tag:permission");
                check.setChecked(false);
            } else {
                // The preference is saved before the service is started or stopped with the
                // matching action.
                NotificationPrefs.setNotificationEnabled(this, isChecked);
                String action = isChecked ? "me.evneza.fullscreen.action.START_FULLSCREEN_SERVICE" : "me.evneza.fullscreen.action.STOP_FULLSCREEN_SERVICE";
                startService(new Intent(action).setClass(this, FullscreenService.class));
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_about:
                // The about dialog reuses the reminder dialog in its cancelable form, under its
                // own tag.
                showDialogOnce(RemindDialogFragment.newInstance(true), "tag:about");
                break;
            default:
                // Items the helper does not claim fall back to the default handling.
                if (!FullscreenHelper.handleMenuItem(this, item)) {
                    handled = super.onOptionsItemSelected(item);
                }
        }

        // return handled status
        return handled;
    }
}
