/*
 * Lets the user choose up to six launcher apps, plus an icon pack, for one widget whose id arrives
 * as the "appWidgetId" extra. onCreate rejects a missing id and collects all launcher activities
 * into a sorted allApps list. It also finds installed icon packs for the spinner, hooks the search
 * field and buttons to listener objects, and then reloads the apps and pack already saved for the
 * widget. filterApps rebuilds the adapter from allApps for each query, and updateCountLabel turns
 * the size of selectedApps into the counter text against the limit of six. Back and up navigation
 * both end with resultCanceled.
 */
package com.renroza.glass.widgets.activities;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.base.BaseActivity;
import androidx.activity.EdgeToEdge;
import app.wallpapers.SearchFilterHelper;
import sorting.LabelComparator;
import app.tasks.ActionDispatcher;
import text.TextFormatter;
import androidx.core.view.ViewCompat;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.componants.folder.FolderWidgetVertical;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.WeakHashMap;

public class AppSelectionActivityVertical extends BaseActivity {
    public ListView appList;
    public ExtendedFloatingActionButton doneFab;
    public MaterialButton cancelButton, confirmButton;
    public AppListAdapter adapter;
    /**
     * All launcher entries in sorted order; built once in onCreate and only read afterwards by
     * filterApps.
     */
    public ArrayList<AppEntryVertical> allApps;
    /**
     * Overwritten in onCreate with FolderWidgetVertical.getSelectedApps for this widget; its size
     * feeds the counter.
     */
    public ArrayList selectedApps = new ArrayList();
    /**
     * Remains 0 when no id is passed, and onCreate then finishes before building anything.
     */
    public int widgetId = 0;
    public Spinner iconPackSpinner;
    public EditText searchField;
    public ImageView searchIcon;
    public TextView countLabel;
    public Toolbar toolbar;
    public ArrayAdapter<IconPackVertical> spinnerAdapter;
    public static final int resultCanceled = 0;

    /**
     * Mirrors the spinner's order, so a spinner position indexes this list; position 0 is always
     * Default.
     */
    public ArrayList<IconPackVertical> iconPacks;

    public final void filterApps(String query) {
        ArrayList<AppEntryVertical> filteredApps = new ArrayList();
        // A null, empty or blank query shows everything; otherwise the trimmed, lower-cased query
        // must appear in the lower-cased label, so "tube" matches "YouTube".
        if (query != null && !query.trim().isEmpty()) {
            String lowerCaseQuery = query.toLowerCase().trim();
            for (AppEntryVertical app : this.allApps) {
                if (app.label.toLowerCase().contains(lowerCaseQuery)) {
                    filteredApps.add(app);
                }
            }
        } else {
            // The unfiltered list object is handed over directly, not copied.
            filteredApps = this.allApps;
        }
        // Each search replaces the adapter and sets the item click listener again with it.
        this.adapter = new AppListAdapter(this, this, filteredApps);
        this.appList.setAdapter(this.adapter);
        this.appList.setOnItemClickListener(new AppItemClickListener(this, 6));
    }

    public final void updateCountLabel() {
        int count = this.selectedApps.size();
        String text;
        // Only exactly 6 shows the maximum wording; counts from 1 to 5, and any above 6, go
        // through withSuffix.
        if (count == 0) {
            text = "Select up to 6 apps";
        } else if (count == 6) {
            text = TextFormatter.surround(count, "Maximum reached: ", "/6 apps selected");
        } else {
            text = TextFormatter.withSuffix(count, "/6 apps selected");
        }
        this.countLabel.setText(text);
    }

    @Override
    public final void onBackPressed() {
        // The canceled result is set before the default back handling finishes the activity.
        setResult(resultCanceled);
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_app_selection);
        getWindow().setSoftInputMode(16);
        // Set up front so the early finish below, or any later exit without another setResult,
        // leaves the widget host with a canceled result.
        setResult(resultCanceled);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.widgetId = extras.getInt("appWidgetId", 0);
        }
        // No extras also means widgetId 0; returning here leaves all view fields unassigned.
        if (this.widgetId == 0) {
            finish();
            return;
        }
        this.toolbar = findViewById(R.id.toolbar);
        this.appList = findViewById(R.id.appList);
        this.doneFab = findViewById(R.id.doneFab);
        this.cancelButton = findViewById(R.id.cancelButton);
        this.confirmButton = findViewById(R.id.confirmButton);
        this.searchField = findViewById(R.id.searchField);
        this.searchIcon = findViewById(R.id.searchIcon);
        this.iconPackSpinner = findViewById(R.id.iconPackSpinner);
        this.countLabel = findViewById(R.id.countLabel);
        
        // The container's window insets are passed to an ActionDispatcher; the integer is handed
        // over as given.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.container), new ActionDispatcher(22, this));
        
        setSupportActionBar(this.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        this.toolbar.setNavigationOnClickListener(new ToolbarClickListenerVertical(this, 4));
        
        // Chargement des applications du lanceur
        PackageManager pm = getPackageManager();
        // Restricts the query to MAIN activities in the LAUNCHER category.
        Intent intent = new Intent("android.intent.action.MAIN", null);
        intent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        ArrayList<AppEntryVertical> appItems = new ArrayList();
        for (ResolveInfo info : apps) {
            AppEntryVertical item = new AppEntryVertical();
            // This user-visible label is what filterApps searches.
            item.label = info.loadLabel(pm).toString();
            item.info = info;
            appItems.add(item);
        }
        appItems.sort(new LabelComparator(7));
        this.allApps = appItems;
        this.adapter = new AppListAdapter(this, this, this.allApps);
        this.appList.setAdapter(this.adapter);
        this.appList.setOnItemClickListener(new AppItemClickListener(this, 6));
        
        // Liste des packs d'icônes
        ArrayList<IconPackVertical> iconPacks = new ArrayList();
        iconPacks.add(new IconPackVertical("Default", "default"));
        PackageManager packMgr = getPackageManager();
        // ADW theme matches come first and GO matches follow, so a package in both keeps its ADW
        // position.
        List<ResolveInfo> adwPacks = packMgr.queryIntentActivities(new Intent("org.adw.launcher.THEMES"), 128);
        List<ResolveInfo> goPacks = packMgr.queryIntentActivities(new Intent("com.gau.go.launcherex.theme"), 128);
        ArrayList<ResolveInfo> allThemes = new ArrayList(adwPacks);
        allThemes.addAll(goPacks);
        HashSet<String> uniquePackages = new HashSet();
        for (ResolveInfo theme : allThemes) {
            String packageName = theme.activityInfo.packageName;
            // The set prevents duplicates; a package is recorded only after it passes every check,
            // so one that failed may be retried if listed again.
            if (!uniquePackages.contains(packageName)) {
                try {
                    // A package whose info or resources cannot be read throws here and is dropped
                    // by the empty catch.
                    ApplicationInfo appInfo = packMgr.getApplicationInfo(packageName, 128);
                    String label = packMgr.getApplicationLabel(appInfo).toString();
                    Resources themeResources = getPackageManager().getResourcesForApplication(packageName);
                    int appFilterId = themeResources.getIdentifier("appfilter", "xml", packageName);
                    // getIdentifier returns 0 without an "appfilter" XML resource; the asset is
                    // then opened only as a presence test, and a missing file throws before the
                    // pack is added.
                    if (appFilterId == 0) {
                        themeResources.getAssets().open("appfilter.xml").close();
                    }
                    iconPacks.add(new IconPackVertical(label, packageName));
                    uniquePackages.add(packageName);
                } catch (Exception e) {
                }
            }
        }
        this.iconPacks = iconPacks;
        // ArrayAdapter renders each pack by its toString value in the platform spinner layouts.
        this.spinnerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, this.iconPacks);
        this.spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.iconPackSpinner.setAdapter(this.spinnerAdapter);
        this.searchField.addTextChangedListener(new SearchFilterHelper(8, this));
        this.searchIcon.setOnClickListener(new ToolbarClickListenerVertical(this, 0));
        this.doneFab.setOnClickListener(new ToolbarClickListenerVertical(this, 1));
        this.confirmButton.setOnClickListener(new ToolbarClickListenerVertical(this, 2));
        this.cancelButton.setOnClickListener(new ToolbarClickListenerVertical(this, 3));
        
        // Chargement de la configuration du widget
        new FolderWidgetVertical();
        // This selection arrives after the adapter already exists, so notifyDataSetChanged asks
        // the list to redraw.
        this.selectedApps = FolderWidgetVertical.getSelectedApps(this, this.widgetId);
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
        new FolderWidgetVertical();
        // Widget 12 reads key "icon_pack_12"; with nothing saved, "default" selects the Default
        // entry at position 0.
        String savedIconPack = getSharedPreferences("FolderWidgetPrefs", 0).getString("icon_pack_" + this.widgetId, "default");
        // If the saved package is no longer listed, nothing matches and the spinner stays at its
        // initial position.
        for (int i = 0; i < this.iconPacks.size(); i++) {
            if (((IconPackVertical) this.iconPacks.get(i)).packageName.equals(savedIconPack)) {
                this.iconPackSpinner.setSelection(i);
                break;
            }
        }
        // Runs after the saved selection is loaded so the counter shows it.
        updateCountLabel();
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // Same canceled result as the back button; returning true reports the up event as handled.
        setResult(resultCanceled);
        finish();
        return true;
    }
}
