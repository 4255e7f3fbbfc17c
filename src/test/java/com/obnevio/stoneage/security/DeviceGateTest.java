/*
 * Robolectric tests for the launcher activity the manifest names, which gates entry to
 * UnityPlayerActivity. On an allowed device it starts Unity with the launch intent's action, data
 * and extras plus CLEAR_TOP and SINGLE_TOP, then finishes itself; on a device classified as an
 * emulator it starts nothing and shows a blocking dialog that ends the task from its button or
 * from Back; if the Unity activity cannot be started it shows a launch error dialog and stays
 * open. launch builds whichever activity class the given intent's component names.
 */
package com.obnevio.stoneage.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceGateTest {
    private static final String UNITY = "com.unity3d.player.UnityPlayerActivity";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds and runs the activity named in the intent through setup(), as Android would from the
     * package manager's launch intent.
     */
    private Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> launcher =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    private Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void allowedDeviceHandsOnToUnityWithTheGateIntent() throws Exception {
        // A VIEW action, a data URI and an int extra are added to check that each is carried over
        // to Unity.
        Intent gate = launchIntent().setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("stoneage://join/42")).putExtra("room", 7);
        Activity activity = launch(gate);

        Intent unity = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(app, UNITY), unity.getComponent());
        assertEquals(Intent.ACTION_VIEW, unity.getAction());
        assertEquals(Uri.parse("stoneage://join/42"), unity.getData());
        assertEquals(7, unity.getIntExtra("room", 0));
        // Only the two flags are masked out, so other flags the gate may add do not fail the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
            unity.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        assertTrue(activity.isFinishing());

        // With no action on the launch intent, the gate's own intent keeps a null action while the
        // Unity intent gets ACTION_MAIN.
        Activity noAction = launch(launchIntent().setAction(null));
        assertNull(noAction.getIntent().getAction());
        assertEquals(Intent.ACTION_MAIN, shadowOf(noAction).getNextStartedActivity().getAction());
    }

    @Test
    public void emulatorIsBlockedAndTheButtonOrBackEndsTheTask() throws Exception {
        // This model name alone blocks the default Robolectric device.
        ShadowBuild.setModel("sdk_gphone64_x86_64");
        Activity activity = launch(launchIntent());

        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("실행할 수 없음", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("이 게임은 실제 Android 휴대전화에서만"));
        assertTrue(!activity.isFinishing());
        // The activity is not finishing while the dialog shows; the click's handling runs on the
        // main looper, hence the idle before the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // A second blocked launch ends through Back, without touching the dialog.
        Activity other = launch(launchIntent());
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void missingUnityActivityShowsTheLaunchError() throws Exception {
        // checkActivities(true) makes starting an activity that does not resolve fail, and
        // removing Unity's activity then causes the launch error dialog.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, UNITY));
        Activity activity = launch(launchIntent());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("실행 오류", shadowOf(dialog).getTitle().toString());
        assertTrue(!activity.isFinishing());
    }
}
