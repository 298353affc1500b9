/*
 * Checks the plug-in's dispatch: updateWidget must redraw each of the three placed widgets so they
 * pick up a newly stored token, and any other action must be refused without sending a broadcast.
 */
package biz.evvimex.calendarwidget;

import static biz.evvimex.calendarwidget.WidgetHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import biz.evvimex.calendarwidget.utils.SharedPrefsUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewImpl;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidCalendarWidgetPluginTest {

    @Test
    public void updateWidgetRedrawsEveryPlacedWidget() throws Exception {
        int month = place(WidgetProviderMonth.class, "calendar_widget_layout_month");
        int monthList = place(WidgetProviderMonthList.class, "calendar_widget_layout_month_list");
        int week = place(WidgetProviderWeek.class, "calendar_widget_layout_week");
        // Before any token is stored, each widget shows the signed-out empty text.
        String signedOut = app().getString(id("calendar_widget_nothing_to_show_there_unauthorized", "string"));
        for (int widget : new int[]{month, monthList, week}) {
            assertEquals(signedOut, text(widgetView(widget), "calendar_widget_empty_view"));
        }

        SharedPrefsUtils.putString(app(), "auth-token", "token");
        cordovaWebView().getPluginManager().exec("AndroidCalendarWidgetPlugin", "updateWidget", "1", "[]");
        // Three broadcasts are recorded, matching the three widgets placed, and none reaches a
        // receiver until deliverBroadcasts runs.
        assertEquals(3, shadowOf(app()).getBroadcastIntents().size());
        deliverBroadcasts();

        String signedIn = app().getString(id("calendar_widget_nothing_to_show_there", "string"));
        for (int widget : new int[]{month, monthList, week}) {
            // After the redraw with a token set, the empty text switches to the signed-in one even
            // though no server is running.
            assertEquals(signedIn, text(widgetView(widget), "calendar_widget_empty_view"));
        }
    }

    @Test
    public void otherActionsAreInvalid() throws Exception {
        CordovaWebViewImpl webView = cordovaWebView();
        CordovaPlugin plugin = webView.getPluginManager().getPlugin("AndroidCalendarWidgetPlugin");
        // execute returns false for an unknown action, here "refresh", and the empty broadcast
        // list shows nothing was sent.
        assertFalse(plugin.execute("refresh", new JSONArray(), new CallbackContext("2", webView)));
        assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
    }
}
