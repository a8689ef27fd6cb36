package me.evneza.fullscreen.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

import me.evneza.fullscreen.R;
import me.evneza.fullscreen.prefs.ReminderPrefs;

/**
 * Alert dialog showing reminders.
 */
public class RemindDialogFragment extends DialogFragment {

    /**
     * Config dialog as not cancelable.
     *
     * @return New instance of {@link me.evneza.fullscreen.ui.RemindDialogFragment}
     */
    public static RemindDialogFragment newInstance() {
        // The no-argument form is the non-cancelable startup reminder.
        return newInstance(false);
    }

    /**
     * Instructs the dialog to be cancelable or not, allowing it to be used as an "About" dialog.
     *
     * @param cancelable whether or not the dialog can be canceled
     * @return New instance of {@link me.evneza.fullscreen.ui.RemindDialogFragment}
     */
    public static RemindDialogFragment newInstance(boolean cancelable) {
        final RemindDialogFragment fragment = new RemindDialogFragment();
        fragment.setCancelable(cancelable);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder dlgBuilder = new MaterialDialog.Builder(getActivity())
                .title(R.string.dialog_remind_title)
                .content(R.string.dialog_remind_msg)
                .positiveText(R.string.text_ok);

        // Only the non-cancelable reminder offers "never remind"; the cancelable About form shows
        // OK alone.
        if (!isCancelable()) {
            dlgBuilder.negativeText(R.string.text_never_remind)
                    .onNegative((dialog, which) -> {
                        // The fragment may be detached when the callback runs, so the preference
                        // is written only while an activity exists.
                        Activity activity = getActivity();
                        if (activity != null) {
                            ReminderPrefs.setShowReminder(activity, false);
                        }
                    });
        }

        return dlgBuilder.build();
    }
}
