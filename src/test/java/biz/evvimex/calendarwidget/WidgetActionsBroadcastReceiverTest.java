/*
 * Drives WidgetActionsBroadcastReceiver directly and through widget taps, checking which deep link
 * it starts. With a token stored, the buttons open the compose or main screen and refresh reloads
 * only the tapped widget's list. Without a token, add and refresh only show a toast and details or
 * day links start nothing, while the logo still opens the app. Intents routed through the template
 * need their action and non-empty values.
 */
package biz.evvimex.calendarwidget;

import static biz.evvimex.calendarwidget.WidgetHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import biz.evvimex.calendarwidget.utils.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetActionsBroadcastReceiverTest {

    /**
     * Calls onReceive directly, skipping broadcast delivery, so each intent reaches the receiver
     * at once.
     */
    private static void receive(Intent intent) {
        new WidgetActionsBroadcastReceiver().onReceive(app(), intent);
    }

    private static Intent template(Intent fillIn) {
        Intent template = WidgetActionsBroadcastReceiver.createTemplateIntent(app());
        // With flags 0, fillIn copies only the fill-in's fields that the template leaves unset and
        // merges its extras, as the launcher does when a list row is tapped.
        template.fillIn(fillIn, 0);
        return template;
    }

    @Test
    public void widgetButtonsOpenTheAppAndRefreshTheList() {
        SharedPrefsUtils.putString(app(), "auth-token", "token");
        int widget = place(WidgetProviderWeek.class, "calendar_widget_layout_week");
        // From here on the manager's service is replaced, so reload requests are recorded into
        // this list instead of reaching a system service.
        List<Integer> reloaded = watchDataChanges();

        tap(widget, "add_appointment_img");
        assertEquals("vnccalendar://compose", nextDeepLink());
        for (String view : new String[]{"calendar_widget_logo_img", "header_date", "calendar_widget_empty_view"}) {
            tap(widget, view);
            assertEquals("vnccalendar://main", nextDeepLink());
        }
        tap(widget, "refresh_appointments_img");
        // Exactly one reload, for this widget's id.
        assertEquals(List.of(widget), reloaded);
    }

    @Test
    public void signedOutOnlyTheAppOpens() {
        int widget = place(WidgetProviderMonthList.class, "calendar_widget_layout_month_list");
        List<Integer> reloaded = watchDataChanges();

        for (String view : new String[]{"add_appointment_img", "refresh_appointments_img"}) {
            tap(widget, view);
            // Each tap shows the same toast, and the later asserts show that neither tap opens an
            // activity or reloads a list.
            assertEquals("Please log in to the app first", ShadowToast.getTextOfLatestToast());
        }
        receive(WidgetActionsBroadcastReceiver.createOpenDetailsIntent(app(), "1-1", "20261217"));
        receive(template(WidgetActionsBroadcastReceiver.createOpenDayIntent(app(), "20261217")));
        assertNull(nextDeepLink());
        assertTrue(reloaded.isEmpty());

        tap(widget, "calendar_widget_logo_img");
        assertEquals("vnccalendar://main", nextDeepLink());
    }

    @Test
    public void deepLinksCarryTheirValuesAndNeedThemAll() {
        SharedPrefsUtils.putString(app(), "auth-token", "token");

        receive(WidgetActionsBroadcastReceiver.createOpenDetailsIntent(app(), "5-2", "20270105"));
        // The details link carries the id and then the date as path segments.
        assertEquals("vnccalendar://appointment_details/5-2/20270105", nextDeepLink());
        receive(template(WidgetActionsBroadcastReceiver.createOpenMonthListItemDetailsIntent(app(), "6-1", "20270106")));
        assertEquals("vnccalendar://appointment_details/6-1/20270106", nextDeepLink());
        receive(template(WidgetActionsBroadcastReceiver.createOpenDayIntent(app(), "20270107")));
        assertEquals("vnccalendar://details/20270107", nextDeepLink());
        receive(template(WidgetActionsBroadcastReceiver.createStartAppIntent(app())));
        assertEquals("vnccalendar://main", nextDeepLink());

        // A missing id or date starts nothing; so does a template without its action.
        receive(WidgetActionsBroadcastReceiver.createOpenDetailsIntent(app(), "", "20270105"));
        receive(template(WidgetActionsBroadcastReceiver.createOpenMonthListItemDetailsIntent(app(), "6-1", null)));
        receive(template(WidgetActionsBroadcastReceiver.createOpenDayIntent(app(), "")));
        // This template gets a date extra but no action, so the receiver has nothing to route it
        // by.
        receive(template(new Intent().putExtra(WidgetActionsBroadcastReceiver.EXTRA_DATE, "20270107")));
        assertNull(nextDeepLink());
    }
}
