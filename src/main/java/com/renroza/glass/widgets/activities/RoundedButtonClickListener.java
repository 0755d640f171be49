/*
 * Runs one of AppSelectionActivityRounded's buttons, chosen by the kind given at construction, on
 * the host's search text, allApps, selectedPackages, icon pack spinner and adapter. Here 0 is the
 * up button, while in the Large screen's listener 0 is the search icon. Picks are saved under
 * "FolderWidgetRoundedPrefs", not "FolderWidgetPrefs".
 */
package com.renroza.glass.widgets.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.view.View;

import com.renroza.glass.widgets.componants.folder.FolderWidgetRounded;

/**
 * The buttons of AppSelectionActivityRounded: 0 toolbar up (leave unsaved), 1 search icon (filter by the
 * typed text), 2 reload the launcher apps, 3 done (save, redraw the widget, RESULT_OK), other:
 * clear the picks.
 */
public final class RoundedButtonClickListener implements View.OnClickListener {
    public final AppSelectionActivityRounded host;
    public final int kind;

    public RoundedButtonClickListener(AppSelectionActivityRounded host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        AppSelectionActivityRounded a = host;
        switch (kind) {
            case 0:
                a.setResult(Activity.RESULT_CANCELED);
                a.finish();
                break;
            case 1:
                a.filterApps(a.searchField.getText().toString());
                break;
            case 2:
                // Rebuilds allApps as RoundedAppEntry rows, then filters again with the search
                // text still in the field.
                AppListAdapter.reload(a, a.allApps, RoundedAppEntry::new);
                a.filterApps(a.searchField.getText().toString());
                break;
            case 3:
                // Saving comes first so the redraw reads the new picks. The manager it returns
                // also gives the options for the update.
                AppWidgetManager manager = AppListAdapter.save(a, "FolderWidgetRoundedPrefs", a.appWidgetId, a.selectedPackages, a.iconPackSpinner);
                FolderWidgetRounded.updateWidget(a, manager, a.appWidgetId, manager.getAppWidgetOptions(a.appWidgetId));
                AppListAdapter.finishOk(a, a.appWidgetId);
                break;
            default:
                // Any kind not handled above clears every pick. It then refreshes the rows and the
                // count label.
                a.selectedPackages.clear();
                a.adapter.notifyDataSetChanged();
                a.updateCountLabel();
                break;
        }
    }
}
