/*
 * Robolectric tests for SAGameSessionService, which keeps a game session alive until a deadline.
 * begin(activity) starts the service with a "deadline" extra 300000 ms past elapsedRealtime; on
 * its start command the service posts ongoing foreground notification 5290 on channel
 * "sa_game_session" that opens the app's launch activity, holds a wake lock, and stops itself when
 * the deadline passes, and destroying it releases the lock. end(activity), a null intent, a
 * deadline already reached and removal of the task each stop the session.
 */
package com.obnevio.stoneage.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayerActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GameSessionServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

    /**
     * Creates the service and delivers the intent with flags 0 and start id 1, as a startService
     * call would.
     */
    private static ServiceController<SAGameSessionService> run(Intent intent) {
        return Robolectric.buildService(SAGameSessionService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void beginKeepsTheSessionAliveUntilTheDeadline() {
        assertTrue(SAGameSessionService.begin(activity));
        Intent started = shadowOf(app).getNextStartedService();
        // The Robolectric clock moves only when the test advances it, so the deadline equals now
        // plus 300000 exactly.
        assertEquals(SystemClock.elapsedRealtime() + 300000L, started.getLongExtra("deadline", 0));
        // The intent must resolve, so the service is declared in the manifest.
        assertNotNull(app.getPackageManager().resolveService(started, 0));

        ServiceController<SAGameSessionService> controller = run(started);
        SAGameSessionService service = controller.get();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(5290);
        assertEquals("sa_game_session", notification.getChannelId());
        assertEquals("sa_game_session", manager.getNotificationChannel("sa_game_session").getId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
            shadowOf(notification.contentIntent).getSavedIntent().getComponent());
        assertEquals(5290, shadowOf(service).getLastForegroundNotificationId());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // After 299999 ms the service still runs, and the next millisecond reaches the deadline
        // and stops it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299999));
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Destroying the service releases the wake lock it held.
        controller.destroy();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void endTaskRemovalAndBadIntentsStopTheSession() {
        SAGameSessionService.end(activity);
        assertEquals(SAGameSessionService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // A null intent carries no deadline, so the service stops itself at once.
        assertTrue(shadowOf(run(null).get()).isStoppedBySelf());
        SAGameSessionService late = run(new Intent(app, SAGameSessionService.class)
            .putExtra("deadline", SystemClock.elapsedRealtime())).get();
        assertTrue(shadowOf(late).isStoppedBySelf());
        assertNull(ShadowPowerManager.getLatestWakeLock());

        // A deadline one second ahead keeps the service running, so the stop seen after
        // onTaskRemoved comes from the task removal.
        SAGameSessionService removed = run(new Intent(app, SAGameSessionService.class)
            .putExtra("deadline", SystemClock.elapsedRealtime() + 1000L)).get();
        removed.onTaskRemoved(null);
        assertTrue(shadowOf(removed).isStoppedBySelf());
    }
}
