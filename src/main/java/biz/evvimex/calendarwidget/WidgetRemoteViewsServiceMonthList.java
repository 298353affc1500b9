/*
 * Gives each bound month list a new WidgetRemoteViewsFactoryMonthList, which reads the widget id
 * from the intent's data URI.
 */
package biz.evvimex.calendarwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetRemoteViewsServiceMonthList extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetRemoteViewsFactoryMonthList(getApplicationContext(), intent);
    }
}
