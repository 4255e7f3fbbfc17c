/*
 * Keeps a foreground service with a wake lock alive for at most five minutes. begin starts it with
 * an absolute deadline on the elapsed-realtime clock. onStartCommand turns that deadline into the
 * time remaining, posts an ongoing notification, enters the foreground, holds a wake lock for that
 * long and schedules stopSelf on the main thread. end, task removal or the timer stops the
 * service, and onDestroy clears the timer, the wake lock and the foreground state.
 */
package com.obnevio.stoneage.session;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

public final class SAGameSessionService extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so removeCallbacks can cancel exactly the instance that was posted.
     */
    private final Runnable stopTimeoutTask = this::stopSession;
    private PowerManager.WakeLock wakeLock;

    private void stopSession() {
        this.stopSelf();
    }

    /**
     * The deadline is 300000 ms, five minutes, from now on a clock that keeps counting during
     * sleep and ignores wall-clock changes. Returns false instead of throwing if the platform
     * refuses the start.
     */
    public static boolean begin(Activity activity) {
        try {
            Intent intent = new Intent(activity, SAGameSessionService.class);
            intent.putExtra("deadline", SystemClock.elapsedRealtime() + 300000L);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(intent);
            } else {
                activity.startService(intent);
            }

            return true;
        } catch (RuntimeException e) {
            Log.w("SAGameSession", "START_FAILED " + e.getClass().getSimpleName());
            return false;
        }
    }

    public static void end(Activity activity) {
        activity.stopService(new Intent(activity, SAGameSessionService.class));
    }

    public void onDestroy() {
        // Cancels the pending timeout before releasing the wake lock, so a stopped service is
        // never stopped a second time by a stale callback.
        this.handler.removeCallbacks(this.stopTimeoutTask);
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }

        this.stopForeground(true);
        Log.i("SAGameSession", "STOP");
        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            this.stopSelf();
            return START_NOT_STICKY;
        } else {
            // The time left is capped at five minutes even if the deadline extra is later. A
            // missing extra reads as 0 and gives a negative value, which stops the service. For
            // example, a command arriving 2000 ms after begin gives 298000.
            long remaining = Math.min(300000L, intent.getLongExtra("deadline", 0L) - SystemClock.elapsedRealtime());
            if (remaining <= 0L) {
                this.stopSelf();
                return START_NOT_STICKY;
            } else {
                NotificationManager manager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    manager.createNotificationChannel(new NotificationChannel("sa_game_session", "게임 연결 유지", NotificationManager.IMPORTANCE_LOW));
                }

                // Tapping the notification opens the app's launch activity.
                PendingIntent launch = PendingIntent.getActivity(this, 0, this.getPackageManager().getLaunchIntentForPackage(this.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "sa_game_session") : new Notification.Builder(this);
                builder.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("마리너스 게임 연결 유지").setContentText("최대 5분 동안 연결을 유지합니다. 게임으로 돌아오면 종료됩니다.").setContentIntent(launch).setOngoing(true).setShowWhen(false).setCategory(Notification.CATEGORY_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
                }

                // On API 34 and up, startForeground is also given a foreground service type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    this.startForeground(5290, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                } else {
                    this.startForeground(5290, builder.build());
                }

                // The wake lock is created once and reused by later start commands. Without
                // reference counting, a single release frees it.
                if (this.wakeLock == null) {
                    this.wakeLock = ((PowerManager)this.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Marinas:GameSession");
                    this.wakeLock.setReferenceCounted(false);
                }

                // Releasing before acquiring again resets the timeout to the new remaining time
                // instead of stacking holds.
                if (this.wakeLock.isHeld()) {
                    this.wakeLock.release();
                }

                this.wakeLock.acquire(remaining);
                // Any earlier timeout is removed, so only the latest deadline stops the service.
                this.handler.removeCallbacks(this.stopTimeoutTask);
                this.handler.postDelayed(this.stopTimeoutTask, remaining);
                Log.i("SAGameSession", "START remainingMs=" + remaining);
                return START_NOT_STICKY;
            }
        }
    }

    /**
     * Removing the app's task ends the session at once.
     */
    public void onTaskRemoved(Intent rootIntent) {
        this.stopSelf();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }
}
