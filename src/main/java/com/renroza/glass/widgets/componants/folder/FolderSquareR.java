/*
 * Renders a home-screen widget of up to four app icons in a 2x2 folder and launches the chosen app
 * when an icon is tapped. updateWidget builds the RemoteViews, choosing a locked or an unlocked
 * layout, drawing each selected app's icon as a circle, and sizing the containers from the
 * widget's reported dimensions. Each icon tap comes back through onReceive as a broadcast carrying
 * the widget id and slot position. That slot is resolved against the same comma-separated package
 * list that getSelectedApps reads. Icons come from an installed icon pack when one is stored for
 * the widget: its appfilter.xml mapping is tried first, then two rounds of drawable-name guessing,
 * then the system icon.
 */
package com.renroza.glass.widgets.componants.folder;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.activities.AppSelectionActivitySquareR;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * All entry points are instance callbacks from the widget framework, but the rendering and lookup
 * helpers are static, so other code can refresh a widget without an instance.
 */
public class FolderSquareR extends AppWidgetProvider {
    private static final String TAG = "FolderSquareR";
    /**
     * Private preference file that holds each widget's app list and icon pack choice; the global
     * flags and size thresholds live in the default preferences instead.
     */
    private static final String PREFS_NAME = "FolderWidgetPrefs";
    /**
     * Suffixed with the widget id, so each widget instance keeps its own comma-separated package
     * list.
     */
    private static final String PREF_PREFIX_KEY = "selected_apps_";
    /**
     * Suffixed with the widget id; the stored value is an icon pack package name or "default".
     */
    private static final String ICON_PACK_PREF_PREFIX = "icon_pack_";
    /**
     * Set on the per-slot broadcasts built in updateWidget and matched in onReceive; both sides
     * must use this same string.
     */
    private static final String ACTION_OPEN_APP = "OPEN_APP";
    private static final String APP_POSITION_EXTRA = "APP_POSITION";
    /**
     * Four bytes per pixel with alpha, which the circular mask needs for soft transparent edges.
     */
    public static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Called first so the base provider still routes the standard widget broadcasts to
        // onUpdate, onAppWidgetOptionsChanged and the other callbacks before the custom action is
        // checked.
        super.onReceive(context, intent);
        
        if (ACTION_OPEN_APP.equals(intent.getAction())) {
            // Without a valid id there is no way to know which widget's app list to read, so the
            // tap is ignored.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // The slot index 0 to 3 that updateWidget put on the intent for the tapped icon.
            int appPosition = intent.getIntExtra(APP_POSITION_EXTRA, 0);
            
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                ArrayList<String> selectedApps = getSelectedApps(context, appWidgetId);
                // The list may have shrunk since the views were drawn, and a tap on an empty slot
                // also lands here, so the index is checked against the current list.
                if (appPosition < selectedApps.size()) {
                    String packageName = selectedApps.get(appPosition);
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                    if (launchIntent != null) {
                        // Required because the activity is started from a broadcast receiver
                        // context rather than from an activity.
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(launchIntent);
                    }
                }
            }
        }
    }

    /**
     * Gives ServiceHelper this provider class and ThemeCheckerService, then redraws every
     * requested widget with its current size options.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Start background services
        ServiceHelper.startServiceIfNotStarted(context, FolderSquareR.class, ThemeCheckerService.class);
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, appWidgetManager.getAppWidgetOptions(appWidgetId));
        }
    }

    /**
     * Builds and pushes the complete RemoteViews for one widget. Options may be null; then the
     * icons use a 48dp default and the container sizes are left as the layout defines them. The
     * steps run in this order: choose the layout, draw the four icon slots, attach the slot
     * broadcasts, resize the containers, attach the config button, then call updateAppWidget.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        // Get customizable thresholds from preferences
        int minHeightThreshold = sharedPrefs.getInt("widget_min_height_threshold", 145);
        // These two values are used only in the container sizing step further down, not for the
        // icon bitmaps.
        int maxWidthForScaling = sharedPrefs.getInt("widget_max_width_for_scaling", 200);
        
        // Keyed by this class's simple name; when it is false the locked layout with a store
        // button is shown instead of the square layout.
        boolean enabled = sharedPrefs.getBoolean(FolderSquareR.class.getSimpleName(), false);
        RemoteViews views;
        
        if (!enabled) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_layout2);
            Intent goPro = new Intent(Intent.ACTION_VIEW);
            // Opens this app's own store listing through the market scheme.
            goPro.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            views.setOnClickPendingIntent(R.id.purchase, PendingIntent.getActivity(context, 0, goPro,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_square);
            // Controls whether the square layout's container view is shown or fully removed from
            // the layout pass.
            boolean improveVisibility = sharedPrefs.getBoolean("improve_visibility", false);
            if (improveVisibility) {
                views.setViewVisibility(R.id.containerLayout, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.containerLayout, View.GONE);
            }
        }

        // Read again here rather than passed in, so the icons always reflect the latest saved
        // selection.
        ArrayList<String> selectedApps = getSelectedApps(context, appWidgetId);
        
        // Get icon pack for this widget
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Falls back to "default", which skips the icon pack lookup and uses system icons.
        String iconPack = prefs.getString(ICON_PACK_PREF_PREFIX + appWidgetId, "default");
        PackageManager pm = context.getPackageManager();

        // Get list of all launcher apps
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Only apps with a launcher activity are found here, so a saved package without one is
        // drawn as an empty slot.
        List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
        
        // Calculate appropriate icon size based on widget dimensions
        int iconSizeDp;
        // When options are absent, both the icon size and the later container sizing skip the
        // widget dimensions.
        if (options == null) {
            iconSizeDp = 48; // Default size
        } else {
            // Get min dimensions from options
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
            
            // Calculate icon size based on the smaller dimension to ensure it fits
            int minDimension = Math.min(minWidth, minHeight);
            
            // Clamp to reasonable range (from 36dp to 64dp)
            if (minDimension <= 80) {
                iconSizeDp = 36; // Minimum size for very small widgets
            } else if (minDimension >= 200) {
                iconSizeDp = 64; // Maximum size for large widgets
            } else {
                // Linear scaling for medium sizes
                iconSizeDp = 36 + (int)((minDimension - 80) / 120.0f * 28);
            }
            // Log the calculated dimensions for debugging
            Log.d(TAG, "Widget dimensions: " + minWidth + "x" + minHeight + ", calculated icon size: " + iconSizeDp + "dp");
        }
        
        // Convert DP to pixels for the bitmap
        float density = context.getResources().getDisplayMetrics().density;
        // For example, 50dp at density 3.0 gives 150px bitmaps per icon.
        int iconSizePx = Math.round(iconSizeDp * density);
        
        Log.d(TAG, "Widget " + appWidgetId + " using icon pack: " + iconPack + ", icon size: " + iconSizeDp + "dp (" + iconSizePx + "px)");
        
        // Track memory usage
        long totalMemoryUsed = 0;

        // Load icons for each app with improved quality
        for (int i = 0; i < 4; i++) {
            // Slot views are looked up by name at runtime, app_icon_1 to app_icon_4, matching the
            // loop index plus one.
            int imageViewId = context.getResources().getIdentifier("app_icon_" + (i+1), "id", context.getPackageName());
            
            // A slot is filled only when a package is saved for it; every other slot gets a
            // transparent image but still gets a click intent below.
            if (i < selectedApps.size() && i < apps.size()) {
                String packageName = selectedApps.get(i);
                // Find the app that matches this package name
                ResolveInfo appToShow = null;
                // Takes the first launcher activity of the package; for apps with several launcher
                // entries only that first one supplies the icon.
                for (ResolveInfo app : apps) {
                    if (app.activityInfo.packageName.equals(packageName)) {
                        appToShow = app;
                        break;
                    }
                }
                
                if (appToShow != null) {
                    Drawable iconDrawable = null;
                    
                    // Try to get icon from icon pack if specified
                    if (iconPack != null && !iconPack.equals("default")) {
                        // Any failure in the pack lookup is swallowed here so one bad pack entry
                        // falls back to the system icon instead of aborting the whole widget
                        // update.
                        try {
                            iconDrawable = getIconPackDrawable(context, appToShow, iconPack);
                        } catch (Exception e) {
                            Log.e(TAG, "Error loading icon from pack " + iconPack + " for " + appToShow.activityInfo.packageName + ", using default", e);
                            iconDrawable = null;
                        }

                        if (iconDrawable != null) {
                            Log.d(TAG, "Icon for " + appToShow.activityInfo.packageName + " from pack " + iconPack + ": found");
                        } else {
                            Log.d(TAG, "Icon for " + appToShow.activityInfo.packageName + " from pack " + iconPack + ": not found");
                        }
                    }

                    // Fallback to default app icon if needed
                    if (iconDrawable == null) {
                        // Reached both when no pack is set and when the pack has no match for this
                        // app.
                        iconDrawable = appToShow.loadIcon(context.getPackageManager());
                        Log.d(TAG, "Using default icon for " + appToShow.activityInfo.packageName);
                    }
                    
                    // Create high quality bitmap with proper anti-aliasing
                    Bitmap bitmap = null;
                    // The icon is composed in three bitmaps: the output, a square copy of the
                    // drawable, and a white circle used as a mask.
                    if (iconDrawable != null) {
                        try {
                            // Use full color quality
                            bitmap = Bitmap.createBitmap(iconSizePx, iconSizePx, bitmapConfig);
                            Canvas canvas = new Canvas(bitmap);
                            
                            // Clear background to transparent
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            
                            // Setup paint with anti-aliasing for smoother edges
                            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                            paint.setAntiAlias(true);
                            paint.setFilterBitmap(true);
                            paint.setDither(true);
                            
                            // Create square bitmap for the drawable
                            Bitmap squareBitmap = Bitmap.createBitmap(iconSizePx, iconSizePx, bitmapConfig);
                            Canvas squareCanvas = new Canvas(squareBitmap);
                            squareCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            
                            // Draw the drawable with anti-aliasing to prevent jagged edges
                            iconDrawable.setBounds(0, 0, iconSizePx, iconSizePx);
                            iconDrawable.draw(squareCanvas);
                            
                            // Apply circular mask with smoother edges
                            Bitmap maskBitmap = Bitmap.createBitmap(iconSizePx, iconSizePx, bitmapConfig);
                            Canvas maskCanvas = new Canvas(maskBitmap);
                            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            
                            // Create circle mask with anti-aliasing
                            Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            maskPaint.setAntiAlias(true);
                            maskPaint.setColor(Color.WHITE);
                            float radius = iconSizePx / 2f;
                            // A centered circle touching all four edges; for a 150px icon the
                            // radius and center are both 75.
                            maskCanvas.drawCircle(radius, radius, radius, maskPaint);
                            
                            // Draw the icon bitmap
                            canvas.drawBitmap(squareBitmap, 0, 0, paint);
                            
                            // Apply circular mask
                            Paint maskEffectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            // DST_IN keeps the already drawn icon pixels only where the mask is
                            // opaque, so everything outside the circle becomes transparent and the
                            // anti-aliased mask edge gives a soft rim.
                            maskEffectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                            canvas.drawBitmap(maskBitmap, 0, 0, maskEffectPaint);
                            
                            // Clean up intermediate bitmaps
                            squareBitmap.recycle();
                            // Only the intermediates are recycled; the output bitmap is still
                            // needed by RemoteViews.
                            maskBitmap.recycle();
                        } catch (Exception e) {
                            Log.e(TAG, "Error creating high quality icon", e);
                            bitmap = null;
                        }
                    }

                    // Check memory usage before setting the bitmap
                    if (bitmap != null) {
                        // Running total over the slots of this update; a 150px ARGB_8888 icon is
                        // 150 * 150 * 4 = 90000 bytes.
                        long bitmapSize = bitmap.getByteCount();
                        totalMemoryUsed += bitmapSize;
                        
                        // If we're using too much memory, recycle and create a smaller version
                        if (totalMemoryUsed > 16 * 1024 * 1024) { // 16MB limit
                            // Only once the total passes 16 MiB is the current icon redrawn
                            // smaller; the slots before it keep their full-quality bitmaps.
                            Log.w(TAG, "Memory limit reached, optimizing remaining icons");
                            bitmap.recycle();
                            // Create a more optimized bitmap with lower quality
                            if (iconDrawable != null) {
                                try {
                                    // Use smaller bitmap config for memory savings
                                    bitmap = Bitmap.createBitmap(iconSizePx, iconSizePx, Bitmap.Config.ARGB_4444);
                                    Canvas canvas = new Canvas(bitmap);
                                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                    paint.setAntiAlias(true);
                                    paint.setFilterBitmap(true);
                                    // Clip to a circle instead of using a mask
                                    Path path = new Path();
                                    float radius = iconSizePx / 2f;
                                    path.addCircle(radius, radius, radius, Path.Direction.CW);
                                    // The clip must be set before drawing, since it limits only
                                    // what is drawn after it.
                                    canvas.clipPath(path);
                                    iconDrawable.setBounds(0, 0, iconSizePx, iconSizePx);
                                    iconDrawable.draw(canvas);
                                } catch (Exception e) {
                                    Log.e(TAG, "Error creating optimized icon", e);
                                    bitmap = null;
                                }
                            } else {
                                bitmap = null;
                            }
                            
                            if (bitmap != null) {
                                // Swaps the recycled bitmap's size for the replacement's, so the
                                // running total counts only what is actually kept.
                                totalMemoryUsed = totalMemoryUsed - bitmapSize + bitmap.getByteCount();
                            }
                        }
                        
                        if (bitmap != null) {
                            views.setImageViewBitmap(imageViewId, bitmap);
                        } else {
                            // Any slot that ends without a bitmap is cleared, so an icon from an
                            // earlier update does not stay visible.
                            views.setImageViewResource(imageViewId, android.R.color.transparent);
                        }
                    } else {
                        views.setImageViewResource(imageViewId, android.R.color.transparent);
                    }
                } else {
                    // If we couldn't find the app info, show transparent
                    views.setImageViewResource(imageViewId, android.R.color.transparent);
                }
            } else {
                // Slots past the saved list are cleared the same way, which handles a widget with
                // fewer than four apps or none at all.
                views.setImageViewResource(imageViewId, android.R.color.transparent);
            }
            
            // Explicit intent to this provider, so the tap returns to onReceive in this class.
            Intent startIntent = new Intent(context, FolderSquareR.class);
            startIntent.setAction(ACTION_OPEN_APP);
            startIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            startIntent.putExtra(APP_POSITION_EXTRA, i);
            // Each widget and slot gets its own request code, for example widget 7 slot 2 gets 72.
            // Extras do not make pending intents distinct, so a shared code would let
            // FLAG_UPDATE_CURRENT overwrite one slot's position with another's.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (appWidgetId * 10) + i, 
                    startIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(imageViewId, pendingIntent);
        }

        // Log total memory used
        Log.d(TAG, "Total memory used: " + (totalMemoryUsed / 1024 / 1024) + " MB");

        if (options != null) {
            // Read without defaults, so a missing key gives 0 and the containers shrink to zero
            // size.
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            float rSize;
            // Short widgets use their width, capped by maxWidthForScaling; taller ones use their
            // smaller side. For example, 250x120 with the default 145 threshold gives min(250,
            // 200) = 200.
            if (minHeight < minHeightThreshold) {
                rSize = Math.min(minWidth, maxWidthForScaling);
            } else {
                rSize = Math.min(minWidth, minHeight);
            }
            float scaling = 2.6f;
            // Continuing the example, 200 / 2.6 gives about 76.9dp for the parent container and
            // the icon views.
            rSize = rSize / scaling;

            views.setViewLayoutHeight(R.id.parentContainer, rSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.parentContainer, rSize, TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutHeight(R.id.parentContainer, rSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.parentContainer, rSize, TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutHeight(R.id.appIcon1, rSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.appIcon1, rSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.appIcon2, rSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.appIcon2, rSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.appIcon3, rSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.appIcon3, rSize, TypedValue.COMPLEX_UNIT_DIP);

            // The config views are 35 percent of that size, about 26.9dp in the example.
            float iSize = rSize * 0.35f;
            views.setViewLayoutHeight(R.id.config1, iSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.config1, iSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.config2, iSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.config2, iSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.config3, iSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.config3, iSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.config4, iSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.config4, iSize, TypedValue.COMPLEX_UNIT_DIP);
        }

        // Configure button click
        Intent configIntent = new Intent(context, AppSelectionActivitySquareR.class);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The request code is the widget id, so each widget's configure button keeps its own
        // widget id extra.
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, appWidgetId,
                configIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.config, configPendingIntent);

        try {
            // Errors are only logged, so a failed push leaves the widget showing its previous
            // views.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception e) {
            Log.e(TAG, "Error updating widget: " + e.getMessage(), e);
        }
    }

    /**
     * Parses the stored comma-separated package list for one widget; an unset or empty value gives
     * an empty list, never null.
     */
    public static ArrayList<String> getSelectedApps(Context context, int appWidgetId) {
        ArrayList<String> selectedApps = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String savedApps = prefs.getString(PREF_PREFIX_KEY + appWidgetId, "");
        
        if (!savedApps.isEmpty()) {
            // Empty pieces between commas are dropped and the rest are trimmed, so "a,,b" becomes
            // [a, b] and a list index matches the icon slot it was drawn in.
            String[] apps = savedApps.split(",");
            for (String app : apps) {
                if (!app.isEmpty()) {
                    selectedApps.add(app.trim());
                }
            }
        }
        
        return selectedApps;
    }

    /**
     * Gets a drawable from an icon pack using its appfilter.xml
     */
    public static Drawable getIconPackDrawable(Context context, ResolveInfo app, String iconPackPackage) {
        // The same "default" sentinel used by updateWidget means no pack, so the lookup is
        // skipped.
        if (iconPackPackage.isEmpty() || iconPackPackage.equals("default")) {
            return null;
        }
        try {
            PackageManager pm = context.getPackageManager();
            try {
                // Confirms the pack is still installed before its resources are loaded; a removed
                // pack returns null and the caller uses the system icon.
                pm.getPackageInfo(iconPackPackage, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Icon pack not found: " + iconPackPackage);
                return null;
            }
            
            Resources resources;
            try {
                // Resources of the pack package itself, so every identifier lookup below resolves
                // inside the pack and not in this app.
                resources = pm.getResourcesForApplication(iconPackPackage);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Cannot get resources for icon pack: " + iconPackPackage);
                return null;
            }
            
            String packageName = app.activityInfo.packageName;
            String className = app.activityInfo.name;
            
             // Use the correct component name format that matches the XML
            String componentName;
            try {
                // Try to get the launch intent which is most likely to match the appfilter.xml
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntent != null && launchIntent.getComponent() != null) {
                    // ComponentName's text form wraps the package and class in braces after a
                    // prefix, which is the form compared against the appfilter component
                    // attribute.
                    componentName = launchIntent.getComponent().toString();
                } else {
                    // Fallback to standard format
                    componentName = "{" + packageName + "/" + className + "}";
                }
            } catch (Exception e) {
                Log.e(TAG, "Error getting component name", e);
                // The fallback form has only the braced part; getDirectDrawable strips everything
                // up to the brace, so both forms give it the same name.
                componentName = "{" + packageName + "/" + className + "}";
            }
            
            Log.d(TAG, "Looking for component: " + componentName);
            
            Drawable iconDrawable = null;
            
            // Try a few different ways to get the drawable
            try {
                // First try: get appfilter from resources
                String appfilterDrawable = getAppfilterDrawable(resources, iconPackPackage, componentName);
                // A null here means no matching item, which moves on to the name-guessing
                // strategies.
                if (appfilterDrawable != null) {
                    try {
                        // The appfilter entry holds a drawable resource name, which is turned into
                        // an id inside the pack; 0 means the pack names a drawable it does not
                        // ship.
                        int id = resources.getIdentifier(appfilterDrawable, "drawable", iconPackPackage);
                        if (id != 0) {
                            iconDrawable = resources.getDrawable(id);
                            if (iconDrawable != null) {
                                Log.d(TAG, "Found icon from appfilter: " + appfilterDrawable);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error getting drawable: " + appfilterDrawable, e);
                        iconDrawable = null;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error trying appfilter", e);
            }
            
            // If we couldn't find the icon using appfilter, try more direct lookups
            if (iconDrawable == null) {
                // Try to find a drawable that matches the package name directly
                iconDrawable = getDirectDrawable(resources, iconPackPackage, componentName, packageName);
            }
            
            // If still not found, try alternative format matching
            if (iconDrawable == null) {
                // Three strategies run in order and stop at the first hit: the appfilter mapping,
                // names built from the component, then names built from the package and class.
                iconDrawable = getAlternativeDrawable(resources, iconPackPackage, packageName, className);
            }
            
            if (iconDrawable == null) {
                Log.d(TAG, "No icon found in pack " + iconPackPackage + " for " + packageName);
            }
            
            return iconDrawable;
        } catch (Exception e) {
            Log.e(TAG, "Error accessing icon pack: " + iconPackPackage, e);
        }   
        return null;
    }
    
    /**
     * Gets the appfilter.xml mapping for a component
     */
    public static String getAppfilterDrawable(Resources resources, String packageName, String componentName) {
        try {
            // Try to get appfilter.xml resource
            int appfilterId = resources.getIdentifier("appfilter", "xml", packageName);
            
            // 0 means the pack has no res/xml/appfilter resource, and only then, or after a parse
            // error, are the pack's assets tried.
            if (appfilterId != 0) {
                // Use the resource XML parser when available
                try {
                    XmlResourceParser parser = resources.getXml(appfilterId);
                    try {
                        // Returned even when null: a pack whose resource XML parses without error
                        // but has no match does not get the assets file checked.
                        return parseAppfilterMapping(parser, componentName);
                    } finally {
                        parser.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error reading appfilter from resources", e);
                }
            }
            
            // If resource not available, try to read from assets (fallback)
            try (InputStream is = resources.getAssets().open("appfilter.xml")) {
                // The assets file needs a plain pull parser, since only compiled resource XML
                // comes with a ready parser.
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(is, "UTF-8");
                return parseAppfilterMapping(parser, componentName);
            } catch (Exception e) {
                Log.d(TAG, "No appfilter.xml in assets for " + packageName);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading appfilter.xml", e);
        }
        
        return null;
    }
    
    /**
     * Parses appfilter.xml looking for a component mapping
     */
    public static String parseAppfilterMapping(XmlPullParser parser, String componentName) {
        int eventType;
        try {
            // Starts from the parser's current event, so the parser must not have been advanced
            // past the items before this call.
            eventType = parser.getEventType();
        } catch (Exception e) {
            Log.e(TAG, "Error parsing appfilter.xml", e);
            return null;
        }
            
        // Scans every event until the document ends and returns the drawable of the first item
        // whose component matches exactly; it returns null if none does.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                try {
                    if (eventType == XmlPullParser.START_TAG) {
                        String tagName = parser.getName();
                        // Only item tags are read; other tags in the file, whatever their names,
                        // are stepped over.
                        if (tagName != null && tagName.equals("item")) {
                            String component = null;
                            String drawable = null;
                            
                            // Get all attributes on this tag
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                try {
                                    String attrName = parser.getAttributeName(i);
                                    String attrValue = parser.getAttributeValue(i);
                                    
                                    if (attrName != null && attrValue != null) {
                                        if (attrName.equals("component")) {
                                            component = attrValue;
                                        } else if (attrName.equals("drawable")) {
                                            drawable = attrValue;
                                        }
                                    }
                                } catch (Exception e) {
                                    // Skip this attribute
                                }
                            }
                            
                            // If this component matches our target and has a drawable, return it
                            if (component != null && component.equals(componentName) && drawable != null) {
                                // Both attributes must be present; if an attribute repeats on one
                                // tag, its last value is the one used.
                                Log.d(TAG, "Found mapping: " + component + " -> " + drawable);
                                return drawable;
                            }
                        }
                    }
                    // A failure while reading one tag advances the parser and carries on; if
                    // advancing itself fails, the outer catch ends the scan with null.
                    eventType = parser.next();
                } catch (Exception e) {
                    // If we encounter an error parsing a specific tag, skip it and continue
                    eventType = parser.next();
                }
            } catch (Exception e) {
                // Stop when the parser cannot advance
                break;
            }
        }
        return null;
    }
    
    /**
     * Try to find a drawable using direct matching
     */
    public static Drawable getDirectDrawable(Resources resources, String packageName, String componentName, String appPackage) {
        // Builds a resource name from the component text by keeping what is between the first
        // brace and the last character, lowercased, with dots and slashes turned into underscores.
        // For example, a component of com.example.notes/com.example.notes.Main becomes
        // com_example_notes_com_example_notes_main. Then two package-based names are tried, and
        // the first drawable that loads is returned.
        try {
            // Try with the component name directly
            String cleanComponent = componentName.substring(componentName.indexOf('{') + 1, componentName.length() - 1)
                    .toLowerCase()
                    .replace(".", "_")
                    .replace("/", "_");
            
            // Try a few common patterns of component names in different icon packs
            String[] possibleNames = new String[] {
                cleanComponent,
                appPackage.toLowerCase().replace(".", "_"),
                appPackage.toLowerCase()
            };
            
            // A name that is not a valid resource name just gives id 0 and the next candidate is
            // tried.
            for (String name : possibleNames) {
                int id = resources.getIdentifier(name, "drawable", packageName);
                if (id != 0) {
                    try {
                        Drawable d = resources.getDrawable(id);
                        if (d != null) {
                            Log.d(TAG, "Found icon from direct mapping: " + name + " for " + appPackage);
                            return d;
                        }
                    } catch (Exception e) {
                        // Try the next name
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error trying direct mapping", e);
        }
        return null;
    }
    
    /**
     * Try to find a drawable using alternative naming formats
     */
    public static Drawable getAlternativeDrawable(Resources resources, String packageName, String appPackage, String className) {
        try {
            // Extract app name from className (usually after the last dot)
            int lastDot = className.lastIndexOf('.');
            // Keeps the part of the class name after its last dot, for example MainActivity from
            // com.example.notes.MainActivity.
            String appName = lastDot >= 0 ? className.substring(lastDot + 1) : className;
            
            // Last segment of the package name
            lastDot = appPackage.lastIndexOf('.');
            // Likewise the last package segment, for example notes from com.example.notes.
            String baseAppPkg = lastDot >= 0 ? appPackage.substring(lastDot + 1) : appPackage;
            
            // Try different naming conventions - order by likely match
            String[] formats = new String[] {
                appPackage,                          // com.teslacoilsw.launcher
                appPackage.replace(".", "_"),        // com_teslacoilsw_launcher
                appName.toLowerCase(),
                baseAppPkg.toLowerCase()             // launcher
            };
            
            // Tried in array order. The first two entries keep the package's original case while
            // the last two are lowercased; for the example package and class the names are
            // com.example.notes, com_example_notes, mainactivity and notes.
            for (String format : formats) {
                int id = resources.getIdentifier(format, "drawable", packageName);
                if (id != 0) {
                    try {
                        Drawable d = resources.getDrawable(id);
                        if (d != null) {
                            Log.d(TAG, "Found icon from alternative format: " + format + " for " + appPackage);
                            return d;
                        }
                    } catch (Exception e) {
                        // Continue to next naming format
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error trying alternative formats", e);
        }
        return null;
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                         int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Redraws right after a resize with the new options, so the icon bitmaps and container
        // sizes follow the new dimensions.
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

}
