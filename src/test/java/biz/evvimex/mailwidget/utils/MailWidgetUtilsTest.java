/*
 * Checks two mail widget utilities. DateUtils.getPrettyDate gives a short time for a date that
 * falls today and a medium date otherwise. NotificationsUtils.cancelNotificationForMessage removes
 * the notification whose id is the message id's hashCode. The shadow NotificationManager counts
 * what is still posted.
 */
package biz.evvimex.mailwidget.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MailWidgetUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void prettyDateIsTheTimeTodayAndTheDateOtherwise() {
        Date now = new Date();
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(now), DateUtils.getPrettyDate(context, now));

        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        // Same day of the year one year back, so the date is not today even though its month and
        // day match.
        lastYear.set(Calendar.DAY_OF_YEAR, Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(lastYear.getTime()),
                DateUtils.getPrettyDate(context, lastYear.getTime()));
    }

    @Test
    public void cancelsOnlyThatMessagesNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted under each message id's hashCode, the id that cancelNotificationForMessage looks
        // up.
        manager.notify("msg-1".hashCode(), new Notification());
        manager.notify("msg-2".hashCode(), new Notification());

        NotificationsUtils.cancelNotificationForMessage(context, "msg-1");
        // Only msg-2's notification remains.
        assertEquals(1, shadowOf(manager).size());
        assertEquals(null, shadowOf(manager).getNotification("msg-1".hashCode()));
    }
}
