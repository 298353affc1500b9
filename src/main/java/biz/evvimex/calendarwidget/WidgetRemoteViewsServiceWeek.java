/*
 * Gives each binding of the week widget's list a new WidgetRemoteViewsFactoryWeek built from the
 * application context and intent.
 */
package biz.evvimex.calendarwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetRemoteViewsServiceWeek extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetRemoteViewsFactoryWeek(getApplicationContext(), intent);
    }
}
