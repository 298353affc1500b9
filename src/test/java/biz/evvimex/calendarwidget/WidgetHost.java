package biz.evvimex.calendarwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import biz.evvimex.calendarwidget.utils.SharedPrefsUtils;

import calendarapi.CalendarApiServer;

import com.android.internal.appwidget.IAppWidgetService;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Does the launcher's and the system's part for the widgets under Robolectric. */
class WidgetHost {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    static int place(Class<? extends AppWidgetProvider> provider, String layout) {
        return widgets().createWidgets(provider, id(layout, "layout"), 1)[0];
    }

    static int id(String name, String type) {
        return app().getResources().getIdentifier(name, type, app().getPackageName());
    }

    /** The app's web view with the plug-in registered, as Cordova loads it from config.xml. */
    static CordovaWebViewImpl cordovaWebView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CordovaPreferences prefs = new CordovaPreferences();
        CordovaWebViewImpl webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, prefs));
        webView.init(new CordovaInterfaceImpl(activity),
                Collections.singletonList(new PluginEntry("AndroidCalendarWidgetPlugin", AndroidCalendarWidgetPlugin.class.getName(), false)),
                prefs);
        return webView;
    }

    /** Gives each sent broadcast to the receiver that it names, as Android does. */
    static void deliverBroadcasts() throws Exception {
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName())
                    .getDeclaredConstructor().newInstance()).onReceive(app(), intent);
        }
        shadowOf(app()).clearBroadcastIntents();
    }

    /** Binds the widget's list service and loads its factory, as the launcher does. */
    static RemoteViewsService.RemoteViewsFactory load(Class<? extends RemoteViewsService> service, int widgetId) {
        Intent intent = new Intent(app(), service).setData(Uri.fromParts("content", String.valueOf(widgetId), null));
        // Not created through the controller: that would run the looper, and with it Robolectric's
        // own delivery of every broadcast to every provider.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(service, intent).get().onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    /** Signs in as the app does, against a started stand-in. */
    static CalendarApiServer signIn(CalendarApiServer server) throws Exception {
        SharedPrefsUtils.putString(app(), "apiUrl", server.start());
        SharedPrefsUtils.putString(app(), "auth-token", "token");
        return server;
    }

    /** The widget ids whose lists the app asked to reload, as the system sees them. */
    static List<Integer> watchDataChanges() {
        List<Integer> changed = new ArrayList<>();
        ReflectionHelpers.setField(AppWidgetManager.getInstance(app()), "mService", Proxy.newProxyInstance(
                IAppWidgetService.class.getClassLoader(), new Class<?>[]{IAppWidgetService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("notifyAppWidgetViewDataChanged")) {
                        for (int id : (int[]) args[1]) changed.add(id);
                    }
                    return null;
                }));
        return changed;
    }

    /** Shows the factory's rows in the widget's list, as the launcher does, and returns the list. */
    static AdapterView<BaseAdapter> showRows(int widgetId, RemoteViewsService.RemoteViewsFactory factory) {
        AdapterView<BaseAdapter> list = widgetView(widgetId).findViewById(id("appointments_list", "id"));
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return factory.getCount(); }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return factory.getItemId(position); }
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(app(), parent);
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 20000);
        return list;
    }

    static void tapRow(AdapterView<?> list, int position) {
        list.performItemClick(list.getChildAt(position), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(int widgetId, String idName) {
        tap(widgetView(widgetId).findViewById(id(idName, "id")));
    }

    /** The deep link of the next activity started, or null. */
    static String nextDeepLink() {
        Intent started = shadowOf(app()).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    static View widgetView(int widgetId) {
        return widgets().getViewFor(widgetId);
    }

    static String text(View root, String idName) {
        return ((TextView) root.findViewById(id(idName, "id"))).getText().toString();
    }
}
