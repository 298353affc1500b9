/*
 * Checks the month-list widget against a server holding three appointments. The header must show
 * today's short weekday with refresh and add visible. The list must keep only the two in-range
 * instances from the folder added with true, sorted by start. Tapping a row must open its details
 * link with today's date.
 */
package biz.evvimex.calendarwidget;

import static biz.evvimex.calendarwidget.WidgetHost.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.AdapterView;

import calendarapi.CalendarApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderMonthListTest {

    @Test
    public void monthListShowsTodayAndTheMonthsAppointments() throws Exception {
        Calendar today = Calendar.getInstance();
        long midnight = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();
        // Adding one to the month overflows into January of the next year in December, so
        // nextMonth is always the 1st of the following month at 09:00.
        long nextMonth = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, 1, 9, 0).getTimeInMillis();
        CalendarApiServer server = new CalendarApiServer("token");
        server.addFolder("10", "Work", true, 5);
        server.addFolder("11", "Archive", false, 3);
        // Review is given two starts, today at 15:00 and next month, outside the fetched range, so
        // it yields a single row.
        server.addAppointment("10", "2-1", "Review", 3600000, false, midnight + 15 * 3600000L, nextMonth);
        server.addAppointment("10", "1-1", "Holiday", 86400000, true, midnight);
        server.addAppointment("11", "3-1", "Archived", 3600000, false, midnight + 10 * 3600000L);
        signIn(server);
        int widget = place(WidgetProviderMonthList.class, "calendar_widget_layout_month_list");
        // load fetches the rows before showRows lays them out, so the server can stop right after.
        AdapterView<?> list = showRows(widget, load(WidgetRemoteViewsServiceMonthList.class, widget));
        server.stop();

        View header = widgetView(widget);
        assertEquals(new SimpleDateFormat("EEE").format(new Date()), text(header, "current_day_name"));
        assertEquals(View.VISIBLE, header.findViewById(id("refresh_appointments_img", "id")).getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(id("add_appointment_img", "id")).getVisibility());

        assertEquals(2, list.getCount());
        // Holiday starts at midnight, before Review at 15:00, so it sorts first.
        assertEquals("Holiday", text(list.getChildAt(0), "appointment_name"));
        assertEquals("All day", text(list.getChildAt(0), "appointment_time"));
        assertEquals("Review", text(list.getChildAt(1), "appointment_name"));

        tapRow(list, 1);
        assertEquals("vnccalendar://appointment_details/2-1/" + new SimpleDateFormat("yyyyMMdd").format(new Date()), nextDeepLink());
    }
}
