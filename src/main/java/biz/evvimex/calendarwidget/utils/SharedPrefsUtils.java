package biz.evvimex.calendarwidget.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default SharedPreferences, the file in which the app stores the
 * auth token and the API url. The widgets keep their own state (shown month and year, loading
 * flags, offline results) in the same file.
 */
public class SharedPrefsUtils {
    private static final String CURRENT_MONTH = "calendarWidgetCurrentMonth_";
    private static final String CURRENT_YEAR = "calendarWidgetCurrentYear_";

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    /**
     * The month shown by a month widget, as a Calendar month from 0 to 11, or -1 when not set.
     */
    public static int getCurrentMonth(Context context, int widgetId) {
        return getPreferences(context).getInt(CURRENT_MONTH + widgetId, -1);
    }

    public static void saveCurrentMonth(Context context, int widgetId, int month) {
        getPreferences(context).edit().putInt(CURRENT_MONTH + widgetId, month).commit();
    }

    public static int getCurrentYear(Context context, int widgetId) {
        return getPreferences(context).getInt(CURRENT_YEAR + widgetId, -1);
    }

    public static void saveCurrentYear(Context context, int widgetId, int year) {
        getPreferences(context).edit().putInt(CURRENT_YEAR + widgetId, year).commit();
    }
}
