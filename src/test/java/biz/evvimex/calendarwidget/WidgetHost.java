package biz.evvimex.calendarwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Does the launcher's and the system's part for the widgets under Robolectric. */
class WidgetHost {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    static int place(Class<? extends android.appwidget.AppWidgetProvider> provider, String layout) {
        return widgets().createWidgets(provider, id(layout, "layout"), 1)[0];
    }

    static int id(String name, String type) {
        return app().getResources().getIdentifier(name, type, app().getPackageName());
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

    static View widgetView(int widgetId) {
        return widgets().getViewFor(widgetId);
    }

    static String text(View root, String idName) {
        return ((TextView) root.findViewById(id(idName, "id"))).getText().toString();
    }
}
