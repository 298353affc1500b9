/*
 * Cancels the system notification tied to a message, using the message id's hashCode as the
 * notification id.
 */
package biz.evvimex.mailwidget.utils;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationsUtils {
    public static void cancelNotificationForMessage(Context context, String messageId) {
        try {
            // A notification posted under any other id is left untouched; a null id throws here
            // and is only printed.
            int notificationId = messageId.hashCode();
            NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nManager.cancel(notificationId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
