package com.renroza.glass.widgets.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renroza.glass.widgets.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import sorting.LabelComparator;

/**
 * The app list of the folder widgets' selection screens: one row per entry (icon, label, a tick
 * when the host screen has the app's package among its picks). Also holds what the screens'
 * buttons share: reloading the launcher apps, saving the picks, and handing the result back.
 */
public class AppListAdapter extends BaseAdapter {
    public final Context context;
    public final Object host;
    public final ArrayList<? extends AppEntry> apps;

    public AppListAdapter(Context context, Object host, ArrayList<? extends AppEntry> apps) {
        this.context = context;
        this.host = host;
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_folder_app, parent, false);
        AppEntry entry = apps.get(position);
        ((ImageView) row.findViewById(R.id.folder_app_icon)).setImageDrawable(entry.info.loadIcon(context.getPackageManager()));
        ((TextView) row.findViewById(R.id.folder_app_label)).setText(entry.label);
        ((CheckBox) row.findViewById(R.id.folder_app_check)).setChecked(picks().contains(entry.info.activityInfo.packageName));
        return row;
    }

    /** The host's picks, read each time: the host replaces the list when it loads the saved one. */
    private List<?> picks() {
        if (host instanceof AppSelectionActivityR) {
            return ((AppSelectionActivityR) host).selectedPackages;
        }
        if (host instanceof AppSelectionActivityLargeR) {
            return ((AppSelectionActivityLargeR) host).selectedPackages;
        }
        if (host instanceof AppSelectionActivityRounded) {
            return ((AppSelectionActivityRounded) host).selectedPackages;
        }
        if (host instanceof AppSelectionActivitySquareR) {
            return ((AppSelectionActivitySquareR) host).selectedApps;
        }
        return ((AppSelectionActivityVertical) host).selectedApps;
    }

    /** Fills list afresh with the launcher activities, sorted by label, as the screens load them. */
    public static <T extends AppEntry> void reload(Context context, ArrayList<T> list, Supplier<T> entries) {
        PackageManager pm = context.getPackageManager();
        list.clear();
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            T entry = entries.get();
            entry.label = info.loadLabel(pm).toString();
            entry.info = info;
            list.add(entry);
        }
        list.sort(new LabelComparator(0));
    }

    /**
     * Saves the picks (comma-joined packages in slot order) and the chosen icon pack under the
     * widget's id in the widget's prefs file, where its provider reads them.
     */
    public static AppWidgetManager save(Context context, String prefsName, int appWidgetId, List<?> picks, Spinner iconPacks) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                .putString("selected_apps_" + appWidgetId, TextUtils.join(",", picks))
                .putString("icon_pack_" + appWidgetId, ((IconPackEntry) iconPacks.getSelectedItem()).packageName)
                .apply();
        return AppWidgetManager.getInstance(context);
    }

    /** Closes the screen with RESULT_OK and the widget id, as a widget's configure screen does. */
    public static void finishOk(Activity activity, int appWidgetId) {
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        activity.finish();
    }
}
