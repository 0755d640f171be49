/*
 * Runs one of AppSelectionActivityLargeR's buttons, chosen by the kind given at construction, on
 * the host's shared fields: the search text, allApps, selectedPackages, the icon pack spinner and
 * the adapter. Its numbering differs from the Rounded screen's listener, where 0 is the up button.
 */
package com.renroza.glass.widgets.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.view.View;

import com.renroza.glass.widgets.componants.folder.FolderWidgetLargeR;

/**
 * The buttons of AppSelectionActivityLargeR: 4 toolbar up (leave unsaved), 0 search icon
 * (filter by the typed text), 1 reload the launcher apps, 2 done (save, redraw the widget,
 * RESULT_OK), other: clear the picks.
 */
public final class LargeButtonClickListener implements View.OnClickListener {
    public final AppSelectionActivityLargeR host;
    public final int kind;

    public LargeButtonClickListener(AppSelectionActivityLargeR host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        AppSelectionActivityLargeR a = host;
        switch (kind) {
            case 4:
                a.setResult(Activity.RESULT_CANCELED);
                a.finish();
                break;
            case 0:
                a.filterApps(a.searchField.getText().toString());
                break;
            case 1:
                // Rebuilds allApps as LargeAppEntry rows, then filters again so the list still
                // matches the search text.
                AppListAdapter.reload(a, a.allApps, LargeAppEntry::new);
                a.filterApps(a.searchField.getText().toString());
                break;
            case 2:
                // Saves before redrawing, so FolderWidgetLargeR reads the new picks. The manager
                // it returns is reused for the widget's options.
                AppWidgetManager manager = AppListAdapter.save(a, "FolderWidgetPrefs", a.appWidgetId, a.selectedPackages, a.iconPackSpinner);
                FolderWidgetLargeR.refreshWidget(a, manager, a.appWidgetId, manager.getAppWidgetOptions(a.appWidgetId));
                AppListAdapter.finishOk(a, a.appWidgetId);
                break;
            default:
                // Any kind not handled above empties the picks. The adapter and the count label
                // are then updated to match.
                a.selectedPackages.clear();
                a.adapter.notifyDataSetChanged();
                a.updateCountLabel();
                break;
        }
    }
}
