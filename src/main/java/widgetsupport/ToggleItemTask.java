package widgetsupport;

import android.content.Context;

import com.renroza.glass.widgets.componants.creative.TodoListWidgetProvider;
import com.renroza.glass.widgets.helper.TodoDatabase;
import com.renroza.glass.widgets.helper.TodoItem;
import com.renroza.glass.widgets.helper.TodoItemDao;

/**
 * Runs on the to-do provider's executor: flips one item's check mark in the database, then
 * refreshes its widget on the main thread. Kind 0 is the only kind the code uses.
 */
public final class ToggleItemTask implements Runnable {
    private final Context context;
    private final int itemId;
    private final int widgetId;

    public ToggleItemTask(TodoListWidgetProvider provider, Context context, int itemId, int widgetId, int kind) {
        this.context = context;
        this.itemId = itemId;
        this.widgetId = widgetId;
    }

    @Override
    public void run() {
        TodoItemDao dao = TodoDatabase.getInstance(context).todoItemDao();
        TodoItem item = dao.getItemById(itemId);
        if (item != null) {
            item.setChecked(!item.isChecked());
            dao.update(item);
        }
        TodoListWidgetProvider.mainHandler.post(() -> TodoListWidgetProvider.refreshWidget(context, widgetId));
    }
}
