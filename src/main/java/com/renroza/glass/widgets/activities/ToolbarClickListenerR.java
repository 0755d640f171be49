/*
 * Runs AppSelectionActivitySquareR's buttons on the host's search text, selectedApps, icon pack
 * spinner and widgetId. Here 4 is the search icon; in the Vertical screen's listener it is 0.
 */
package com.renroza.glass.widgets.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.view.View;

import com.renroza.glass.widgets.componants.folder.FolderSquareR;

/**
 * The buttons of AppSelectionActivitySquareR: 0 toolbar up and 3 cancel (leave unsaved), 4 search icon (filter
 * by the typed text), 1 done button and 2 confirm (save, redraw the widget, RESULT_OK).
 */
public final class ToolbarClickListenerR implements View.OnClickListener {
    public final AppSelectionActivitySquareR host;
    public final int kind;

    public ToolbarClickListenerR(AppSelectionActivitySquareR host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        AppSelectionActivitySquareR a = host;
        switch (kind) {
            case 4:
                a.filterApps(a.searchField.getText().toString());
                break;
            case 1:
            case 2:
                // Kinds 1 and 2 share this path: save, redraw FolderSquareR with the manager the
                // save returns, then finish with RESULT_OK.
                AppWidgetManager manager = AppListAdapter.save(a, "FolderWidgetPrefs", a.widgetId, a.selectedApps, a.iconPackSpinner);
                FolderSquareR.updateWidget(a, manager, a.widgetId, manager.getAppWidgetOptions(a.widgetId));
                AppListAdapter.finishOk(a, a.widgetId);
                break;
            default:
                // Kinds 0 and 3, and any other kind not handled above, leave without saving.
                a.setResult(Activity.RESULT_CANCELED);
                a.finish();
                break;
        }
    }
}
