/*
 * Builds and refreshes the month-list home-screen widget through RemoteViews. A full rebuild runs
 * updateAppWidget, which takes the base view and its buttons from getWidgetView, then
 * fillWidgetWithData fills in the header and the appointment list before the result is pushed for
 * one widget id. onUpdate rebuilds each id it is given and then asks for the list data to reload,
 * and updateAllWidgets reaches onUpdate by broadcasting an update for every placed instance. The
 * only state read here is SharedPrefsUtils: a per-widget loading flag and a stored auth token.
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
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import biz.evvimex.calendarwidget.utils.SharedPrefsUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WidgetProviderMonthList extends AppWidgetProvider {
    private static final String TAG = "CalendarWidgetProviderMonthList";

    /**
     * Each call builds a new RemoteViews and pushes it as a full update, so any view state left
     * out of getWidgetView or fillWidgetWithData is not kept from an earlier build.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        // Construct the RemoteViews object
        RemoteViews views = getWidgetView(context, appWidgetId);

        fillWidgetWithData(context, views, appWidgetManager, appWidgetId);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * The header and the list setup both write into the same views object, which only reaches the
     * widget when the caller passes it to updateAppWidget.
     */
    protected static void fillWidgetWithData(Context context, RemoteViews views, AppWidgetManager appWidgetManager,
                                             int appWidgetId) {
        initTitle(context, views, appWidgetManager, appWidgetId);
        initAppointmentsList(context, views, appWidgetId);
    }

    protected static RemoteViews getWidgetView(Context context, int appWidgetId) {
        // Layouts and ids are looked up by name at runtime, and getIdentifier returns 0 when a
        // name does not exist, so renaming a resource is not caught at compile time.
        RemoteViews views = new RemoteViews(context.getPackageName(), context.getResources().getIdentifier("calendar_widget_layout_month_list", "layout", context.getPackageName()));

        int pendingIntentFlag;
        // From M onward the PendingIntent is built mutable; older releases get only
        // FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlag = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // Each getBroadcast gets the widget id as request code. PendingIntents are matched on
        // request code and intent but not extras, so that code stops FLAG_UPDATE_CURRENT from
        // overwriting another widget's extras.
        views.setOnClickPendingIntent(
                context.getResources().getIdentifier("refresh_appointments_img", "id", context.getPackageName()),
                PendingIntent.getBroadcast(
                        context,
                        appWidgetId,
                        WidgetActionsBroadcastReceiver.createUpdateWidgetIntent(context, appWidgetId),
                        pendingIntentFlag
                )
        );

        views.setOnClickPendingIntent(
                context.getResources().getIdentifier("add_appointment_img", "id", context.getPackageName()),
                PendingIntent.getBroadcast(
                        context,
                        appWidgetId,
                        WidgetActionsBroadcastReceiver.createAddNewAppointmentIntent(context, appWidgetId),
                        pendingIntentFlag
                )
        );

        return views;
    }

    protected static void initTitle(Context context, RemoteViews views, AppWidgetManager appWidgetManager,
                                    int appWidgetId) {
        // The loading flag is stored under the widget id as text, so widget 42 reads key "42";
        // true hides the refresh and add buttons and shows the progress bar, false does the
        // reverse.
        boolean isLoading = SharedPrefsUtils.getBoolean(context, String.valueOf(appWidgetId));
        views.setViewVisibility(context.getResources().getIdentifier("refresh_appointments_img", "id", context.getPackageName()), isLoading ? View.GONE : View.VISIBLE);
        views.setViewVisibility(context.getResources().getIdentifier("add_appointment_img", "id", context.getPackageName()), isLoading ? View.GONE : View.VISIBLE);
        views.setViewVisibility(context.getResources().getIdentifier("calendar_widget_progressbar", "id", context.getPackageName()), isLoading ? View.VISIBLE : View.GONE);

        // The day name ("EEE", abbreviated, in the default locale) and the year-less date both
        // come from the clock when the views are built, so the header only changes when the widget
        // is rebuilt.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        Date date = new Date();
        String dateStr = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);

        views.setTextViewText(context.getResources().getIdentifier("current_day_name", "id", context.getPackageName()), simpleDateFormat.format(date));
        views.setTextViewText(context.getResources().getIdentifier("current_date", "id", context.getPackageName()), dateStr);

        views.setOnClickPendingIntent(
                context.getResources().getIdentifier("header_date", "id", context.getPackageName()),
                getLaunchAppPendingIntent(context)
        );
        views.setOnClickPendingIntent(
                context.getResources().getIdentifier("calendar_widget_logo_img", "id", context.getPackageName()),
                getLaunchAppPendingIntent(context)
        );
    }

    protected static void initAppointmentsList(Context context, RemoteViews views,
                                               int appWidgetId) {
        // TextUtils.isEmpty is true for both null and "", so either case counts as signed out and
        // selects the unauthorized empty-list text.
        boolean isAuthorized = !TextUtils.isEmpty(SharedPrefsUtils.getString(context, "auth-token"));
        int nothingToShowTextResId = context.getResources().getIdentifier(isAuthorized ? "calendar_widget_nothing_to_show_there" : "calendar_widget_nothing_to_show_there_unauthorized", "string", context.getPackageName());
        views.setTextViewText(context.getResources().getIdentifier("calendar_widget_empty_view", "id", context.getPackageName()), context.getString(nothingToShowTextResId));
        views.setOnClickPendingIntent(
                context.getResources().getIdentifier("calendar_widget_empty_view", "id", context.getPackageName()),
                getLaunchAppPendingIntent(context)
        );

        // The empty view takes the list's place whenever the remote adapter reports zero items.
        views.setEmptyView(context.getResources().getIdentifier(getAppointmentsListResId(), "id", context.getPackageName()), context.getResources().getIdentifier("calendar_widget_empty_view", "id", context.getPackageName()));

        int pendingIntentFlag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlag = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // List items supply fill-in intents that are merged into this template, which needs a
        // mutable PendingIntent; the request code is the low 32 bits of the current time in
        // milliseconds.
        views.setPendingIntentTemplate(
                context.getResources().getIdentifier(getAppointmentsListResId(), "id", context.getPackageName()),
                PendingIntent.getBroadcast(
                        context, (int) System.currentTimeMillis(),
                        WidgetActionsBroadcastReceiver.createTemplateIntent(context), pendingIntentFlag)
        );

        Intent adapterIntent = new Intent(context, WidgetRemoteViewsServiceMonthList.class);
        // The widget id goes into the data URI (widget 7 gives "content:7") because
        // Intent.filterEquals ignores extras, so this keeps each widget's adapter intent distinct
        // and the system binds a separate list factory for each one.
        adapterIntent.setData(Uri.fromParts("content", String.valueOf(appWidgetId), null));
        views.setRemoteAdapter(
                context.getResources().getIdentifier(getAppointmentsListResId(), "id", context.getPackageName()),
                adapterIntent
        );
    }

    /**
     * Rather than calling onUpdate directly, this sends the system update broadcast to this
     * provider; if no widgets are placed, the id array is empty and onUpdate does nothing.
     */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProviderMonthList.class));

        Intent updateWidgets = new Intent(context, WidgetProviderMonthList.class);
        updateWidgets.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateWidgets.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(updateWidgets);
    }

    /**
     * Every widget is rebuilt first, so its remote adapter is attached, and only then is the list
     * data reloaded once for all ids together.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        Log.i(TAG, "onUpdate " + appWidgetIds);

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            Log.i("WidgetProvider", "update widget " + appWidgetId);
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }

        refreshListsForWidgets(context, appWidgetManager, appWidgetIds);
    }

    private static void refreshListsForWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // An empty id array skips the data-change call.
        if (appWidgetIds.length == 0) {
            return;
        }
        // The list's RemoteViewsService factory is told to reload its data for every id passed in.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, context.getResources().getIdentifier(getAppointmentsListResId(), "id", context.getPackageName()));
    }

    /**
     * A change in options, such as size, rebuilds only this widget and does not ask the list to
     * reload its data.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Log.i(TAG, "onAppWidgetOptionsChanged");

        updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    /**
     * Used for the header date, the logo and the empty view; each call builds a new broadcast with
     * a request code taken from the low 32 bits of the current time.
     */
    protected static PendingIntent getLaunchAppPendingIntent(Context context) {
        int pendingIntentFlag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlag = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        return PendingIntent.getBroadcast(
                context,
                (int) System.currentTimeMillis(),
                WidgetActionsBroadcastReceiver.createStartAppIntent(context),
                pendingIntentFlag
        );
    }

    /**
     * Returns the name of the list view rather than its numeric id, so every caller resolves it
     * with getIdentifier.
     */
    protected static String getAppointmentsListResId() {
        return "appointments_list";
    }
}
