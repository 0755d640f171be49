/*
 * Builds and refreshes a home-screen folder widget whose icon slots show apps the user picked,
 * each icon optionally taken from an installed icon pack and cropped to a circle. Per-widget state
 * lives in the "FolderWidgetPrefs" preferences under keys ending in the widget id: a
 * comma-separated package list and an icon pack package name. A flag in the default preferences
 * picks between the folder layout and a not-available layout. onUpdate and
 * onAppWidgetOptionsChanged both lead to updateWidget, which resolves each chosen package against
 * launcher activities, loads and masks its icon, and attaches a broadcast to each slot. A tap
 * comes back through onReceive, which maps the slot position to the stored list and starts that
 * app.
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
import com.renroza.glass.widgets.activities.AppSelectionActivityVertical;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds no instance state, so every callback rebuilds the full RemoteViews from preferences and
 * the package manager; the static helpers are public and need no provider instance.
 */
public class FolderWidgetVertical extends AppWidgetProvider {

    private static final String TAG = "FolderWidgetVertical";
    /**
     * Custom action carried by each icon's PendingIntent; onReceive compares against it to tell
     * icon taps from the framework's widget broadcasts.
     */
    private static final String ACTION_OPEN_APP = "OPEN_APP";
    /**
     * Pixel format for the full-quality circular icons; at four bytes per pixel it is the size the
     * memory estimate in updateWidget first counts.
     */
    public static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    /**
     * Asks ServiceHelper to start ThemeCheckerService before rendering, then renders each id on
     * its own with that widget's current options.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Start the theme checker service
        ServiceHelper.startServiceIfNotStarted(context, FolderWidgetVertical.class, ThemeCheckerService.class);

        // Update each widget
        for (int appWidgetId : appWidgetIds) {
            // Options carry the current min and max size in dp; passing them lets this render pick
            // icon and container sizes instead of the 48dp used when options are null.
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId, options);
        }
    }
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Re-rendering with newOptions after a resize changes both the bitmap size and the layout
        // dimensions set at the end of updateWidget.
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    // Helper method to find appfilter.xml icon name
    public static String findAppFilterIcon(Resources res, String packageName, String componentName) {
        // The outer catch covers only what runs outside the two inner blocks, so a failure in
        // either source still lets the method end with null.
        try {
            // Try to find in resources (for icon packs with appfilter in res/xml/)
            int appfilterResId = res.getIdentifier("appfilter", "xml", packageName);
            // getIdentifier returns 0 when the pack has no res/xml/appfilter; only then, or when
            // reading it throws, does the search move on to the assets copy. A resource file that
            // is read but has no matching item returns null here without trying assets.
            if (appfilterResId != 0) {
                try {
                    XmlResourceParser xpp = res.getXml(appfilterResId);
                    try {
                        return findAppFilterDrawable(xpp, componentName);
                    } finally {
                        // XmlResourceParser must be closed, so it is closed in finally whether a
                        // match is found, none is found, or parsing throws.
                        xpp.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error reading appfilter from resources", e);
                }
            }
            
            // Try to find in assets folder
            try (InputStream stream = res.getAssets().open("appfilter.xml")) {
                // The asset stream is parsed with a plain pull parser; try-with-resources closes
                // the stream on every exit, and a missing file shows up as an exception logged at
                // debug level.
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(stream, "UTF-8");
                return findAppFilterDrawable(parser, componentName);
            } catch (Exception e) {
                Log.d(TAG, "No appfilter.xml in assets for " + packageName);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading appfilter.xml", e);
        }
        return null;
    }

    /**
     * Returns null for an empty name or the "default" value so the caller falls back to the app's
     * own icon; iconPackPackage must not be null because isEmpty is called on it first. Lookups
     * run in a fixed order and the first drawable found wins: appfilter mapping, direct resource
     * names, then alternative names.
     */
    public static Drawable loadIconFromPack(Context context, ResolveInfo resolveInfo, String iconPackPackage) {
        if (iconPackPackage.isEmpty() || iconPackPackage.equals("default")) {
            return null;
        }

        try {
            // Get the icon pack resources
            PackageManager pm = context.getPackageManager();
            
            // Check that the icon pack is installed
            try {
                // Probing the package first separates an uninstalled pack from other failures, so
                // it is logged and rejected before its resources are requested.
                pm.getPackageInfo(iconPackPackage, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Icon pack not found: " + iconPackPackage);
                return null;
            }
            
            Resources iconPackResources;
            try {
                iconPackResources = pm.getResourcesForApplication(iconPackPackage);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Cannot get resources for icon pack: " + iconPackPackage);
                return null;
            }
            
            // Get package name and activity name
            String packageName = resolveInfo.activityInfo.packageName;
            String activityName = resolveInfo.activityInfo.name;
            
            // Build the component name used to look up the icon
            String componentName = null;
            try {
                // The launch intent's ComponentName prints as ComponentInfo{package/class}, and
                // that exact text is what appfilter entries are compared against; for a package
                // whose launch activity is com.example.Main this gives
                // ComponentInfo{com.example/com.example.Main}. The launch activity can differ from
                // the ResolveInfo's activity when a package has several launcher entries.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntent != null && launchIntent.getComponent() != null) {
                    componentName = launchIntent.getComponent().toString();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error getting component name", e);
            }
            
            if (componentName == null) {
                // Without a launch intent the key is built from the resolved activity instead and
                // has no ComponentInfo prefix, so it only matches appfilter entries written in
                // that shorter form.
                componentName = "{" + packageName + "/" + activityName + "}";
            }
            
            Log.d(TAG, "Looking for component: " + componentName);
            
            // First, try to find icon using appfilter.xml
            Drawable drawable = null;
            try {
                // The icon pack's own Resources are passed, so both its res/xml and its assets are
                // searched rather than this app's.
                String iconName = findAppFilterIcon(iconPackResources, iconPackPackage, componentName);
                if (iconName != null) {
                    try {
                        // appfilter drawable attributes are resource names, so they are resolved
                        // to an id inside the pack; an id of 0 or a failing getDrawable leaves
                        // drawable null and moves on to direct mapping.
                        int id = iconPackResources.getIdentifier(iconName, "drawable", iconPackPackage);
                        if (id != 0) {
                            drawable = iconPackResources.getDrawable(id);
                            if (drawable != null) {
                                Log.d(TAG, "Found icon from appfilter: " + iconName);
                                return drawable;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error getting drawable: " + iconName, e);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error trying appfilter", e);
            }
            
            // If we couldn't find it in appfilter.xml, try direct mapping
            drawable = findDirectMappingIcon(iconPackResources, iconPackPackage, componentName, packageName);
            if (drawable != null) {
                return drawable;
            }
            
            // If we couldn't find it with direct mapping, try alternative formats
            drawable = findAlternativeIcon(iconPackResources, iconPackPackage, packageName, activityName);
            if (drawable != null) {
                return drawable;
            }
            
            // If all else fails, return null and we'll fall back to the default icon
            Log.d(TAG, "No icon found in pack " + iconPackPackage + " for " + packageName);
            return null;
            
        } catch (Exception e) {
            Log.e(TAG, "Error accessing icon pack: " + iconPackPackage, e);
            return null;
        }
    }

    // Helper method to find alternative icon naming formats
    public static Drawable findAlternativeIcon(Resources res, String packageName, 
                                             String componentString, String pkg) {
        // With componentString com.example.mail and pkg com.example.mail.MainActivity the
        // candidates are com.example.mail, com_example_mail, mainactivity and mail, tried in that
        // order. A name without dots makes lastIndexOf return -1, so the substring starts at 0 and
        // the whole lowercased name is used.
        try {
            // Try different formats used by various icon packs
            String[] formats = {
                // App package name
                componentString,
                // Replace dots with underscores (common in many packs)
                componentString.replace(".", "_"),
                // Activity class name without package
                pkg.substring(pkg.lastIndexOf('.') + 1).toLowerCase(),
                // Last part of the app package name
                componentString.substring(componentString.lastIndexOf('.') + 1).toLowerCase()
            };
            
            for (String format : formats) {
                // Candidates are looked up only as drawable resources in the pack; a failing
                // getDrawable is swallowed so later names are still tried.
                int id = res.getIdentifier(format, "drawable", packageName);
                if (id != 0) {
                    try {
                        Drawable drawable = res.getDrawable(id);
                        if (drawable != null) {
                            Log.d(TAG, "Found icon from alternative format: " + format + " for " + componentString);
                            return drawable;
                        }
                    } catch (Exception e) {
                        // Continue to next format
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error trying alternative formats", e);
        }
        return null;
    }

    // Helper method to find icon with direct component mapping
    public static Drawable findDirectMappingIcon(Resources res, String packageName, 
                                               String component, String pkg) {
        // Try using direct mapping format
        try {
            // Format 1: what is inside the component's braces, with underscores
            String directName = component.substring(component.indexOf('{') + 1, component.length() - 1);
            // ComponentInfo{com.example/com.example.Main} and {com.example/com.example.Main} both
            // become com_example_com_example_main. A component
            // shorter than two characters throws inside the try and yields null.
            directName = directName.toLowerCase().replace(".", "_").replace("/", "_");
            
            // Format 2: just the package name with underscores
            String pkgName = pkg.toLowerCase().replace(".", "_");
            
            // Format 3: just the package name
            String simplePkgName = pkg.toLowerCase();
            
            // Try each format
            String[] drawableNames = {directName, pkgName, simplePkgName};
            
            for (String drawableName : drawableNames) {
                // With pkg com.example.Mail the second and third candidates are com_example_mail
                // and com.example.mail, and the first one producing a drawable wins. When the
                // component has no '{', indexOf gives -1, so the substring starts at 0 and only
                // the last character is dropped.
                int id = res.getIdentifier(drawableName, "drawable", packageName);
                if (id != 0) {
                    try {
                        Drawable drawable = res.getDrawable(id);
                        if (drawable != null) {
                            Log.d(TAG, "Found icon from direct mapping: " + drawableName + " for " + pkg);
                            return drawable;
                        }
                    } catch (Exception e) {
                        // Try next format
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error trying direct mapping", e);
        }
        return null;
    }

    /**
     * Walks the parser forward from its current event, reading only item start tags, and returns
     * the drawable of the first item whose component attribute equals targetComponent exactly,
     * case and whitespace included. The parser is consumed but not closed here; the caller owns
     * it.
     */
    public static String findAppFilterDrawable(XmlPullParser parser, String targetComponent) {
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                try {
                    if (eventType == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if (name != null && name.equals("item")) {
                            String component = null;
                            String drawable = null;
                            
                            // Parse attributes
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                try {
                                    String attrName = parser.getAttributeName(i);
                                    String attrValue = parser.getAttributeValue(i);
                                    
                                    // If an item repeats an attribute, the later value overwrites
                                    // the earlier one; an item lacking either attribute can never
                                    // match.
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
                            
                            // Check if component matches
                            if (component != null && component.equals(targetComponent) && drawable != null) {
                                // Only the first matching item counts; later items for the same
                                // component are never read.
                                Log.d(TAG, "Found mapping: " + component + " -> " + drawable);
                                return drawable;
                            }
                        }
                    }
                    // Advancing at the end of each pass means the event the parser was handed at
                    // is checked too, including a START_TAG it was left on.
                    eventType = parser.next();
                } catch (Exception e) {
                    // Skip this iteration and continue
                    try {
                        // After a failure inside a pass one more advance is tried so a bad element
                        // does not end the scan; if that also throws, the loop stops and null is
                        // returned.
                        eventType = parser.next();
                    } catch (Exception ex) {
                        // If we can't move to the next element, we're done
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing appfilter.xml", e);
        }
        // null stands for both no matching item and a parse failure.
        return null;
    }

    /**
     * Rebuilds the whole widget in one pass and pushes it with a single updateAppWidget call:
     * layout choice, icon bitmaps for nine slots, a click broadcast per slot, sizes from options,
     * and the plus-button intent. options may be null, in which case icons use 48dp and the layout
     * sizes are left as inflated.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // These two thresholds only feed the size branch near the end of this method.
        int minHeightThreshold = prefs.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);
        
        RemoteViews views;

        // The flag defaults to false, so until true is stored under this key the widget shows the
        // not-available layout; the icon and click setup below still runs against whichever layout
        // was chosen.
        if (!prefs.getBoolean("FolderWidgetVertical", false)) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_not_available);
            // Add click listener for when themes are not available
            Intent openAppIntent = new Intent(Intent.ACTION_VIEW);
            // Tapping the placeholder opens the market details page for this app's own package.
            openAppIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_folder_vertical);
            // Apply visibility preference
            boolean showRipple = prefs.getBoolean("improve_visibility", false);
            // The ripple view is set either way, so turning the preference off hides it again on
            // the next update.
            if(showRipple){
                views.setViewVisibility(R.id.ripple, View.VISIBLE);
            }else{
                views.setViewVisibility(R.id.ripple, View.GONE);
            }
        }

        ArrayList<String> selectedApps = getSelectedApps(context, appWidgetId);
        // Stored per widget; a missing entry reads as "default", which skips the icon pack path
        // below.
        String iconPackPackage = context.getSharedPreferences("FolderWidgetPrefs", Context.MODE_PRIVATE)
                .getString("icon_pack_" + appWidgetId, "default");
        PackageManager pm = context.getPackageManager();
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Only launcher-visible activities are candidates, so a stored package with no launcher
        // activity shows an empty slot.
        List<ResolveInfo> allApps = pm.queryIntentActivities(launcherIntent, 0);
        
        // Calculate appropriate icon size based on widget dimensions
        int iconSizeDp;
        if (options == null) {
            iconSizeDp = 48;
        } else {
            // Missing size extras read as 0, which lands in the minimum-size branch.
            int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
            int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
            
            // Determine the smallest dimension
            int minDimension = Math.min(width, height);
            
            // Base the icon size on the smallest dimension with limits
            int minIconSize = 36; // Minimum reasonable size
            int maxIconSize = 64;
            
            // Example: a 110 by 180 dp widget gives minDimension 110, so (110 - 80) / 120 = 0.25,
            // times 28 is 7, plus 36 gives 43dp; 80 or less gives 36 and 200 or more gives 64.
            if (minDimension <= 80) {
                iconSizeDp = minIconSize;
            } else if (minDimension >= 200) {
                iconSizeDp = maxIconSize;
            } else {
                // Linear scaling between min and max
                iconSizeDp = (int) (((minDimension - 80) / 120.0f) * (maxIconSize - minIconSize)) + minIconSize;
            }
            
            Log.d(TAG, "Widget dimensions: " + width + "x" + height + ", calculated icon size: " + iconSizeDp + "dp");
        }
        
        // Convert DP to pixels for better rendering
        int iconSizePx = Math.round(iconSizeDp * context.getResources().getDisplayMetrics().density);
        // iconSizePx is rounded from dp times density: 43dp at density 2.625 is 112.875, which
        // becomes 113 px.
        Log.d(TAG, "Widget " + appWidgetId + " using icon pack: " + iconPackPackage + ", icon size: " + iconSizeDp + "dp (" + iconSizePx + "px)");
        
        // Track total memory usage for icons
        long totalMemoryUsed = 0;
        
        // For each app icon in the grid
        for (int i = 0; i < 9; i++) {
            // Get the resource ID for the ImageView
            int imageViewId = context.getResources().getIdentifier(
                "app_icon_" + (i + 1), "id", context.getPackageName());
            
            // Slot i shows selectedApps[i]; the check against allApps.size() also blanks a slot
            // whose index is beyond the number of launcher activities. Blank slots still get a
            // click intent below.
            if (i < selectedApps.size() && i < allApps.size()) {
                String packageName = selectedApps.get(i);
                ResolveInfo targetInfo = null;
                
                // When a package has several launcher activities, the first one in the query
                // result is used.
                for (ResolveInfo resolveInfo : allApps) {
                    if (resolveInfo.activityInfo.packageName.equals(packageName)) {
                        targetInfo = resolveInfo;
                        break;
                    }
                }
                
                if (targetInfo != null) {
                    // Load icon from pack or default
                    Drawable drawable = null;
                    // A null from loadIconFromPack, whether no match or an error it caught itself,
                    // falls through to the system icon below.
                    if (iconPackPackage != null && !iconPackPackage.equals("default")) {
                        try {
                            drawable = loadIconFromPack(context, targetInfo, iconPackPackage);
                        } catch (Exception e) {
                            Log.e(TAG, "Error loading icon from pack " + iconPackPackage + " for " + 
                                  targetInfo.activityInfo.packageName + ", using default", e);
                        }
                        Log.d(TAG, "Icon for " + targetInfo.activityInfo.packageName + 
                              " from pack " + iconPackPackage + ": " + 
                              (drawable != null ? "found" : "not found"));
                    }
                    
                    if (drawable == null) {
                        // Used only when no pack icon was found.
                        drawable = targetInfo.loadIcon(context.getPackageManager());
                        Log.d(TAG, "Using default icon for " + targetInfo.activityInfo.packageName);
                    }
                    
                    // Create bitmap with proper configuration
                    Bitmap circularBitmap = null;
                    if (drawable != null) {
                        try {
                            // Create bitmap with the configured size
                            circularBitmap = Bitmap.createBitmap(iconSizePx, iconSizePx, bitmapConfig);
                            // Three same-size ARGB_8888 bitmaps exist briefly for each icon: the
                            // result, the raw drawable render and the circle mask.
                            Canvas canvas = new Canvas(circularBitmap);
                            
                            // Ensure transparent background to prevent artifacts
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            
                            // Set up paint with better antialiasing
                            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                            paint.setAntiAlias(true);
                            paint.setFilterBitmap(true);
                            paint.setDither(true);
                            
                            // Create a bitmap with the original drawable pixels
                            Bitmap originalBitmap = Bitmap.createBitmap(iconSizePx, iconSizePx, bitmapConfig);
                            Canvas originalCanvas = new Canvas(originalBitmap);
                            originalCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            // setBounds fixes the drawable's drawing area to the full square, so
                            // its intrinsic size is not used.
                            drawable.setBounds(0, 0, iconSizePx, iconSizePx);
                            drawable.draw(originalCanvas);
                            
                            // Create a mask for the circular shape
                            Bitmap mask = Bitmap.createBitmap(iconSizePx, iconSizePx, bitmapConfig);
                            Canvas maskCanvas = new Canvas(mask);
                            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            maskPaint.setAntiAlias(true);
                            maskPaint.setColor(Color.WHITE);
                            // The mask is an opaque white disc whose radius is half the side,
                            // touching all four edges; pixels outside it stay fully transparent.
                            maskCanvas.drawCircle(iconSizePx/2f, iconSizePx/2f, iconSizePx/2f, maskPaint);
                            
                            // Draw the original bitmap first
                            canvas.drawBitmap(originalBitmap, 0, 0, paint);
                            
                            // Apply the mask
                            Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            // DST_IN keeps the icon already on the canvas only where the mask has
                            // alpha, scaled by that alpha, so the corners become transparent and
                            // the disc's anti-aliased edge softens the border.
                            xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                            canvas.drawBitmap(mask, 0, 0, xferPaint);
                            
                            // Clean up temporary bitmaps
                            originalBitmap.recycle();
                            // Recycling the scratch bitmaps right away releases their pixels; only
                            // circularBitmap is handed to RemoteViews.
                            mask.recycle();
                        } catch (Exception e) {
                            Log.e(TAG, "Error creating high quality icon", e);
                            circularBitmap = null;
                        }
                    }
                    
                    // Check memory usage
                    if (circularBitmap != null) {
                        // 4 bytes per pixel with ARGB_8888
                        long bitmapMemory = circularBitmap.getByteCount();
                        // Only final bitmaps are counted, not the recycled scratch ones. Example:
                        // a 256 px side gives 256 × 256 × 4 = 262,144 bytes per icon, so nine
                        // icons total about 2.25 MB and stay under the cap; the cap is only
                        // crossed with sides of about 683 px or more.
                        totalMemoryUsed += bitmapMemory;
                        
                        // If we're over the limit, recycle this bitmap and try with ARGB_4444 instead
                        if (totalMemoryUsed > 16 * 1024 * 1024) { // 16MB limit
                            Log.w(TAG, "Memory limit reached, optimizing remaining icons");
                            // Only this slot is redrawn at lower depth; earlier slots keep their
                            // ARGB_8888 bitmaps.
                            circularBitmap.recycle();
                            
                            if (drawable != null) {
                                try {
                                    // Try with reduced quality to save memory
                                    circularBitmap = Bitmap.createBitmap(iconSizePx, iconSizePx, Bitmap.Config.ARGB_4444);
                                    Canvas canvas = new Canvas(circularBitmap);
                                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                    
                                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                    paint.setAntiAlias(true);
                                    paint.setFilterBitmap(true);
                                    
                                    // Draw circular clip
                                    Path path = new Path();
                                    float radius = iconSizePx / 2f;
                                    path.addCircle(radius, radius, radius, Path.Direction.CW);
                                    // This path clips to a circle on the target canvas instead of
                                    // masking, so it needs no scratch bitmaps.
                                    canvas.clipPath(path);
                                    
                                    // Draw icon
                                    drawable.setBounds(0, 0, iconSizePx, iconSizePx);
                                    drawable.draw(canvas);
                                } catch (Exception e) {
                                    Log.e(TAG, "Error creating optimized icon", e);
                                    circularBitmap = null;
                                }
                            } else {
                                circularBitmap = null;
                            }
                            
                            // Swapping the ARGB_8888 size for the smaller one lowers the running
                            // total, so a later slot can come in under the cap and keep full
                            // quality.
                            if (circularBitmap != null) {
                                // Update memory usage estimate (2 bytes per pixel with ARGB_4444)
                                totalMemoryUsed = totalMemoryUsed - bitmapMemory + circularBitmap.getByteCount();
                            }
                        }
                        
                        if (circularBitmap != null) {
                            // The bitmap is carried inside the RemoteViews and sent to the host
                            // with the update.
                            views.setImageViewBitmap(imageViewId, circularBitmap);
                        } else {
                            // If we couldn't create an optimized icon, use transparent
                            views.setImageViewResource(imageViewId, android.R.color.transparent);
                        }
                    } else {
                        // If we couldn't process the icon, use transparent
                        views.setImageViewResource(imageViewId, android.R.color.transparent);
                    }
                } else {
                    views.setImageViewResource(imageViewId, android.R.color.transparent);
                }
            } else {
                // Empty slots get a transparent image rather than whatever the layout defines.
                views.setImageViewResource(imageViewId, android.R.color.transparent);
            }
            
            // Add click handler for the app icon
            Intent appIntent = new Intent(context, FolderWidgetVertical.class);
            // Targeting this provider class sends the tap back to onReceive as a broadcast, so the
            // app is looked up from preferences at tap time rather than fixed now.
            appIntent.setAction(ACTION_OPEN_APP);
            appIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Pass the app index so we know which app was clicked
            appIntent.putExtra("APP_POSITION", i);
            
            // Create a unique request code for each app icon
            int requestCode = (appWidgetId * 10) + i;
            // Each slot needs its own request code because intents differing only in extras map to
            // one PendingIntent, and FLAG_UPDATE_CURRENT would then overwrite the position for
            // every slot. With slots 0 to 8, widget 7 uses 70 to 78 and widget 8 uses 80 to 88, so
            // codes do not overlap between widgets.
            PendingIntent appPendingIntent = PendingIntent.getBroadcast(context, requestCode, 
                appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            
            views.setOnClickPendingIntent(imageViewId, appPendingIntent);
        }
        
        // Log the total memory used by icons
        Log.d(TAG, "Total memory used: " + (totalMemoryUsed / 1024 / 1024) + " MB");

        // Size the container and icons based on widget size
        if (options != null) {
            // Missing keys read as 0 here; a max height of 0 sizes the container and every icon at
            // 0dp.
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            
            // Cap max height at 72dp
            if (maxHeight > 72) {
                // Example: a 110dp max height becomes 72, so the container is set to 72dp and each
                // icon to 72 × 0.6 = 43.2dp.
                maxHeight = 72;
            }

            // The result of these is not used
            if (minHeight < minHeightThreshold) {
                Math.min(minWidth, maxWidthForScaling);
            } else {
                Math.min(minWidth, minHeight);
            }

            // Set dimensions for layout main container
            float adjustedMaxHeight = maxHeight;
            // These dp sizes are applied on top of the inflated layout; they size the views, while
            // the bitmaps keep the pixel size computed earlier.
            views.setViewLayoutHeight(R.id.layout, adjustedMaxHeight, TypedValue.COMPLEX_UNIT_DIP);

            // Icons take 60% of the container height
            float scaledIconSize = adjustedMaxHeight * 0.6f;

            // Apply sizes to UI elements

            views.setViewLayoutHeight(R.id.app_icon_1, scaledIconSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.app_icon_1, scaledIconSize, TypedValue.COMPLEX_UNIT_DIP);


            views.setViewLayoutHeight(R.id.app_icon_2, scaledIconSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.app_icon_2, scaledIconSize, TypedValue.COMPLEX_UNIT_DIP);


            views.setViewLayoutHeight(R.id.app_icon_3, scaledIconSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.app_icon_3, scaledIconSize, TypedValue.COMPLEX_UNIT_DIP);


            views.setViewLayoutHeight(R.id.app_icon_4, scaledIconSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.app_icon_4, scaledIconSize, TypedValue.COMPLEX_UNIT_DIP);


            views.setViewLayoutHeight(R.id.app_icon_5, scaledIconSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.app_icon_5, scaledIconSize, TypedValue.COMPLEX_UNIT_DIP);


// Scale the 6th icon (only exists in vertical layout)
            views.setViewLayoutHeight(R.id.app_icon_6, scaledIconSize, TypedValue.COMPLEX_UNIT_DIP);
            // Only icons 1 to 6 are resized here; slots 7 to 9 are not touched by this block.
            views.setViewLayoutWidth(R.id.app_icon_6, scaledIconSize, TypedValue.COMPLEX_UNIT_DIP);

        }

        // Set click listener for plus button
        Intent configIntent = new Intent(context, AppSelectionActivityVertical.class);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Opens AppSelectionActivityVertical for this widget; using appWidgetId as the request
        // code keeps a separate PendingIntent per widget so each carries its own id extra.
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, appWidgetId,
                configIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.plus_button, configPendingIntent);

        try {
            // A failure while pushing the views is logged and not rethrown, so onUpdate goes on to
            // the remaining widget ids.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception e) {
            Log.e(TAG, "Error updating widget: " + e.getMessage(), e);
        }
    }
    
    @Override
    public final void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate and the other
        // callbacks; the custom action falls through to the check below.
        super.onReceive(context, intent);
        
        String action = intent.getAction();
        if (ACTION_OPEN_APP.equals(action)) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // Position defaults to 0 when the extra is absent, and the size check below ignores
            // taps on slots past the current list, such as after apps were removed.
            int position = intent.getIntExtra("APP_POSITION", 0);
            
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                // Get the list of selected apps
                ArrayList<String> selectedApps = getSelectedApps(context, appWidgetId);
                
                // If there are apps and the position is valid, launch the app
                if (!selectedApps.isEmpty() && position < selectedApps.size()) {
                    String packageName = selectedApps.get(position);
                    
                    // Try to launch the app
                    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                    if (launchIntent != null) {
                        // The launch comes from a receiver context with no activity task, so
                        // NEW_TASK is required to start the activity.
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(launchIntent);
                    }
                }
            }
        }
    }

    // Helper to get the stored, comma-separated selected apps
    public static ArrayList<String> getSelectedApps(Context context, int appWidgetId) {
        // Format is "pkg1,pkg2,..."; for "a,,b, c" split yields a, an empty piece, b and " c", the
        // empty piece is skipped and " c" is trimmed to c. Emptiness is checked before trimming,
        // so a piece of only spaces is added as an empty string.
        ArrayList<String> selectedApps = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences("FolderWidgetPrefs", Context.MODE_PRIVATE);
        String appsString = prefs.getString("selected_apps_" + appWidgetId, "");
        
        // An empty or absent value gives an empty list, which callers treat as every slot being
        // empty.
        if (!appsString.isEmpty()) {
            String[] apps = appsString.split(",");
            for (String app : apps) {
                if (!app.isEmpty()) {
                    selectedApps.add(app.trim());
                }
            }
        }
        
        return selectedApps;
    }
}
