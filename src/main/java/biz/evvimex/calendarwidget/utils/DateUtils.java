package biz.evvimex.calendarwidget.utils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtils {

    /**
     * The standalone name of a Calendar month (0 for January to 11 for December) in the default
     * locale, e.g. "March".
     */
    public static String getMonthNameByNumber(int month) {
        return new SimpleDateFormat("LLLL", Locale.getDefault())
                .format(new GregorianCalendar(2000, month, 1).getTime());
    }

    /**
     * The short name of a Calendar.DAY_OF_WEEK value (1 for Sunday to 7 for Saturday) in the
     * default locale, e.g. "Mon".
     */
    public static String getDayNameByNumber(int dayOfWeek) {
        return new DateFormatSymbols(Locale.getDefault()).getShortWeekdays()[dayOfWeek];
    }
}
