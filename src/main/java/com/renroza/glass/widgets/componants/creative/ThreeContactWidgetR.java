/*
 * Builds and refreshes a three-slot contact widget whose name, phone and photo path for each slot
 * are read from the "widget_prefs" store under keys of the form prefix_widgetId_slot. onUpdate and
 * onAppWidgetOptionsChanged both funnel into updateWidget, which picks a layout from a default
 * preference, sizes the photos, status badges and labels from the widget's reported size, and
 * renders each name label as a bitmap through makeTextBitmap. Photos load on background threads,
 * and each slot's tap either opens the dialer for its number or the selection activity for that
 * slot. onDeleted removes the per-widget keys and empties the shared static bitmap cache.
 */
package com.renroza.glass.widgets.componants.creative;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.activities.ThreeContactSelectionActivityR;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import java.io.InputStream;

import bitmaps.BitmapLruCache;
import widgetsupport.CallbackRetryRunnable;

/**
 * MAX_CACHE_SIZE is a quarter of the VM heap limit in kilobytes, so a 256 MB limit gives 262144 /
 * 4 = 65536; that size and 5 are passed to the static bitmap cache, which every widget instance
 * shares and onDeleted evicts entirely.
 */
public class ThreeContactWidgetR extends AppWidgetProvider {

    // Calculate bitmap cache size based on available memory
    private static final int MAX_CACHE_SIZE = (int)(Runtime.getRuntime().maxMemory() / 1024) / 4;

    // Bitmap cache, cleared when widgets are deleted
    public static final BitmapLruCache bitmapCache =
            new BitmapLruCache(MAX_CACHE_SIZE, 5);

    /**
     * Renders text as a padded, anti-aliased bitmap, one row per newline-separated line, so labels
     * can use the bundled font inside RemoteViews. textSize is scaled by the display density and
     * two bucketed factors: for 10 at densityDpi 320 (density 2.0) on a 1080 px wide screen (540
     * dp), it becomes 10 × 2.0 × 1.1 × 1.0 = 22 px. text must not be null because split is called
     * on it.
     */
    public static Bitmap makeTextBitmap(Context context, String text, float textSize) {
        android.util.DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        int densityDpi = displayMetrics.densityDpi;
        // Screen width in dp, used only to choose widthScale below.
        int widthDp = (int)(displayMetrics.widthPixels / density);

        // Scaling factor by screen density
        float densityScale = 1.0f;
        // Buckets are upper bounds checked in order; 320 and 480 dpi both map to 1.1, and anything
        // above 480 gets 1.2.
        if (densityDpi <= 120) {
            densityScale = 0.75f;
        } else if (densityDpi <= 160) {
            densityScale = 0.80f;
        } else if (densityDpi <= 240) {
            densityScale = 0.9f;
        } else if (densityDpi <= 320) {
            densityScale = 1.1f;
        } else if (densityDpi <= 480) {
            densityScale = 1.1f;
        } else {
            densityScale = 1.2f;
        }

        // Scaling factor by screen width
        float widthScale = 1.0f;
        // Narrow screens (≤ 320 dp) shrink text by 15%, and screens wider than 720 dp enlarge it
        // by 10%.
        if (widthDp <= 320) {
            widthScale = 0.85f;
        } else if (widthDp <= 480) {
            widthScale = 0.95f;
        } else if (widthDp <= 720) {
            widthScale = 1.0f;
        } else {
            widthScale = 1.1f;
        }

        // Calculate final text size
        textSize = textSize * density * densityScale * widthScale;

        // Create anti-aliased paint
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        paint.setSubpixelText(true); // Enable subpixel anti-aliasing
        paint.setLinearText(true);   // Enable linear text scaling

        int nightFlags = context.getResources().getConfiguration().uiMode;
        PreferenceManager.getDefaultSharedPreferences(context);

        // The colour comes from a resource, so its light or dark value is whatever the resource
        // system resolves for the current configuration.
        paint.setColor(context.getColor(R.color.text_color));

        // Load the label font
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/prod_sans_reg.ttf");
        paint.setTypeface(typeface);

        // Split text into lines
        String[] lines = text.split("\n");

        // Padding around the text
        int padding = (int) (8 * density);

        // Calculate width based on longest text
        int maxWidth = 0;
        // Each line adds descent minus ascent, where ascent is negative, giving one full line
        // height. An empty string still splits into one empty line, so the bitmap keeps a nonzero
        // size of two paddings by one line plus two paddings.
        int totalHeight = 0;
        for (String line : lines) {
            maxWidth = Math.max(maxWidth, (int) paint.measureText(line));
            totalHeight += (int) (paint.descent() - paint.ascent());
        }

        // Add padding after calculating total width/height
        maxWidth += 2 * padding;
        totalHeight += 2 * padding;

        // Create bitmap with calculated dimensions
        Bitmap bitmap = Bitmap.createBitmap(maxWidth, totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Draw each line of text
        float x = padding;
        // The first baseline sits one ascent below the top padding, so glyph tops start exactly at
        // the padding.
        float y = x - paint.ascent();
        for (String line : lines) {
            canvas.drawText(line, x, y, paint);
            y += (paint.descent() - paint.ascent());
        }

        // Tags the bitmap with the display's density so its pixel size matches the density it was
        // scaled for.
        bitmap.setDensity(densityDpi);
        return bitmap;
    }

    /**
     * Makes sure the theme checker service is running, then rebuilds each widget with the options
     * the host currently reports for it.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ServiceHelper.startServiceIfNotStarted(context, ThreeContactWidgetR.class, ThemeCheckerService.class);
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId, options);
        }
    }

    /**
     * Rebuilds the whole RemoteViews for one widget and pushes it in a single updateAppWidget call
     * at the end. Keys combine the widget id and the slot, so widget 42 slot 2 reads
     * "contact_name_42_2". An unset slot shows "Tap to select", and its phone and photo are null.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {
        // Get preferences
        SharedPreferences prefs = context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE);
        String name1 = prefs.getString("contact_name_" + appWidgetId + "_1", "Tap to select");
        String phone1 = prefs.getString("contact_phone_" + appWidgetId + "_1", null);
        String photoPath1 = prefs.getString("contact_photo_" + appWidgetId + "_1", null);

        String name2 = prefs.getString("contact_name_" + appWidgetId + "_2", "Tap to select");
        String phone2 = prefs.getString("contact_phone_" + appWidgetId + "_2", null);
        String photoPath2 = prefs.getString("contact_photo_" + appWidgetId + "_2", null);

        String name3 = prefs.getString("contact_name_" + appWidgetId + "_3", "Tap to select");
        String phone3 = prefs.getString("contact_phone_" + appWidgetId + "_3", null);
        String photoPath3 = prefs.getString("contact_photo_" + appWidgetId + "_3", null);

        // Get threshold settings
        android.content.SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int heightThreshold = sharedPreferences.getInt("widget_min_height_threshold", 145);
        int widthScalingCap = sharedPreferences.getInt("widget_max_width_for_scaling", 200);

        // Whether the full three contact layout is enabled
        boolean useColorMode = sharedPreferences.getBoolean("ThreeContactWidgetR", false);

        RemoteViews views;

        // First set the layout based on color mode preference
        if (!useColorMode) {
            // If not using color mode, show the version_not_support_layout
            views = new RemoteViews(context.getPackageName(), R.layout.version_not_support_layout);

            // Set click listener to open Play Store for version update
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Taps on the fallback layout open the app's store listing through a market URI.
            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.main_layout, pendingIntent);            } else {
                // Load normal layout for three contact widget
                views = new RemoteViews(context.getPackageName(), R.layout.three_contact_widget_layout);

                // Check if improve visibility is enabled
                boolean improveVisibility = sharedPreferences.getBoolean("improve_visibility", false);
                if (improveVisibility) {
                    views.setViewVisibility(R.id.background_overlay, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.background_overlay, View.GONE);
                }
            }
            // Placeholder photos are set first; the background loaders started below are given
            // only the photo path and target view id.
            views.setImageViewResource(R.id.pic1, R.drawable.unknown_contact);
            views.setImageViewResource(R.id.pic2, R.drawable.unknown_contact);
            views.setImageViewResource(R.id.pic3, R.drawable.unknown_contact);

            // Ensure options is not null - if needed, apply sizing
            if (options != null) {
                // Reported sizes are in dp, which matches the COMPLEX_UNIT_DIP unit used for every
                // size and margin below.
                int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

                // Apply different sizing based on available height
                float shortSide;

                // Check if height is below the threshold
                if (minHeight < heightThreshold) {
                    // Use the user-defined maximum width for scaling
                    shortSide = Math.min(minWidth, widthScalingCap);
                } else {
                    // Use original logic - the smaller of the two dimensions
                    shortSide = Math.min(minWidth, minHeight);
                }

                // Calculate photo size (24.1% of the short side)
                float photoSize = shortSide * 0.241f;

                // Status indicator size (25% of the short side)
                float statusSize = shortSide * 0.25f;

                // Set the width and height of each photo view
                views.setViewLayoutHeight(R.id.pic1, photoSize, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutWidth(R.id.pic1, photoSize, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutHeight(R.id.pic2, photoSize, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutWidth(R.id.pic2, photoSize, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutHeight(R.id.pic3, photoSize, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutWidth(R.id.pic3, photoSize, TypedValue.COMPLEX_UNIT_DIP);

                views.setViewLayoutHeight(R.id.pic1status, statusSize, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutWidth(R.id.pic1status, statusSize, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutHeight(R.id.pic2status, statusSize, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutWidth(R.id.pic2status, statusSize, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutHeight(R.id.pic3status, statusSize, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutWidth(R.id.pic3status, statusSize, TypedValue.COMPLEX_UNIT_DIP);

                // Create a smaller text size for the name labels
                float nameTextSize = shortSide * 0.085f;

                // Create bitmap for names using our helper method
                String truncatedName1 = name1.length() > 13 ? name1.substring(0, 13) + ".." : name1;
                // Names longer than 13 characters keep their first 13 and gain "..", so a
                // 20-character name becomes 15 characters. "Tap to select" is exactly 13
                // characters and stays whole.
                String truncatedName2 = name2.length() > 13 ? name2.substring(0, 13) + ".." : name2;
                String truncatedName3 = name3.length() > 13 ? name3.substring(0, 13) + ".." : name3;

                // Render the name labels as bitmaps
                Bitmap textBitmap1 = makeTextBitmap(context, truncatedName1, nameTextSize);
                Bitmap textBitmap2 = makeTextBitmap(context, truncatedName2, nameTextSize);
                Bitmap textBitmap3 = makeTextBitmap(context, truncatedName3, nameTextSize);

                // Set the name label images
                views.setImageViewBitmap(R.id.name1, textBitmap1);
                views.setImageViewBitmap(R.id.name2, textBitmap2);
                views.setImageViewBitmap(R.id.name3, textBitmap3);

                float statusOffset = shortSide * 0.1f; // 10% of the short side for positioning
                // Set the status indicators margin
                views.setViewLayoutMargin(R.id.pic2status, RemoteViews.MARGIN_START, statusOffset, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.pic3status, RemoteViews.MARGIN_START, statusOffset, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.pic3status, RemoteViews.MARGIN_BOTTOM, statusOffset, TypedValue.COMPLEX_UNIT_DIP);

                // Adjust start margins for names
                float namesMarginStart = shortSide * 0.36f;
                views.setViewLayoutMargin(R.id.name1, RemoteViews.MARGIN_START, namesMarginStart, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.name2, RemoteViews.MARGIN_START, namesMarginStart, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.name3, RemoteViews.MARGIN_START, namesMarginStart, TypedValue.COMPLEX_UNIT_DIP);

                // Adjust vertical margins for the first and last names
                float namesMarginVertical = shortSide * 0.12f;
                views.setViewLayoutMargin(R.id.name1, RemoteViews.MARGIN_TOP, namesMarginVertical, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.name3, RemoteViews.MARGIN_BOTTOM, namesMarginVertical, TypedValue.COMPLEX_UNIT_DIP);

                // Adjust margins for the first status indicator
                float horizontalMargin = shortSide * 0.1f;
                views.setViewLayoutMargin(R.id.pic1status, RemoteViews.MARGIN_START, horizontalMargin, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.pic1status, RemoteViews.MARGIN_TOP, horizontalMargin, TypedValue.COMPLEX_UNIT_DIP);
            } else {
                // Without options no sizing is applied, so the sizes defined in the layout
                // resource remain.
                android.util.Log.d("ThreeContactWidget", "Options is null for ID: " + appWidgetId);
            }

// Load profile pictures with threading
        if (photoPath1 != null)
            new Thread(new CallbackRetryRunnable(appWidgetManager, appWidgetId, context, photoPath1, R.id.pic1, 1)).start();
        // Each slot with a stored photo path gets its own thread and CallbackRetryRunnable, which
        // receives the manager, widget id, context, path and target view id; slots without a path
        // keep the placeholder.
        if (photoPath2 != null)
            new Thread(new CallbackRetryRunnable(appWidgetManager, appWidgetId, context, photoPath2, R.id.pic2, 1)).start();
        if (photoPath3 != null)
            new Thread(new CallbackRetryRunnable(appWidgetManager, appWidgetId, context, photoPath3, R.id.pic3, 1)).start();

        // Contact selection or call intents
        Intent intent1;
        // A stored number makes the photo open the dialer with that number filled in. Otherwise
        // the photo opens the selection activity, which receives the widget id and the slot
        // number.
        if (phone1 != null) {
            intent1 = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone1));
        } else {
            intent1 = new Intent(context, ThreeContactSelectionActivityR.class);
            intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent1.putExtra("slot", 1);
        }
        // NEW_TASK is set because the activity is started from the widget host rather than from
        // one of the app's activities.
        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Extras are ignored when PendingIntents are matched, so distinct request codes keep the
        // three slots from overwriting each other under FLAG_UPDATE_CURRENT. Widget 42 uses 421,
        // 422 and 423.
        int requestCode1 = appWidgetId * 10 + 1;
        PendingIntent pending1 = PendingIntent.getActivity(context, requestCode1, intent1, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.pic1, pending1);

        Intent intent2;
        if (phone2 != null) {
            intent2 = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone2));
        } else {
            intent2 = new Intent(context, ThreeContactSelectionActivityR.class);
            intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent2.putExtra("slot", 2);
        }
        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int requestCode2 = appWidgetId * 10 + 2;
        PendingIntent pending2 = PendingIntent.getActivity(context, requestCode2, intent2, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.pic2, pending2);

        Intent intent3;
        if (phone3 != null) {
            intent3 = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone3));
        } else {
            intent3 = new Intent(context, ThreeContactSelectionActivityR.class);
            intent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent3.putExtra("slot", 3);
        }
        intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int requestCode3 = appWidgetId * 10 + 3;
        PendingIntent pending3 = PendingIntent.getActivity(context, requestCode3, intent3, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.pic3, pending3);

        // Update widget views (ensure this happens after all modifications)
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Removes all four stored keys for each slot of every deleted widget, including the contact id
     * key that updateWidget never reads. apply() writes in the background. The cache is cleared
     * entirely, including bitmaps of widgets that remain.
     */
    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE).edit();
        for (int appWidgetId : appWidgetIds) {
            // Clear stored prefs for each widget slot
            for (int i = 1; i <= 3; i++) {
                prefs.remove("contact_name_" + appWidgetId + "_" + i);
                prefs.remove("contact_phone_" + appWidgetId + "_" + i);
                prefs.remove("contact_photo_" + appWidgetId + "_" + i);
                prefs.remove("contact_id_" + appWidgetId + "_" + i);
            }
        }
        prefs.apply();
        bitmapCache.evictAll();
    }

    /**
     * A resize delivers new options; the widget is rebuilt from those options so every
     * size-derived value is recalculated.
     */
    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // Log the update
        android.util.Log.d("ThreeContactWidget", "onAppWidgetOptionsChanged triggered for ID: " + appWidgetId);

        // Always force a full update of the widget
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Decodes an image from a content Uri in two passes and returns it at exactly reqWidth ×
     * reqHeight, or null if a stream can't be opened or any exception occurs. The first pass reads
     * only the bounds, so no pixels are allocated. The sample size is then chosen to decode at no
     * less than twice the requested size where possible, and the second pass decodes the image
     * before a final exact scale.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri, int reqWidth, int reqHeight) {
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            InputStream imageStream = context.getContentResolver().openInputStream(uri);
            if (imageStream == null) return null;
            BitmapFactory.decodeStream(imageStream, null, options);
            // The bounds pass consumes the stream, so it is closed here and a fresh stream is
            // opened for the pixel decode.
            imageStream.close();

            // Calculate inSampleSize
            int inSampleSize = 1;

            // Target dimensions are at least 2x the requested size for better quality
            int targetWidth = reqWidth * 2;
            int targetHeight = reqHeight * 2;

            int height = options.outHeight;
            int width = options.outWidth;

            // For a 2000 × 2000 image with a 100 × 100 request, the target is 200 × 200. The loop
            // doubles 1 → 2 → 4 → 8 and stops when 1000 / 8 = 125 drops below 200. The step back
            // gives 4, so the decode is 500 × 500, which is then scaled to 100 × 100. Images
            // already within the target decode at full size.
            if (height > targetHeight || width > targetWidth) {
                int halfHeight = height / 2;
                int halfWidth = width / 2;

                while ((halfHeight / inSampleSize) >= targetHeight &&
                        (halfWidth / inSampleSize) >= targetWidth) {
                    inSampleSize *= 2;
                }

                // Step back one level so the decoded image stays above the target size
                if (inSampleSize > 1) {
                    inSampleSize = inSampleSize / 2;
                }
            }

            // Decode bitmap with inSampleSize set
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // A mutable ARGB_8888 result lets callers draw on the decoded bitmap.
            options.inMutable = true;

            imageStream = context.getContentResolver().openInputStream(uri);
            if (imageStream == null) return null;

            Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();

            // Final scaling to desired size if needed
            if (bitmap != null && (bitmap.getWidth() != reqWidth || bitmap.getHeight() != reqHeight)) {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
                // createScaledBitmap can return the same object, so the source is recycled only
                // when a new bitmap was made.
                if (bitmap != scaledBitmap) {
                    bitmap.recycle();
                }
                return scaledBitmap;
            }

            return bitmap;
        } catch (Exception e) {
            android.util.Log.e("ThreeContactWidget", "Error decoding bitmap", e);
            return null;
        }
    }


}
