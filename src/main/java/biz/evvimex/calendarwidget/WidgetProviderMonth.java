/*
 * Draws each instance of the month widget. updateAppWidget builds one RemoteViews holding
 * navigation buttons, a title, a weekday header and an appointment list, then hands it to
 * AppWidgetManager. The shown month and year live in shared preferences per widget id: initTitle
 * stores the current month and year when none are stored, and WidgetActionsBroadcastReceiver
 * changes them on prev/next taps. Every click sends a broadcast to that receiver, while the list
 * rows come from WidgetRemoteViewsServiceMonth. updateAllWidgets sends the update broadcast that
 * makes onUpdate redraw every placed widget and then tell all their lists to reload.
 */
package biz.evvimex.calendarwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import biz.evvimex.calendarwidget.utils.DateUtils;
import biz.evvimex.calendarwidget.utils.SharedPrefsUtils;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class WidgetProviderMonth extends AppWidgetProvider {
    private static final String TAG = "CalendarWidgetProviderMonth";

    /**
     * All views must be set on mainView before the final updateAppWidget call, which replaces the
     * widget's whole layout with it. Anything not set here keeps the layout's own defaults.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take the new extras instead
        // of keeping the old ones. FLAG_MUTABLE lets the system merge extras into it, which list
        // row clicks rely on for the template built in initAppointmentsList.
        int updateCurrentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            updateCurrentFlag |= PendingIntent.FLAG_MUTABLE;
        }

        // Construct the RemoteViews object
        RemoteViews mainView = new RemoteViews(context.getPackageName(), context.getResources().getIdentifier("calendar_widget_layout_month", "layout", context.getPackageName()));

        // PendingIntents that differ only in extras count as the same one. The widget id as request
        // code keeps each widget's intent apart, so FLAG_UPDATE_CURRENT never replaces another
        // widget's id extra.
        mainView.setOnClickPendingIntent(
                context.getResources().getIdentifier("prev_month_img", "id", context.getPackageName()),
                PendingIntent.getBroadcast(
                        context,
                        appWidgetId,
                        WidgetActionsBroadcastReceiver.createLoadPreviousMonthIntent(context, appWidgetId),
                        updateCurrentFlag));

        // Shares request code appWidgetId with the previous-month intent but is still a separate
        // PendingIntent, because intent matching also compares the action and the two actions
        // differ.
        mainView.setOnClickPendingIntent(
                context.getResources().getIdentifier("next_month_img", "id", context.getPackageName()),
                PendingIntent.getBroadcast(
                        context,
                        appWidgetId,
                        WidgetActionsBroadcastReceiver.createLoadNextMonthIntent(context, appWidgetId),
                        updateCurrentFlag));

        mainView.setOnClickPendingIntent(
                context.getResources().getIdentifier("add_appointment_img", "id", context.getPackageName()),
                PendingIntent.getBroadcast(
                        context,
                        appWidgetId,
                        WidgetActionsBroadcastReceiver.createAddNewAppointmentIntent(context, appWidgetId),
                        updateCurrentFlag));

        // The loading flag is keyed by the bare widget id, so widget 17 reads the key "17". While
        // the flag is true the three buttons are hidden and the progress bar is shown; otherwise
        // the reverse.
        boolean isLoading = SharedPrefsUtils.getBoolean(context, String.valueOf(appWidgetId));
        mainView.setViewVisibility(
                context.getResources().getIdentifier("add_appointment_img", "id", context.getPackageName()),
                isLoading ? View.GONE : View.VISIBLE);

        mainView.setViewVisibility(
                context.getResources().getIdentifier("prev_month_img", "id", context.getPackageName()),
                isLoading ? View.GONE : View.VISIBLE);

        mainView.setViewVisibility(
                context.getResources().getIdentifier("next_month_img", "id", context.getPackageName()),
                isLoading ? View.GONE : View.VISIBLE);

        mainView.setViewVisibility(
                context.getResources().getIdentifier("calendar_widget_progressbar", "id", context.getPackageName()),
                isLoading ? View.VISIBLE : View.GONE);

        initTitle(context, mainView, appWidgetManager, appWidgetId);
        initDaysHeader(context, mainView, appWidgetManager, appWidgetId);
        initAppointmentsList(context, mainView, appWidgetId);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, mainView);
    }

    /**
     * A stored value of -1 means nothing is stored yet. In that case the device's current month or
     * year is used and saved, so later prev/next taps start from it. Both the title and the logo
     * open the app through a broadcast that passes the receiver's token check.
     */
    private static void initTitle(Context context, RemoteViews mainView, AppWidgetManager appWidgetManager, int appWidgetId) {
        int currentMonth = SharedPrefsUtils.getCurrentMonth(context, appWidgetId);
        int currentYear = SharedPrefsUtils.getCurrentYear(context, appWidgetId);

        Calendar calendar = Calendar.getInstance(Locale.getDefault());

        if(currentMonth == -1){
            currentMonth = calendar.get(Calendar.MONTH);
            SharedPrefsUtils.saveCurrentMonth(context, appWidgetId, currentMonth);
        }

        if(currentYear == -1) {
            currentYear = calendar.get(Calendar.YEAR);
            SharedPrefsUtils.saveCurrentYear(context, appWidgetId, currentYear);
        }

        int year = calendar.get(Calendar.YEAR);

        // the year is only shown when it differs from the current one
        String title = DateUtils.getMonthNameByNumber(currentMonth);
        if (year != currentYear) {
          title += ", " + currentYear;
        }

        mainView.setTextViewText(
                context.getResources().getIdentifier("month_name", "id", context.getPackageName()),
                title);

        mainView.setOnClickPendingIntent(
                context.getResources().getIdentifier("month_name", "id", context.getPackageName()),
                getLaunchAppPendingIntent(context));

        mainView.setOnClickPendingIntent(
                context.getResources().getIdentifier("calendar_widget_logo_img", "id", context.getPackageName()),
                getLaunchAppPendingIntent(context));
    }

    /**
     * Only Monday-first and Sunday-first locales are handled; for any other first day of the week,
     * the seven header views keep whatever text the layout gives them. Both branches fill
     * day_of_week_0 to day_of_week_6 from left to right, so in a Monday-first locale slot 6 gets
     * Sunday, index 1 of weekDays.
     */
    private static void initDaysHeader(Context context, RemoteViews mainView, AppWidgetManager appWidgetManager, int appWidgetId) {
        Calendar computingCalendar = Calendar.getInstance(Locale.getDefault());
        int firstDayOfWeek = computingCalendar.getFirstDayOfWeek();

        // indexed by the Calendar day constants: index 1 is Sunday, index 0 is empty
        String[] weekDays = new DateFormatSymbols().getShortWeekdays();

        // Logs every entry on each redraw, including the empty one at index 0.
        for (String day : weekDays) {
             Log.w(TAG, "initDaysHeader(), day = " + day);
        }

        if(firstDayOfWeek == Calendar.MONDAY) {
            mainView.setTextViewText(
                    context.getResources().getIdentifier("day_of_week_0", "id", context.getPackageName()),
                    weekDays[Calendar.MONDAY]);
            mainView.setTextViewText(
                    context.getResources().getIdentifier("day_of_week_1", "id", context.getPackageName()),
                    weekDays[Calendar.TUESDAY]);
            mainView.setTextViewText(
                    context.getResources().getIdentifier("day_of_week_2", "id", context.getPackageName()),
                    weekDays[Calendar.WEDNESDAY]);
            mainView.setTextViewText(
                    context.getResources().getIdentifier("day_of_week_3", "id", context.getPackageName()),
                    weekDays[Calendar.THURSDAY]);
            mainView.setTextViewText(
                    context.getResources().getIdentifier("day_of_week_4", "id", context.getPackageName()),
                    weekDays[Calendar.FRIDAY]);
            mainView.setTextViewText(
                    context.getResources().getIdentifier("day_of_week_5", "id", context.getPackageName()),
                    weekDays[Calendar.SATURDAY]);
            mainView.setTextViewText(
                    context.getResources().getIdentifier("day_of_week_6", "id", context.getPackageName()),
                    weekDays[Calendar.SUNDAY]);
        } else if (firstDayOfWeek == Calendar.SUNDAY){
            mainView.setTextViewText(
                    context.getResources().getIdentifier("day_of_week_0", "id", context.getPackageName()),
                    weekDays[Calendar.SUNDAY]);
            mainView.setTextViewText(
                    context.getResources().getIdentifier("day_of_week_1", "id", context.getPackageName()),
                    weekDays[Calendar.MONDAY]);
            mainView.setTextViewText(
                    context.getResources().getIdentifier("day_of_week_2", "id", context.getPackageName()),
                    weekDays[Calendar.TUESDAY]);
            mainView.setTextViewText(
                    context.getResources().getIdentifier("day_of_week_3", "id", context.getPackageName()),
                    weekDays[Calendar.WEDNESDAY]);
            mainView.setTextViewText(
                    context.getResources().getIdentifier("day_of_week_4", "id", context.getPackageName()),
                    weekDays[Calendar.THURSDAY]);
            mainView.setTextViewText(
                    context.getResources().getIdentifier("day_of_week_5", "id", context.getPackageName()),
                    weekDays[Calendar.FRIDAY]);
            mainView.setTextViewText(
                    context.getResources().getIdentifier("day_of_week_6", "id", context.getPackageName()),
                    weekDays[Calendar.SATURDAY]);
        }
    }

    /**
     * The empty view stands in for the list whenever its adapter has no rows. Its text depends on
     * whether an auth token is stored, and tapping it opens the app.
     */
    private static void initAppointmentsList(Context context, RemoteViews mainView, int appWidgetId){
        boolean isAuthorized = !TextUtils.isEmpty(SharedPrefsUtils.getString(context, "auth-token"));
        int textId = context.getResources().getIdentifier(
                isAuthorized ? "calendar_widget_nothing_to_show_there" : "calendar_widget_nothing_to_show_there_unauthorized",
                "string",
                context.getPackageName());

        mainView.setTextViewText(
                context.getResources().getIdentifier("calendar_widget_empty_view", "id", context.getPackageName()),
                context.getString(textId));

        mainView.setOnClickPendingIntent(
                context.getResources().getIdentifier("calendar_widget_empty_view", "id", context.getPackageName()),
                getLaunchAppPendingIntent(context));
        mainView.setEmptyView(
                context.getResources().getIdentifier("appointments_list", "id", context.getPackageName()),
                context.getResources().getIdentifier("calendar_widget_empty_view", "id", context.getPackageName()));

        // Casting the millisecond clock to int keeps only its low 32 bits. The request code
        // therefore differs from call to call, so each redraw usually makes a new template
        // PendingIntent rather than updating an old one.
        int updateCurrentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            updateCurrentFlag |= PendingIntent.FLAG_MUTABLE;
        }
        mainView.setPendingIntentTemplate(
                context.getResources().getIdentifier("appointments_list", "id", context.getPackageName()),
                PendingIntent.getBroadcast(
                        context,
                        (int) System.currentTimeMillis(),
                        WidgetActionsBroadcastReceiver.createTemplateIntent(context),
                        updateCurrentFlag));

        // Putting the widget id in the intent's data (content:17 for widget 17) keeps adapter
        // intents of different widgets from comparing equal. The framework then binds a separate
        // list factory for each widget instead of sharing one, and the id can be read back from
        // the data.
        Intent adapter = new Intent(context, WidgetRemoteViewsServiceMonth.class);
        adapter.setData(Uri.fromParts("content", String.valueOf(appWidgetId), null));
        mainView.setRemoteAdapter(
                context.getResources().getIdentifier("appointments_list", "id", context.getPackageName()),
                adapter);
    }

    /**
     * Goes through an explicit broadcast to this provider rather than calling onUpdate directly,
     * and it carries every placed widget's id. With no widget placed the id array is empty, so
     * onUpdate draws nothing and refreshListsForWidgets returns at once.
     */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, WidgetProviderMonth.class);
        int[] ids = mgr.getAppWidgetIds(cn);

        Intent updateAppWidgetIntent = new Intent(context, WidgetProviderMonth.class);
        updateAppWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateAppWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(updateAppWidgetIntent);
    }

    /**
     * Redraws each widget, then notifies all their lists in one call, so an update also asks each
     * list to reload its data, which updateAppWidget itself does not request.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i(TAG, "onUpdate " + appWidgetIds);

        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            Log.i("WidgetProvider", "update widget " + appWidgetId);
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }

        refreshListsForWidgets(context, appWidgetManager, appWidgetIds);
    }

    /**
     * An empty array returns before reaching AppWidgetManager, as when updateAllWidgets runs with
     * no widget placed.
     */
    private static void refreshListsForWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (appWidgetIds.length == 0) {
            return;
        }

        appWidgetManager.notifyAppWidgetViewDataChanged(
                appWidgetIds,
                context.getResources().getIdentifier("appointments_list", "id", context.getPackageName()));
    }

    /**
     * A resize or other options change rebuilds only this widget's RemoteViews; its list is not
     * told to reload.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Log.i(TAG, "onAppWidgetOptionsChanged");
        updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    /**
     * Each call builds a new PendingIntent with a clock-based request code. The broadcast it sends
     * carries ACTION_START_APP, which the receiver's token check lets through, so the title, logo
     * and empty view open the app even when no token is stored.
     */
    private static PendingIntent getLaunchAppPendingIntent(Context context) {
        int updateCurrentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            updateCurrentFlag |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(
                context,
                (int) System.currentTimeMillis(),
                WidgetActionsBroadcastReceiver.createStartAppIntent(context),
                updateCurrentFlag
        );
    }
}
