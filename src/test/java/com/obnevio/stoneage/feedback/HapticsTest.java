/*
 * Robolectric tests for SAFusionHaptics.play, which performs a haptic effect on the window of the
 * given activity. Each result is read back from the decor view's shadow, where -1 means no haptic
 * feedback has been performed; the tests check the mapping from type numbers to
 * HapticFeedbackConstants and that nothing plays without window focus, for a null activity or for
 * a finishing one.
 */
package com.obnevio.stoneage.feedback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HapticsTest {
    /**
     * Plays on UnityPlayer.currentActivity, which building a UnityPlayerActivity sets, and returns
     * the last constant performed on that activity's decor view.
     */
    private static int play(int type) {
        SAFusionHaptics.play(UnityPlayer.currentActivity, type);
        return shadowOf(UnityPlayer.currentActivity.getWindow().getDecorView()).lastHapticFeedbackPerformed();
    }

    @Test
    public void eachTypePlaysItsEffectOnTheFocusedWindow() {
        ActivityController<UnityPlayerActivity> controller =
            Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Before the window has focus the call performs nothing, so the result is still -1.
        assertEquals(-1, play(1));

        controller.windowFocusChanged(true);
        // Type 1 maps to CONFIRM, 2 to REJECT and 0 to CONTEXT_CLICK.
        assertEquals(HapticFeedbackConstants.CONFIRM, play(1));
        assertEquals(HapticFeedbackConstants.REJECT, play(2));
        assertEquals(HapticFeedbackConstants.CONTEXT_CLICK, play(0));
    }

    @Test
    public void nothingPlaysForANullOrFinishingActivity() {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup()
            .windowFocusChanged(true).get();
        View decor = activity.getWindow().getDecorView();
        // Neither the null activity nor the focused activity after finish() may perform feedback,
        // so the decor view stays at -1.
        SAFusionHaptics.play(null, 1);
        activity.finish();
        SAFusionHaptics.play(activity, 1);
        assertEquals(-1, shadowOf(decor).lastHapticFeedbackPerformed());
    }
}
