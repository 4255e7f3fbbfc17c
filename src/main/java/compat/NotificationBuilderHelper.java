package compat;

import android.app.Notification;
import android.content.Context;

/**
 * Builds a notification on a channel, as API 26 and up require.
 */
public final class NotificationBuilderHelper {
    public static Notification.Builder create(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
