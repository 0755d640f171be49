/*
 * Runs AppSelectionActivityVertical's buttons on the host's search text, selectedApps, icon pack
 * spinner and widgetId. Here 0 is the search icon; in the SquareR screen's listener it is 4.
 */
package com.renroza.glass.widgets.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.view.View;

import com.renroza.glass.widgets.componants.folder.FolderWidgetVertical;

/**
 * The buttons of AppSelectionActivityVertical: 4 toolbar up and 3 cancel (leave unsaved), 0 search icon (filter
 * by the typed text), 1 done button and 2 confirm (save, redraw the widget, RESULT_OK).
 */
public final class ToolbarClickListenerVertical implements View.OnClickListener {
    public final AppSelectionActivityVertical host;
    public final int kind;

    public ToolbarClickListenerVertical(AppSelectionActivityVertical host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        AppSelectionActivityVertical a = host;
        switch (kind) {
            case 0:
                a.filterApps(a.searchField.getText().toString());
                break;
            case 1:
            case 2:
                // Kinds 1 and 2 both save first. FolderWidgetVertical then redraws from the saved
                // picks, using the manager the save returns.
                AppWidgetManager manager = AppListAdapter.save(a, "FolderWidgetPrefs", a.widgetId, a.selectedApps, a.iconPackSpinner);
                FolderWidgetVertical.updateWidget(a, manager, a.widgetId, manager.getAppWidgetOptions(a.widgetId));
                AppListAdapter.finishOk(a, a.widgetId);
                break;
            default:
                // Kinds 3 and 4, and any other kind not handled above, leave without saving.
                a.setResult(Activity.RESULT_CANCELED);
                a.finish();
                break;
        }
    }
}
