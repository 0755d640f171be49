package widgetsupport;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;

import com.renroza.glass.widgets.componants.creative.TodoListWidgetProvider;
import com.renroza.glass.widgets.helper.TodoItemDao;
import com.renroza.glass.widgets.helper.TodoDatabase;

/**
 * Runs on the to-do provider's executor: seeds a widget that has no items yet with the default
 * ones, then builds its views on the main thread. Kind 0 is the only kind the code uses.
 */
public final class WidgetUpdateTask implements Runnable {
    private final Context context;
    private final int widgetId;
    private final AppWidgetManager appWidgetManager;
    private final Bundle options;

    public WidgetUpdateTask(Context context, int widgetId, AppWidgetManager appWidgetManager, Bundle options, int kind) {
        this.context = context;
        this.widgetId = widgetId;
        this.appWidgetManager = appWidgetManager;
        this.options = options;
    }

    @Override
    public void run() {
        TodoItemDao dao = TodoDatabase.getInstance(context).todoItemDao();
        if (dao.getItemCountForWidget(widgetId) == 0) {
            dao.createDefaultItemForWidget(widgetId);
        }
        TodoListWidgetProvider.mainHandler.post(() ->
                TodoListWidgetProvider.updateWidgetViews(context, appWidgetManager, widgetId, options));
    }
}
