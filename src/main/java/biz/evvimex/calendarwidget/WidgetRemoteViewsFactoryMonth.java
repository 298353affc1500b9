/*
 * Builds the cells of a month-grid home-screen widget and renders each day with its appointments.
 * onDataSetChanged reads the shown month and year from shared preferences, defaulting to today. It
 * fills whole weeks with placeholder days, padding with days from the adjacent months, then
 * fetches folders and appointments for that span and groups them by yyyyMMdd start date. getCount,
 * getViewAt and getItemId read the placeholder list and the date map, which onDataSetChanged
 * builds, so it must run first. A progress flag keyed by widget id is set before the fetch and
 * cleared after it.
 */
package biz.evvimex.calendarwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Class for implementing calendar widget in month format
 *
 */
public class WidgetRemoteViewsFactoryMonth implements RemoteViewsService.RemoteViewsFactory {
    private static final String TAG = "CalendarWidgetRemoteViewsFactoryMonth";

    private Context context = null;
    private int widgetId = -1;
    /**
     * One placeholder per grid cell, in display order from the first to the last cell; each
     * carries only its date at local midnight.
     */
    private ArrayList<Appointment> appointments;
    /**
     * Zero-based Calendar month, so January is 0 and December is 11; -1 means not loaded.
     */
    private int currentMonth = -1;
    private int currentYear = -1;
    /**
     * Keys are yyyyMMdd strings. Each value holds every appointment with an instance starting on
     * that local date.
     */
    private Map<String, ArrayList<Appointment>> appointmentsByDates;

    /**
     * A constructor initializes context and widget id
     *
     * @param widgetContext context
     * @param intent the intent through which the constructor was called
     */
    public WidgetRemoteViewsFactoryMonth(Context widgetContext, Intent intent) {
        this.context = widgetContext;
        Uri data = intent.getData();
        // The widget id is the URI's scheme-specific part parsed as an int. Without data it stays
        // -1, and a non-numeric part throws NumberFormatException.
        if (data != null) widgetId = Integer.parseInt(data.getSchemeSpecificPart());
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate()");
    }

    @Override
    public void onDataSetChanged() {
        Log.i(TAG, "onDataSetChanged()");

        // The existing collections are emptied rather than replaced, so a refresh never shows
        // cells left over from the previous month.
        if (appointments != null) appointments.clear();
        else appointments = new ArrayList<>();

        if (appointmentsByDates != null) appointmentsByDates.clear();
        else appointmentsByDates = new HashMap<>();

        // -1 from preferences means nothing is stored yet, so today's month is used and saved for
        // later refreshes.
        currentMonth = SharedPrefsUtils.getCurrentMonth(context, widgetId);
        if (currentMonth == -1) {
            currentMonth = Calendar.getInstance().get(Calendar.MONTH);
            SharedPrefsUtils.saveCurrentMonth(context, widgetId, currentMonth);
        }
        currentYear = SharedPrefsUtils.getCurrentYear(context, widgetId);
        if (currentYear == -1) {
            currentYear = Calendar.getInstance().get(Calendar.YEAR);
            SharedPrefsUtils.saveCurrentYear(context, widgetId, currentYear);
        }

        Log.i(TAG, "[onDataSetChanged] widgetId = " + widgetId);
        Log.i(TAG, "[onDataSetChanged] currentMonth = " + currentMonth);
        Log.i(TAG, "[onDataSetChanged] currentYear = " + currentYear);

        // With no auth token this returns before any cell is added, so getCount reports 0 and the
        // widget shows an empty grid.
        if (TextUtils.isEmpty(SharedPrefsUtils.getString(context, "auth-token"))) {
            Log.w(TAG, "[onDataSetChanged] not logged in to the VNCcalendar");
            return;
        }

        showProgress(true);

        // Only a Monday start is special-cased below; any other locale start keeps Calendar's
        // Sunday=1 numbering.
        int firstDayOfWeek = Calendar.getInstance(Locale.getDefault()).getFirstDayOfWeek();
        Log.i(TAG, "[onDataSetChanged] first day of week = " + firstDayOfWeek);

        Calendar calendar = new GregorianCalendar(currentYear, currentMonth, 1);
        int daysInCurrentMonth = calendar.getActualMaximum(Calendar.DATE);

        // When weeks start on Monday, days are renumbered Monday=1 through Sunday=7. Example: a
        // month starting on Wednesday has DAY_OF_WEEK 4, which becomes 3.
        int firstDayOfMonthAtWeek = calendar.get(Calendar.DAY_OF_WEEK);
        if (firstDayOfWeek == Calendar.MONDAY) {
            firstDayOfMonthAtWeek--;
            if (firstDayOfMonthAtWeek == 0) firstDayOfMonthAtWeek = 7;
        }

        // The last day is renumbered the same way, so 7 means it already ends the week.
        int lastDayOfMonthAtWeek = new GregorianCalendar(currentYear, currentMonth, daysInCurrentMonth)
                .get(Calendar.DAY_OF_WEEK);
        if (firstDayOfWeek == Calendar.MONDAY) {
            lastDayOfMonthAtWeek--;
            if (lastDayOfMonthAtWeek == 0) lastDayOfMonthAtWeek = 7;
        }

        // add days of current month
        for (int day = 1; day < daysInCurrentMonth + 1; day++) {
            Calendar currentDay = new GregorianCalendar(currentYear, currentMonth, day);
            Date date = currentDay.getTime();
            Appointment appointment = new Appointment("", "", "", date);
            appointments.add(appointment);
        }

        Log.d(TAG, "[onDataSetChanged] firstDayOfMonthAtWeek = " + firstDayOfMonthAtWeek);
        // A first day numbered 3 adds two leading cells from the previous month (loop i=3,2). If
        // that month has 30 days, 30 is inserted first and then 29 in front of it, giving 29, 30,
        // 1, 2 and so on.
        if (firstDayOfMonthAtWeek != 1) {
            int dayIndex = 0;
            int year = currentYear;
            // Stepping back from January (0) gives -1, which wraps to December of the previous
            // year.
            int month = currentMonth - 1;
            if (month == -1) {
                month = Calendar.DECEMBER;
                year--;
            }
            int maxDay = new GregorianCalendar(year, month, 1)
                    .getActualMaximum(Calendar.DATE);

            // add days of previous month to start of month
            for (int i = firstDayOfMonthAtWeek; i > 1; i--) {
                Calendar currentDay = new GregorianCalendar(year, month, maxDay - dayIndex);
                Date date = currentDay.getTime();
                Appointment appointment = new Appointment("", "", "", date);
                appointments.add(0, appointment);
                dayIndex++;
            }
        }

        Log.d(TAG, "[onDataSetChanged] lastDayOfMonthAtWeek = " + lastDayOfMonthAtWeek);
        // A last day numbered 5 adds two trailing cells (loop i=5,6): days 1 and 2 of the next
        // month. December wraps to January of the next year.
        if (lastDayOfMonthAtWeek != 7) {
            int dayIndex = 1;
            int year = currentYear;
            int month = currentMonth + 1;
            if (month == 12) {
                month = Calendar.JANUARY;
                year++;
            }

            // add days of next month to end of month
            for (int i = lastDayOfMonthAtWeek; i < 7; i++) {
                Calendar currentDay = new GregorianCalendar(year, month, dayIndex);
                Date date = currentDay.getTime();
                Appointment appointment = new Appointment("", "", "", date);
                appointments.add(appointment);
                dayIndex++;
            }
        }

        // The query runs from the first grid cell's midnight to the last grid cell's midnight, so
        // it covers the padded days as well.
        try {
            ArrayList<FolderModel> folders = new GetFoldersRequest(context).submit().get();
            // This local list shadows the field, which is why the cell list is reached through
            // this.appointments.
            ArrayList<Appointment> appointments = new FetchAppointmentsRequest(
                    /* context: */ context,
                    /* startTime: */ this.appointments.get(0).getDate().getTime(),
                    /* endTime: */ this.appointments.get(this.appointments.size() - 1).getDate().getTime(),
                    /* folders: */ folders).submit().get();

            for (Appointment appointment : appointments) {
                for (InstanceData data : appointment.instanceData) {
                    // The key uses the same pattern and default locale as the lookup in
                    // getViewForCurrentMonth, so the two always match. An appointment is added
                    // once per instance, so duplicates on one date are kept.
                    String startDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault())
                            .format(new Date(data.startTime));
                    ArrayList<Appointment> a = appointmentsByDates.get(startDate);
                    if (a == null) a = new ArrayList<>();
                    a.add(appointment);
                    appointmentsByDates.put(startDate, a);
                }
            }
        } catch (Exception e) {
            // On any failure the grid still shows its dates with no appointments, and the progress
            // flag is still cleared below.
            e.printStackTrace();
        }

        showProgress(false);
    }

    /**
     * Stores the flag under the widget id as a string key, then asks the provider to redraw this
     * widget.
     */
    private void showProgress(boolean isShowed) {
        SharedPrefsUtils.putBoolean(context, String.valueOf(widgetId), isShowed);
        // call update for show/hide progress
        WidgetProviderMonth.updateAppWidget(context, AppWidgetManager.getInstance(context), widgetId);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");

        // Resets every field to the same sentinels the fresh object starts with.
        context = null;
        widgetId = -1;
        appointments = null;
        currentMonth = -1;
        currentYear = -1;
        appointmentsByDates = null;
    }

    @Override
    public int getCount() {
        return appointments == null ? 0 : appointments.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // An invalid, negative-sentinel or out-of-range position, or an empty list, returns null
        // instead of throwing.
        if (position == AdapterView.INVALID_POSITION ||
                appointments == null || appointments.isEmpty() || position >= appointments.size()) {
            return null;
        }
        return getViewForCurrentMonth(appointments.get(position));
    }

    /**
     * Builds one day cell: the day number, a highlight for today, a nested row per appointment,
     * and a click target. Resource ids are looked up by name at runtime, which is why the
     * resource-type warning is suppressed.
     */
    @SuppressWarnings("ResourceType")
    private RemoteViews getViewForCurrentMonth(final Appointment a) {
        Log.d(TAG, "[getViewForCurrentMonth], appointment: " + a);

        Calendar currentDay = Calendar.getInstance();
        currentDay.setTime(a.getDate());

        // Only the month is compared, which is enough here because the padded cells always come
        // from the adjacent month. Those cells are drawn gray.
        boolean isCurrentMonth = currentDay.get(Calendar.MONTH) == currentMonth;
        int dayTextColor = Color.parseColor(isCurrentMonth ? "#000000" : "#808080");

        RemoteViews rv = new RemoteViews(context.getPackageName(),
                context.getResources().getIdentifier("calendar_widget_month_day_item", "layout",
                        context.getPackageName()));
        rv.setTextViewText(context.getResources().getIdentifier("day_of_month", "id",
                context.getPackageName()), String.valueOf(currentDay.get(Calendar.DAY_OF_MONTH)));
        rv.setTextColor(context.getResources().getIdentifier("day_of_month", "id",
                context.getPackageName()), dayTextColor);

        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        // Both day-of-year and year must match. Comparing the day alone would also highlight the
        // same date in another year.
        boolean isToday = today.get(Calendar.DAY_OF_YEAR) == currentDay.get(Calendar.DAY_OF_YEAR) &&
                today.get(Calendar.YEAR) == currentDay.get(Calendar.YEAR);
        if (isToday) {
            rv.setTextColor(context.getResources().getIdentifier("day_of_month", "id",
                    context.getPackageName()), Color.parseColor("#ffffff"));
            rv.setInt(context.getResources().getIdentifier("day_of_month", "id",
                    context.getPackageName()), "setBackgroundResource", context.getResources()
                    .getIdentifier("calendar_widget_oval_background", "drawable", context.getPackageName()));
        } else {
            rv.setInt(context.getResources().getIdentifier("day_of_month", "id", context.getPackageName()),
                    "setBackgroundColor", Color.parseColor("#ffffff"));
        }

        int listId = context.getResources().getIdentifier("appointments_list_per_day", "id",
                context.getPackageName());
        // Clears any children the inflated layout already holds before the appointment rows are
        // added.
        rv.removeAllViews(listId);

        String currentDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(a.getDate());

        if (appointmentsByDates.containsKey(currentDate)) for (Appointment a2 : appointmentsByDates.get(currentDate)) {
            createViewForCurrentDay(rv, listId, a2);
        }

        // A fill-in intent is merged into the collection's pending-intent template, so the click
        // carries this cell's yyyyMMdd date.
        Intent clickIntent = WidgetActionsBroadcastReceiver.createOpenDayIntent(context, currentDate);
        rv.setOnClickFillInIntent(context.getResources().getIdentifier("calendar_widget_root_item_layout",
                "id", context.getPackageName()), clickIntent);

        return rv;
    }

    @SuppressWarnings("ResourceType")
    private void createViewForCurrentDay(RemoteViews rv, int listId, Appointment a2) {
        // Color.parseColor throws IllegalArgumentException if colorHash is not a color string it
        // accepts, such as #RRGGBB.
        int appointmentColor = Color.parseColor(a2.colorHash);

        RemoteViews rv2 = new RemoteViews(context.getPackageName(), context.getResources()
                .getIdentifier("calendar_widget_month_appointment_item", "layout", context.getPackageName()));
        rv2.setTextViewText(context.getResources().getIdentifier("appointment_name", "id",
                context.getPackageName()), a2.name);
        rv2.setInt(context.getResources().getIdentifier("appointment_color", "id", context.getPackageName()),
                "setBackgroundColor", appointmentColor);

        rv.addView(listId, rv2);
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
        // Returns -1 for an out-of-range position or an empty list; otherwise returns the hash of
        // the cell's uid.
        return appointments == null || appointments.isEmpty() || position >= appointments.size() ? -1 :
                appointments.get(position).uid.hashCode();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are not declared stable, so the host does not rely on getItemId to keep views across
        // refreshes.
        return false;
    }
}
