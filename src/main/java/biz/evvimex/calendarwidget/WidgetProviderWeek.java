/*
 * Builds and refreshes the week home-screen widget through RemoteViews. updateAppWidget does the
 * whole rebuild for one widget id: it wires the refresh and add buttons, sets the loading state,
 * fills the header through initTitle and attaches the appointment list through
 * initAppointmentsList, then pushes the result. onUpdate rebuilds each id and then asks the list
 * data to reload, and updateAllWidgets reaches onUpdate by broadcasting an update for every placed
 * week widget. State is read from SharedPrefsUtils: a per-widget loading flag and a stored auth
 * token.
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

public class WidgetProviderWeek extends AppWidgetProvider {
    private static final String TAG = "CalendarWidgetProviderWeek";

    /**
     * A full update is pushed from a freshly built views object, so everything the widget shows
     * must be set again on each call.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), context.getResources().getIdentifier("calendar_widget_layout_week", "layout", context.getPackageName()));

        int pendingIntentFlag;
        // From M onward the PendingIntent is built mutable; older releases get only
        // FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlag = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // The widget id as request code keeps PendingIntents for different widgets from being
        // matched and having their extras replaced under FLAG_UPDATE_CURRENT.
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

        // The widget id as text is the preference key, so widget 42 reads "42"; while it is true,
        // the add and refresh buttons are hidden and the progress bar is shown.
        boolean isLoading = SharedPrefsUtils.getBoolean(context, String.valueOf(appWidgetId));
        views.setViewVisibility(context.getResources().getIdentifier("add_appointment_img", "id", context.getPackageName()), isLoading ? View.GONE : View.VISIBLE);
        views.setViewVisibility(context.getResources().getIdentifier("refresh_appointments_img", "id", context.getPackageName()), isLoading ? View.GONE : View.VISIBLE);
        views.setViewVisibility(context.getResources().getIdentifier("calendar_widget_progressbar", "id", context.getPackageName()), isLoading ? View.VISIBLE : View.GONE);

        // The header and list both write into the same views object before the single
        // updateAppWidget push below.
        initTitle(context, views, appWidgetManager, appWidgetId);
        initAppointmentsList(context, views, appWidgetId);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private static void initTitle(Context context, RemoteViews views, AppWidgetManager appWidgetManager,
                                  int appWidgetId) {
        // The abbreviated day name and year-less date come from the clock at build time, so they
        // change only when the widget is rebuilt.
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

    /**
     * The list id here is the literal "appointments_list", and it must match the name used in
     * refreshListsForWidgets for data reloads to reach this list.
     */
    private static void initAppointmentsList(Context context, RemoteViews views,
                                             int appWidgetId) {
        // A null or empty stored token counts as signed out and picks the unauthorized empty-list
        // text.
        boolean isAuthorized = !TextUtils.isEmpty(SharedPrefsUtils.getString(context, "auth-token"));
        int nothingToShowTextResId = context.getResources().getIdentifier(isAuthorized ? "calendar_widget_nothing_to_show_there" : "calendar_widget_nothing_to_show_there_unauthorized", "string", context.getPackageName());
        views.setTextViewText(context.getResources().getIdentifier("calendar_widget_empty_view", "id", context.getPackageName()), context.getString(nothingToShowTextResId));
        views.setOnClickPendingIntent(
                context.getResources().getIdentifier("calendar_widget_empty_view", "id", context.getPackageName()),
                getLaunchAppPendingIntent(context)
        );

        // The empty view is shown whenever the adapter has no items.
        views.setEmptyView(context.getResources().getIdentifier("appointments_list", "id", context.getPackageName()), context.getResources().getIdentifier("calendar_widget_empty_view", "id", context.getPackageName()));

        int pendingIntentFlag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlag = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // This template must be mutable so list items can merge their fill-in intents into it; its
        // request code is the low 32 bits of the current time.
        views.setPendingIntentTemplate(
                context.getResources().getIdentifier("appointments_list", "id", context.getPackageName()),
                PendingIntent.getBroadcast(
                        context, (int) System.currentTimeMillis(),
                        WidgetActionsBroadcastReceiver.createTemplateIntent(context), pendingIntentFlag)
        );

        Intent adapterIntent = new Intent(context, WidgetRemoteViewsServiceWeek.class);
        // Putting the id in the data URI ("content:7" for widget 7) keeps the adapter intents of
        // different widgets unequal, so each widget gets its own WidgetRemoteViewsServiceWeek
        // factory.
        adapterIntent.setData(Uri.fromParts("content", String.valueOf(appWidgetId), null));
        views.setRemoteAdapter(
                context.getResources().getIdentifier("appointments_list", "id", context.getPackageName()),
                adapterIntent
        );
    }

    /**
     * This sends the system update broadcast to this provider, so the work runs in onUpdate; with
     * no placed widgets, the empty array makes that a no-op.
     */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProviderWeek.class));

        Intent updateWidgets = new Intent(context, WidgetProviderWeek.class);
        updateWidgets.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateWidgets.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(updateWidgets);
    }

    /**
     * Rebuilding first attaches each widget's remote adapter before one data-change call covers
     * all ids.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        Log.i(TAG, "onUpdate " + appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            Log.i(TAG, "update widget " + appWidgetId);
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }

        refreshListsForWidgets(context, appWidgetManager, appWidgetIds);
    }

    private static void refreshListsForWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // An empty id array skips the data-change call.
        if (appWidgetIds.length == 0) {
            return;
        }
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, context.getResources().getIdentifier("appointments_list", "id", context.getPackageName()));
    }

    /**
     * Only this widget is rebuilt, and its list data is not asked to reload.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Log.i(TAG, "onAppWidgetOptionsChanged");

        updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    /**
     * Shared by the header date, the logo and the empty view; each call creates a start-app
     * broadcast whose request code is the low 32 bits of the current time.
     */
    private static PendingIntent getLaunchAppPendingIntent(Context context) {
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


}
