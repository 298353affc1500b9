/*
 * Supplies the rows of a week-style calendar widget list, one row for each of seven consecutive
 * days starting today, with that day's appointments nested inside each row. onDataSetChanged first
 * builds date-only placeholder entries, then fetches folders and appointments for that date range
 * through blocking requests. It groups every appointment instance under a yyyyMMdd key in
 * appointmentsByDates. getViewAt and getViewForDay then read both structures to build the
 * RemoteViews for each position. A per-widget progress flag is written to shared preferences and
 * the widget is redrawn before and after the fetch, and onDestroy drops all state so later calls
 * report an empty list.
 */
package biz.evvimex.calendarwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import biz.evvimex.calendarwidget.models.Appointment;
import biz.evvimex.calendarwidget.models.FolderModel;
import biz.evvimex.calendarwidget.models.InstanceData;
import biz.evvimex.calendarwidget.rest.FetchAppointmentsRequest;
import biz.evvimex.calendarwidget.rest.GetFoldersRequest;
import biz.evvimex.calendarwidget.utils.DateUtils;
import biz.evvimex.calendarwidget.utils.SharedPrefsUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WidgetRemoteViewsFactoryWeek implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Upper bound on rows; both date-filling loops stop once the placeholder list holds this many
     * entries.
     */
    private static final int MAX_DAYS_IN_LIST = 7;

    private static final String TAG = "CalendarWidgetRemoteViewsFactoryWeek";

    private Context context = null;
    /**
     * Stays -1 when the intent carries no data URI; it also serves, as a string, as the
     * shared-preferences key for the progress flag.
     */
    private int widgetId = -1;
    /**
     * Day placeholders in display order; only their dates matter, while name, uid and color stay
     * empty strings.
     */
    private ArrayList<Appointment> appointments;
    /**
     * Keys are yyyyMMdd strings formatted in the default locale; each value lists the occurrences
     * starting on that day.
     */
    private Map<String, ArrayList<Appointment>> appointmentsByDates;

    public WidgetRemoteViewsFactoryWeek(Context context, Intent intent) {
        this.context = context;

        Uri data = intent.getData();
        if (data != null) {
            // The scheme-specific part must be a plain decimal id, otherwise parseInt throws
            // NumberFormatException and the factory is not created.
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
        // Collections are reused and emptied first, so a refresh never shows rows from the
        // previous load; on the not-logged-in return below both stay empty and getCount reports 0.
        if (appointments != null) {
            appointments.clear();
        } else {
            appointments = new ArrayList<>();
        }
        if (appointmentsByDates != null) {
            appointmentsByDates.clear();
        } else {
            appointmentsByDates = new HashMap<>();
        }

        Log.i(TAG, "[onDataSetChanged] widgetId = " + widgetId);

        String authToken = SharedPrefsUtils.getString(context, "auth-token");
        if (TextUtils.isEmpty(authToken)) {
            Log.w(TAG, "[onDataSetChanged] not logged in to the VNCcalendar");
            return;
        }

        // The early return above happens before this call, so without a token the stored progress
        // flag is left untouched.
        showProgress(true);


        // Must use the same pattern as the lookup in getViewForDay, or no day would find its
        // appointments.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        // The value is only logged; the list always starts at today, whatever the locale's week
        // start.
        int firstDayOfWeek = Calendar.getInstance(Locale.getDefault()).getFirstDayOfWeek();
        Log.i(TAG, "[onDataSetChanged] first day of week = " + firstDayOfWeek);

        Calendar calendarCurrentDate = Calendar.getInstance();
        try {
            // Formatting then parsing drops the time of day, so at 14:35 on the 10th the calendar
            // holds 00:00 on the 10th, and the range sent to the server starts at local midnight.
            calendarCurrentDate.setTime(dateFormat.parse(dateFormat.format(new Date())));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int currentYear = calendarCurrentDate.get(Calendar.YEAR);
        int currentMonth = calendarCurrentDate.get(Calendar.MONTH);
        int currentDay = calendarCurrentDate.get(Calendar.DAY_OF_MONTH);

        // Today is always the first row.
        Appointment appointment = new Appointment("", "", "", calendarCurrentDate.getTime());
        appointments.add(appointment);

        // Example: on the 27th of a 30-day month the loop adds the 28th, 29th and 30th, then
        // breaks at 31, leaving four entries.
        int countDaysByMonth = new GregorianCalendar(currentYear, currentMonth, 1).getActualMaximum(Calendar.DAY_OF_MONTH);

        for(int i = 1; i < MAX_DAYS_IN_LIST; i++) {
            int dayNumber = currentDay + i;
            if (dayNumber > countDaysByMonth) {
                break;
            }

            GregorianCalendar gc = new GregorianCalendar(currentYear, currentMonth, dayNumber);
            Date appointmentDate = gc.getTime();

            appointment = new Appointment("", "", "", appointmentDate);
            appointments.add(appointment);
        }

        int currentWeekDaysSize = appointments.size();
        // Continuing that example, the three missing rows are filled with the 1st, 2nd and 3rd of
        // the next month; December rolls over to January of the following year.
        if (currentWeekDaysSize < MAX_DAYS_IN_LIST) {
            int nextYear = currentYear;
            int nextMonth = currentMonth + 1;
            if (nextMonth == 12) {
                nextYear++;
                nextMonth = Calendar.JANUARY;
            }

            int daysByMonth = new GregorianCalendar(currentYear, currentMonth, 1).getActualMaximum(Calendar.DAY_OF_MONTH);

            // The size check ends the loop as soon as seven rows exist, which in practice comes
            // long before numDay reaches the month length.
            for (int numDay = 1; appointments.size() < MAX_DAYS_IN_LIST && numDay != daysByMonth; numDay++) {
                Date appointmentDate = new GregorianCalendar(nextYear, nextMonth, numDay).getTime();

                appointment = new Appointment("", "", "", appointmentDate);
                appointments.add(appointment);
            }
        }


        try {
            ArrayList<FolderModel> folders = new GetFoldersRequest(context).submit().get();

            // Both bounds are midnight timestamps: the start of today and the start of the last
            // listed day.
            long from = appointments.get(0).getDate().getTime();
            long to = appointments.get(appointments.size() - 1).getDate().getTime();

            // Both calls block on their results; any failure is only printed, leaving whatever
            // grouping was done so far, and the progress flag is still cleared afterwards.
            ArrayList<Appointment> updatedAppointments = new FetchAppointmentsRequest(context, from, to, folders).submit().get();

            // Every instance becomes its own entry, so a recurring appointment appears once per
            // occurrence. The yyyyMMdd key must match the lookup in getViewForDay.
            for (Appointment appointment1 : updatedAppointments) {
                for (InstanceData instanceData : appointment1.instanceData) {
                    Date newDate = new Date(instanceData.startTime);
                    String dateKey = dateFormat.format(newDate);

                    // Gets or creates the day's list; the put below stores the same list again on
                    // later hits, which is harmless.
                    ArrayList<Appointment> dayAppointments = appointmentsByDates.get(dateKey);
                    if (dayAppointments == null) {
                        dayAppointments = new ArrayList<>();
                    }

                    Appointment dayAppointment = new Appointment(appointment1.uid, appointment1.colorHash, appointment1.name, newDate);
                    // The key is kept on the copy because the item click intent in getViewForDay
                    // passes it along with the id.
                    dayAppointment.utcDate = dateKey;
                    dayAppointment.duration = appointment1.duration;
                    dayAppointment.allDay = appointment1.allDay;
                    dayAppointment.inviteId = appointment1.inviteId;

                    dayAppointments.add(dayAppointment);

                    appointmentsByDates.put(dateKey, dayAppointments);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        showProgress(false);
    }

    private void showProgress(boolean isProgressVisible) {
        // The flag is stored under the widget id before WidgetProviderWeek is asked to redraw this
        // widget.
        SharedPrefsUtils.putBoolean(context, String.valueOf(widgetId), isProgressVisible);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        WidgetProviderWeek.updateAppWidget(context, appWidgetManager, widgetId);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        // After this, getCount returns 0 and getViewAt returns null until the data is rebuilt.
        context = null;
        widgetId = -1;
        appointments = null;
        appointmentsByDates = null;
    }

    @Override
    public int getCount() {
        return appointments == null ? 0 : appointments.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Rejects invalid or stale positions, for example a position requested after onDestroy or
        // after a refresh produced an empty list.
        if (position == AdapterView.INVALID_POSITION ||
                appointments == null ||
                appointments.isEmpty() ||
                position >= appointments.size()) {
            return null;
        }

        return getViewForDay(appointments.get(position));
    }

    /**
     * Builds one day row: the date header, coloring for today, and the nested appointment views or
     * an empty-day message.
     */
    private RemoteViews getViewForDay(Appointment appointment) {
        Log.d(TAG, "[getViewForDay], appointment: " + appointment);

        // days
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(appointment.getDate());

        // Layouts and ids are looked up by name at runtime, so renaming a resource breaks this
        // without a compile error.
        RemoteViews dayItemView = new RemoteViews(context.getPackageName(), context.getResources()
                .getIdentifier("calendar_widget_week_day_item", "layout", context.getPackageName()));

        dayItemView.setTextViewText(context.getResources()
                .getIdentifier("day_of_month", "id", context.getPackageName()), String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        dayItemView.setTextViewText(context.getResources()
                .getIdentifier("day_of_week", "id", context.getPackageName()), DateUtils.getDayNameByNumber(calendar.get(Calendar.DAY_OF_WEEK)));

        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        int month = calendar.get(Calendar.MONTH);

        // Only the month is compared, so next-month days show an abbreviated month name followed
        // by a comma, while current-month days hide the label.
        if (month == today.get(Calendar.MONTH)) {
            dayItemView.setViewVisibility(context.getResources()
                    .getIdentifier("month_name", "id", context.getPackageName()), View.GONE);

        } else {
            String monthName = new SimpleDateFormat("MMM", Locale.getDefault()).format(calendar.getTime());
            dayItemView.setViewVisibility(context.getResources()
                    .getIdentifier("month_name", "id", context.getPackageName()), View.VISIBLE);
            dayItemView.setTextViewText(context.getResources()
                    .getIdentifier("month_name", "id", context.getPackageName()), monthName + ",");
        }

        // Check current date
        boolean isCurrentDay = today.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR) &&
                today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR);
        // Today is matched by day of year plus year, so the same date in another year is not
        // highlighted.
        if (isCurrentDay) {
            dayItemView.setTextColor(context.getResources()
                    .getIdentifier("day_of_month", "id", context.getPackageName()), Color.parseColor("#5896df"));
            dayItemView.setTextColor(context.getResources()
                    .getIdentifier("day_of_week", "id", context.getPackageName()), Color.parseColor("#5896df"));

        } else {
            dayItemView.setTextColor(context.getResources()
                    .getIdentifier("day_of_month", "id", context.getPackageName()), Color.parseColor("#000000"));
            dayItemView.setTextColor(context.getResources()
                    .getIdentifier("day_of_week", "id", context.getPackageName()), Color.parseColor("#000000"));
        }

        // appointments for selected day
        int appointmentsViewId = context.getResources().getIdentifier("appointments_list_per_day", "id", context.getPackageName());
        // RemoteViews can be reused by the host, so the nested container is emptied before
        // children are added.
        dayItemView.removeAllViews(appointmentsViewId);

        // Built with the same pattern as the grouping keys in onDataSetChanged.
        String dateUtcFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(appointment.getDate());
        if (appointmentsByDates.containsKey(dateUtcFormat)) {
            ArrayList<Appointment> appointments = appointmentsByDates.get(dateUtcFormat);

            // List.sort exists only from API 24, so older devices keep the order in which the
            // instances arrived from the server.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                appointments.sort((o1, o2) -> {
                    if (o1.getDate().before(o2.getDate())) {
                        return -1;

                    } else if (o1.getDate().after(o2.getDate())) {
                        return 1;
                    }

                    return 0;
                });
            }

            for (int i = 0; i < appointments.size(); i++) {
                Appointment appointment1 = appointments.get(i);
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // which would abort building this row.
                int color = Color.parseColor(appointment1.colorHash);
                RemoteViews appointmentItemView = new RemoteViews(context.getPackageName(), context.getResources()
                        .getIdentifier("calendar_widget_week_appointment_item", "layout", context.getPackageName()));

                appointmentItemView.setTextViewText(context.getResources()
                        .getIdentifier("appointment_name", "id", context.getPackageName()), appointment1.name);
                appointmentItemView.setInt(context.getResources()
                        .getIdentifier("appointment_color", "id", context.getPackageName()), "setBackgroundColor", color);

                // Fill-in intents only take effect when merged with a pending intent template that
                // the widget provider sets on the list.
                appointmentItemView.setOnClickFillInIntent(context.getResources()
                        .getIdentifier("calendar_widget_root_week_appointment_item", "id", context.getPackageName()), WidgetActionsBroadcastReceiver.createOpenMonthListItemDetailsIntent(context, appointment1.getId(), appointment1.utcDate));

                if (appointment1.allDay) {
                    int strRes = context.getResources()
                            .getIdentifier("calendar_widget_time_all_day", "string", context.getPackageName());
                    appointmentItemView.setTextViewText(context.getResources()
                            .getIdentifier("appointment_time", "id", context.getPackageName()), context.getString(strRes));

                } else {
                    String startTime = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(appointment1.getDate());
                    // The duration is added as milliseconds, so a 10:00 start with 5400000 ms ends
                    // at 11:30.
                    Date endTime1 = new Date(appointment1.getDate().getTime() + appointment1.duration);
                    String endTime = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(endTime1);
                    appointmentItemView.setTextViewText(context.getResources()
                            .getIdentifier("appointment_time", "id", context.getPackageName()), startTime + " - " + endTime);
                }

                dayItemView.addView(appointmentsViewId, appointmentItemView);
            }

        } else {
            RemoteViews appointmentItemEmptyDayView = new RemoteViews(context.getPackageName(), context.getResources()
                    .getIdentifier("calendar_widget_week_empty_day", "layout", context.getPackageName()));

            // Today gets its own empty-day wording, while other days get the generic one.
            int strRes = isCurrentDay ?
                    context.getResources().getIdentifier("calendar_widget_no_appointments_today", "string", context.getPackageName()) :
                    context.getResources().getIdentifier("calendar_widget_no_appointments", "string", context.getPackageName());

            appointmentItemEmptyDayView.setTextViewText(context.getResources()
                    .getIdentifier("empty_day_appointments", "id", context.getPackageName()), context.getString(strRes));

            dayItemView.addView(appointmentsViewId, appointmentItemEmptyDayView);
        }

        // A tap anywhere on the row opens that day, identified by the same yyyyMMdd key.
        dayItemView.setOnClickFillInIntent(context.getResources()
                .getIdentifier("calendar_widget_root_item_layout", "id", context.getPackageName()), WidgetActionsBroadcastReceiver.createOpenDayIntent(context, dateUtcFormat));

        return dayItemView;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        if (appointments == null || appointments.isEmpty() || position >= appointments.size()) {
            return -1;
        }

        // Placeholder rows all have empty uids, so every id here equals the hash of an empty
        // string; hasStableIds returning false keeps the host from relying on them.
        return appointments.get(position).uid.hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
