/*
 * Loads one month of appointments for a single month-list widget and turns each returned instance
 * into one list row. onDataSetChanged does all the work: it checks for a stored token, sets the
 * progress flag and redraws, fetches the folders and then the month's appointments, both blocking,
 * builds sorted rows and clears the flag. getCount and getViewAt only read those in-memory rows,
 * and onDestroy empties the state so later reads yield no rows.
 */
package biz.evvimex.calendarwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import biz.evvimex.calendarwidget.models.Appointment;
import biz.evvimex.calendarwidget.models.FolderModel;
import biz.evvimex.calendarwidget.models.InstanceData;
import biz.evvimex.calendarwidget.rest.FetchAppointmentsRequest;
import biz.evvimex.calendarwidget.rest.GetFoldersRequest;
import biz.evvimex.calendarwidget.utils.SharedPrefsUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Fills the month-list widget: one row per appointment instance of the current month, in start
 * order.
 */
public class WidgetRemoteViewsFactoryMonthList implements RemoteViewsService.RemoteViewsFactory {
    private static final String TAG = "CalendarWidgetRemoteViewsFactoryMonthList";

    private Context context = null;
    /**
     * Stays -1 when the binding intent has no data URI; the progress flag key and the provider
     * redraw then use -1.
     */
    private int widgetId = -1;
    private ArrayList<Appointment> appointments;

    public WidgetRemoteViewsFactoryMonthList(Context context, Intent intent) {
        this.context = context;

        Uri data = intent.getData();
        if (data != null) {
            // The widget id travels in the scheme-specific part of the data URI.
            widgetId = Integer.parseInt(data.getSchemeSpecificPart());
        }
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate()");
    }

    @Override
    public void onDataSetChanged() {
        Log.i(TAG, "onDataSetChanged()");
        // Emptied at the start of every load so rows never pile up across refreshes, and non-null
        // from here on, so the early return below leaves getCount at 0.
        if (appointments != null) {
            appointments.clear();
        } else {
            appointments = new ArrayList<>();
        }

        Log.i(TAG, "[onDataSetChanged] widgetId = " + widgetId);

        // Without a token there are no rows, so the empty view is shown.
        if (TextUtils.isEmpty(SharedPrefsUtils.getString(context, "auth-token"))) {
            Log.w(TAG, "[onDataSetChanged] not logged in to the VNCcalendar");
            return;
        }

        // Set only after the token check passes; the matching clear after the try runs whether or
        // not a request failed.
        showProgress(true);

        // The range runs from the local midnight of the month's first day to that of its last;
        // FetchAppointmentsRequest extends the end to the last millisecond of that day.
        Calendar today = Calendar.getInstance();
        // In a non-leap February firstDay is the 1st at 00:00 and lastDay the 28th at 00:00; in a
        // leap February getActualMaximum gives 29.
        Calendar firstDay = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 1);
        Calendar lastDay = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                firstDay.getActualMaximum(Calendar.DAY_OF_MONTH));

        try {
            // The folders are fetched first because the appointment request takes them as input;
            // each get() blocks this thread until its request finishes or throws.
            ArrayList<FolderModel> folders = new GetFoldersRequest(context).submit().get();

            ArrayList<Appointment> updatedAppointments = new FetchAppointmentsRequest(context,
                    firstDay.getTimeInMillis(), lastDay.getTimeInMillis(), folders).submit().get();

            // Row dates become eight digits in the default time zone, year then month then day,
            // such as 20270105, and are later passed to the details link.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            // Every instance becomes its own row, as in the week widget.
            for (Appointment appointment : updatedAppointments) {
                // An appointment returned with two instances gives two rows, each copying the
                // appointment's fields but starting at its own instance time.
                for (InstanceData instanceData : appointment.instanceData) {
                    Date date = new Date(instanceData.startTime);

                    Appointment row = new Appointment(appointment.uid, appointment.colorHash, appointment.name, date);
                    row.utcDate = dateFormat.format(date);
                    row.duration = appointment.duration;
                    row.allDay = appointment.allDay;
                    row.inviteId = appointment.inviteId;
                    appointments.add(row);
                }
            }
            // Ascending by start; List.sort is stable, so rows with equal starts keep the order in
            // which they were fetched.
            appointments.sort((o1, o2) -> o1.getDate().compareTo(o2.getDate()));
        } catch (Exception e) {
            // When a request fails the list stays empty, since both requests run before any row is
            // built.
            e.printStackTrace();
        }

        showProgress(false);
    }

    /**
     * The key is the bare widget id, so widget 7 stores its flag under "7".
     */
    private void showProgress(boolean isProgressVisible) {
        // The progress flag is stored under the widget id as key, and the widget is then redrawn
        // so that it can read the flag.
        SharedPrefsUtils.putBoolean(context, String.valueOf(widgetId), isProgressVisible);
        WidgetProviderMonthList.updateAppWidget(context, AppWidgetManager.getInstance(context), widgetId);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        context = null;
        widgetId = -1;
        appointments = null;
    }

    @Override
    public int getCount() {
        return appointments == null ? 0 : appointments.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // A null row is returned for INVALID_POSITION, for no rows, or for a position past the
        // end, such as position 2 when two rows exist.
        if (position == AdapterView.INVALID_POSITION ||
                appointments == null ||
                appointments.isEmpty() ||
                position >= appointments.size()) {
            return null;
        }

        Appointment appointment = appointments.get(position);
        RemoteViews itemView = new RemoteViews(context.getPackageName(), context.getResources()
                .getIdentifier("calendar_widget_month_list_item", "layout", context.getPackageName()));

        itemView.setTextViewText(context.getResources().getIdentifier("appointment_date", "id", context.getPackageName()),
                DateUtils.formatDateTime(context, appointment.getDate().getTime(),
                        DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_ALL));
        itemView.setTextViewText(context.getResources().getIdentifier("appointment_name", "id", context.getPackageName()),
                appointment.name);
        itemView.setInt(context.getResources().getIdentifier("appointment_color", "id", context.getPackageName()),
                "setBackgroundColor", Color.parseColor(appointment.colorHash));

        String time;
        if (appointment.allDay) {
            time = context.getString(context.getResources()
                    .getIdentifier("calendar_widget_time_all_day", "string", context.getPackageName()));
        } else {
            // The span runs from the start to the start plus duration in milliseconds, so a 14:00
            // start with 3600000 ms shows 14:00 to 15:00 in the locale's short time form.
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
            time = timeFormat.format(appointment.getDate()) + " - "
                    + timeFormat.format(new Date(appointment.getDate().getTime() + appointment.duration));
        }
        itemView.setTextViewText(context.getResources().getIdentifier("appointment_time", "id", context.getPackageName()), time);

        // Merged into the list's template intent, which routes it by EXTRA_TEMPLATE_ACTION.
        itemView.setOnClickFillInIntent(context.getResources().getIdentifier("calendar_widget_root_item_layout", "id", context.getPackageName()),
                WidgetActionsBroadcastReceiver.createOpenMonthListItemDetailsIntent(context, appointment.getId(), appointment.utcDate));

        return itemView;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, which shift whenever a reload adds or drops a row, so hasStableIds
        // reports false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
