/*
 * Drives a home-screen widget that shows up to nine chosen apps as circular icons and launches the
 * one tapped. onUpdate and onAppWidgetOptionsChanged both lead into updateWidget. It reads the
 * per-widget app list and icon-pack choice from the FolderWidgetRoundedPrefs store, draws each
 * icon into a circle-masked bitmap, sizes the layout from the widget's reported minimum dimensions
 * and pushes the RemoteViews. Each icon slot carries a broadcast back to this provider with action
 * OPEN_APP and its slot index, and onReceive looks that index up in the same stored list.
 * Icon-pack lookup tries an appfilter.xml mapping first, then drawable names built from the
 * component string, then names built from the package and class.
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
import com.renroza.glass.widgets.activities.AppSelectionActivityRounded;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds no instance state: every method reads what it needs from the Context and from
 * SharedPreferences, so updateWidget and the lookup helpers are static and can be called without a
 * provider instance. The iconConfig constant sets the four-bytes-per-pixel format used for the
 * normal icon path.
 */
public class FolderWidgetRounded extends AppWidgetProvider {

    // Use higher quality bitmap configuration
    public static final Bitmap.Config iconConfig = Bitmap.Config.ARGB_8888;

    /**
     * Redraws every widget id the system passes in. It fetches each widget's current options so
     * the icon size and layout follow the widget's present size rather than a default. The service
     * helper is called before any widget is drawn.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Start the theme checker service if it's not running
        ServiceHelper.startServiceIfNotStarted(context, FolderWidgetRounded.class, ThemeCheckerService.class);

        for (int appWidgetId : appWidgetIds) {
            // Get widget options for proper sizing
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId, options);
        }
    }

    /**
     * Runs when the host reports a resize. The new options bundle is used directly, so icons and
     * layout are rebuilt at the new size without waiting for the next update.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                        int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Builds and publishes the full RemoteViews for one widget id. options may be null: icons then
     * use 48dp and the layout sizing block is skipped, so the XML sizes stay in place. The slot,
     * click and add-button wiring below runs after either layout branch.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {
        // Get widget dimensions from preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both thresholds are in dp, with 145 and 200 as fallbacks, and they only affect the
        // layout sizing near the end of this method.
        final int widgetMinHeightThreshold = prefs.getInt("widget_min_height_threshold", 145);
        final int widgetMaxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);

        RemoteViews views;
        // The boolean stored under the provider's own class name in default preferences decides
        // which layout is inflated; when the key is absent the value is false.
        boolean isLicenseActive = prefs.getBoolean("FolderWidgetRounded", false);

        if (!isLicenseActive) {
            // If license is not active, show buy_pro layout
            views = new RemoteViews(context.getPackageName(), R.layout.buy_pro);

            // Set click listener to open Play Store
            Intent buyIntent = new Intent(Intent.ACTION_VIEW);
            buyIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            // Request code 0 with an identical intent means every widget instance shares one store
            // PendingIntent. FLAG_IMMUTABLE stops the host from filling in or changing the intent.
            PendingIntent buyPendingIntent = PendingIntent.getActivity(context, 0, buyIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.txt_buy_full, buyPendingIntent);
        } else {
            // Normal widget flow continues if license is active
            int layoutId = R.layout.folder_app_widget_rounded;
            views = new RemoteViews(context.getPackageName(), layoutId);

            // Show or hide the background shade
            boolean improveVisibility = prefs.getBoolean("improve_visibility", false);

            // Visibility is set on every update in both directions, so changing the preference
            // takes effect on the next redraw.
            if (improveVisibility) {
                // Apply background shade to improve visibility
                views.setViewVisibility(R.id.icon_pack_background, View.VISIBLE);
            } else {
                // Hide the background shade
                views.setViewVisibility(R.id.icon_pack_background, View.GONE);
            }
        }

        // Get selected apps for this widget
        ArrayList<String> selectedApps = getSelectedApps(context, appWidgetId);

        // Get icon pack package name
        SharedPreferences defaultPrefs = context.getSharedPreferences("FolderWidgetRoundedPrefs", Context.MODE_PRIVATE);
        // The icon-pack choice is stored per widget id. The literal "default", which is also the
        // fallback when the key is unset, means no pack and skips loadIconFromPack entirely.
        String iconPackPackage = defaultPrefs.getString("icon_pack_" + appWidgetId, "default");

        // Get launchable activities
        PackageManager pm = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Only activities that declare MAIN with LAUNCHER are candidates. A stored package with no
        // launcher activity therefore finds no match below, and its slot is left transparent.
        List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);

        // Calculate appropriate icon size based on widget dimensions
        int iconSizeDp;
        if (options == null) {
            iconSizeDp = 48;  // Default fallback
        } else {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
            // The smaller side drives the size, so icons fit a narrow widget and a short widget
            // alike.
            int minDimension = Math.min(minWidth, minHeight);

            // Scale from 36dp at 80dp to 64dp at 200dp
            if (minDimension <= 80) {
                iconSizeDp = 36; // Minimum size at 80dp or smaller
            } else if (minDimension >= 200) {
                iconSizeDp = 64; // Maximum size at 200dp or larger
            } else {
                // Linear scaling between 80dp and 200dp
                float minThreshold = 80;
                float maxThreshold = 200;
                float scaleFactor = (minDimension - minThreshold) / (maxThreshold - minThreshold);
                // minDimension is promoted to float for the division, and the (int) cast then
                // truncates. At a 140dp minimum side, scaleFactor is (140-80)/120 = 0.5, giving 36
                // + 14 = 50dp. At 110dp it is 0.25, giving 36 + 7 = 43dp.
                iconSizeDp = 36 + (int)(scaleFactor * 28); // Scale from 36dp to 64dp
            }

            Log.d("FolderWidgetRounded", "Widget dimensions: " + minWidth + "x" + minHeight +
                    ", calculated icon size: " + iconSizeDp + "dp");
        }

        // Convert DP to pixels
        int iconSizePx = Math.round(iconSizeDp * context.getResources().getDisplayMetrics().density);

        Log.d("FolderWidgetRounded", "Widget " + appWidgetId + " using icon pack: " +
            iconPackPackage + ", icon size: " + iconSizeDp + "dp (" + iconSizePx + "px)");

        // Track total bitmap memory for this widget
        long totalMemoryUsed = 0;
        // The budget is counted in bytes from getByteCount of each finished icon. At 50dp and a
        // density of 2.75, iconSizePx is 137.5 rounded to 138, and an ARGB_8888 icon costs
        // 138*138*4 = 76,176 bytes, about 0.65MB for nine. With nine equal icons the limit is
        // crossed only once each side reaches 683 pixels.
        final long MAX_MEMORY_PER_WIDGET = 16 * 1024 * 1024; // 16MB per widget

        // Set up icons for each app with improved quality
        for (int i = 0; i < 9; i++) {
            // Slot views are looked up by name, app_icon_1 through app_icon_9, and getIdentifier
            // returns 0 for a name the package does not declare.
            int iconResourceId = context.getResources().getIdentifier("app_icon_" + (i+1), "id", context.getPackageName());
            // A slot is filled only when both the stored list and the launcher query have an entry
            // at this index. Otherwise it is cleared to transparent.
            if (i < selectedApps.size() && i < apps.size()) {
                String packageName = selectedApps.get(i);
                ResolveInfo targetApp = null;

                // Find matching app
                for (ResolveInfo app : apps) {
                    // When a package has several launcher activities, the first one in query order
                    // is used.
                    if (app.activityInfo.packageName.equals(packageName)) {
                        targetApp = app;
                        break;
                    }
                }

                if (targetApp != null) {
                    // Try to get icon from icon pack first, then fallback to default
                    Drawable appIcon = null;
                    // Any exception from the pack lookup is caught here and treated as no icon, so
                    // a failing pack falls back to the system icon instead of stopping the update.
                    if (iconPackPackage != null && !iconPackPackage.equals("default")) {
                        try {
                            appIcon = loadIconFromPack(context, targetApp, iconPackPackage);
                        } catch (Exception e) {
                            Log.e("FolderWidgetRounded", "Error loading icon from pack " + iconPackPackage +
                                " for " + targetApp.activityInfo.packageName + ", using default", e);
                            appIcon = null;
                        }
                        Log.d("FolderWidgetRounded", "Icon for " + targetApp.activityInfo.packageName +
                              " from pack " + iconPackPackage + ": " + (appIcon != null ? "found" : "not found"));
                    }

                    // Fallback to default icon if icon pack didn't have the icon
                    if (appIcon == null) {
                        // loadIcon gives the activity's own icon. This path also serves widgets
                        // whose pack setting is "default".
                        appIcon = targetApp.loadIcon(context.getPackageManager());
                        Log.d("FolderWidgetRounded", "Using default icon for " + targetApp.activityInfo.packageName);
                    }

                    // Use a higher quality bitmap creation technique
                    Bitmap iconBitmap = null;
                    if (appIcon != null) {
                        // Three bitmaps of the same size are used: the output, a copy of the raw
                        // icon, and a white circle mask. On success the two temporaries are
                        // recycled once they have been composited.
                        try {
                            // Create bitmap with higher quality settings using ARGB_8888
                            iconBitmap = Bitmap.createBitmap(iconSizePx, iconSizePx, iconConfig);
                            Canvas canvas = new Canvas(iconBitmap);
                            // CLEAR sets every pixel to zero alpha, so the corners outside the
                            // circle end up fully transparent.
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                            // Create high quality paint for main drawing
                            Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                            iconPaint.setAntiAlias(true);
                            iconPaint.setFilterBitmap(true);
                            iconPaint.setDither(true);

                            // Draw icon with better quality
                            Bitmap qualityIconBitmap = Bitmap.createBitmap(iconSizePx, iconSizePx, iconConfig);
                            Canvas iconCanvas = new Canvas(qualityIconBitmap);
                            iconCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            // setBounds stretches the drawable to the full square, so an icon that
                            // is not square is scaled to fill the square.
                            appIcon.setBounds(0, 0, iconSizePx, iconSizePx);
                            appIcon.draw(iconCanvas);

                            // Create rounded mask with better quality
                            Bitmap maskBitmap = Bitmap.createBitmap(iconSizePx, iconSizePx, iconConfig);
                            Canvas maskCanvas = new Canvas(maskBitmap);
                            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                            Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            maskPaint.setAntiAlias(true);
                            // Opaque white matters only for its alpha, because DST_IN ignores the
                            // colour of the mask.
                            maskPaint.setColor(0xFFFFFFFF);

                            // Circular mask filling the whole icon
                            float radius = iconSizePx / 2f;
                            // The centre and the radius are both half the side, so the circle
                            // touches all four edges. For 138 pixels that is a radius of 69 at
                            // (69, 69).
                            maskCanvas.drawCircle(radius, radius, radius, maskPaint);

                            // Apply mask with better quality
                            canvas.drawBitmap(qualityIconBitmap, 0, 0, iconPaint);
                            Paint maskingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            // DST_IN keeps the icon pixels already drawn only where the mask has
                            // alpha, scaled by that alpha. Everything outside the circle becomes
                            // transparent, and the anti-aliased mask edge softens the rim.
                            maskingPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                            canvas.drawBitmap(maskBitmap, 0, 0, maskingPaint);

                            // Clean up
                            qualityIconBitmap.recycle();
                            maskBitmap.recycle();
                        } catch (Exception e) {
                            // On any failure the slot falls through to the transparent image
                            // rather than showing a partly drawn bitmap.
                            Log.e("FolderWidgetRounded", "Error creating high quality icon", e);
                            iconBitmap = null;
                        }
                    }

                    // A null bitmap here means drawing failed or no icon was available, and the
                    // slot is cleared.
                    if (iconBitmap != null) {
                        // Memory management for all scenarios
                        long bitmapSize = iconBitmap.getByteCount();
                        // The running total includes this icon before the check, so the icon that
                        // crosses the limit is itself redrawn in the smaller format.
                        totalMemoryUsed += bitmapSize;

                        // If approaching memory limit, use smaller bitmap
                        if (totalMemoryUsed > MAX_MEMORY_PER_WIDGET) {
                            Log.w("FolderWidgetRounded", "Memory limit reached, optimizing remaining icons");
                            // The ARGB_8888 copy is released before its replacement is drawn.
                            iconBitmap.recycle();

                            // The fallback keeps the pixel size but uses ARGB_4444, two bytes per
                            // pixel, so a 138-pixel icon costs 38,088 bytes. It clips with a
                            // circular Path instead of a mask bitmap, so no temporary bitmaps are
                            // allocated.
                            if (appIcon != null) {
                                try {
                                    // Use same size but lower quality to save memory (ARGB_4444)
                                    iconBitmap = Bitmap.createBitmap(iconSizePx, iconSizePx, Bitmap.Config.ARGB_4444);
                                    Canvas canvas = new Canvas(iconBitmap);
                                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                    paint.setAntiAlias(true);
                                    paint.setFilterBitmap(true);

                                    // Clip to a circle and draw the icon
                                    Path path = new Path();
                                    float radius = iconSizePx / 2f;
                                    path.addCircle(radius, radius, radius, Path.Direction.CW);
                                    // The clip only limits drawing that comes after it, so it must
                                    // be set before the icon is drawn.
                                    canvas.clipPath(path);

                                    appIcon.setBounds(0, 0, iconSizePx, iconSizePx);
                                    appIcon.draw(canvas);
                                } catch (Exception e) {
                                    Log.e("FolderWidgetRounded", "Error creating optimized icon", e);
                                    iconBitmap = null;
                                }
                            } else {
                                iconBitmap = null;
                            }

                            // The total swaps the discarded 8888 size for the new bitmap's size.
                            // Each later icon is checked against this adjusted figure and can also
                            // take the fallback.
                            if (iconBitmap != null) {
                                // Update memory count with the new bitmap size
                                totalMemoryUsed = totalMemoryUsed - bitmapSize + iconBitmap.getByteCount();
                            }
                        }

                        if (iconBitmap != null) {
                            // RemoteViews carries the bitmap itself to the host, so its pixel size
                            // adds directly to the size of the update.
                            views.setImageViewBitmap(iconResourceId, iconBitmap);
                        } else {
                            views.setImageViewResource(iconResourceId, android.R.color.transparent);
                        }
                    } else {
                        views.setImageViewResource(iconResourceId, android.R.color.transparent);
                    }
                } else {
                    views.setImageViewResource(iconResourceId, android.R.color.transparent);
                }
            } else {
                views.setImageViewResource(iconResourceId, android.R.color.transparent);
            }

            // Set up click listener with unique request code to avoid intent filtering
            Intent clickIntent = new Intent(context, FolderWidgetRounded.class);
            clickIntent.setAction("OPEN_APP");
            // The key "appWidgetId" is the string value of AppWidgetManager.EXTRA_APPWIDGET_ID,
            // which is what onReceive reads.
            clickIntent.putExtra("appWidgetId", appWidgetId);
            clickIntent.putExtra("APP_POSITION", i);
            // Each slot needs its own PendingIntent. Intents that differ only in extras would
            // otherwise resolve to the same one and share the extras last written through
            // FLAG_UPDATE_CURRENT. With slots 0 to 8, appWidgetId*10 + i stays inside a block of
            // ten per widget: widget 7, slot 3 gives 73.
            PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, appWidgetId * 10 + i, clickIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(iconResourceId, clickPendingIntent);
        }

        // Integer division truncates, so anything under 1MB is logged as 0.
        Log.d("FolderWidgetRounded", "Total memory used: " + (totalMemoryUsed/1024/1024) + " MB");

        // Apply sizes and margins dynamically based on widget size
        if (options != null) {
            // getInt without a default returns 0 when the key is missing.
            int widgetWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int widgetHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            float paddingPercentage = 0.25f;
            float marginPercentage = 0.15f;
            float minWidth = widgetWidth;
            float minHeight = widgetHeight;

            // Low widgets are scaled by width, capped at the configured maximum
            if (minHeight < widgetMinHeightThreshold) {
                // With threshold 145 and cap 200, a 250 by 110 widget is below the threshold and
                // its side becomes min(250, 200) = 200, which is larger than its height. A 180 by
                // 180 widget takes min(180, 180) = 180.
                minHeight = Math.min(minWidth, widgetMaxWidthForScaling);
            } else {
                minHeight = Math.min(minWidth, minHeight);
            }
            float remainingHeight = minHeight;

            // The title view becomes a square whose side is the computed length, in dp.
            views.setViewLayoutHeight(R.id.widget_title, remainingHeight, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_title, remainingHeight, TypedValue.COMPLEX_UNIT_DIP);

            // Set dimensions for widget containers
            float minDimension = remainingHeight / 2.6f;
            // Each of the six containers gets side/2.6, about 76.9dp for a side of 200. add_img is
            // set to this size here and set again to the image size below, and the later call is
            // the one that stays.
            views.setViewLayoutHeight(R.id.img_1_layout, minDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.img_1_layout, minDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.img_2_layout, minDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.img_2_layout, minDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.img_3_layout, minDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.img_3_layout, minDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.img_4_layout, minDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.img_4_layout, minDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.img_5_layout, minDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.img_5_layout, minDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.img_6_layout, minDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.img_6_layout, minDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.add_img, minDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.add_img, minDimension, TypedValue.COMPLEX_UNIT_DIP);

            // Set dimensions for image views
            float minImageDimension = paddingPercentage * remainingHeight;
            // Icons take a quarter of the side, 50dp for 200, which fits inside the 76.9dp
            // containers.
            views.setViewLayoutHeight(R.id.img_1, minImageDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.img_1, minImageDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.img_2, minImageDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.img_2, minImageDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.img_3, minImageDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.img_3, minImageDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.img_4, minImageDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.img_4, minImageDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.img_5, minImageDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.img_5, minImageDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.img_6, minImageDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.img_6, minImageDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.add_img, minImageDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.add_img, minImageDimension, TypedValue.COMPLEX_UNIT_DIP);

            // Apply vertical margins to the corner containers
            float finalMarginPx = marginPercentage * remainingHeight;
            // Vertical margins are 15% of the side, 30dp for 200: top on containers 1 and 3 and
            // bottom on 4 and 6. Containers 2 and 5 get no margin.
            views.setViewLayoutMargin(R.id.img_1_layout, RemoteViews.MARGIN_TOP, finalMarginPx, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.img_3_layout, RemoteViews.MARGIN_TOP, finalMarginPx, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.img_4_layout, RemoteViews.MARGIN_BOTTOM, finalMarginPx, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.img_6_layout, RemoteViews.MARGIN_BOTTOM, finalMarginPx, TypedValue.COMPLEX_UNIT_DIP);

            // Apply horizontal margins to the corner containers
            float finalHorizontalMarginPx = remainingHeight * 0.045f;
            // Horizontal margins are 4.5% of the side, 9dp for 200: start on containers 1 and 4
            // and end on 3 and 6. Start and end follow the layout direction, so they swap sides in
            // right-to-left locales.
            views.setViewLayoutMargin(R.id.img_1_layout, RemoteViews.MARGIN_START, finalHorizontalMarginPx, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.img_4_layout, RemoteViews.MARGIN_START, finalHorizontalMarginPx, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.img_3_layout, RemoteViews.MARGIN_END, finalHorizontalMarginPx, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutMargin(R.id.img_6_layout, RemoteViews.MARGIN_END, finalHorizontalMarginPx, TypedValue.COMPLEX_UNIT_DIP);
        }

        // Set up add button to open app selection
        int addButtonId = R.id.add_img;
        Intent addIntent = new Intent(context, AppSelectionActivityRounded.class);
        addIntent.putExtra("appWidgetId", appWidgetId);
        // The request code is the widget id, so each widget's add button keeps its own
        // PendingIntent with its own appWidgetId extra.
        PendingIntent addPendingIntent = PendingIntent.getActivity(context, appWidgetId, addIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(addButtonId, addPendingIntent);

        // Do updates wrapped in try-catch to avoid crashes
        try {
            // The update is pushed once, after every slot and size action has been queued. A
            // failure is only logged, so the exception does not escape the provider.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception e) {
            Log.e("FolderWidgetRounded", "Error updating widget: " + e.getMessage(), e);
        }
    }

    /**
     * Calls super first so the standard update and resize broadcasts still reach onUpdate and the
     * other callbacks, then handles slot taps. The position indexes the stored list as it is now,
     * so if the list changed after the last redraw, a tap opens whatever package sits at that
     * index.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // Only broadcasts with the OPEN_APP action set on each slot's click intent are handled
        // here.
        if ("OPEN_APP".equals(intent.getAction())) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            int position = intent.getIntExtra("APP_POSITION", 0);

            // A missing widget id stops here, and a position past the end of the current list does
            // nothing.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                ArrayList<String> selectedApps = getSelectedApps(context, appWidgetId);
                if (position < selectedApps.size()) {
                    String packageName = selectedApps.get(position);
                    // getLaunchIntentForPackage returns null for a package with no launch intent,
                    // such as one uninstalled since it was saved, and that tap is ignored.
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                    if (launchIntent != null) {
                        // NEW_TASK is required because the receiver's Context is not an Activity.
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(launchIntent);
                    }
                }
            }
        }
    }

    /**
     * Reads the comma-separated package list stored per widget under selected_apps_<id>; its order
     * is kept and defines the slot positions. Empty pieces are dropped before trimming, so
     * "a.b,,c.d" gives two entries, while a piece of only spaces survives as an empty string. A
     * missing value gives an empty list, never null.
     */
    public static ArrayList<String> getSelectedApps(Context context, int appWidgetId) {
        ArrayList<String> selectedApps = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences("FolderWidgetRoundedPrefs", Context.MODE_PRIVATE);
        String savedApps = prefs.getString("selected_apps_" + appWidgetId, "");

        if (!savedApps.isEmpty()) {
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
     * Load icon from icon pack using the appfilter.xml mapping
     */
    public static Drawable loadIconFromPack(Context context, ResolveInfo appInfo, String iconPackPackage) {
        // Returns a drawable from the named pack for the app's launcher activity, or null when the
        // pack is unset, not installed, has no match or throws; callers treat null as "use the
        // system icon". Three lookups run in order and the first non-null result wins: the
        // appfilter mapping, names built from the component string, then names built from the
        // package and class.
        if (iconPackPackage.isEmpty() || iconPackPackage.equals("default")) {
            return null;
        }

        try {
            PackageManager pm = context.getPackageManager();

            // Check if icon pack is installed
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // which turns a missing pack into a null result.
                pm.getPackageInfo(iconPackPackage, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("FolderWidgetRounded", "Icon pack not found: " + iconPackPackage);
                return null;
            }

            // Get the icon pack's resources
            Resources iconPackRes;
            try {
                iconPackRes = pm.getResourcesForApplication(iconPackPackage);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("FolderWidgetRounded", "Cannot get resources for icon pack: " + iconPackPackage);
                return null;
            }

            // Get the original app component name
            String originalPackageName = appInfo.activityInfo.packageName;
            String originalClassName = appInfo.activityInfo.name;

            // Build the component name to look up in the icon pack
            String componentName;
            // ComponentName.toString() has the form ComponentInfo{package/class}, while the
            // fallback builds {package/class} without that prefix. The launch intent may name a
            // different activity than the ResolveInfo when a package has several launcher entries.
            // The appfilter match is exact string equality, so the pack's component attribute must
            // match this text exactly.
            try {
                // Prefer the component of the launch intent
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(originalPackageName);
                if (launchIntent != null && launchIntent.getComponent() != null) {
                    componentName = launchIntent.getComponent().toString();
                } else {
                    // Fallback to manual construction
                    componentName = "{" + originalPackageName + "/" + originalClassName + "}";
                }
            } catch (Exception e) {
                Log.e("FolderWidgetRounded", "Error getting component name", e);
                componentName = "{" + originalPackageName + "/" + originalClassName + "}";
            }

            Log.d("FolderWidgetRounded", "Looking for component: " + componentName);

            // Try to get the icon from appfilter
            Drawable iconDrawable = null;
            try {
                // First try to get the drawable from appfilter.xml
                String drawableName = findAppFilterIcon(iconPackRes, iconPackPackage, componentName);
                if (drawableName != null) {
                    try {
                        // Get the drawable resource
                        int resId = iconPackRes.getIdentifier(drawableName, "drawable", iconPackPackage);
                        if (resId != 0) {
                            iconDrawable = iconPackRes.getDrawable(resId);
                            if (iconDrawable != null) {
                                Log.d("FolderWidgetRounded", "Found icon from appfilter: " + drawableName);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("FolderWidgetRounded", "Error getting drawable: " + drawableName, e);
                        iconDrawable = null;
                    }
                }
            } catch (Exception e) {
                Log.e("FolderWidgetRounded", "Error trying appfilter", e);
                iconDrawable = null;
            }

            // If appfilter didn't work, try alternative approaches
            if (iconDrawable == null) {
                iconDrawable = loadDirectMappingIcon(iconPackRes, iconPackPackage, componentName, originalPackageName);
            }

            // If still no icon, try other formats
            if (iconDrawable == null) {
                iconDrawable = loadAlternativeFormatIcon(iconPackRes, iconPackPackage, originalPackageName, originalClassName);
            }

            if (iconDrawable == null) {
                Log.d("FolderWidgetRounded", "No icon found in pack " + iconPackPackage + " for " + originalPackageName);
            }

            return iconDrawable;

        } catch (Exception e) {
            Log.e("FolderWidgetRounded", "Error accessing icon pack: " + iconPackPackage, e);
        }

        return null;
    }

    /**
     * Find icon in appfilter.xml, read from the icon pack's resources or from its assets
     */
    public static String findAppFilterIcon(Resources iconPackRes, String iconPackPackage, String componentName) {
        // Only the first source found is read. When the pack has an xml resource named appfilter,
        // its result, match or null, is returned and assets are not read. The assets copy is tried
        // only when that resource is absent or reading it throws.
        try {
            // Method 1: Try to find appfilter.xml as a resource first
            int resId = iconPackRes.getIdentifier("appfilter", "xml", iconPackPackage);

            if (resId != 0) {
                try {
                    XmlResourceParser parser = iconPackRes.getXml(resId);
                    try {
                        return findDrawableInXml(parser, componentName);
                    } finally {
                        // The parser is closed in finally, even after an early return with a
                        // match.
                        parser.close();
                    }
                } catch (Exception e) {
                    Log.e("FolderWidgetRounded", "Error reading appfilter from resources", e);
                }
            }

            // Method 2: Try to read appfilter.xml from assets
            try (InputStream input = iconPackRes.getAssets().open("appfilter.xml")) {
                // Create XML parser from assets
                // The assets copy goes through a plain pull parser. Any failure to open or parse
                // it returns null.
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                // try-with-resources closes the asset stream on every exit, including a parse
                // failure.
                parser.setInput(input, "UTF-8");

                return findDrawableInXml(parser, componentName);
            } catch (Exception e) {
                Log.d("FolderWidgetRounded", "No appfilter.xml in assets for " + iconPackPackage);
                return null;
            }

        } catch (Exception e) {
            Log.e("FolderWidgetRounded", "Error reading appfilter.xml", e);
        }

        return null;
    }

    /**
     * Parse XML parser to find drawable mapping
     */
    public static String findDrawableInXml(XmlPullParser parser, String componentName) {
        // Scans the parser in a single pass for the first item tag whose component attribute
        // equals componentName exactly and that also has a drawable attribute, and returns that
        // drawable name. Other tags, and items missing either attribute, are passed over, so among
        // duplicates the first in document order wins. The parser is left where the scan stopped
        // and is not closed here.
        int eventType;
        try {
            eventType = parser.getEventType();
        } catch (Exception e) {
            Log.e("FolderWidgetRounded", "Error parsing appfilter.xml", e);
            return null;
        }
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                try {
                    if (eventType == XmlPullParser.START_TAG) {
                        String tagName = parser.getName();
                        if (tagName != null && tagName.equals("item")) {
                            String component = null;
                            String drawable = null;

                            // Read attributes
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
                                    // Continue to next attribute
                                }
                            }

                            // Check if this is our component
                            if (component != null && component.equals(componentName) && drawable != null) {
                                Log.d("FolderWidgetRounded", "Found mapping: " + component + " -> " + drawable);
                                return drawable;
                            }
                        }
                    }
                    // An error on the current element is handled by advancing once more. Only when
                    // next() itself throws does the outer catch end the scan, which then returns
                    // null.
                    eventType = parser.next();
                } catch (Exception e) {
                    // Skip this element and continue to next
                    eventType = parser.next();
                }
            } catch (Exception e) {
                // Parser cannot advance any further
                break;
            }
        }

        return null;
    }

    /**
     * Try alternative icon loading methods
     */
    public static Drawable loadAlternativeFormatIcon(Resources iconPackRes, String iconPackPackage,
                                                     String packageName, String className) {
        // Tries four drawable names in order and returns the first that resolves and loads. For
        // package com.example.mail with class com.example.mail.MainActivity the candidates are
        // com.example.mail, com_example_mail, mainactivity and mail. With no dot in a name,
        // lastIndexOf gives -1 and substring(0) keeps the whole string.
        try {
            // Try different naming formats
            String[] possibleNames = {
                packageName,                    // package name as is
                packageName.replace(".", "_"),  // dots replaced by underscores
                className.substring(className.lastIndexOf('.') + 1).toLowerCase(), // just class name
                packageName.substring(packageName.lastIndexOf('.') + 1).toLowerCase() // just package suffix
            };

            for (String name : possibleNames) {
                // A lookup that returns 0, or a load that throws, simply moves on to the next
                // name.
                int testResId = iconPackRes.getIdentifier(name, "drawable", iconPackPackage);
                if (testResId != 0) {
                    try {
                        Drawable testDrawable = iconPackRes.getDrawable(testResId);
                        if (testDrawable != null) {
                            Log.d("FolderWidgetRounded", "Found icon from alternative format: " + name + " for " + packageName);
                            return testDrawable;
                        }
                    } catch (Exception e) {
                        // Continue trying other names
                    }
                }
            }
        } catch (Exception e) {
            Log.e("FolderWidgetRounded", "Error trying alternative formats", e);
        }

        return null;
    }

    /**
     * Try direct drawable mapping as fallback
     */
    public static Drawable loadDirectMappingIcon(Resources iconPackRes, String iconPackPackage,
                                                 String componentName, String packageName) {
        // Builds three names from the component string and the package. For
        // ComponentInfo{com.example.mail/com.example.mail.MainActivity}, the first is the text
        // between the brace and the last character, lowercased with dots and the slash turned into
        // underscores: com_example_mail_com_example_mail_mainactivity. The other two are
        // com_example_mail and com.example.mail. Without a '{', indexOf gives -1, the start
        // becomes 0, and only the final character is cut.
        try {
            // Drawable names built from the component name (without { }) and from the package name
            String[] possibleNames = {
                componentName.substring(componentName.indexOf('{') + 1, componentName.length() - 1).toLowerCase().replace(".", "_").replace("/", "_"),
                packageName.toLowerCase().replace(".", "_"),
                packageName.toLowerCase()
            };

            // A name whose lookup or load fails moves on to the next candidate. Only an exception
            // while building the names, such as substring on an empty component string, reaches
            // the outer catch and returns null.
            for (String drawableName : possibleNames) {
                int resId = iconPackRes.getIdentifier(drawableName, "drawable", iconPackPackage);
                if (resId != 0) {
                    try {
                        Drawable directDrawable = iconPackRes.getDrawable(resId);
                        if (directDrawable != null) {
                            Log.d("FolderWidgetRounded", "Found icon from direct mapping: " + drawableName + " for " + packageName);
                            return directDrawable;
                        }
                    } catch (Exception e) {
                        // Continue trying other names
                    }
                }
            }
        } catch (Exception e) {
            Log.e("FolderWidgetRounded", "Error trying direct mapping", e);
        }

        return null;
    }
}
