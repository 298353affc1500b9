/*
 * Checks the month grid that WidgetRemoteViewsServiceMonth's factory builds. Each case places a
 * widget, stores a month and year, loads the factory and lays out its rows through
 * WidgetHost.showRows. cells then turns every cell into a comparable string. CalendarApiServer
 * provides the folders and appointments, and signIn points the app at it. The server is stopped
 * once loading is done, so the assertions that follow read only the rendered views.
 */
package biz.evvimex.calendarwidget;

import static biz.evvimex.calendarwidget.WidgetHost.*;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import biz.evvimex.calendarwidget.utils.SharedPrefsUtils;

import calendarapi.CalendarApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WidgetRemoteViewsFactoryMonthTest {

    @After
    public void restoreLocale() {
        // The second test switches to a Monday-first German locale, and the first one assumes US
        // Sunday-first padding.
        Locale.setDefault(Locale.US);
    }

    /** Each cell's day of month, its colour, and its appointments, e.g. "17 #ffffff Standup". */
    private static List<String> cells(AdapterView<?> grid) {
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView day = grid.getChildAt(i).findViewById(id("day_of_month", "id"));
            // The colour is masked with 0xffffff to drop the alpha byte and printed as six hex
            // digits, so opaque white 0xffffffff becomes "#ffffff".
            StringBuilder cell = new StringBuilder(day.getText()).append(String.format(" #%06x", day.getCurrentTextColor() & 0xffffff));
            ViewGroup list = grid.getChildAt(i).findViewById(id("appointments_list_per_day", "id"));
            for (int j = 0; j < list.getChildCount(); j++) {
                // Appointment names are appended in the order of the cell's children, so the
                // string also records their order.
                cell.append(' ').append(text(list.getChildAt(j), "appointment_name"));
            }
            cells.add(cell.toString());
        }
        return cells;
    }

    private static List<String> cellsOf(int month, int year) {
        // A new widget for each call keeps earlier months' stored month and year from affecting
        // this grid.
        int widget = place(WidgetProviderMonth.class, "calendar_widget_layout_month");
        SharedPrefsUtils.saveCurrentMonth(app(), widget, month);
        SharedPrefsUtils.saveCurrentYear(app(), widget, year);
        return cells(showRows(widget, load(WidgetRemoteViewsServiceMonth.class, widget)));
    }

    @Test
    public void gridMarksTodayWithItsAppointmentsAndOpensTheDay() throws Exception {
        Calendar today = Calendar.getInstance();
        CalendarApiServer server = new CalendarApiServer("token");
        server.addFolder("10", "Work", true, 5);
        // A 15-minute (900000 ms) appointment starting now in checked folder "10" makes today's
        // cell carry one entry.
        server.addAppointment("10", "7-1", "Standup", 900000, false, today.getTimeInMillis());
        signIn(server);
        int widget = place(WidgetProviderMonth.class, "calendar_widget_layout_month");
        AdapterView<?> grid = showRows(widget, load(WidgetRemoteViewsServiceMonth.class, widget));
        server.stop();

        List<String> cells = cells(grid);
        // The grid is always made of whole weeks.
        assertEquals(0, cells.size() % 7);
        // In a Sunday-first week, the 1st's DAY_OF_WEEK minus 1 is the number of padding cells. A
        // month starting on Wednesday (4) gets 3.
        int leading = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 1).get(Calendar.DAY_OF_WEEK) - 1;
        // For example, the 17th of a month that starts on a Wednesday sits at 3 + 17 - 1 = 19.
        int todayCell = leading + today.get(Calendar.DAY_OF_MONTH) - 1;
        // Today's number is drawn in white, while other days of the month are #000000 and days
        // from other months are #808080.
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + " #ffffff Standup", cells.get(todayCell));
        // The colour bar takes its folder's colour, and colour 5 comes out as #e02c2c.
        assertEquals(Color.parseColor("#e02c2c"), ((ColorDrawable) grid.getChildAt(todayCell)
                .findViewById(id("appointment_color", "id")).getBackground()).getColor());

        tapRow(grid, todayCell);
        assertEquals("vnccalendar://details/" + new SimpleDateFormat("yyyyMMdd").format(today.getTime()), nextDeepLink());
    }

    @Test
    public void gridPadsWholeWeeksForTheLocaleAndPlacesInstances() throws Exception {
        CalendarApiServer server = new CalendarApiServer("token");
        server.addFolder("10", "Work", true, 5);
        // One appointment with two instances, on December 3 and December 10, 2024.
        server.addAppointment("10", "7-1", "Standup", 900000, false,
                new GregorianCalendar(2024, Calendar.DECEMBER, 3, 9, 0).getTimeInMillis(),
                new GregorianCalendar(2024, Calendar.DECEMBER, 10, 9, 0).getTimeInMillis());
        signIn(server);

        // Sunday first: December 2024 starts on a Sunday and ends on a Tuesday.
        List<String> cells = cellsOf(Calendar.DECEMBER, 2024);
        // December 2024 starts on a Sunday, so it needs no leading cells. 31 days plus the
        // trailing January 1 to 4 make 35 cells, or five weeks.
        assertEquals(35, cells.size());
        assertEquals("1 #000000", cells.get(0));
        // With the 1st at index 0, the 3rd sits at index 2 and the 10th at index 9.
        assertEquals("3 #000000 Standup", cells.get(2));
        assertEquals("10 #000000 Standup", cells.get(9));
        assertEquals(2, cells.stream().filter(cell -> cell.endsWith("Standup")).count());
        assertEquals("4 #808080", cells.get(34));

        // January 2025 starts on a Wednesday: the days before come from December 2024.
        cells = cellsOf(Calendar.JANUARY, 2025);
        assertEquals(35, cells.size());
        // Three leading cells show December 29 to 31 in grey. January 1 sits at index 3, and 3 +
        // 31 = 34 cells are followed by February 1 at index 34.
        assertEquals("29 #808080", cells.get(0));
        assertEquals("1 #000000", cells.get(3));
        assertEquals("1 #808080", cells.get(34));

        // With Monday first, Sunday December 1 moves to column 6. Six leading cells from November
        // 25 plus 31 days make 37, padded to 42 with January 1 to 5.
        Locale.setDefault(Locale.GERMANY);
        cells = cellsOf(Calendar.DECEMBER, 2024);
        assertEquals(42, cells.size());
        assertEquals("25 #808080", cells.get(0));
        assertEquals("1 #000000", cells.get(6));
        assertEquals("5 #808080", cells.get(41));
        server.stop();

        // An empty auth-token makes the factory produce no rows at all.
        SharedPrefsUtils.putString(app(), "auth-token", "");
        assertEquals(0, load(WidgetRemoteViewsServiceMonth.class, place(WidgetProviderMonth.class, "calendar_widget_layout_month")).getCount());
    }
}
