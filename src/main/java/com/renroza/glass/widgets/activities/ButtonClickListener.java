/*
 * Routes each button of the R selection screen, by kind, either to the shared helpers in
 * AppListAdapter or to the screen's own filter and count methods, always working on the one
 * AppSelectionActivityR it was built with.
 */
package com.renroza.glass.widgets.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.view.View;

import com.renroza.glass.widgets.componants.folder.FolderWidgetR;

/**
 * The buttons of AppSelectionActivityR: 0 toolbar up (leave unsaved), 1 search icon (filter by the
 * typed text), 2 reload the launcher apps, 3 done (save, redraw the widget, RESULT_OK), other:
 * clear the picks.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final AppSelectionActivityR host;
    public final int kind;

    public ButtonClickListener(AppSelectionActivityR host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        AppSelectionActivityR a = host;
        switch (kind) {
            case 0:
                // Leaves without saving, so whatever FolderWidgetPrefs already held stays as it
                // was.
                a.setResult(Activity.RESULT_CANCELED);
                a.finish();
                break;
            case 1:
                a.filterApps(a.searchField.getText().toString());
                break;
            case 2:
                // allApps is rebuilt in place, then the current search text is applied again so
                // the shown list still matches the field.
                AppListAdapter.reload(a, a.allApps, AppEntry::new);
                a.filterApps(a.searchField.getText().toString());
                break;
            case 3:
                // The picks are saved first, then the widget is redrawn through the manager that
                // save returned, and only then does the screen finish with RESULT_OK.
                AppWidgetManager manager = AppListAdapter.save(a, "FolderWidgetPrefs", a.appWidgetId, a.selectedPackages, a.iconPackSpinner);
                FolderWidgetR.updateWidgetViews(a, manager, a.appWidgetId, manager.getAppWidgetOptions(a.appWidgetId));
                AppListAdapter.finishOk(a, a.appWidgetId);
                break;
            default:
                // Clears only the in-memory picks; nothing reaches the prefs until done is tapped.
                a.selectedPackages.clear();
                a.adapter.notifyDataSetChanged();
                a.updateCountLabel();
                break;
        }
    }
}
