/*
 * Checks how the month widget draws its header and moves between months, using WidgetHost to place
 * widgets, read their rendered views and tap their buttons. The test and the provider share state
 * only through SharedPrefsUtils, keyed by widget id. showMonth writes a month and year there, and
 * a later redraw (options change, onUpdate or a list reload) paints from them. Taps on the arrows
 * rewrite the stored month and year of that one widget. The title changes only once the list
 * factory is loaded again. Each test may change the default locale, and it is set back to US
 * afterwards.
 */
package biz.evvimex.calendarwidget;

import static biz.evvimex.calendarwidget.WidgetHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import biz.evvimex.calendarwidget.utils.SharedPrefsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderMonthTest {
    /**
     * Read once from the real clock. The provider adds the year to the title only for other years,
     * so expected titles depend on it.
     */
    private final int thisYear = Calendar.getInstance().get(Calendar.YEAR);

    @After
    public void restoreLocale() {
        // Later tests expect US labels such as "Sun" and "Sat". Without this reset, a German
        // default would carry over into them.
        Locale.setDefault(Locale.US);
    }

    /**
     * An options change with an empty Bundle makes the provider redraw the widget from its stored
     * month and year. Here it serves only as a way to force a redraw.
     */
    private void resize(int widgetId) {
        new WidgetProviderMonth().onAppWidgetOptionsChanged(app(), AppWidgetManager.getInstance(app()), widgetId, new Bundle());
    }

    /**
     * Only stores the month (a 0-based Calendar constant) and the year under the widget id.
     * Nothing is redrawn until the provider runs again.
     */
    private void showMonth(int widgetId, int month, int year) {
        SharedPrefsUtils.saveCurrentMonth(app(), widgetId, month);
        SharedPrefsUtils.saveCurrentYear(app(), widgetId, year);
    }

    @Test
    public void headerShowsMonthWeekdaysAndLoadingState() {
        int widget = place(WidgetProviderMonth.class, "calendar_widget_layout_month");
        View view = widgetView(widget);
        // "LLLL" is the standalone month name in the US default, with no year because the widget
        // starts on the current month.
        assertEquals(new SimpleDateFormat("LLLL").format(new Date()), text(view, "month_name"));
        assertEquals("Sun", text(view, "day_of_week_0"));
        assertEquals("Sat", text(view, "day_of_week_6"));
        assertEquals(View.GONE, view.findViewById(id("calendar_widget_progressbar", "id")).getVisibility());

        // Another year shows the year; a Monday-first locale starts the week on Monday; all
        // redrawn on resize.
        Locale.setDefault(Locale.GERMANY);
        // With next year's March, the title becomes "März, <year>": German month name, then a
        // comma and the year.
        showMonth(widget, Calendar.MARCH, thisYear + 1);
        // With this flag set to true under the widget's id, the redraw shows the progress bar and
        // hides all three buttons, as asserted below.
        SharedPrefsUtils.putBoolean(app(), String.valueOf(widget), true);
        resize(widget);
        view = widgetView(widget);
        assertEquals("März, " + (thisYear + 1), text(view, "month_name"));
        // getShortWeekdays is indexed by Calendar constants, where SUNDAY is 1 and MONDAY is 2. In
        // a Monday-first week, column 0 holds Monday and column 6 holds Sunday.
        String[] weekdays = new DateFormatSymbols(Locale.GERMANY).getShortWeekdays();
        assertEquals(weekdays[Calendar.MONDAY], text(view, "day_of_week_0"));
        assertEquals(weekdays[Calendar.SUNDAY], text(view, "day_of_week_6"));
        assertEquals(View.VISIBLE, view.findViewById(id("calendar_widget_progressbar", "id")).getVisibility());
        for (String button : new String[]{"prev_month_img", "next_month_img", "add_appointment_img"}) {
            assertEquals(View.GONE, view.findViewById(id(button, "id")).getVisibility());
        }
    }

    @Test
    // Instrumented, the provider reads Robolectric's clock, which stands still.
    @Config(instrumentedPackages = "biz.evvimex.calendarwidget.WidgetProviderMonth")
    public void navigationStepsThatWidgetsMonthAcrossTheYear() {
        // Collects the ids of widgets whose list data was reported changed, so the test can see
        // that a tap asked the launcher to reload.
        List<Integer> reloaded = watchDataChanges();
        SharedPrefsUtils.putString(app(), "auth-token", "token");
        // Two widgets are placed, but only the first is moved. This shows the stored month is kept
        // per widget id.
        int widget = place(WidgetProviderMonth.class, "calendar_widget_layout_month");
        int other = place(WidgetProviderMonth.class, "calendar_widget_layout_month");
        // December is chosen so that the next step has to wrap the year.
        showMonth(widget, Calendar.DECEMBER, thisYear);
        // Both redrawn in one update, in the same millisecond.
        new WidgetProviderMonth().onUpdate(app(), AppWidgetManager.getInstance(app()), new int[]{widget, other});

        // Next from December wraps to JANUARY (0) and adds one to the year.
        tap(widget, "next_month_img");
        assertEquals(Calendar.JANUARY, SharedPrefsUtils.getCurrentMonth(app(), widget));
        assertEquals(thisYear + 1, SharedPrefsUtils.getCurrentYear(app(), widget));
        assertTrue(reloaded.contains(widget));
        // The launcher reloads the list, which redraws the title.
        load(WidgetRemoteViewsServiceMonth.class, widget);
        assertEquals("January, " + (thisYear + 1), text(widgetView(widget), "month_name"));

        // Two steps back go from January of next year to December, then November, of this year.
        // The year drops on the wrap.
        tap(widget, "prev_month_img");
        tap(widget, "prev_month_img");
        assertEquals(Calendar.NOVEMBER, SharedPrefsUtils.getCurrentMonth(app(), widget));
        assertEquals(thisYear, SharedPrefsUtils.getCurrentYear(app(), widget));
        load(WidgetRemoteViewsServiceMonth.class, widget);
        // No year in the title, because November falls in the current year.
        assertEquals("November", text(widgetView(widget), "month_name"));
        // The second widget was never tapped, so it still holds the current month from the shared
        // onUpdate.
        assertEquals(Calendar.getInstance().get(Calendar.MONTH), SharedPrefsUtils.getCurrentMonth(app(), other));

        // A next-month intent without the widget id extra must leave every widget's stored month
        // untouched.
        Intent noWidget = WidgetActionsBroadcastReceiver.createLoadNextMonthIntent(app(), widget);
        noWidget.removeExtra(WidgetActionsBroadcastReceiver.EXTRA_WIDGET_ID);
        new WidgetActionsBroadcastReceiver().onReceive(app(), noWidget);
        assertEquals(Calendar.NOVEMBER, SharedPrefsUtils.getCurrentMonth(app(), widget));
        // Nothing was stored under id -1 either, so the missing extra did not fall back to saving
        // there.
        assertEquals(-1, SharedPrefsUtils.getCurrentMonth(app(), -1));
    }
}
