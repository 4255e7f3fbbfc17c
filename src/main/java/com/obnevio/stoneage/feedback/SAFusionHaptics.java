/*
 * Plays a short haptic effect on an activity's window, chosen by type, and does nothing when the
 * activity is finishing, has no window or lacks focus.
 */
package com.obnevio.stoneage.feedback;

import android.app.Activity;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.View;

public final class SAFusionHaptics {
    // type 1 confirms, type 2 rejects, any other value gives a plain click
    public static void play(Activity activity, int type) {
        if (activity == null || activity.isFinishing()) return;
        // The activity is checked again inside the runnable because it may start finishing before
        // the UI thread runs it.
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.getWindow() == null) return;
            View target = activity.getWindow().getDecorView();
            if (!target.hasWindowFocus()) return;
            int effect;
            // CONFIRM and REJECT exist only from R on, so older releases get VIRTUAL_KEY or
            // LONG_PRESS instead.
            if (type == 1) effect = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.VIRTUAL_KEY;
            else if (type == 2) effect = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? HapticFeedbackConstants.REJECT : HapticFeedbackConstants.LONG_PRESS;
            else effect = HapticFeedbackConstants.CONTEXT_CLICK;
            target.performHapticFeedback(effect);
        });
    }
}
