package compat;

import android.app.NotificationChannel;

/**
 * Builds notification channels, which exist from API 26 on.
 */
public final class NotificationChannelHelper {
    public static NotificationChannel create(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
