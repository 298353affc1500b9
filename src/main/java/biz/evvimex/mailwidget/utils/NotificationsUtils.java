package biz.evvimex.mailwidget.utils;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationsUtils {
    public static void cancelNotificationForMessage(Context context, String messageId) {
        try {
            // Distinct message IDs may share a hash code, cancelling another message's
            // notification.
            int notificationId = messageId.hashCode();
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager nManager = (NotificationManager) context.getSystemService(ns);
            nManager.cancel(notificationId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
