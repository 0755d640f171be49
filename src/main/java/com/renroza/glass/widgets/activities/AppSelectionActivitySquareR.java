/*
 * Shows a searchable list of launcher apps and an icon-pack spinner so the user can pick up to
 * four apps for one widget identified by the "appWidgetId" extra. onCreate enables edge-to-edge
 * drawing, reads the widget id and leaves at once when it is absent. Otherwise it builds the
 * sorted allApps list, gathers installed icon packs, attaches the search and button listeners, and
 * then restores the apps and pack saved for this widget. Later calls to filterApps swap in a new
 * adapter over a subset of allApps, and updateCountLabel renders the size of selectedApps. Back
 * and up navigation both finish with resultCanceled.
 */
package com.renroza.glass.widgets.activities;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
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
import com.renroza.glass.widgets.componants.folder.FolderSquareR;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.WeakHashMap;

public class AppSelectionActivitySquareR extends BaseActivity {
    public ListView appList;
    public ExtendedFloatingActionButton doneFab;
    public MaterialButton cancelButton, confirmButton;
    public AppListAdapter adapter;
    /**
     * Every launcher entry sorted by LabelComparator; it is assigned once in onCreate and only
     * read by filterApps.
     */
    public ArrayList<AppEntrySquareR> allApps;
    /**
     * Replaced in onCreate by FolderSquareR.getSelectedApps for this widget; its size is what
     * updateCountLabel shows.
     */
    public ArrayList selectedApps = new ArrayList();
    /**
     * Stays 0 when the extra is missing, which makes onCreate finish without building any views.
     */
    public int widgetId = 0;
    public Spinner iconPackSpinner;
    public EditText searchField;
    public ImageView searchIcon;
    public TextView countLabel;
    public Toolbar toolbar;
    public ArrayAdapter<IconPackSquareR> spinnerAdapter;
    public static final int resultCanceled = 0;

    /**
     * Positions match the spinner's, and index 0 always holds the Default pack with package name
     * "default".
     */
    public ArrayList<IconPackSquareR> iconPacks;

    public final void filterApps(String query) {
        ArrayList<AppEntrySquareR> filteredApps = new ArrayList();
        // Null or whitespace-only input restores the whole list; otherwise both sides are
        // lower-cased, so "Cam" and "cam" give the same matches.
        if (query != null && !query.trim().isEmpty()) {
            String lowerCaseQuery = query.toLowerCase().trim();
            for (AppEntrySquareR app : this.allApps) {
                // Recherche par nom d'application
                if (app.label.toLowerCase().contains(lowerCaseQuery)) {
                    filteredApps.add(app);
                }
            }
        } else {
            // The adapter receives allApps itself rather than a copy.
            filteredApps = this.allApps;
        }
        
        // Mise à jour de l'adaptateur avec les résultats
        this.adapter = new AppListAdapter(this, this, filteredApps);
        this.appList.setAdapter(this.adapter);
        // The click listener is set again each time, next to the adapter that replaced the old
        // one.
        this.appList.setOnItemClickListener(new AppItemClickListener(this, 5));
    }

    public final void updateCountLabel() {
        int count = this.selectedApps.size();
        String text;
        // Exactly 4 selects the maximum wording; any other non-zero count, including one above 4,
        // falls to the withSuffix branch.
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
        // The canceled result is recorded before the default back behaviour closes the screen.
        setResult(resultCanceled);
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enabled before setContentView, ahead of the insets listener attached to the container
        // further down.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_app_selection);
        getWindow().setSoftInputMode(16);
        // Recorded first so that the early finish below, or any later close without another
        // setResult, reports a canceled result.
        setResult(resultCanceled);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.widgetId = extras.getInt("appWidgetId", 0);
        }
        // Finishing here also covers an intent with no extras, and it happens before any view
        // field is assigned.
        if (this.widgetId == 0) {
            finish();
            return;
        }
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.appList = (ListView) findViewById(R.id.appList);
        this.doneFab = (ExtendedFloatingActionButton) findViewById(R.id.doneFab);
        this.cancelButton = (MaterialButton) findViewById(R.id.cancelButton);
        this.confirmButton = (MaterialButton) findViewById(R.id.confirmButton);
        this.searchField = (EditText) findViewById(R.id.searchField);
        this.searchIcon = (ImageView) findViewById(R.id.searchIcon);
        this.iconPackSpinner = (Spinner) findViewById(R.id.iconPackSpinner);
        this.countLabel = (TextView) findViewById(R.id.countLabel);
        
        View container = findViewById(R.id.container);
        // Window insets for the container go to the ActionDispatcher; the integer argument is
        // passed through as given.
        ViewCompat.setOnApplyWindowInsetsListener(container, new ActionDispatcher(21, this));
        
        setSupportActionBar(this.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        this.toolbar.setNavigationOnClickListener(new ToolbarClickListenerR(this, 0));
        
        // Charger la liste des applications du lanceur
        PackageManager pm = getPackageManager();
        // Lists only activities that answer MAIN in the LAUNCHER category.
        Intent intent = new Intent("android.intent.action.MAIN", null);
        intent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        
        ArrayList<AppEntrySquareR> appItems = new ArrayList();
        for (ResolveInfo info : apps) {
            AppEntrySquareR item = new AppEntrySquareR();
            // The label loaded here is the text that search later compares against.
            item.label = info.loadLabel(pm).toString();
            item.info = info;
            appItems.add(item);
        }
        appItems.sort(new LabelComparator(6));
        this.allApps = appItems;
        this.adapter = new AppListAdapter(this, this, this.allApps);
        this.appList.setAdapter(this.adapter);
        this.appList.setOnItemClickListener(new AppItemClickListener(this, 5));
        
        // Récupérer les paquets d'icônes (ADW, GO Launcher)
        ArrayList<IconPackSquareR> packList = new ArrayList();
        packList.add(new IconPackSquareR("Default", "default"));
        PackageManager packMgr = getPackageManager();
        // ADW theme activities are gathered first and GO ones appended, so a package found by both
        // keeps its ADW place.
        List<ResolveInfo> adwThemes = packMgr.queryIntentActivities(new Intent("org.adw.launcher.THEMES"), 128);
        List<ResolveInfo> goThemes = packMgr.queryIntentActivities(new Intent("com.gau.go.launcherex.theme"), 128);
        ArrayList<ResolveInfo> combinedThemes = new ArrayList(adwThemes);
        combinedThemes.addAll(goThemes);
        HashSet<String> handledPackages = new HashSet();
        for (ResolveInfo packInfo : combinedThemes) {
            String packName = packInfo.activityInfo.packageName;
            // handledPackages is filled only once a package passes every check, so a package that
            // failed can be tried again when it shows up a second time.
            if (!handledPackages.contains(packName)) {
                try {
                    // Any failure in this block, such as a package whose info or resources cannot
                    // be loaded, is caught and that package is not listed.
                    ApplicationInfo appInfo = packMgr.getApplicationInfo(packName, 128);
                    String appLabel = packMgr.getApplicationLabel(appInfo).toString();
                    Resources resources = getPackageManager().getResourcesForApplication(packName);
                    int appFilterId = resources.getIdentifier("appfilter", "xml", packName);
                    // getIdentifier gives 0 when no "appfilter" XML resource exists; the asset is
                    // then opened just to test that it is present, and a missing file throws, so
                    // the package is skipped.
                    if (appFilterId == 0) {
                        resources.getAssets().open("appfilter.xml").close();
                    }
                    packList.add(new IconPackSquareR(appLabel, packName));
                    handledPackages.add(packName);
                } catch (Exception e) {
                }
            }
        }
        this.iconPacks = packList;
        
        // Remplir la liste des packs d'icônes dans le sélecteur Spinner
        this.spinnerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, this.iconPacks);
        this.spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.iconPackSpinner.setAdapter(this.spinnerAdapter);
        
        // Configuration des écouteurs de texte et boutons
        this.searchField.addTextChangedListener(new SearchFilterHelper(7, this));
        this.searchIcon.setOnClickListener(new ToolbarClickListenerR(this, 4));
        this.doneFab.setOnClickListener(new ToolbarClickListenerR(this, 1));
        this.confirmButton.setOnClickListener(new ToolbarClickListenerR(this, 2));
        this.cancelButton.setOnClickListener(new ToolbarClickListenerR(this, 3));
        
        // Pré-sélectionner les apps déjà choisies pour ce widget
        new FolderSquareR();
        // Loaded after the adapter was created, so notifyDataSetChanged makes the list redraw with
        // this selection.
        this.selectedApps = FolderSquareR.getSelectedApps(this, this.widgetId);
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
        
        // Restaurer le sélecteur Spinner avec le pack d'icônes précédemment enregistré
        new FolderSquareR();
        // For widget 7 the key is "icon_pack_7"; when nothing was saved, "default" matches the
        // first entry.
        String savedIconPack = getSharedPreferences("FolderWidgetPrefs", 0).getString("icon_pack_" + this.widgetId, "default");
        // A pack that is no longer installed finds no match, and the spinner stays where it
        // started.
        for (int i = 0; i < this.iconPacks.size(); i++) {
            if (((IconPackSquareR) this.iconPacks.get(i)).packageName.equals(savedIconPack)) {
                this.iconPackSpinner.setSelection(i);
                break;
            }
        }
        // Called last so the counter reflects the restored selection.
        updateCountLabel();
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // Matches the back-button result; returning true marks the up event as handled.
        setResult(resultCanceled);
        finish();
        return true;
    }
}
