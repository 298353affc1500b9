/*
 * Builds a calendar API server with four folders and five appointments timed from today, stores
 * the sign-in values, places a month, a month-list and a week widget, and runs the plug-in's
 * updateWidget action through a Cordova web view. The recorded broadcasts are then delivered by
 * hand. Each widget's list service is loaded, which fetches from the server, and every widget's
 * header texts and rows are printed. The server stops only after all three loads.
 */
package biz.evvimex.calendarwidget;

import static biz.evvimex.calendarwidget.WidgetHost.*;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import biz.evvimex.calendarwidget.utils.SharedPrefsUtils;

import calendarapi.CalendarApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Places one widget of each kind under Robolectric, with the calendar API stand-in serving a few
 * appointments from today on, asks for a redraw through Cordova as the app's JavaScript does, and
 * prints what each widget shows. Run: mvn -B test -Dtest=CalendarWidgetsExample
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarWidgetsExample {

    @Test
    public void showWidgets() throws Exception {
        CalendarApiServer server = new CalendarApiServer("example-token");
        server.addFolder("10", "Work", true, 5);
        server.addFolder("11", "Family", true, 3);
        server.addLink("12", "Team", "team-zid", 7, true, "#8c3ecb");
        server.addFolder("13", "Archive", false, 1);
        Calendar today = Calendar.getInstance();
        server.addAppointment("10", "101-1", "Standup", 30 * 60000, false, at(today, 0, 9));
        server.addAppointment("11", "102-1", "Dinner", 90 * 60000, false, at(today, 0, 19));
        // The folder id uses the zid:rid form that FolderUtils.getFolderColorById matches for
        // links, and 86400000 ms is one full day.
        server.addAppointment("team-zid:7", "103-1", "Team offsite", 86400000, true, at(today, 2, 0));
        server.addAppointment("10", "104-1", "Code review", 60 * 60000, false, at(today, 4, 14));
        server.addAppointment("13", "105-1", "Archived meeting", 60 * 60000, false, at(today, 0, 11));

        // What the app stores when the user signs in.
        SharedPrefsUtils.putString(app(), "apiUrl", server.start());
        // Equals the token the server was built with; without any token the month-list factory
        // loads no rows and the widgets show their signed-out empty text.
        SharedPrefsUtils.putString(app(), "auth-token", "example-token");

        int month = place(WidgetProviderMonth.class, "calendar_widget_layout_month");
        int monthList = place(WidgetProviderMonthList.class, "calendar_widget_layout_month_list");
        int week = place(WidgetProviderWeek.class, "calendar_widget_layout_week");

        // Under Robolectric the plug-in's broadcasts are only recorded, so deliverBroadcasts must
        // follow to pass each to its named receiver and redraw the widgets with the token now set.
        cordovaWebView().getPluginManager().exec("AndroidCalendarWidgetPlugin", "updateWidget", "1", "[]");
        deliverBroadcasts();

        print("Month widget", month, load(WidgetRemoteViewsServiceMonth.class, month));
        print("Month list widget", monthList, load(WidgetRemoteViewsServiceMonthList.class, monthList));
        print("Week widget", week, load(WidgetRemoteViewsServiceWeek.class, week));
        server.stop();
    }

    /**
     * Builds a local time at hour:00, days after today; GregorianCalendar rolls an overflowing day
     * into the next month, so with today the 30th of a 30-day month, days 2 gives the 2nd of the
     * next month, outside the month list's range.
     */
    private static long at(Calendar today, int days, int hour) {
        return new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH) + days, hour, 0).getTimeInMillis();
    }

    private static void print(String title, int widgetId, RemoteViewsService.RemoteViewsFactory factory) {
        StringBuilder out = new StringBuilder("\n== " + title + "\n");
        // The widget's rows above its list: the header, and the month widget's weekday names.
        ViewGroup widget = (ViewGroup) widgetView(widgetId);
        // Stopping one short of the child count leaves out the last child, the list, whose rows
        // are printed from the factory instead.
        for (int i = 0; i < widget.getChildCount() - 1; i++) {
            out.append(texts(widget.getChildAt(i))).append('\n');
        }
        for (int i = 0; i < factory.getCount(); i++) {
            out.append("  ").append(texts(factory.getViewAt(i).apply(app(), new FrameLayout(app())))).append('\n');
        }
        System.out.print(out);
    }

    /** The visible texts of a view and its children, each calendar colour in brackets. */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (view.getId() == id("appointment_color", "id") && view.getBackground() instanceof ColorDrawable) {
            // Masking with 0xffffff drops the alpha byte and %06x keeps leading zeros, so
            // 0xff8c3ecb prints as " [#8c3ecb]".
            out.append(String.format(" [#%06x]", ((ColorDrawable) view.getBackground()).getColor() & 0xffffff));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(' ').append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
            // The " |" closes each per-day group so the appointments of one day stay together on
            // the printed line.
            if (view.getId() == id("appointments_list_per_day", "id")) out.append(" |");
        }
        return out.toString();
    }
}
