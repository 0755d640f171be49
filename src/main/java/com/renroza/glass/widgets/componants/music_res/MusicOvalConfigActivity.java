/*
 * Lets the user pick which music app one widget opens: it reads the widget id from the launching
 * intent, lists "System Default" plus every activity that answers the music-app category, and
 * marks the entry matching the saved "music_app_<id>" preference. The list goes to
 * WidgetListAdapter together with this activity, which exposes appWidgetId and prefs as public
 * fields. Without a valid widget id, the screen closes at once.
 */
package com.renroza.glass.widgets.componants.music_res;

import musicres.MusicOvalAppEntry;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renroza.glass.widgets.R;

import app.musicwidget.WidgetListAdapter;

import app.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class MusicOvalConfigActivity extends BaseActivity {
    public int appWidgetId;
    public SharedPreferences prefs;

    public MusicOvalConfigActivity() {
        new Handler(Looper.getMainLooper());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weather_widget_config);

        Intent intent = getIntent();
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // Mode 0 is MODE_PRIVATE, and the file name and key format are the ones MusicOval reads
        // when building tap actions and launching apps.
        prefs = getSharedPreferences("music_widget_prefs", 0);
        String currentPackage = prefs.getString("music_app_" + appWidgetId, null);

        RecyclerView rvApps = findViewById(R.id.recyclerViewApps);
        rvApps.setLayoutManager(new
                LinearLayoutManager(this));
        PackageManager pm = getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_APP_MUSIC);
        List<ResolveInfo> musicApps =
                pm.queryIntentActivities(launcherIntent, 0);

        ArrayList<MusicOvalAppEntry> listt = new ArrayList<>();
        // The default entry has a null package and is selected when nothing is saved, matching
        // MusicOval's fallback to the generic music-category intent.
        listt.add(new
                MusicOvalAppEntry("System Default", null, null,
                currentPackage == null));
        // Adds one entry per resolved activity, marked as current when its package equals the
        // saved one.
        for (ResolveInfo res : musicApps) {
            String name = res.loadLabel(pm).toString();
            String packageName = res.activityInfo.packageName;
            Drawable icon = res.loadIcon(pm);
            boolean isCurrent =
                    packageName.equals(currentPackage);
            listt.add(new MusicOvalAppEntry(name, packageName, icon, isCurrent));
        }
        rvApps.setAdapter(new WidgetListAdapter(this, listt, 6));
    }
}
