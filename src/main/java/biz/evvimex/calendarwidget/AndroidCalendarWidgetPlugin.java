/*
 * Connects the web app to the home-screen widgets. When JavaScript calls execute with the
 * updateWidget action, it asks all three widget providers (month, month list and week) to redraw
 * every instance placed on the home screen.
 */
package biz.evvimex.calendarwidget;

import android.content.Context;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

// Cordova plugin for refreshing the calendar widgets
public class AndroidCalendarWidgetPlugin extends CordovaPlugin {
    private static final String TAG = "AndroidCalendarWidgetPlugin";
    public static final String ACTION_UPDATE_WIDGET = "updateWidget";

    /**
     * Returns true only for ACTION_UPDATE_WIDGET. Any other action returns false, which Cordova
     * reports to the caller as an unknown action. The data array is not read.
     */
    @Override
    public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {
        Log.i(TAG, "Exequte with action [" + action + "]");

        Context context = cordova.getActivity().getApplicationContext();

        // update Widget
        if(ACTION_UPDATE_WIDGET.equals(action)){
            // update month widget
            WidgetProviderMonth.updateAllWidgets(context);

            // update month list widget
            WidgetProviderMonthList.updateAllWidgets(context);

            // update week widget
            WidgetProviderWeek.updateAllWidgets(context);

            return true;
        }


        return false;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.i(TAG, "Plugin initialized");
    }
}
