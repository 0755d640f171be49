/*
 * Lets the user choose apps and an icon pack for one home-screen widget, whose id comes from the
 * launching intent's extras. onCreate exits on a missing id, binds the views, gathers all launcher
 * activities into allApps sorted by label, and lists installed icon packs in the spinner after a
 * Default entry. It then restores the widget's saved apps through
 * FolderWidgetRounded.getSelectedApps and its saved pack from FolderWidgetRoundedPrefs, a
 * preferences file of its own, and refreshes the count label. filterApps and updateCountLabel rely
 * on fields onCreate sets first.
 */
package com.renroza.glass.widgets.activities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.tasks.ActionDispatcher;
import app.wallpapers.SearchFilterHelper;
import text.TextFormatter;
import sorting.LabelComparator;
import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.componants.folder.FolderWidgetRounded;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class AppSelectionActivityRounded extends AppCompatActivity {
    public static final int DEFAULT_VALUE = 0;

    public Toolbar toolbar;
    public ListView listView;
    public ExtendedFloatingActionButton fab;
    public MaterialButton clearButton, doneButton;
    public EditText searchField;
    public ImageView searchIcon;
    public Spinner iconPackSpinner;
    public TextView countLabel;

    /**
     * Complete sorted list built once in onCreate; filterApps only reads from it, so an empty
     * query restores every app.
     */
    public ArrayList<RoundedAppEntry> allApps;
    /**
     * Reassigned on each filterApps call, so it always wraps the list now on screen.
     */
    public AppListAdapter adapter;
    /**
     * Package names chosen for this widget; onCreate swaps the empty starting list for the saved
     * one, and updateCountLabel counts it.
     */
    public ArrayList<String> selectedPackages = new ArrayList<String>();
    public ArrayList<RoundedIconPackEntry> iconPacks;
    public ArrayAdapter<RoundedIconPackEntry> iconPackAdapter;
    /**
     * Keeps INVALID_APPWIDGET_ID when the extras have no id, and onCreate then finishes, so
     * everything after can assume a real id.
     */
    public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public final void onBackPressed() {
        // Canceled is set before the default back handling closes the activity, so leaving by back
        // never reports success.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge lets the layout draw under the system bars, which is why the root view gets
        // an insets listener below.
        androidx.activity.EdgeToEdge.enable(this);
        setContentView(R.layout.widget_folder_app_select);
        // ADJUST_RESIZE shrinks the window for the keyboard so the search field and list stay
        // usable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_ADJUST_RESIZE);

        // Set first so any early exit, including the invalid-id finish just below, reports
        // cancellation until a later setResult call changes it.
        setResult(RESULT_CANCELED);
        Intent intent = getIntent();
        android.os.Bundle extras = intent.getExtras();
        if (extras != null) {
            this.appWidgetId = extras.getInt(AppWidgetManager
                    .EXTRA_APPWIDGET_ID, AppWidgetManager
                    .INVALID_APPWIDGET_ID);
        }
        // Returning here skips all view binding, leaving the view fields null when no widget id
        // was passed.
        if (this.appWidgetId == AppWidgetManager
                .INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        
        toolbar = findViewById(R.id.toolbar);
        listView = findViewById(R.id.appListContainer);
        fab = findViewById(R.id.fabReloadApps);
        clearButton = findViewById(R.id.btnClearAll);
        doneButton = findViewById(R.id.btnDone);
        searchField = findViewById(R.id.editSearchApps);
        searchIcon = findViewById(R.id.imgSearchIcon);
        iconPackSpinner = findViewById(R.id.spinnerIconPack);
        countLabel = findViewById(R.id.txtSelectedCount);

        View root = findViewById(R.id.appSellectRoot);
        ActionDispatcher insetsListener = new ActionDispatcher(19,  this);
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new RoundedButtonClickListener
                (this, 0));
        PackageManager pm = getPackageManager();
        Intent i = new Intent(Intent.ACTION_MAIN, null)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        // Lists only activities that resolve MAIN with the LAUNCHER category; each matching
        // activity gives its own entry, even within one app.
        List<ResolveInfo> rawApps = pm.queryIntentActivities(i, 0);
        ArrayList<RoundedAppEntry> tempApps = new ArrayList<RoundedAppEntry>();
        for (ResolveInfo ri : rawApps) {
            // The label is fetched once per entry and stored, so sorting and filtering work on
            // stored strings.
            String label = ri.loadLabel(pm).toString();

            RoundedAppEntry entry = new RoundedAppEntry();
            entry.label = label;
            entry.info = ri;
            tempApps.add(entry);
        }
        tempApps.sort(new LabelComparator(4));
        allApps = tempApps;

        adapter = new AppListAdapter(this, this, allApps);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AppItemClickListener
                (this, 3));

        ArrayList<RoundedIconPackEntry> iconPackList = new ArrayList<RoundedIconPackEntry>();
        String packageName;
        // Default is always index 0 with the key "default", matching the fallback used when no
        // pack was saved, so new widgets start on it.
        iconPackList.add(new RoundedIconPackEntry("Default", "default"));
        PackageManager pm2 = this.getPackageManager();
        List<ResolveInfo> packs = pm2.queryIntentActivities(
                new Intent("org.adw.launcher.THEMES"),
                PackageManager.GET_META_DATA);
        List<ResolveInfo> gowidgetpacks = pm2.queryIntentActivities(
                new Intent("com.gau.go.launcherex.theme"),
                PackageManager.GET_META_DATA);
        // A pack that answers both intent actions is in this list twice; addedPackages admits only
        // the first one that passes.
        List<ResolveInfo> allPacks = new ArrayList<ResolveInfo>(packs);
        allPacks.addAll(gowidgetpacks);
        Set<String> addedPackages = new HashSet<String>();
        for (ResolveInfo info : allPacks) {
            packageName = info.activityInfo.packageName;
            if (addedPackages.contains(packageName)) {
                continue;
            }
            // Any exception in this block, such as a vanished package or an absent asset, drops
            // only this pack and the loop continues.
            try {
                ApplicationInfo ai = pm2.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                String label = pm2.getApplicationLabel(ai).toString();
                Resources res = getPackageManager().getResourcesForApplication(packageName);
                int id = res.getIdentifier("appfilter", "xml", packageName);
                if (id == 0) {
                    // No appfilter resource: the asset must exist, otherwise the pack is skipped
                    res.getAssets().open("appfilter.xml").close();
                }
                iconPackList.add(new RoundedIconPackEntry(label, packageName));
                // Added only after the checks pass, so a failing package is checked again if it
                // appears once more.
                addedPackages.add(packageName);
            } catch (Exception ignored) {
            }
        }
        iconPacks = iconPackList;
        iconPackAdapter = new ArrayAdapter<RoundedIconPackEntry>(this,
                android.R.layout.simple_spinner_item, iconPacks);
        iconPackAdapter.setDropDownViewResource(android.R.layout
                .simple_spinner_dropdown_item);
        iconPackSpinner.setAdapter(iconPackAdapter);
        searchField.addTextChangedListener(new SearchFilterHelper(5,  this));
        searchIcon.setOnClickListener(new RoundedButtonClickListener(this, 1));
        fab.setOnClickListener(new RoundedButtonClickListener(this, 2));
        doneButton.setOnClickListener(new RoundedButtonClickListener(this, 3));
        clearButton.setOnClickListener(new RoundedButtonClickListener(this, 4));
        new FolderWidgetRounded();
        // Loads the saved selection for this widget id in place of the empty starting list.
        selectedPackages = FolderWidgetRounded.getSelectedApps(this, this.appWidgetId);
        // The adapter was attached before this selection existed, so it is told to redraw.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        new FolderWidgetRounded();
        // Unlike the other selection screens, this one reads the pack from
        // FolderWidgetRoundedPrefs, under a key built from the widget id, falling back to
        // "default".
        final String iconPack = getSharedPreferences("FolderWidgetRoundedPrefs", MODE_PRIVATE).getString("icon_pack_" + this.appWidgetId, "default");
        // Matches the saved key against each pack's package name; if none matches, setSelection is
        // not called.
        for (int index = 0; index < iconPacks.size(); index++) {
            RoundedIconPackEntry entry = iconPacks.get(index);
            if (entry.packageName.equals(iconPack)) {
                iconPackSpinner.setSelection(index);
                break;
            }
        }
        // Runs after the saved selection is in place, so the label shows the loaded count rather
        // than zero.
        updateCountLabel();
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // Up navigation ends with the same canceled result as back; returning true marks the event
        // handled.
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }

    /**
     * A null, empty or blank query shows allApps itself; otherwise the trimmed, lowercased query
     * must occur in the lowercased label, and the sorted order is kept. Example: " Ca" becomes
     * "ca", keeping "Camera" and "Calendar" but not "Clock".
     */
    public final void filterApps(String query) {
        ArrayList<RoundedAppEntry> filtered = new ArrayList<RoundedAppEntry>();
        if (query == null || query.trim().isEmpty()) {
            filtered = allApps;
        } else {
            String q = query.toLowerCase().trim();
            for (RoundedAppEntry entry : allApps) {
                if (entry.label.toLowerCase().contains(q)) {
                    filtered.add(entry);
                }
            }
        }
        // Each call sets a brand-new adapter for the filtered list and attaches the item click
        // listener again with it.
        adapter = new AppListAdapter(this, this, filtered);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AppItemClickListener
                (this, 3));
    }

    /**
     * Only a count of exactly 6 gets the maximum text. Zero shows the prompt, and any other count,
     * such as 4, goes through withSuffix with the "/6" suffix.
     */
    public final void updateCountLabel() {
        int count = selectedPackages.size();
        String text;
        if (count == 0) {
            text = "Select up to 6 apps";
        } else {
            if (count == 6) {
                text = TextFormatter.surround(count, "Maximum reached: ",
                        "/6 apps selected");
            } else {
                text = TextFormatter.withSuffix(count, "/6 apps selected");
            }
        }
        countLabel.setText(text);
    }
}
