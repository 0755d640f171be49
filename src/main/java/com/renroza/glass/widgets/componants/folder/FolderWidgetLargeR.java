/*
 * Renders a home-screen widget of up to 17 app slots, each showing an icon cropped to a circle,
 * and launches the chosen app when a slot is tapped. The update and resize callbacks both lead to
 * refreshWidget. It reads the widget's saved package list and icon-pack choice from the
 * FolderWidgetPrefs preferences, draws the bitmaps and size adjustments into one RemoteViews, and
 * pushes that to the host. Each slot's tap sends an OPEN_APP broadcast back to this provider with
 * the widget id and slot index, and onReceive looks the package up in the same saved list at tap
 * time. When an icon pack is chosen, its appfilter mapping is tried first, then guessed drawable
 * names, and then the app's own launcher icon.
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
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.activities.AppSelectionActivityLargeR;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Besides the callbacks, everything is public static and the only fields are constants. Other code
 * can therefore call refreshWidget or the icon-pack lookups directly with a Context.
 */
public class FolderWidgetLargeR extends AppWidgetProvider {

    private static final String TAG = "FolderWidgetLargeR";
    /**
     * Config for full-quality icon bitmaps at 4 bytes per pixel. The memory fallback in
     * refreshWidget switches to ARGB_4444 at 2 bytes per pixel.
     */
    public static final Bitmap.Config ICON_CONFIG = Bitmap.Config.ARGB_8888;

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Runs on every update before the per-widget loop, asking ServiceHelper to start
        // ThemeCheckerService on behalf of this provider class.
        ServiceHelper.startServiceIfNotStarted(context, FolderWidgetLargeR.class, ThemeCheckerService.class);

        // Each id is rendered with its current host options, so icon size and layout scaling match
        // the widget's present size. An empty array does nothing beyond the service start.
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            refreshWidget(context, appWidgetManager, appWidgetId, options);
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        // Called when the widget is resized. newOptions carries the new min width and height, so a
        // full re-render recomputes icon size, container sizes and padding.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        refreshWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // super routes the standard widget actions to onUpdate and the other callbacks and ignores
        // other actions. The OPEN_APP branch below therefore handles only the taps sent by the
        // slot PendingIntents.
        super.onReceive(context, intent);

        String action = intent.getAction();
        if ("OPEN_APP".equals(action)) {
            // A missing id reads as 0, which the check below treats as no widget. A missing
            // position reads as 0, the first slot.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            int position = intent.getIntExtra("APP_POSITION", 0);

            if (appWidgetId != 0) {
                // The list is read again at tap time rather than carried in the intent. A tap
                // therefore opens whatever package is saved at that index now, even if the list
                // changed since the last render.
                ArrayList<String> selectedApps = getSelectedApps(context, appWidgetId);

                // Positions past the end of the list do nothing. For example, with 3 apps saved, a
                // tap on slot 5 (position 4) is ignored.
                if (position < selectedApps.size()) {
                    String packageName = selectedApps.get(position);
                    // A package with no launch intent, such as one that is no longer installed,
                    // gives null and the tap is ignored.
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                    if (launchIntent != null) {
                        // NEW_TASK is required because the activity is started from a receiver
                        // Context rather than an Activity.
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(launchIntent);
                    }
                }
            }
        }
    }

    /**
     * Builds the whole RemoteViews for one widget and pushes it with updateAppWidget. Nothing is
     * cached between calls, so each call redraws all 17 slots from the saved preferences and the
     * current launcher app list. options may be null; icons then use a fixed 48dp and the size
     * adjustments near the end are skipped.
     */
    public static void refreshWidget(Context context, AppWidgetManager appWidgetManager,
                               int appWidgetId, Bundle options) {
        RemoteViews views;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // These two values come from the default preferences, with fallbacks of 145 and 200. They
        // are used only in the layout scaling block near the end.
        int minHeightThreshold = prefs.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);
        // The FolderWidgetLargeR flag in the default preferences picks the layout. While it is
        // false, the widget shows layout_premium, whose clickable container opens the store
        // details page for this app's own package. The slot icons and intents below are still
        // applied to that RemoteViews.
        if (!prefs.getBoolean("FolderWidgetLargeR", false)) {
            views = new RemoteViews(context.getPackageName(), R.layout.layout_premium);
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=" + context.getPackageName()));
            // The platform requires an explicit mutability flag on PendingIntents for recent API
            // levels. Request code 0 is shared by every widget, which works because the store
            // intent is identical for all of them.
            PendingIntent playStorePendingIntent = PendingIntent.getActivity(context, 0, playStoreIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_container_clickable, playStorePendingIntent);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_folder_layout_large_r);

            // improve_visibility toggles the showBackground view. GONE is used rather than
            // INVISIBLE, so the view takes no space when it is off.
            if (prefs.getBoolean("improve_visibility", false)) {
                views.setViewVisibility(R.id.showBackground, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.showBackground, View.GONE);
            }
        }

        ArrayList<String> selectedApps = getSelectedApps(context, appWidgetId);
        // The icon pack is chosen per widget under the key icon_pack_ followed by the widget id.
        // An absent key gives "default", meaning the apps' own icons.
        String selectedIconPack = context.getSharedPreferences("FolderWidgetPrefs", Context.MODE_PRIVATE)
                .getString("icon_pack_" + appWidgetId, "default");
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Only activities in the launcher category are listed. A saved package with no launcher
        // entry finds no ResolveInfo below, and its slot stays blank.
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);

        int iconSize;
        if (options == null) {
            // With no options, a fixed 48dp is used. The layout scaling block near the end is
            // skipped as well.
            iconSize = 48;

        } else {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);

            int minDimension = Math.min(minWidth, minHeight);

            // Icon size in dp scales linearly from 36, when the smaller side is 80dp or less, up
            // to 64, when it is 200dp or more. For example, a 250x140 widget has minDimension 140,
            // giving 36 + (60 / 120 * 28) = 36 + 14 = 50dp.
            if (minDimension <= 80) {
                iconSize = 36;
            } else if (minDimension >= 200) {
                iconSize = 64;
            } else {
                iconSize = 36 + (int)((minDimension - 80) / 120.0f * 28);
            }

            Log.d(TAG, "Widget dimensions: " + minWidth + "x" + minHeight + ", calculated icon size: " + iconSize + "dp");
        }

        // Converted to pixels using the screen density: 50dp at density 2.75 is 137.5, which
        // rounds to 138px. Every bitmap below is a square of this size.
        int iconSizePx = Math.round(iconSize * context.getResources().getDisplayMetrics().density);
        Log.d(TAG, "Widget " + appWidgetId + " using icon pack: " + selectedIconPack + ", icon size: " + iconSize + "dp (" + iconSizePx + "px)");

        // Running total of bytes in the icon bitmaps given to the RemoteViews, checked against a
        // 16 MB cap. At 64dp and density 3, each ARGB_8888 icon is 192 * 192 * 4 = 147,456 bytes,
        // so 17 icons come to about 2.4 MB.
        long totalMemory = 0;

        // The views app_icon_1 to app_icon_17 are resolved by name at runtime. Every slot gets an
        // image and a click intent on each pass, so slots beyond the saved list are reset to
        // transparent rather than keeping an old icon.
        for (int i = 0; i < 17; i++) {
            String viewIdName = "app_icon_" + (i + 1);
            int viewId = context.getResources().getIdentifier(viewIdName, "id", context.getPackageName());

            // Slot i shows the i-th saved package, and the same index is sent as APP_POSITION so
            // that onReceive opens the matching entry. The condition also requires i to be below
            // the number of launcher activities found.
            if (i < selectedApps.size() && i < apps.size()) {
                String packageName = selectedApps.get(i);

                ResolveInfo appInfo = null;
                // A linear search for the first launcher activity of the package. An app with
                // several launcher activities uses whichever one the PackageManager listed first.
                for (ResolveInfo app : apps) {
                    if (app.activityInfo.packageName.equals(packageName)) {
                        appInfo = app;
                        break;
                    }
                }

                if (appInfo != null) {
                    Drawable customIcon = null;
                    // A failed or empty pack lookup leaves customIcon null, and the app's own icon
                    // is used instead.
                    if (selectedIconPack != null && !selectedIconPack.equals("default")) {
                        try {
                            customIcon = loadIconFromPack(context, appInfo, selectedIconPack);
                        } catch (Exception e) {
                            Log.e(TAG, "Error loading icon from pack " + selectedIconPack
                                    + " for " + appInfo.activityInfo.packageName + ", using default", e);
                        }

                        Log.d(TAG, "Icon for "
                                + appInfo.activityInfo.packageName
                                + " from pack " + selectedIconPack
                                + ": " + (customIcon != null ? "found" : "not found"));
                    }

                    if (customIcon == null) {
                        // loadIcon returns a default icon when the activity has none, so
                        // customIcon is normally non-null after this.
                        customIcon = appInfo.loadIcon(context.getPackageManager());
                        Log.d(TAG, "Using default icon for " + appInfo.activityInfo.packageName);
                    }

                    // Draw the icon, then keep only the part inside a circular mask
                    Bitmap roundedIcon = null;
                    if (customIcon != null) {
                        try {
                            // Three bitmaps of the same size are used: the result, the icon drawn
                            // alone, and a white circle as the mask. The drawable is bounded to
                            // the full square, so a non-square icon is stretched to fit before
                            // cropping.
                            roundedIcon = Bitmap.createBitmap(iconSizePx, iconSizePx, ICON_CONFIG);
                            Canvas canvas = new Canvas(roundedIcon);
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                            paint.setAntiAlias(true);
                            paint.setFilterBitmap(true);
                            paint.setDither(true);

                            Bitmap iconBitmap = Bitmap.createBitmap(iconSizePx, iconSizePx, ICON_CONFIG);
                            Canvas iconCanvas = new Canvas(iconBitmap);
                            iconCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            customIcon.setBounds(0, 0, iconSizePx, iconSizePx);
                            customIcon.draw(iconCanvas);

                            Bitmap maskBitmap = Bitmap.createBitmap(iconSizePx, iconSizePx, ICON_CONFIG);
                            Canvas maskCanvas = new Canvas(maskBitmap);
                            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            maskPaint.setAntiAlias(true);
                            maskPaint.setColor(0xFFFFFFFF);
                            maskCanvas.drawCircle(iconSizePx/2f, iconSizePx/2f, iconSizePx/2f, maskPaint);

                            // The order matters. The icon must be on the canvas first, because
                            // DST_IN keeps existing pixels only where the mask drawn next is
                            // opaque. Everything outside the circle becomes transparent, and the
                            // anti-aliased edge of the circle leaves partly transparent pixels.
                            canvas.drawBitmap(iconBitmap, 0, 0, paint);

                            Paint xfermodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            xfermodePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                            canvas.drawBitmap(maskBitmap, 0, 0, xfermodePaint);

                            // The two temporary bitmaps are freed at once. roundedIcon itself is
                            // not recycled here, because it is passed to the RemoteViews below.
                            iconBitmap.recycle();
                            maskBitmap.recycle();
                        } catch (Exception e) {
                            Log.e(TAG, "Error creating high quality icon", e);
                            roundedIcon = null;
                        }
                    }

                    if (roundedIcon != null) {
                        long iconMemory = roundedIcon.getByteCount();
                        totalMemory += iconMemory;

                        // Above 16 MB, redraw the icon in a cheaper ARGB_4444 bitmap
                        if (totalMemory > (16 * 1024 * 1024)) {
                            Log.w(TAG, "Memory limit reached, optimizing remaining icons");
                            // The ARGB_8888 bitmap is recycled before its replacement is made. Its
                            // byte count is swapped for the replacement's only if the redraw
                            // succeeds. The cap is checked against the running total, so later
                            // icons can take this path too.
                            roundedIcon.recycle();

                            if (customIcon != null) {
                                try {
                                    roundedIcon = Bitmap.createBitmap(iconSizePx, iconSizePx, Bitmap.Config.ARGB_4444);
                                    Canvas canvas = new Canvas(roundedIcon);
                                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                    paint.setAntiAlias(true);
                                    paint.setFilterBitmap(true);

                                    // Here the circle comes from clipping the canvas before
                                    // drawing, rather than from a mask. This needs only one
                                    // bitmap, at half the bytes per pixel: at 192px that is 73,728
                                    // bytes instead of 147,456.
                                    Path path = new Path();
                                    float radius = iconSizePx / 2f;
                                    path.addCircle(radius, radius, radius, Path.Direction.CW);
                                    canvas.clipPath(path);

                                    customIcon.setBounds(0, 0, iconSizePx, iconSizePx);
                                    customIcon.draw(canvas);
                                } catch (Exception e) {
                                    Log.e(TAG, "Error creating optimized icon", e);
                                    roundedIcon = null;
                                }
                            } else {
                                roundedIcon = null;
                            }

                            if (roundedIcon != null) {
                                // Replaces this icon's ARGB_8888 size in the total with the
                                // smaller size, so the total tracks the bitmaps actually set on
                                // the views.
                                totalMemory = totalMemory - iconMemory + roundedIcon.getByteCount();
                            }
                        }

                        if (roundedIcon != null) {
                            views.setImageViewBitmap(viewId, roundedIcon);
                        } else {
                            views.setImageViewResource(viewId, android.R.color.transparent);
                        }
                    } else {
                        views.setImageViewResource(viewId, android.R.color.transparent);
                    }
                } else {
                    views.setImageViewResource(viewId, android.R.color.transparent);
                }
            } else {
                views.setImageViewResource(viewId, android.R.color.transparent);
            }

            // An explicit component intent, so the broadcast is delivered only to this provider's
            // onReceive.
            Intent appIntent = new Intent(context, FolderWidgetLargeR.class);
            appIntent.setAction("OPEN_APP");
            appIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            appIntent.putExtra("APP_POSITION", i);
            // Extras do not make PendingIntents distinct, so each slot needs its own request code.
            // Otherwise FLAG_UPDATE_CURRENT would overwrite the APP_POSITION of earlier slots and
            // every tap would open the same app. Widget 3, slot 5 gets code 305.
            PendingIntent appPendingIntent = PendingIntent.getBroadcast(context,
                    appWidgetId * 100 + i, appIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(viewId, appPendingIntent);
        }

        // Integer division, so any total under 1 MB is logged as 0 MB.
        Log.d(TAG, "Total memory used: " + (totalMemory / 1024 / 1024) + " MB");

        // Sizes here are in dp, derived from the host's min width and height, and are separate
        // from the pixel icon size above. When the widget is shorter than the height threshold,
        // its height is ignored and its width, capped at maxWidthForScaling, drives the scale.
        // With the defaults, a 300x100 widget gives min(300, 200) = 200: containers of 50dp,
        // padding 4, a 28dp next button and padding 10. A 180x180 widget uses 180 instead.
        if (options != null) {
            // With no default given, a missing key reads as 0, which makes every size and padding
            // below 0.
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            float minDimension;
            if (minHeight < minHeightThreshold) {
                minDimension = Math.min(minWidth, maxWidthForScaling);
            } else {
                minDimension = Math.min(minWidth, minHeight);
            }

            // 2% of minDimension becomes the container padding and 5% the padding of next_button
            // and top_right_quadrant. Both are cut to whole numbers below, so a minDimension of
            // 190 gives 3 and 9.
            float dynamicPadding = minDimension * 0.02f;
            float bottomMargin = minDimension * 0.05f;

            float iconDimension = minDimension * 0.25f;

            // All 17 icon containers, plus one more view given by a raw id, get the same square
            // size: a quarter of minDimension.
            views.setViewLayoutHeight(R.id.widget_container_1, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_container_1, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_container_2, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_container_2, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_container_3, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_container_3, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_container_4, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_container_4, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_container_5, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_container_5, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_container_6, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_container_6, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_container_7, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_container_7, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_container_8, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_container_8, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_container_9, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_container_9, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_container_10, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_container_10, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_container_11, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_container_11, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_container_12, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_container_12, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_container_13, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_container_13, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_container_14, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_container_14, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_container_15, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_container_15, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_container_16, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_container_16, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.widget_container_17, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.widget_container_17, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(2131362292, iconDimension, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(2131362292, iconDimension, TypedValue.COMPLEX_UNIT_DIP);

            float arrowSize = minDimension * 0.14f;
            views.setViewLayoutHeight(R.id.next_button, arrowSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.next_button, arrowSize, TypedValue.COMPLEX_UNIT_DIP);

            // setViewPadding takes pixel values, so these numbers, computed from dp sizes, are
            // applied as raw pixels.
            int pad = (int) dynamicPadding;
            views.setViewPadding(R.id.widget_container_1, pad, pad, pad, pad);
            views.setViewPadding(R.id.widget_container_2, pad, pad, pad, pad);
            views.setViewPadding(R.id.widget_container_3, pad, pad, pad, pad);
            views.setViewPadding(R.id.widget_container_4, pad, pad, pad, pad);
            views.setViewPadding(R.id.widget_container_5, pad, pad, pad, pad);
            views.setViewPadding(R.id.widget_container_6, pad, pad, pad, pad);
            views.setViewPadding(R.id.widget_container_7, pad, pad, pad, pad);
            views.setViewPadding(R.id.widget_container_8, pad, pad, pad, pad);
            views.setViewPadding(R.id.widget_container_9, pad, pad, pad, pad);
            views.setViewPadding(R.id.widget_container_10, pad, pad, pad, pad);
            views.setViewPadding(R.id.widget_container_11, pad, pad, pad, pad);
            views.setViewPadding(R.id.widget_container_12, pad, pad, pad, pad);
            views.setViewPadding(R.id.widget_container_13, pad, pad, pad, pad);
            views.setViewPadding(R.id.widget_container_14, pad, pad, pad, pad);
            views.setViewPadding(R.id.widget_container_15, pad, pad, pad, pad);
            views.setViewPadding(R.id.widget_container_16, pad, pad, pad, pad);
            views.setViewPadding(R.id.widget_container_17, pad, pad, pad, pad);

            pad = (int) bottomMargin;
            views.setViewPadding(R.id.next_button, pad, pad, pad, pad);
            views.setViewPadding(R.id.top_right_quadrant, pad, pad, pad, pad);
        }

        // The next button opens AppSelectionActivityLargeR for this widget. The request code is
        // the widget id, so each widget keeps its own PendingIntent. With one shared code,
        // FLAG_UPDATE_CURRENT would rewrite the id extra, and every widget's button would open the
        // selection for the last widget rendered.
        Intent selectionIntent = new Intent(context, AppSelectionActivityLargeR.class);
        selectionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent selectionPendingIntent = PendingIntent.getActivity(context, appWidgetId,
                selectionIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.next_button, selectionPendingIntent);

        try {
            // A failed update is logged and not rethrown, so an exception from the host call does
            // not escape the update callback.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception e) {
            Log.e(TAG, "Error updating widget: " + e.getMessage(), e);
        }
    }

    /**
     * Looks up a themed icon for one launcher activity in the icon pack whose package is given by
     * packageName. It tries the pack's appfilter mapping first, then drawables named after the
     * component or the package, then names built from the package and the class. It returns null
     * when the name is empty or "default", the pack is not installed, or nothing matches.
     * Exceptions inside are caught and logged, so callers get null instead.
     */
    public static Drawable loadIconFromPack(Context context, ResolveInfo appInfo, String packageName) {
        if (packageName.isEmpty() || packageName.equals("default")) {
            return null;
        }

        try {
            PackageManager pm = context.getPackageManager();

            try {
                // Confirms the pack is installed before asking for its resources, so a missing
                // pack is logged with its own message.
                pm.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Icon pack not found: " + packageName);
                return null;
            }

            Resources iconPackRes;
            try {
                iconPackRes = pm.getResourcesForApplication(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Cannot get resources for icon pack: " + packageName);
                return null;
            }
            String originalPackageName = appInfo.activityInfo.packageName;
            String className = appInfo.activityInfo.name;
            Drawable result = null;

            String componentName;
            try {
                // appfilter keys are matched against this value as exact strings.
                // ComponentName.toString gives the form ComponentInfo{package/class}. The fallback
                // uses the resolved activity with braces only, {package/class}, which matches only
                // entries written in that form.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(originalPackageName);
                if (launchIntent != null && launchIntent.getComponent() != null) {
                    componentName = launchIntent.getComponent().toString();
                } else {
                    componentName = "{" + originalPackageName + "/" + className + "}";
                }
            } catch (Exception e) {
                Log.e(TAG, "Error getting component name", e);
                componentName = "{" + originalPackageName + "/" + className + "}";
            }
            Log.d(TAG, "Looking for component: " + componentName);

            try {
                String drawable = getAppFilterDrawable(iconPackRes, packageName, componentName);
                if (drawable != null) {
                    try {
                        // The mapping names a drawable in the pack. getIdentifier returns 0 when
                        // no such drawable exists, and the name-based lookups below are then
                        // tried.
                        int resId = iconPackRes.getIdentifier(drawable, "drawable", packageName);
                        if (resId != 0) {
                            result = iconPackRes.getDrawable(resId);
                            if (result != null) {
                                Log.d(TAG, "Found icon from appfilter: " + drawable);
                                return result;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error getting drawable: " + drawable, e);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error trying appfilter", e);
            }

            // Reached when appfilter had no match or its drawable could not be loaded.
            result = findDirectDrawable(iconPackRes, packageName, componentName, originalPackageName);
            if (result != null) {
                return result;
            }

            // Watch the argument order: findAlternativeDrawable's third parameter, called
            // componentName there, receives the app's package name here.
            result = findAlternativeDrawable(iconPackRes, packageName, originalPackageName, className);
            if (result != null) {
                return result;
            }

            Log.d(TAG, "No icon found in pack " + packageName + " for " + originalPackageName);
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error accessing icon pack: " + packageName, e);
            return null;
        }
    }

    /**
     * Finds the drawable name mapped to componentName, first from the pack's xml resource named
     * appfilter, then from assets/appfilter.xml. When the xml resource exists and parses, its
     * result is returned even if it is null. The assets copy is therefore read only when there is
     * no such resource or reading it threw.
     */
    public static String getAppFilterDrawable(Resources res, String packageName, String componentName) {
        try {
            int appFilterResId = res.getIdentifier("appfilter", "xml", packageName);
            XmlPullParser parser;
            if (appFilterResId != 0) {
                try {
                    XmlResourceParser resParser = res.getXml(appFilterResId);
                    parser = resParser;
                    try {
                        return parseAppFilter(parser, componentName);
                    } finally {
                        // close is in finally, so the resource parser is released whether parsing
                        // returns or throws.
                        resParser.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error reading appfilter from resources", e);
                }
            }

            // try-with-resources closes the asset stream. A missing asset throws; that is logged
            // at debug level rather than as an error, and the method returns null.
            try (InputStream inputStream = res.getAssets().open("appfilter.xml")) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                parser = factory.newPullParser();
                parser.setInput(inputStream, "UTF-8");
                return parseAppFilter(parser, componentName);
            } catch (Exception e) {
                Log.d(TAG, "No appfilter.xml in assets for " + packageName);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading appfilter.xml", e);
        }
        return null;
    }

    /**
     * Walks the pull parser from its current event to the end of the document. It returns the
     * drawable of the first item element whose component attribute equals componentName exactly,
     * with case counted. Items missing either attribute are skipped; no match, or an unrecoverable
     * parse error, gives null.
     */
    public static String parseAppFilter(XmlPullParser parser, String componentName) {
        int eventType;
        try {
            eventType = parser.getEventType();
        } catch (Exception e) {
            Log.e(TAG, "Error parsing appfilter.xml", e);
            return null;
        }
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                // There are two levels of try. A failure while handling an event is handled by
                // advancing with next(). If next() itself fails, the outer catch stops the walk,
                // so a broken document ends the loop instead of repeating the same event forever.
                try {
                    if (eventType == XmlPullParser.START_TAG) {
                        String tagName = parser.getName();
                        if (tagName != null && tagName.equals("item")) {
                            String comp = null;
                            String drawable = null;

                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                try {
                                    String attrName = parser.getAttributeName(i);
                                    String attrValue = parser.getAttributeValue(i);
                                    if (attrName != null && attrValue != null) {
                                        if (attrName.equals("component")) {
                                            comp = attrValue;
                                        } else if (attrName.equals("drawable")) {
                                            drawable = attrValue;
                                        }
                                    }
                                } catch (Exception e) {
                                    // skip attributes that cannot be read
                                }
                            }

                            // The first match wins, and later items for the same component are
                            // never read. For example, an item with component
                            // ComponentInfo{a/a.Main} and drawable a_icon returns a_icon for that
                            // component.
                            if (comp != null && comp.equals(componentName) && drawable != null) {
                                Log.d(TAG, "Found mapping: " + comp + " -> " + drawable);
                                return drawable;
                            }
                        }
                    }

                    eventType = parser.next();
                } catch (Exception e) {
                    eventType = parser.next();
                }
            } catch (Exception e) {
                break;
            }
        }
        return null;
    }

    /**
     * Tries four drawable names in order and returns the first that resolves and loads. With
     * componentName com.example.app and className com.example.app.ui.MainActivity, the names are
     * com.example.app, com_example_app, mainactivity and app. A name with no dot gives lastIndexOf
     * -1, so the whole string is used, lowercased. The dotted first name is passed to
     * getIdentifier unchanged.
     */
    public static Drawable findAlternativeDrawable(Resources res, String packageName, String componentName, String className) {
        try {
            String[] possibleFormats = {
                    componentName,
                    componentName.replace(".", "_"),
                    className.substring(className.lastIndexOf('.') + 1).toLowerCase(),
                    componentName.substring(componentName.lastIndexOf('.') + 1).toLowerCase()
            };

            for (String format : possibleFormats) {

                int resId = res.getIdentifier(format, "drawable", packageName);
                if (resId != 0) {
                    try {
                        Drawable drawable = res.getDrawable(resId);
                        if (drawable != null) {
                            Log.d(TAG, "Found icon from alternative format: " + format + " for " + componentName);
                            return drawable;
                        }
                    } catch (Exception e) {
                        // try the next format
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error trying alternative formats", e);
        }
        return null;
    }

    /**
     * Tries three drawable names, built from the component string and the app's package, and
     * returns the first that is found and loads. For package com.example.app, the last two names
     * are com_example_app and com.example.app.
     */
    public static Drawable findDirectDrawable(Resources res, String packageName, String componentName, String packageBaseName) {
        try {
            // Keeps what is inside the braces and turns dots and the slash into underscores. For
            // example, ComponentInfo{com.example/com.example.Main} gives com_example_com_example_main. A
            // string shorter than two characters throws, and the outer catch then returns null
            // without trying the other names.
            String[] possibleNames = {
                    componentName.substring(componentName.indexOf('{') + 1, componentName.length() - 1).toLowerCase()
                            .replace(".", "_").replace("/", "_"),
                    packageBaseName.toLowerCase().replace(".", "_"),
                    packageBaseName.toLowerCase()
            };

            for (String name : possibleNames) {
                int directId = res.getIdentifier(name, "drawable", packageName);
                if (directId != 0) {
                    try {
                        Drawable directDrawable = res.getDrawable(directId);
                        if (directDrawable != null) {
                            Log.d(TAG, "Found icon from direct mapping: " + name + " for " + packageBaseName);
                            return directDrawable;
                        }
                    } catch (Exception e) {
                        // try the next name
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error trying direct mapping", e);
        }
        return null;
    }

    /**
     * Reads the comma-separated package list saved under selected_apps_ plus the widget id in
     * FolderWidgetPrefs. The list keeps its saved order, which defines the slot positions. For
     * example, "a.b, c.d,,e.f" gives [a.b, c.d, e.f]: empty pieces between commas are dropped and
     * the rest are trimmed. Duplicates are kept, each filling its own slot. A missing key gives an
     * empty list, never null.
     */
    public static ArrayList<String> getSelectedApps(Context context, int appWidgetId) {
        ArrayList<String> result = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences("FolderWidgetPrefs", Context.MODE_PRIVATE);
        String selectedApps = prefs.getString("selected_apps_" + appWidgetId, "");

        if (!selectedApps.isEmpty()) {
            String[] packageNames = selectedApps.split(",");
            for (String packageName : packageNames) {
                if (!packageName.isEmpty()) {
                    result.add(packageName.trim());
                }
            }
        }

        return result;
    }
}
