/*
 * Checks the week widget's list factory. The list has seven rows starting today, and all the test
 * appointments are on tomorrow. Rows are first built one at a time from getViewAt, to check day
 * numbers and empty-day texts. They are then laid out as the launcher shows them, to check the
 * order of appointments, their time labels and the deep links each tap sends.
 */
package biz.evvimex.calendarwidget;

import static biz.evvimex.calendarwidget.WidgetHost.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;

import calendarapi.CalendarApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class WidgetRemoteViewsFactoryWeekTest {

    @Test
    public void weekListsSevenDaysWithAppointmentsInStartOrder() throws Exception {
        Calendar today = Calendar.getInstance();
        // Tomorrow at local midnight. GregorianCalendar normalises day + 1 past the month's end,
        // so January 31 becomes February 1.
        Calendar tomorrow = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH) + 1);
        // 08:00 and 09:00 tomorrow, local time, in milliseconds.
        long eight = tomorrow.getTimeInMillis() + 8 * 3600000L;
        long nine = eight + 3600000L;
        CalendarApiServer server = new CalendarApiServer("token");
        server.addFolder("10", "Work", true, 5);
        // The appointments are added out of start order: 09:00, then 08:00, then an all-day one at
        // midnight. The expected order Offsite, Team sync, Standup shows the list sorts them by
        // start.
        server.addAppointment("10", "2-1", "Standup", 900000, false, nine);
        server.addAppointment("10", "1-1", "Team sync", 1800000, false, eight);
        server.addAppointment("10", "3-1", "Offsite", 86400000, true, tomorrow.getTimeInMillis());
        signIn(server);
        int widget = place(WidgetProviderWeek.class, "calendar_widget_layout_week");
        RemoteViewsService.RemoteViewsFactory factory = load(WidgetRemoteViewsServiceWeek.class, widget);
        server.stop();

        // Today and the next six days, also across a month's end.
        assertEquals(7, factory.getCount());
        // A clone, so advancing the expected day leaves today as it was. add also rolls over month
        // ends.
        Calendar day = (Calendar) today.clone();
        for (int i = 0; i < 7; i++) {
            View row = factory.getViewAt(i).apply(app(), new FrameLayout(app()));
            assertEquals(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), text(row, "day_of_month"));
            // Only row 1, tomorrow, has appointments. Today's empty text differs from the text
            // used for later days.
            if (i != 1) {
                assertEquals(i == 0 ? "No appointments today" : "No appointments", text(row, "empty_day_appointments"));
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Tomorrow's row as the launcher shows it in the widget's list.
        AdapterView<?> list = showRows(widget, factory);
        ViewGroup appointments = list.getChildAt(1).findViewById(id("appointments_list_per_day", "id"));
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
        assertEquals("Offsite", text(appointments.getChildAt(0), "appointment_name"));
        assertEquals("All day", text(appointments.getChildAt(0), "appointment_time"));
        assertEquals("Team sync", text(appointments.getChildAt(1), "appointment_name"));
        // Team sync lasts 30 minutes, so it ends at eight + 1800000, which equals nine - 1800000.
        // It shows as "8:00 AM - 8:30 AM" in the US short format.
        assertEquals(time.format(new Date(eight)) + " - " + time.format(new Date(nine - 1800000L)), text(appointments.getChildAt(1), "appointment_time"));
        assertEquals("Standup", text(appointments.getChildAt(2), "appointment_name"));

        // Each appointment opens its own details; the rest of the day opens the day.
        String date = new SimpleDateFormat("yyyyMMdd").format(tomorrow.getTime());
        // A tap on an appointment links to its invId and the day in yyyyMMdd form.
        tap(appointments.getChildAt(1).findViewById(id("calendar_widget_root_week_appointment_item", "id")));
        assertEquals("vnccalendar://appointment_details/1-1/" + date, nextDeepLink());
        tap(appointments.getChildAt(2).findViewById(id("calendar_widget_root_week_appointment_item", "id")));
        assertEquals("vnccalendar://appointment_details/2-1/" + date, nextDeepLink());
        // A tap on the row itself, outside its appointments, opens the whole day.
        tapRow(list, 1);
        assertEquals("vnccalendar://details/" + date, nextDeepLink());
    }
}
