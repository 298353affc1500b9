/*
 * Gives each binding of the month widget's list a new WidgetRemoteViewsFactoryMonth built from the
 * application context and binding intent.
 */
package biz.evvimex.calendarwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetRemoteViewsServiceMonth extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetRemoteViewsFactoryMonth(getApplicationContext(), intent);
    }
}
