package me.evneza.fullscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import me.evneza.fullscreen.ui.SettingsFragment;

/** Starts the app as the launcher does and finds what a user sees. */
public final class TestApp {

    /** Resolves the launcher intent through the manifest and starts the activity it names. */
    public static Activity launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("me.evneza.fullscreen");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The notification switch, an action view in the action bar. */
    public static SwitchCompat notificationSwitch(Activity activity) {
        return activity.getWindow().getDecorView().findViewById(R.id.switch_compat);
    }

    public static SettingsFragment settings(Activity activity) {
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.settings_fragment);
    }
}
