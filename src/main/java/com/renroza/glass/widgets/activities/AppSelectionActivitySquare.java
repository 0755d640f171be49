/*
 * Lets the user choose up to four launcher apps and an icon pack for one home-screen widget, whose
 * id arrives as the "appWidgetId" extra. onCreate reads that id and loads every launcher activity
 * into a sorted allApps list. It then collects installed icon packs for the spinner, wires the
 * search field and buttons to listener objects, and finally restores the widget's saved apps and
 * icon pack. filterApps rebuilds the list adapter from allApps on each search, and
 * updateCountLabel turns the size of selectedApps into the counter text. Back and up navigation
 * both report resultCanceled, the same result set near the start of onCreate.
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

import base.BaseActivity;
import display.WindowSetup;
import app.wallpapers.SearchFilterHelper;
import sorting.LabelComparator;
import app.tasks.ActionDispatcher;
import text.TextFormatter;
import viewsupport.ViewElevationHelper;
import viewsupport.ViewRegistry;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.componants.folder.FolderSquare;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.WeakHashMap;

public class AppSelectionActivitySquare extends BaseActivity {
    public ListView appList;
    public ExtendedFloatingActionButton doneFab;
    public MaterialButton cancelButton, confirmButton;
    public AppListAdapter adapter;
    /**
     * Full sorted list of launcher entries, built once in onCreate; filterApps reads it but never
     * changes it.
     */
    public ArrayList<AppEntrySquare> allApps;
    /**
     * Apps already chosen for this widget; onCreate replaces this empty list with the one
     * FolderSquare.getSelectedApps returns, and its size drives the counter text.
     */
    public ArrayList selectedApps = new ArrayList();
    /**
     * Zero means no widget id was supplied, and onCreate finishes at once in that case.
     */
    public int widgetId = 0;
    public Spinner iconPackSpinner;
    public EditText searchField;
    public ImageView searchIcon;
    public TextView countLabel;
    public Toolbar toolbar;
    public ArrayAdapter<IconPackSquare> spinnerAdapter;
    public static final int resultCanceled = 0;

    /**
     * Kept in the same order as the spinner, so a spinner position indexes this list; entry 0 is
     * always the Default pack.
     */
    public ArrayList<IconPackSquare> iconPacks;

    public final void filterApps(String query) {
        ArrayList<AppEntrySquare> filteredApps = new ArrayList();
        // A null, empty or blank query shows the full list; otherwise matching is a
        // case-insensitive substring test on the label, so "  ma " becomes "ma" and matches both
        // "Maps" and "Gmail".
        if (query != null && !query.trim().isEmpty()) {
            String lowerCaseQuery = query.toLowerCase().trim();
            for (AppEntrySquare app : this.allApps) {
                if (app.label.toLowerCase().contains(lowerCaseQuery)) {
                    filteredApps.add(app);
                }
            }
        } else {
            // The full list itself is handed to the adapter here, not a copy.
            filteredApps = this.allApps;
        }
        // A new adapter is made for every query, and the item click listener is attached again
        // alongside it.
        this.adapter = new AppListAdapter(this, this, filteredApps);
        this.appList.setAdapter(this.adapter);
        this.appList.setOnItemClickListener(new AppItemClickListener(this, 4));
    }

    public final void updateCountLabel() {
        int count = this.selectedApps.size();
        String text;
        // Only a count of exactly 4 gets the maximum wording; counts from 1 to 3, and any count
        // above 4, take the withSuffix form.
        if (count == 0) {
            text = "Select up to 4 apps";
        } else if (count == 4) {
            text = TextFormatter.surround(count, "Maximum reached: ", "/4 apps selected");
        } else {
            text = TextFormatter.withSuffix(count, "/4 apps selected");
        }
        this.countLabel.setText(text);
    }

    @Override
    public final void onBackPressed() {
        // Marks the result canceled before the default back handling closes the activity.
        setResult(resultCanceled);
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowSetup.apply(this);
        setContentView(R.layout.activity_app_selection);
        getWindow().setSoftInputMode(16);
        // Set before any early exit, so the widget host receives a canceled result if the activity
        // closes now or later without another setResult call.
        setResult(resultCanceled);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.widgetId = extras.getInt("appWidgetId", 0);
        }
        // A missing extras bundle also leaves widgetId at 0; returning here skips every view
        // lookup, so none of the view fields are set.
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
        
        WeakHashMap viewMap = ViewRegistry.viewMap;
        ViewElevationHelper.attachListener(findViewById(R.id.container), new ActionDispatcher(20, this));
        
        setSupportActionBar(this.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpEnabled(true);
            getSupportActionBar().applyDisplayOptions();
        }
        this.toolbar.setNavigationOnClickListener(new ToolbarClickListener(this, 3));
        
        // Chargement des applications du système
        PackageManager pm = getPackageManager();
        // Only activities answering MAIN with the LAUNCHER category are listed, so each entry is
        // something a launcher would show.
        Intent intent = new Intent("android.intent.action.MAIN", null);
        intent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        ArrayList<AppEntrySquare> appItems = new ArrayList();
        for (ResolveInfo info : apps) {
            AppEntrySquare item = new AppEntrySquare();
            // loadLabel gives the user-visible name that filterApps later matches against.
            item.label = info.loadLabel(pm).toString();
            item.info = info;
            appItems.add(item);
        }
        appItems.sort(new LabelComparator(5));
        this.allApps = appItems;
        this.adapter = new AppListAdapter(this, this, this.allApps);
        this.appList.setAdapter(this.adapter);
        this.appList.setOnItemClickListener(new AppItemClickListener(this, 4));
        
        // Configuration du sélecteur de "Packs d'icônes"
        ArrayList<IconPackSquare> packData = new ArrayList();
        packData.add(new IconPackSquare("Default", "default"));
        PackageManager packMgr = getPackageManager();
        // Icon packs are found through two theme intent actions; ADW results come first in the
        // combined list, so a package answering both keeps its ADW position.
        List<ResolveInfo> adwPacks = packMgr.queryIntentActivities(new Intent("org.adw.launcher.THEMES"), 128);
        List<ResolveInfo> goPacks = packMgr.queryIntentActivities(new Intent("com.gau.go.launcherex.theme"), 128);
        ArrayList<ResolveInfo> allThemes = new ArrayList(adwPacks);
        allThemes.addAll(goPacks);
        HashSet<String> uniquePackages = new HashSet();
        for (ResolveInfo theme : allThemes) {
            String packageName = theme.activityInfo.packageName;
            // The set keeps a package from being listed twice; it is filled only after a
            // successful check, so a package that failed once is tried again if it appears later.
            if (!uniquePackages.contains(packageName)) {
                try {
                    // A package whose info, label or resources cannot be loaded throws here and is
                    // left out by the empty catch.
                    ApplicationInfo appInfo = packMgr.getApplicationInfo(packageName, 128);
                    String label = packMgr.getApplicationLabel(appInfo).toString();
                    Resources themeResources = getPackageManager().getResourcesForApplication(packageName);
                    int appFilterId = themeResources.getIdentifier("appfilter", "xml", packageName);
                    // getIdentifier returns 0 when there is no "appfilter" XML resource; the asset
                    // is then opened only to prove it exists, and if it does not, open throws and
                    // the package is skipped before it is added.
                    if (appFilterId == 0) {
                        themeResources.getAssets().open("appfilter.xml").close();
                    }
                    packData.add(new IconPackSquare(label, packageName));
                    uniquePackages.add(packageName);
                } catch (Exception e) {
                }
            }
        }
        this.iconPacks = packData;
        // ArrayAdapter shows each pack through its toString value in the standard spinner layouts.
        this.spinnerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, this.iconPacks);
        this.spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.iconPackSpinner.setAdapter(this.spinnerAdapter);
        
        // Configuration de la barre de recherche
        this.searchField.addTextChangedListener(new SearchFilterHelper(6, this));
        this.searchIcon.setOnClickListener(new ToolbarClickListener(this, 4));
        this.doneFab.setOnClickListener(new ToolbarClickListener(this, 0));
        this.confirmButton.setOnClickListener(new ToolbarClickListener(this, 1));
        this.cancelButton.setOnClickListener(new ToolbarClickListener(this, 2));
        
        new FolderSquare();
        // The saved selection arrives after the adapter was built, so notifyDataSetChanged asks
        // the list to redraw the rows it already made.
        this.selectedApps = FolderSquare.getSelectedApps(this, this.widgetId);
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
        new FolderSquare();
        // The key appends the widget id, so widget 42 reads "icon_pack_42"; with nothing saved the
        // value "default" matches the Default entry at index 0.
        String savedIconPack = getSharedPreferences("FolderWidgetPrefs", 0).getString("icon_pack_" + this.widgetId, "default");
        // If the saved package is no longer among the listed packs, no index matches and the
        // spinner keeps its initial position.
        for (int i = 0; i < this.iconPacks.size(); i++) {
            if (((IconPackSquare) this.iconPacks.get(i)).packageName.equals(savedIconPack)) {
                this.iconPackSpinner.setSelection(i);
                break;
            }
        }
        // Runs last so the counter reflects the selection loaded above.
        updateCountLabel();
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // Gives the same canceled result as back navigation; returning true tells the support
        // action bar the up event was handled.
        setResult(resultCanceled);
        finish();
        return true;
    }
}
