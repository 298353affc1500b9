/*
 * Handles taps on the calendar widgets. The static factory methods build explicit intents aimed at
 * this receiver, the providers wrap them in PendingIntents, and onReceive later dispatches on the
 * intent action. An action either opens the calendar app through a vnccalendar deep link, or
 * changes the month a widget shows and asks the framework to reload that widget's list. The month
 * and year are stored per widget id in shared preferences. Apart from starting the app, each
 * action first needs a non-empty auth token in shared preferences. List rows reach the receiver
 * through one shared template intent, whose EXTRA_TEMPLATE_ACTION extra picks the real action.
 */
package biz.evvimex.calendarwidget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import biz.evvimex.calendarwidget.utils.SharedPrefsUtils;

import java.util.Calendar;

public class WidgetActionsBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "CalendarWidgetActionsBroadcastReceiver";

    /**
     * Extra keys read by showAppointmentDetails, which opens a deep link only when both values are
     * non-empty.
     */
    public static final String EXTRA_APPOINTMENT_DATE = "EXTRA_APPOINTMENT_DATE";
    public static final String EXTRA_APPOINTMENT_ID = "EXTRA_APPOINTMENT_ID";

    /**
     * ACTION_DETAILS is never set as an intent action, only as an EXTRA_TEMPLATE_ACTION value, so
     * only startTemplateAction reacts to it.
     */
    private static final String ACTION_CREATE = "biz.evvimex.calendarwidget.ACTION_CREATE";
    private static final String ACTION_PREV_MONTH = "biz.evvimex.calendarwidget.ACTION_PREV_MONTH";
    private static final String ACTION_NEXT_MONTH = "biz.evvimex.calendarwidget.ACTION_NEXT_MONTH";
    private static final String ACTION_APPOINTMENT_DETAILS = "biz.evvimex.calendarwidget.ACTION_OPEN_APPOINTMENT_DETAILS";
    private static final String ACTION_DETAILS = "biz.evvimex.calendarwidget.ACTION_OPEN_DETAILS";
    private static final String ACTION_START_APP = "biz.evvimex.calendarwidget.ACTION_START_APP";
    private static final String ACTION_UPDATE = "biz.evvimex.calendarwidget.ACTION_UPDATE";
    private static final String ACTION_TEMPLATE = "biz.evvimex.calendarwidget.ACTION_TEMPLATE";

    public static final String EXTRA_TEMPLATE_ACTION = "EXTRA_TEMPLATE_ACTION";
    public static final String EXTRA_WIDGET_ID = "EXTRA_WIDGET_ID";
    public static final String EXTRA_DATE = "EXTRA_DATE";

    // deeplinks
    private static final String DEEPLINK_MAIN_SCREEN = "vnccalendar://main";
    private static final String DEEPLINK_NEW_APPOINTMENT = "vnccalendar://compose";
    private static final String DEEPLINK_DAY_DETAILS = "vnccalendar://details/%s";
    private static final String DEEPLINK_APPOINTMENT_DETAILS = "vnccalendar://appointment_details/%s/%s";

    /**
     * Each factory returns an explicit intent naming this class, so the broadcast goes only to
     * this receiver. The widget id is read back with -1 as the default, and -1 makes the month and
     * refresh handlers return early.
     */
    public static Intent createAddNewAppointmentIntent(Context context, int widgetId) {
        Intent addNewAppointmentIntent = new Intent(context, WidgetActionsBroadcastReceiver.class);
        addNewAppointmentIntent.setAction(ACTION_CREATE);
        addNewAppointmentIntent.putExtra(EXTRA_WIDGET_ID, widgetId);
        return addNewAppointmentIntent;
    }

    public static Intent createLoadPreviousMonthIntent(Context context, int widgetId) {
        Intent loadPreviousMonthIntent = new Intent(context, WidgetActionsBroadcastReceiver.class);
        loadPreviousMonthIntent.setAction(ACTION_PREV_MONTH);
        loadPreviousMonthIntent.putExtra(EXTRA_WIDGET_ID, widgetId);
        return loadPreviousMonthIntent;
    }

    public static Intent createLoadNextMonthIntent(Context context, int widgetId) {
        Intent loadNextMonthIntent = new Intent(context, WidgetActionsBroadcastReceiver.class);
        loadNextMonthIntent.setAction(ACTION_NEXT_MONTH);
        loadNextMonthIntent.putExtra(EXTRA_WIDGET_ID, widgetId);
        return loadNextMonthIntent;
    }

    public static Intent createUpdateWidgetIntent(Context context, int widgetId) {
        Intent updateWidgetIntent = new Intent(context, WidgetActionsBroadcastReceiver.class);
        updateWidgetIntent.setAction(ACTION_UPDATE);
        updateWidgetIntent.putExtra(EXTRA_WIDGET_ID, widgetId);
        return updateWidgetIntent;
    }

    /**
     * Carries extras but no action, and onReceive returns on an empty action. This intent
     * therefore has an effect only once its extras are merged into one that has an action, such as
     * the template intent, whose EXTRA_TEMPLATE_ACTION then selects showDetails.
     */
    public static Intent createOpenDayIntent(Context context, String date) {
        Intent openDetailsIntent = new Intent(context, WidgetActionsBroadcastReceiver.class);
        openDetailsIntent.putExtra(EXTRA_TEMPLATE_ACTION, ACTION_DETAILS);
        openDetailsIntent.putExtra(EXTRA_DATE, date);
        return openDetailsIntent;
    }

    /**
     * Same extras as createOpenDetailsIntent but with no action, so like createOpenDayIntent it
     * acts through the template path, where EXTRA_TEMPLATE_ACTION routes it to
     * showAppointmentDetails.
     */
    public static Intent createOpenMonthListItemDetailsIntent(Context context, String appointmentID, String appointmentDate) {
        Intent openAppointmentDetailsIntent = new Intent(context, WidgetActionsBroadcastReceiver.class);
        openAppointmentDetailsIntent.putExtra(EXTRA_TEMPLATE_ACTION, ACTION_APPOINTMENT_DETAILS);
        openAppointmentDetailsIntent.putExtra(EXTRA_APPOINTMENT_ID, appointmentID);
        openAppointmentDetailsIntent.putExtra(EXTRA_APPOINTMENT_DATE, appointmentDate);
        return openAppointmentDetailsIntent;
    }

    /**
     * Sets ACTION_APPOINTMENT_DETAILS as the action itself, so onReceive calls
     * showAppointmentDetails directly without the template step.
     */
    public static Intent createOpenDetailsIntent(Context context, String appointmentID, String appointmentDate) {
        Intent openAppointmentDetailsIntent = new Intent(context, WidgetActionsBroadcastReceiver.class);
        openAppointmentDetailsIntent.setAction(ACTION_APPOINTMENT_DETAILS);
        openAppointmentDetailsIntent.putExtra(EXTRA_APPOINTMENT_ID, appointmentID);
        openAppointmentDetailsIntent.putExtra(EXTRA_APPOINTMENT_DATE, appointmentDate);
        return openAppointmentDetailsIntent;
    }

    /**
     * Sets ACTION_START_APP both as the action and as EXTRA_TEMPLATE_ACTION. The same intent
     * therefore opens the app whether it arrives directly or as extras merged into the template
     * intent, and the token check lets it through either way.
     */
    public static Intent createStartAppIntent(Context context) {
        Intent startAppIntent = new Intent(context, WidgetActionsBroadcastReceiver.class);
        startAppIntent.setAction(ACTION_START_APP);
        startAppIntent.putExtra(EXTRA_TEMPLATE_ACTION, ACTION_START_APP);
        return startAppIntent;
    }

    /**
     * The list's click template. It carries only ACTION_TEMPLATE, and startTemplateAction reads
     * the extras that each list row adds to it.
     */
    public static Intent createTemplateIntent(Context context) {
        Intent templateIntent = new Intent(context, WidgetActionsBroadcastReceiver.class);
        templateIntent.setAction(ACTION_TEMPLATE);
        return templateIntent;
    }

    /**
     * Checks run in order: a null intent, then an empty action, then the token. Only after all
     * three pass is the action matched, and an action matching none of the constants does nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Log.i(TAG, "Intent is null");
            return;
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            Log.i(TAG, "Action is empty");
            return;
        }

        Log.i(TAG, "Broadcast action " + action);

        // The token is read on every broadcast, so a token stored or removed by the app counts
        // from the next tap on, without a widget redraw.
        String token = SharedPrefsUtils.getString(context, "auth-token");

        // ACTION_START_APP is exempt, also when a list item picks it through the template, so the
        // app can still be opened without a token. Every other action stops here with a toast.
        if (TextUtils.isEmpty(token) && !ACTION_START_APP.equals(action)
                && !(ACTION_TEMPLATE.equals(action) && ACTION_START_APP.equals(intent.getStringExtra(EXTRA_TEMPLATE_ACTION)))) {
            Log.w(TAG, "Token is empty");
            // The message is looked up by resource name at run time; getIdentifier returns 0 when
            // no string of that name exists.
            Toast.makeText(context,
                    context.getResources().getIdentifier("calendar_widget_login_to_the_app_first", "string", context.getPackageName()),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (ACTION_CREATE.equals(intent.getAction())) {
            createNewAppointment(context);
        } else if (ACTION_PREV_MONTH.equals(intent.getAction())) {
            loadPreviousMonth(context, intent.getIntExtra(EXTRA_WIDGET_ID, -1));
        } else if (ACTION_NEXT_MONTH.equals(intent.getAction())) {
            loadNextMonth(context, intent.getIntExtra(EXTRA_WIDGET_ID, -1));
        } else if (ACTION_APPOINTMENT_DETAILS.equals(intent.getAction())) {
            showAppointmentDetails(context, intent);
        } else if (ACTION_START_APP.equals(intent.getAction())) {
            startMainApp(context);
        } else if (ACTION_UPDATE.equals(intent.getAction())) {
            startRefresh(context, intent.getIntExtra(EXTRA_WIDGET_ID, -1));
        } else if (ACTION_TEMPLATE.equals(intent.getAction())) {
            startTemplateAction(context, intent);
        }
    }

    private void createNewAppointment(Context context) {
        startDeeplink(context, DEEPLINK_NEW_APPOINTMENT);
    }

    private void startMainApp(Context context) {
        startDeeplink(context, DEEPLINK_MAIN_SCREEN);
    }

    /**
     * Reached only through startTemplateAction. An empty or missing date stops it without opening
     * anything.
     */
    private void showDetails(Context context, Intent intent) {
        String date = intent.getStringExtra(EXTRA_DATE);
        if (TextUtils.isEmpty(date)) {
            return;
        }
        String deeplink = String.format(DEEPLINK_DAY_DETAILS, date);
        startDeeplink(context, deeplink);
    }

    /**
     * Both the id and the date are needed to fill the two slots of DEEPLINK_APPOINTMENT_DETAILS;
     * if either is missing nothing happens.
     */
    private void showAppointmentDetails(Context context, Intent intent) {
        String appointmentID = intent.getStringExtra(EXTRA_APPOINTMENT_ID);
        String appointmentDate = intent.getStringExtra(EXTRA_APPOINTMENT_DATE);

        if (TextUtils.isEmpty(appointmentID) || TextUtils.isEmpty(appointmentDate)) {
            return;
        }

        String deeplink = String.format(DEEPLINK_APPOINTMENT_DETAILS, appointmentID, appointmentDate);
        startDeeplink(context, deeplink);
    }

    /**
     * Months use the zero-based Calendar constants, so December is 11. Stored month 11 of year Y
     * becomes month 0 of Y+1, while month 4 becomes 5 with the year untouched. The year is saved
     * only when it changes, and the refresh runs only after the saves.
     */
    private void loadNextMonth(Context context, int widgetId) {
        if (widgetId == -1) {
            return;
        }

        int monthOfYear = SharedPrefsUtils.getCurrentMonth(context, widgetId);
        int year = SharedPrefsUtils.getCurrentYear(context, widgetId);
        if (monthOfYear == Calendar.DECEMBER) {
            monthOfYear = Calendar.JANUARY;
            SharedPrefsUtils.saveCurrentMonth(context, widgetId, monthOfYear);

            year++;
            SharedPrefsUtils.saveCurrentYear(context, widgetId, year);
        } else {
            monthOfYear++;
            SharedPrefsUtils.saveCurrentMonth(context, widgetId, monthOfYear);
        }

        startRefresh(context, widgetId);
    }

    /**
     * Mirror of loadNextMonth: month 0 of year Y becomes month 11 of Y-1, and any other month just
     * drops by one.
     */
    private void loadPreviousMonth(Context context, int widgetId) {
        if (widgetId == -1) {
            return;
        }

        int monthOfYear = SharedPrefsUtils.getCurrentMonth(context, widgetId);
        int year = SharedPrefsUtils.getCurrentYear(context, widgetId);
        if (monthOfYear == Calendar.JANUARY) {
            monthOfYear = Calendar.DECEMBER;
            SharedPrefsUtils.saveCurrentMonth(context, widgetId, monthOfYear);

            year--;
            SharedPrefsUtils.saveCurrentYear(context, widgetId, year);
        } else {
            monthOfYear--;
            SharedPrefsUtils.saveCurrentMonth(context, widgetId, monthOfYear);
        }

        startRefresh(context, widgetId);
    }

    /**
     * Marks only the appointments_list collection of this one widget as changed, which makes the
     * framework ask that list's adapter factory to reload its data. The rest of the widget's
     * RemoteViews is not rebuilt here.
     */
    private void startRefresh(Context context, int widgetId) {
        if (widgetId == -1) {
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.notifyAppWidgetViewDataChanged(
                widgetId,
                context.getResources().getIdentifier("appointments_list", "id", context.getPackageName()));
    }

    /**
     * An intent with no extras at all stops silently. One with extras but no EXTRA_TEMPLATE_ACTION
     * shows a fixed toast, and an unknown template action does nothing.
     */
    private void startTemplateAction(Context context, Intent intent) {
        if (intent.getExtras() == null) {
            return;
        }

        String action = intent.getStringExtra(EXTRA_TEMPLATE_ACTION);
        if (TextUtils.isEmpty(action)) {
            Toast.makeText(context,
                    "Start template action",
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (ACTION_DETAILS.equals(action)) {
            showDetails(context, intent);
        } else if (ACTION_APPOINTMENT_DETAILS.equals(action)) {
            showAppointmentDetails(context, intent);
        } else if (ACTION_START_APP.equals(action)) {
            startMainApp(context);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity, and
     * starting an activity from such a context without it throws. Whichever activity handles the
     * vnccalendar scheme resolves the link.
     */
    private void startDeeplink(Context context, String deeplink) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
