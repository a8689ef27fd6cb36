/*
 * Dialog asking the user to grant the overlay permission; its positive button hands the dialog's
 * context to PermissionUtils.requestOverlayPermission.
 */
package me.evneza.fullscreen.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

import me.evneza.fullscreen.R;
import me.evneza.fullscreen.util.PermissionUtils;

/**
 * Alert dialog showing a brief description and link to grant
 * the SYSTEM_ALERT_WINDOW permission.
 */
public class PermissionDialogFragment extends DialogFragment {

    public static PermissionDialogFragment newInstance() {
        return new PermissionDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No negative callback is set, so denying only dismisses the dialog, leaving the
        // notification switch off as MainActivity already reverted it.
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.dialog_permission_title)
                .content(R.string.dialog_permission_msg)
                .positiveText(R.string.text_allow)
                .negativeText(R.string.text_deny)
                .onPositive((dialog, which) -> PermissionUtils.requestOverlayPermission(dialog.getContext()))
                .build();
    }
}
