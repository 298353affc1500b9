package biz.evvimex.mailwidget.utils;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * Method returns the formatted time if date falls on the current day.
     * Otherwise method returns the formatted date string.
     *
     * @param date date to format
     * @return formatted date
     */
    public static String getPrettyDate(Context context, Date date) {
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(date);
        // Both calendars use the default time zone and locale, so "today" follows the device
        // setting.
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTime(new Date());

        String prettyDate;
        int dateDayOfYear = dateCalendar.get(Calendar.DAY_OF_YEAR);
        int nowDayOfYear = nowCalendar.get(Calendar.DAY_OF_YEAR);
        int dateYear = dateCalendar.get(Calendar.YEAR);
        int nowYear = nowCalendar.get(Calendar.YEAR);
        // Both day-of-year and year must match; day 5 of last year shares today's day-of-year when
        // today is day 5.
        if (nowDayOfYear - dateDayOfYear == 0 && nowYear == dateYear) {
            DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT);
            prettyDate = formatter.format(date);
        } else {
            DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
            prettyDate = formatter.format(date);
        }

        return prettyDate;
    }

}
