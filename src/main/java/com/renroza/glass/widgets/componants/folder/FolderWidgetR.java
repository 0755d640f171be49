/*
 * Renders a home-screen widget of nine icon slots showing the apps stored for each widget id, and
 * launches an app when its slot is tapped. onUpdate and onAppWidgetOptionsChanged both call
 * updateWidgetViews. That method reads preferences, resolves each stored package to a launcher
 * activity, and takes its icon either from an icon pack through loadIconFromPack (appfilter
 * lookup, then loadDirectIcon, then loadAlternativeIcon) or from the system. It then crops each
 * icon to a circle and sizes the views from the widget's dimensions. Each slot's tap sends an
 * OPEN_APP broadcast back to onReceive, which rereads the same list, while the ninth slot opens
 * AppSelectionActivityR instead.
 */
package com.renroza.glass.widgets.componants.folder;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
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
import android.widget.RemoteViews;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.activities.AppSelectionActivityR;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds no state in fields beyond a constant: every handler rebuilds the full RemoteViews from
 * stored preferences, so a change to stored selections or settings appears once updateWidgetViews
 * runs again for that widget id.
 */
public class FolderWidgetR extends AppWidgetProvider {
    
    /**
     * Pixel format of the full-quality icons, four bytes per pixel; a 138 px square icon therefore
     * takes 138 × 138 × 4 = 76,176 bytes, which is what the memory tally in updateWidgetViews adds
     * up.
     */
    public static final Bitmap.Config iconConfig = Bitmap.Config.ARGB_8888;
    
    @Override
    public final void onUpdate(Context context, android.appwidget.AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Called on every update pass before any drawing, with this provider class and the service
        // class passed to the helper.
        ServiceHelper.startServiceIfNotStarted(context, FolderWidgetR.class, ThemeCheckerService.class);

        // Each widget id is redrawn separately with its own size options, so widgets placed at
        // different sizes get different icon sizes.
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidgetViews(context, appWidgetManager, appWidgetId, options);
        }
    }
    
    @Override
    public final void onReceive(Context context, Intent intent) {
        // The base class still dispatches the standard widget broadcasts to the overridden
        // handlers; the OPEN_APP check below only adds tap handling on top of that.
        super.onReceive(context, intent);
        
        // OPEN_APP broadcasts come from the per-slot PendingIntents built in updateWidgetViews,
        // which carry the widget id and the zero-based slot index.
        if ("OPEN_APP".equals(intent.getAction())) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // A missing position extra is treated as slot 0.
            int appPosition = intent.getIntExtra("APP_POSITION", 0);
            
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // The list is reread at tap time rather than carried in the intent, so a tap
                // launches whatever package is stored at that index now, even if the selection
                // changed since the icons were drawn.
                ArrayList<String> selectedApps = getSelectedApps(context, appWidgetId);
                
                // Taps on slots past the end of the list, such as slot 5 when only three apps are
                // stored, do nothing.
                if (appPosition < selectedApps.size()) {
                    String packageName = selectedApps.get(appPosition);
                    // Returns null for a package with no launcher entry, for example one
                    // uninstalled after it was chosen; the tap is then ignored.
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                    if (launchIntent != null) {
                        // A broadcast receiver's context has no activity task of its own, so
                        // starting an activity from it requires NEW_TASK.
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(launchIntent);
                    }
                }
            }
        }
    }
    
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        
        // Resizing changes the min width and height in newOptions, which drive both the icon
        // bitmap size and the view dimensions, so the whole widget is rebuilt rather than patched.
        updateWidgetViews(context, appWidgetManager, appWidgetId, newOptions);
    }
    
    /**
     * Builds and pushes the complete RemoteViews for one widget: layout choice, nine icon slots
     * with their tap intents, size-dependent view dimensions and the settings tap. options may be
     * null, which gives a fixed 48 dp icon bitmap and leaves the view dimensions as the layout
     * defines them.
     */
    public static void updateWidgetViews(Context context, android.appwidget.AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {
        android.content.SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(context);
        // Two tuning values from the default preferences, defaulting to 145 and 200; they are used
        // only in the sizing block near the end, where they are compared with the widget option
        // sizes.
        int widgetMinHeightThreshold = prefs1.getInt("widget_min_height_threshold", 145);
        int widgetMaxWidthForScaling = prefs1.getInt("widget_max_width_for_scaling", 200);
        RemoteViews views;
        // The on/off switch is a boolean in the default preferences stored under this class's
        // simple name; false or absent selects the outdated layout.
        if (!prefs1.getBoolean(FolderWidgetR.class.getSimpleName(), false)) {
            // Widget not enabled - use outdated layout that links to the store
            views = new RemoteViews(context.getPackageName(), R.layout.widget_outdated_r);
            Intent storeIntent = new Intent(Intent.ACTION_VIEW);
            storeIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            // Request code 0 with FLAG_UPDATE_CURRENT means all widgets share one PendingIntent
            // here, which is harmless because the intent is identical for every widget id.
            PendingIntent storePendingIntent = PendingIntent.getActivity(context, 0, storeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.position_outdated, storePendingIntent);
        } else {
            // Widget enabled - use normal layout
            views = new RemoteViews(context.getPackageName(), R.layout.widget_folder_r);
            // improve_visibility toggles overlay_layer; GONE rather than INVISIBLE also removes
            // its space from the layout when off.
            if (prefs1.getBoolean("improve_visibility", false)) {
                views.setViewVisibility(R.id.overlay_layer, android.view.View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.overlay_layer, android.view.View.GONE);
            }
        }

        // Both layouts fall through to the same slot, sizing and settings code below.
        ArrayList<String> selectedApps = getSelectedApps(context, appWidgetId);
        // Per-widget data lives in its own preferences file with the widget id as a key suffix,
        // e.g. icon_pack_42 for widget 42; the value "default" means no icon pack.
        android.content.SharedPreferences prefs = context.getSharedPreferences("FolderWidgetPrefs", Context.MODE_PRIVATE);
        String iconPackPackage = prefs.getString("icon_pack_" + appWidgetId, "default");
        PackageManager pm = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Every launcher activity on the device, used to map each stored package name to a
        // ResolveInfo that can load an icon; a stored package absent from this list gets an empty
        // slot.
        List<ResolveInfo> allApps = pm.queryIntentActivities(mainIntent, 0);
        
        // Calculate icon size based on available widget size
        int iconSize; // Size in dp
        if (options == null) {
            // No size information is available, so a fixed 48 dp is used.
            iconSize = 48;
        } else {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
            // The smaller side is used so that a wide but short widget does not get icons taller
            // than it can fit.
            int smallestSide = Math.min(minWidth, minHeight);
            // Linear map of the smaller side onto 36 to 64 dp, clamped at both ends. A side of 140
            // gives 36 + (60 / 120 × 28) = 50, a side of 200 gives 64, and anything at or below
            // 80, including the 0 default when the option is missing, gives 36. The (int) cast
            // truncates toward zero before the clamp is applied.
            iconSize = Math.max(36, Math.min(64, 36 + (int)((smallestSide - 80) / 120.0f * 28)));
            Log.d("FolderWidgetR", "Widget dimensions: " + minWidth + "x" + minHeight + ", calculated icon size: " + iconSize + "dp");
        }
    
        float icon_resize_ratio = context.getResources().getDisplayMetrics().density;
        // Converts dp to physical pixels for the bitmap: 50 dp at a density of 2.75 gives 137.5,
        // rounded to 138 px.
        int realIconSize = Math.round(iconSize * icon_resize_ratio);
        
        // Running total of the bytes of the bitmaps handed to RemoteViews in this call, checked
        // against a 16 MiB cap in the loop.
        long totalMemoryUsed = 0;
        
        Log.d("FolderWidgetR", "Widget " + appWidgetId + " using icon pack: " + iconPackPackage + ", icon size: " + iconSize + "dp (" + realIconSize + "px)");
        
        // All nine slots are visited, so every slot receives an image (real or transparent) and a
        // click intent; this also clears icons left over from an earlier, longer selection.
        for (int i = 0; i < 9; i++) {
            String iconViewName = "app_icon_" + (i + 1);
            // Slot i maps to the view named app_icon_(i+1), e.g. i = 0 to app_icon_1, resolved by
            // name at run time.
            int iconViewId = context.getResources().getIdentifier(iconViewName, "id", context.getPackageName());
            
            // A slot shows an icon only when the stored list has an entry at index i and the
            // allApps size test also passes.
            if (i < selectedApps.size() && i < allApps.size()) {
                String packageName = selectedApps.get(i);
                
                ResolveInfo appInfo = null;
                // Linear search; when a package has several launcher activities, the first one
                // returned by the query is the one used.
                for (ResolveInfo info : allApps) {
                    if (info.activityInfo.packageName.equals(packageName)) {
                        appInfo = info;
                        break;
                    }
                }
                
                if (appInfo != null) {
           
                    Drawable icon = null;
                    // An icon pack is tried only when one is named; any exception or miss leaves
                    // icon null, which falls back to the app's own icon.
                    if (iconPackPackage != null && !iconPackPackage.equals("default")) {
                        try {
                            icon = loadIconFromPack(context, appInfo, iconPackPackage);
                        } catch (Exception e) {
                            Log.e("FolderWidgetR", "Error loading icon from pack " + iconPackPackage + " for " + appInfo.activityInfo.packageName + ", using default", e);
                        }
                        Log.d("FolderWidgetR", "Icon for " + appInfo.activityInfo.packageName + " from pack " + iconPackPackage + ": " + (icon != null ? "found" : "not found"));
                    }
                    
                    if (icon == null) {
                        // The package manager's icon for the activity, which is what a slot shows
                        // without an icon pack.
                        icon = appInfo.loadIcon(context.getPackageManager());
                        Log.d("FolderWidgetR", "Using default icon for " + appInfo.activityInfo.packageName);
                    }
                    
                    if (icon != null) {                           
                        Bitmap bitmap = null;
                        try {
                            // Target bitmap that is handed to RemoteViews; the two bitmaps created
                            // below are scratch space, recycled once composited.
                            bitmap = Bitmap.createBitmap(realIconSize, realIconSize, iconConfig);
                            Canvas canvas = new Canvas(bitmap);
                            // Clears the new bitmap to fully transparent so areas outside the
                            // circle stay see-through after masking.
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            
                            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                            paint.setAntiAlias(true);
                            paint.setFilterBitmap(true);
                            paint.setDither(true);
                            
                            // Scratch bitmap in which the raw drawable is rendered first, so it
                            // can then be composited with the mask.
                            Bitmap iconBitmap = Bitmap.createBitmap(realIconSize, realIconSize, iconConfig);
                            Canvas iconCanvas = new Canvas(iconBitmap);
                            iconCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            // Stretches the drawable to fill the whole square, whatever its
                            // intrinsic size.
                            icon.setBounds(0, 0, realIconSize, realIconSize);
                            icon.draw(iconCanvas);
                            
                            // Mask bitmap: opaque inside the inscribed circle, transparent outside
                            // it.
                            Bitmap maskBitmap = Bitmap.createBitmap(realIconSize, realIconSize, iconConfig);
                            Canvas maskCanvas = new Canvas(maskBitmap);
                            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            maskPaint.setAntiAlias(true);
                            maskPaint.setColor(Color.WHITE);
                            float cx = realIconSize / 2f;
                            float cy = realIconSize / 2f;
                            float radius = realIconSize / 2f;
                            // White filled circle spanning the full square; for the DST_IN step
                            // only its alpha matters.
                            maskCanvas.drawCircle(cx, cy, radius, maskPaint);                            
                            canvas.drawBitmap(iconBitmap, 0, 0, paint);
                            Paint maskApplyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            // DST_IN keeps the icon already on the canvas only where the mask is
                            // opaque, scaled by the mask alpha, so the square corners become
                            // transparent and the anti-aliased circle edge stays soft. The icon
                            // must be drawn before the mask for this to work.
                            maskApplyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                            canvas.drawBitmap(maskBitmap, 0, 0, maskApplyPaint);
                            
                            // Clean up temporary bitmaps
                            iconBitmap.recycle();
                            // Only bitmap survives this block; the scratch bitmaps are freed
                            // immediately.
                            maskBitmap.recycle();
                        } catch (Exception e) {
                            Log.e("FolderWidgetR", "Error creating high quality icon", e);
                            // A drawing failure leaves this one slot transparent instead of
                            // aborting the whole widget update.
                            bitmap = null;
                        }
                        
                        if (bitmap != null) {
                            long bitmapMemory = bitmap.getByteCount();
                            totalMemoryUsed += bitmapMemory;
                            
                            // The cap is 16 × 1024 × 1024 = 16,777,216 bytes across this call's
                            // bitmaps. At 138 px per side each full-quality icon is 76,176 bytes,
                            // so nine of them come to about 0.7 MB, and even 256 px icons at
                            // 262,144 bytes each total about 2.4 MB.
                            if (totalMemoryUsed > 16 * 1024 * 1024) {
                                Log.w("FolderWidgetR", "Memory limit reached, optimizing remaining icons");

                                // Once the running total passes the cap, the current icon's
                                // full-quality bitmap is dropped and redrawn with a clip path
                                // instead of a mask bitmap.
                                bitmap.recycle();
                           
                                try {
                                    // Two bytes per pixel instead of four, so a 138 px icon takes
                                    // 138 × 138 × 2 = 38,088 bytes.
                                    bitmap = Bitmap.createBitmap(realIconSize, realIconSize, Bitmap.Config.ARGB_4444);
                                    Canvas canvas = new Canvas(bitmap);
                                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                    
                                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                    paint.setAntiAlias(true);
                                    paint.setFilterBitmap(true);
                                    
                                    Path circlePath = new Path();
                                    float cx = realIconSize / 2f;
                                    float cy = realIconSize / 2f;
                                    float radius = realIconSize / 2f;
                                    circlePath.addCircle(cx, cy, radius, Path.Direction.CW);
                                    // The circular clip limits where icon.draw paints, giving the
                                    // same round shape as above without extra bitmaps.
                                    canvas.clipPath(circlePath);
                                    
                                    icon.setBounds(0, 0, realIconSize, realIconSize);
                                    icon.draw(canvas);
                                } catch (Exception ex) {
                                    Log.e("FolderWidgetR", "Error creating optimized icon", ex);
                                    bitmap = null;
                                }
                                
                                if (bitmap != null) {
                                    // Swaps the full-quality byte count for the smaller one, e.g.
                                    // 76,176 replaced by 38,088, so the total reflects the bitmap
                                    // actually kept.
                                    totalMemoryUsed = totalMemoryUsed - bitmapMemory + bitmap.getByteCount();
                                }
                            }
                            
                            if (bitmap != null) {
                                views.setImageViewBitmap(iconViewId, bitmap);
                            } else {
                                // Sets a transparent resource rather than leaving the view
                                // untouched, so a stale icon from an earlier update does not
                                // remain.
                                views.setImageViewResource(iconViewId, android.R.color.transparent);
                            }
                        } else {
                            // Show empty space if no icon was created
                            views.setImageViewResource(iconViewId, android.R.color.transparent);
                        }
                    } else {
                        // Show empty space if no icon found
                        views.setImageViewResource(iconViewId, android.R.color.transparent);
                    }
                } else {
                    // Show empty space if no app info found
                    views.setImageViewResource(iconViewId, android.R.color.transparent);
                }
            } else {
                // Show empty space for unassigned slots
                views.setImageViewResource(iconViewId, android.R.color.transparent);
            }
            
            // Explicit broadcast back to this provider; onReceive reads the widget id and slot
            // index from these extras.
            Intent appIntent = new Intent(context, FolderWidgetR.class);
            appIntent.setAction("OPEN_APP");
            appIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            appIntent.putExtra("APP_POSITION", i);
            
            // Request code appWidgetId × 10 + i keeps each slot's PendingIntent distinct, e.g.
            // widget 7, slot 3 gives 73. Extras do not make PendingIntents different, so with
            // equal request codes FLAG_UPDATE_CURRENT would reuse one PendingIntent and overwrite
            // its slot index. Since i stays below 10, codes from different widgets do not collide.
            PendingIntent appPendingIntent = PendingIntent.getBroadcast(context, appWidgetId * 10 + i, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(iconViewId, appPendingIntent);
        }
        
        // Integer division floors to whole MiB, so any total under 1 MiB is logged as 0.
        Log.d("FolderWidgetR", "Total memory used: " + (totalMemoryUsed / 1024 / 1024) + " MB");        

        if (options != null) {
            // These reads have no default, so a missing option reads as 0.
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            int widgetSize;
            // Short widgets are sized from the width, capped by the preference: min height 120
            // with min width 300 and the defaults gives min(300, 200) = 200. Taller widgets use
            // the smaller side, so 300 × 180 gives 180.
            if (minHeight < widgetMinHeightThreshold) {
                // For widgets with height < threshold, use width but cap at max width for scaling
                widgetSize = Math.min(minWidth, widgetMaxWidthForScaling);
            } else {
                // For widgets with height >= threshold, use smaller dimension
                widgetSize = Math.min(minWidth, minHeight);
            }

            // Every size below scales from widgetSize. With widgetSize 200 the app slots are 200 /
            // 2.6 ≈ 76.9 dp, icon_1 to icon_8 are 50 dp with padding 6, and the settings icon is
            // 28 dp with padding 10.
            float paddingPercent = 0.05f;
            float padding = widgetSize * paddingPercent;
            float BTheight = widgetSize * 0.25f;
            float BTpadding = widgetSize * 0.03f;
 
            float iconHeight = widgetSize / 2.6f;
            // Layout size in dp for the nine app slots, set independently of the pixel size of the
            // bitmaps rendered earlier.
            views.setViewLayoutHeight(R.id.app_icon_1, iconHeight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.app_icon_1, iconHeight, TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutHeight(R.id.app_icon_1, iconHeight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.app_icon_1, iconHeight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.app_icon_2, iconHeight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.app_icon_2, iconHeight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.app_icon_3, iconHeight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.app_icon_3, iconHeight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.app_icon_4, iconHeight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.app_icon_4, iconHeight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.app_icon_5, iconHeight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.app_icon_5, iconHeight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.app_icon_6, iconHeight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.app_icon_6, iconHeight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.app_icon_7, iconHeight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.app_icon_7, iconHeight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.app_icon_8, iconHeight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.app_icon_8, iconHeight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.app_icon_9, iconHeight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.app_icon_9, iconHeight, TypedValue.COMPLEX_UNIT_DIP);

            // icon_1 to icon_8 are views separate from the app_icon_ slots and get the 25% size.
            views.setViewLayoutHeight(R.id.icon_1, BTheight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.icon_1, BTheight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.icon_2, BTheight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.icon_2, BTheight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.icon_3, BTheight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.icon_3, BTheight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.icon_4, BTheight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.icon_4, BTheight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.icon_5, BTheight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.icon_5, BTheight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.icon_6, BTheight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.icon_6, BTheight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.icon_7, BTheight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.icon_7, BTheight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.icon_8, BTheight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.icon_8, BTheight, TypedValue.COMPLEX_UNIT_DIP);

            float settingsIconSize = widgetSize * 0.14f;
            views.setViewLayoutHeight(R.id.settings_icon, settingsIconSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.settings_icon, settingsIconSize, TypedValue.COMPLEX_UNIT_DIP);

            // Truncated to an int for setViewPadding: 200 × 0.03 = 6.0 gives 6, and 190 × 0.03 =
            // 5.7 gives 5.
            int padInt = (int) BTpadding;
            views.setViewPadding(R.id.icon_1, padInt, padInt, padInt, padInt);
            views.setViewPadding(R.id.icon_2, padInt, padInt, padInt, padInt);
            views.setViewPadding(R.id.icon_3, padInt, padInt, padInt, padInt);
            views.setViewPadding(R.id.icon_4, padInt, padInt, padInt, padInt);
            views.setViewPadding(R.id.icon_5, padInt, padInt, padInt, padInt);
            views.setViewPadding(R.id.icon_6, padInt, padInt, padInt, padInt);
            views.setViewPadding(R.id.icon_7, padInt, padInt, padInt, padInt);
            views.setViewPadding(R.id.icon_8, padInt, padInt, padInt, padInt);

            // Five percent of widgetSize, truncated, so 190 gives 9.
            int settingsPadding = (int) padding;
            views.setViewPadding(R.id.settings_icon, settingsPadding, settingsPadding, settingsPadding, settingsPadding);
        }

        Intent settingsIntent = new Intent(context, AppSelectionActivityR.class);
        settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Activity and broadcast PendingIntents are kept apart by type, so this code cannot clash
        // with the slot codes. Using the widget id as the request code keeps each widget's
        // settings intent, with its own id extra, distinct.
        PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, appWidgetId, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Must come after the slot loop: it replaces the OPEN_APP broadcast that app_icon_9
        // received at i = 8, so the ninth slot opens the selection screen for this widget instead
        // of launching an app.
        views.setOnClickPendingIntent(R.id.app_icon_9, settingsPendingIntent);
        
        try {
            // Replaces everything the host currently shows for this widget; a failure is only
            // logged.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception e) {
            Log.e("FolderWidgetR", "Error updating widget: " + e.getMessage(), e);
        }
    }
    
    /**
     * Tries three lookups in a fixed order and returns the first drawable found. It first uses the
     * pack's appfilter mapping by exact component string, then resource names derived from
     * component and package, then looser name guesses. It returns null when the pack is empty,
     * "default" or not installed, or has none of these, and any exception inside is caught and
     * also yields null.
     */
    @SuppressLint("DiscouragedApi")
    public static Drawable loadIconFromPack(Context context, ResolveInfo appInfo, String iconPackPackage) {
        if (iconPackPackage.isEmpty() || iconPackPackage.equals("default")) {
            return null;
        }
        
        try {
            PackageManager pm = context.getPackageManager();
            
            try {
                // Serves only as an existence check; the returned info is discarded.
                pm.getPackageInfo(iconPackPackage, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("FolderWidgetR", "Icon pack not found: " + iconPackPackage);
                return null;
            }
            
            Resources iconPackResources;
            try {
                // Resources of the icon pack package, used for every drawable and XML lookup
                // below.
                iconPackResources = pm.getResourcesForApplication(iconPackPackage);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("FolderWidgetR", "Cannot get resources for icon pack: " + iconPackPackage);
                return null;
            }
            
            String appPackageName = appInfo.activityInfo.packageName;
            String appClassName = appInfo.activityInfo.name;
            String componentName;
            try {
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(appPackageName);
                if (launchIntent != null && launchIntent.getComponent() != null) {
                    // The launch intent may name a different activity than appInfo.
                    // ComponentName.toString() gives the form ComponentInfo{package/class}, and
                    // appfilter component attributes are compared against that exact string.
                    componentName = launchIntent.getComponent().toString();
                } else {
                    // Built from appInfo in the form {package/class}, e.g. {a.b/a.b.Main}.
                    componentName = "{" + appPackageName + "/" + appClassName + "}";
                }
            } catch (Exception e) {
                Log.e("FolderWidgetR", "Error getting component name", e);
                componentName = "{" + appPackageName + "/" + appClassName + "}";
            }
            
            Log.d("FolderWidgetR", "Looking for component: " + componentName);
            
            Drawable icon = null;
            
            try {
                String iconName = getAppFilterDrawable(iconPackResources, iconPackPackage, componentName);
                if (iconName != null) {
                    try {
                        // The appfilter value is a drawable name inside the pack; getIdentifier
                        // returns 0 when no such drawable exists, which falls through to the next
                        // lookup.
                        int iconResId = iconPackResources.getIdentifier(iconName, "drawable", iconPackPackage);
                        if (iconResId != 0) {
                            icon = iconPackResources.getDrawable(iconResId);
                            if (icon != null) {
                                Log.d("FolderWidgetR", "Found icon from appfilter: " + iconName);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("FolderWidgetR", "Error getting drawable: " + iconName, e);
                        icon = null;
                    }
                }
            } catch (Exception e) {
                Log.e("FolderWidgetR", "Error trying appfilter", e);
                icon = null;
            }
            
            if (icon != null) {
                return icon;
            }
            
            icon = loadDirectIcon(iconPackResources, iconPackPackage, componentName, appPackageName);
            if (icon != null) {
                return icon;
            }
            
            icon = loadAlternativeIcon(iconPackResources, iconPackPackage, appPackageName, appClassName);
            if (icon != null) {
                return icon;
            }
            
            Log.d("FolderWidgetR", "No icon found in pack " + iconPackPackage + " for " + appPackageName);
            return null;
            
        } catch (Exception e) {
            Log.e("FolderWidgetR", "Error accessing icon pack: " + iconPackPackage, e);
            return null;
        }
    }
    
    /**
     * Guesses drawable names from the component string and the package. For
     * ComponentInfo{a.b/a.b.Main} and package a.b, the candidates are a_b_a_b_main, a_b and a.b,
     * and the first that loads wins. A drawable that throws while loading is skipped silently, and
     * the next name is tried.
     */
    @SuppressLint("DiscouragedApi")
    public static Drawable loadDirectIcon(Resources iconPackResources, String iconPackPackage, String componentName, String appPackageName) {
        try {
            // Takes the text between the first '{' and the final character; with no '{' the index
            // becomes 0 and only the last character is cut off.
            String cleanComponentName = componentName.substring(componentName.indexOf('{') + 1, componentName.length() - 1); // Inside { }
            String[] possibleNames = {
                cleanComponentName.toLowerCase().replace(".", "_").replace("/", "_"),
                appPackageName.toLowerCase().replace(".", "_"),
                appPackageName.toLowerCase()
            };
            
            for (String iconName : possibleNames) {
                int iconResId = iconPackResources.getIdentifier(iconName, "drawable", iconPackPackage);
                if (iconResId != 0) {
                    try {
                        Drawable icon = iconPackResources.getDrawable(iconResId);
                        if (icon != null) {
                            Log.d("FolderWidgetR", "Found icon from direct mapping: " + iconName + " for " + appPackageName);
                            return icon;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            Log.e("FolderWidgetR", "Error trying direct mapping", e);
        }
        return null;
    }
    
    /**
     * Looser fallback: for package a.b.mail and class a.b.mail.Inbox it tries a.b.mail, a_b_mail,
     * inbox and mail, in that order. The first two keep their original case, and for a name
     * without a dot lastIndexOf returns -1, so substring keeps the whole name.
     */
    @SuppressLint("DiscouragedApi")
    public static Drawable loadAlternativeIcon(Resources iconPackResources, String iconPackPackage, String appPackageName, String appClassName) {
        try {
            String[] alternatives = {
                appPackageName,
                appPackageName.replace(".", "_"),
                appClassName.substring(appClassName.lastIndexOf('.') + 1).toLowerCase(), // Last part of class name
                appPackageName.substring(appPackageName.lastIndexOf('.') + 1).toLowerCase() // Last part of package
            };
            
            for (String alternative : alternatives) {
                int iconResId = iconPackResources.getIdentifier(alternative, "drawable", iconPackPackage);
                if (iconResId != 0) {
                    try {
                        Drawable icon = iconPackResources.getDrawable(iconResId);
                        if (icon != null) {
                            Log.d("FolderWidgetR", "Found icon from alternative format: " + alternative + " for " + appPackageName);
                            return icon;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            Log.e("FolderWidgetR", "Error trying alternative formats", e);
        }
        return null;
    }
    
    /**
     * Reads the appfilter mapping from the pack's res/xml first, and from assets/appfilter.xml
     * only if that resource is absent or reading it throws. When the resource exists and parses
     * without error, its result is returned even if null, and the assets copy is not consulted.
     */
    public static String getAppFilterDrawable(Resources iconPackResources, String iconPackPackage, String componentName) {
        try {
            int appfilterResId = iconPackResources.getIdentifier("appfilter", "xml", iconPackPackage);
            if (appfilterResId != 0) {
                try {
                    XmlResourceParser parser = iconPackResources.getXml(appfilterResId);
                    try {
                        return parseAppFilter(parser, componentName);
                    } finally {
                        // Closes the resource parser whether parsing returned or threw.
                        parser.close();
                    }
                } catch (Exception e) {
                    Log.e("FolderWidgetR", "Error reading appfilter from resources", e);
                }
            }
            
            // try-with-resources closes the asset stream; a missing file throws here and is
            // reported as null.
            try (InputStream inputStream = iconPackResources.getAssets().open("appfilter.xml")) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(inputStream, "UTF-8");
                
                return parseAppFilter(parser, componentName);
            } catch (Exception e) {
                Log.d("FolderWidgetR", "No appfilter.xml in assets for " + iconPackPackage);
                return null;
            }
        } catch (Exception e) {
            Log.e("FolderWidgetR", "Error reading appfilter.xml", e);
        }
        return null;
    }
    
    /**
     * Walks the parse events and returns the drawable attribute of the first item element whose
     * component attribute equals componentName exactly, case included. An item that matches but
     * has no drawable is passed over. Returns null at the end of the document or when the parser
     * cannot advance.
     */
    public static String parseAppFilter(XmlPullParser parser, String componentName) {
        int eventType;
        try {
            eventType = parser.getEventType();
        } catch (Exception e) {
            Log.e("FolderWidgetR", "Error parsing appfilter.xml", e);
            return null;
        }
            
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                try {
                    if (eventType == XmlPullParser.START_TAG) {
                        String tagName = parser.getName();
                        if (tagName != null && tagName.equals("item")) {
                            String componentAttr = null;
                            String drawableAttr = null;
                            
                            // If an attribute repeats within an item, its last occurrence wins; a
                            // failure reading one attribute skips only that attribute.
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                try {
                                    String attrName = parser.getAttributeName(i);
                                    String attrValue = parser.getAttributeValue(i);
                                    
                                    if (attrName != null && attrValue != null) {
                                        if (attrName.equals("component")) {
                                            componentAttr = attrValue;
                                        } else if (attrName.equals("drawable")) {
                                            drawableAttr = attrValue;
                                        }
                                    }
                                } catch (Exception e) {
                                    continue;
                                }
                            }
                            
                            if (componentAttr != null && componentAttr.equals(componentName)) {
                                if (drawableAttr != null) {
                                    Log.d("FolderWidgetR", "Found mapping: " + componentAttr + " -> " + drawableAttr);
                                    return drawableAttr;
                                }
                            }
                        }
                    }
                    eventType = parser.next();
                } catch (Exception e) {
                    // After an error handling an event, the parser still advances so one bad item
                    // does not end the scan. If advancing throws as well, the outer catch stops
                    // the loop, so a broken stream cannot loop forever.
                    eventType = parser.next();
                }
            } catch (Exception e) {
                break;
            }
        }
        return null;
    }
    
    /**
     * Reads the comma-separated package list for one widget, where list order is slot order. A
     * stored value "a.b,,c.d " gives [a.b, c.d], because empty pieces are skipped and the rest are
     * trimmed. A missing or empty value yields an empty list, never null.
     */
    public static ArrayList<String> getSelectedApps(Context context, int appWidgetId) {
        ArrayList<String> selectedApps = new ArrayList<>();
        android.content.SharedPreferences prefs = context.getSharedPreferences("FolderWidgetPrefs", Context.MODE_PRIVATE);
        
        String appsString = prefs.getString("selected_apps_" + appWidgetId, "");
        if (!appsString.isEmpty()) {
            String[] appsArray = appsString.split(",");
            for (String app : appsArray) {
                if (!app.isEmpty()) {
                    selectedApps.add(app.trim());
                }
            }
        }
        
        return selectedApps;
    }
}
