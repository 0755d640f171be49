/*
 * Renders a contact home-screen widget. updateWidget reads the per-widget contact name and phone
 * from the "widget_prefs" file, and it reads colors, sizing thresholds and a render switch from
 * the default preferences. It then builds RemoteViews and pushes them through the
 * AppWidgetManager. onUpdate and onAppWidgetOptionsChanged both funnel into updateWidget; onUpdate
 * first asks ServiceHelper to start ThemeCheckerService. When the switch is off, a fallback layout
 * with a store-listing button replaces the contact layout. The contact name is drawn into a bitmap
 * sized from the widget's reported dimensions, and onDeleted removes the name and phone keys
 * stored under each deleted id.
 */
package com.renroza.glass.widgets.componants.creative;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.activities.ContactSelectionActivity2R;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

public class ContactWidgetProvider2R extends AppWidgetProvider {
    /**
     * Fallback colors, used when the default preferences hold no "widget_icon_color" or
     * "widget_bg_color" value.
     */
    public static final int defaultIconColor = Color.parseColor("#000000");
    public static final int defaultBgColor = Color.parseColor("#f5ca00");

    /**
     * Builds and publishes the whole widget state for one id, and needs no provider instance.
     * Options may be null; then the size and name-bitmap steps are skipped, and only colors and
     * click handlers are applied before the update.
     */
    @SuppressLint("SuspiciousIndentation")
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {
        // Per-widget keys end in the widget id, so id 42 reads "contact_name_42". The name falls
        // back to a prompt text. A null phone means no contact has been chosen and turns off the
        // dial and SMS handlers below.
        SharedPreferences prefs = context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE);
        String contactName = prefs.getString("contact_name_" + appWidgetId, "Tap to select a Contact");
        String contactPhone = prefs.getString("contact_phone_" + appWidgetId, null);

        RemoteViews views;
        // Styling and sizing keys live in the default preferences and carry no id suffix, so every
        // widget of this provider reads the same values.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int iconColor = preferences.getInt("widget_icon_color", defaultIconColor);
        int bgColor = preferences.getInt("widget_bg_color", defaultBgColor);
        boolean isBlackWhite = prefs.getBoolean("black_white_mode", false);
        // Add User Preference
        int BGColor = preferences.getInt("black_white_mode_color", Color.BLACK);
        boolean improveVisibility = preferences.getBoolean("improve_visibility", false);
        // Get user-defined threshold from SharedPreferences
        int MIN_HEIGHT_THRESHOLD = preferences.getInt("widget_min_height_threshold", 145);
        int MAX_WIDTH_FOR_SCALING = preferences.getInt("widget_max_width_for_scaling", 200);


        // The render switch is keyed by a string equal to the class name and defaults to false.
        // Unless true has been stored there, the fallback layout is used.
        boolean shouldRender = preferences.getBoolean("ContactWidgetProvider2R", false);

        if (!shouldRender) {

            views = new RemoteViews(context.getPackageName(), R.layout.widget_render_fps_not_met_new);

            final Intent i = new Intent(Intent.ACTION_VIEW);
            String packageName = context.getPackageName();
            i.setData(Uri.parse("market://details?id=" + packageName));
            // Request code 0 with FLAG_UPDATE_CURRENT gives every widget the same store
            // PendingIntent, whose target does not depend on the widget id.
            @SuppressLint("UnspecifiedImmutableFlag") PendingIntent openAppStore =
                    PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            views.setOnClickPendingIntent(R.id.btn_install_gwm, openAppStore);

        } else {

            views = new RemoteViews(context.getPackageName(), R.layout.widget_contact_2r);

            // The overlay is set in both directions, so a re-render after the setting is turned
            // off hides a previously shown overlay.
            if (improveVisibility) {
                views.setViewVisibility(R.id.visibilityOverlay, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.visibilityOverlay, View.GONE);
            }

        }

        // Each color is rebuilt with alpha 255 from its RGB channels, which makes it opaque; for
        // example, a stored 0x80FF0000 becomes 0xFFFF0000.
        int colorIconPlus = Color.argb(255,
                Color.red(iconColor),
                Color.green(iconColor),
                Color.blue(iconColor));

        int colorBackground = Color.argb(255,
                Color.red(bgColor),
                Color.green(bgColor),
                Color.blue(bgColor));

        int colorBg = Color.argb(255,
                Color.red(BGColor),
                Color.green(BGColor),
                Color.blue(BGColor));

        // Apply colors to UI elements
        views.setInt(R.id.btn_contact_call, "setColorFilter",colorIconPlus);
        views.setInt(R.id.btn_contact_sms, "setColorFilter",colorIconPlus);
        views.setInt(R.id.btn_contact_msg, "setColorFilter",colorBackground);
        views.setInt(R.id.btn_contact_dialer, "setColorFilter",colorBackground);

        // Set the background color of the plus icon dynamically
        views.setInt(R.id.icon_bg_view, "setColorFilter", colorBg);
        views.setInt(R.id.icon_bg_view, "setImageAlpha", 77); // about 30% opacity

        // The launcher reports these sizes in dp; getInt yields 0 for a key that is absent.
        if (options != null) {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

            // Determine which dimension to use based on minHeight
            int sizeToUse;
            // With the defaults, a 250x110 dp widget is below 145 in height, so sizeToUse =
            // min(250, 200) = 200. A 180x180 widget takes min(180, 180) = 180 instead.
            if (minHeight < MIN_HEIGHT_THRESHOLD) {
                // Use width if height is below threshold
                sizeToUse = Math.min(minWidth, MAX_WIDTH_FOR_SCALING); // Cap width for consistency
            } else {
                // Use height if it's above threshold
                sizeToUse = Math.min(minWidth, minHeight); // Ensure circle doesn't exceed widget dimensions
            }

            // The name overlay height is 35% of sizeToUse in dp, so 200 gives 70 dp.
            float circleSize = sizeToUse * 0.35f;
            views.setViewLayoutHeight(R.id.textOverlay, circleSize, TypedValue.COMPLEX_UNIT_DIP);

            // Names longer than 13 characters keep their first 13 and gain "..", so a 20-character
            // name shows as 15 characters. This only happens when options are present, because
            // only that branch draws the name.
            if (contactName.length() > 13) {
                contactName = contactName.substring(0, 13) + "..";
            }

            //Auto Scale
            float baseTextSize = Math.min(sizeToUse * 0.085f, sizeToUse * 0.085f);
            // The base text size is 8.5% of sizeToUse, so 200 gives 17. It is then multiplied by
            // density and the two factors below.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            // Get screen characteristics
            float density = metrics.density;
            int densityDpi = metrics.densityDpi;
            // Width in dp is pixels divided by density, truncated; for example, 1080 px at density
            // 2.75 gives 392 dp.
            int screenWidthDp = (int) (metrics.widthPixels / density);

            // Calculate density-based factor
            float densityFactor;
            // The buckets are tested in ascending order, so each dpi takes the first range whose
            // bound it does not exceed. The ranges up to 320 and up to 480 share the factor 1.10.
            if (densityDpi <= 120) {         // LDPI
                densityFactor = 0.75f;
            } else if (densityDpi <= 160) {  // MDPI
                densityFactor = 0.80f;
            } else if (densityDpi <= 240) {  // HDPI
                densityFactor = 0.90f;
            } else if (densityDpi <= 320) {  // XHDPI
                densityFactor = 1.10f;
            } else if (densityDpi <= 480) {  // XXHDPI
                densityFactor = 1.10f;
            } else {                         // XXXHDPI and higher
                densityFactor = 1.20f;
            }

            // Calculate width-based factor (for additional scaling based on screen width)
            float widthFactor;
            if (screenWidthDp <= 320) {      // Small width devices
                widthFactor = 0.85f;
            } else if (screenWidthDp <= 480) {  // Medium width devices
                widthFactor = 0.95f;
            } else if (screenWidthDp <= 720) {  // Large width devices
                widthFactor = 1.0f;
            } else {                         // Extra large width devices
                widthFactor = 1.1f;
            }

            // Calculate final text size
            float finalTextSize = baseTextSize * density * densityFactor * widthFactor;

            // Example: base 17 on a 440 dpi screen (density 2.75, factor 1.10) that is 392 dp wide
            // (factor 0.95) gives 17 * 2.75 * 1.10 * 0.95 ≈ 48.9 px for the paint.
            Paint textPaint = new Paint();
            textPaint.setTextSize(finalTextSize);
            textPaint.setAntiAlias(true);
            textPaint.setSubpixelText(true); // For sharper text
            textPaint.setLinearText(true);   // Improves text rendering

            int currentNightMode = context.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK;
            SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(context);
            // The text color comes from a color resource, so the resources of the current
            // configuration resolve it.
            int textColor = context.getColor(R.color.watch_text_text_color);
            textPaint.setColor(textColor);


            // The typeface is loaded from assets on every sized update. createFromAsset throws if
            // the asset path is absent.
            Typeface customFont = Typeface.createFromAsset(context.getAssets(), "fonts/product_med.ttf");
            textPaint.setTypeface(customFont);

            // Add some padding around the text
            int padding = (int) (8 * density);

            // Split text into lines and calculate dimensions
            String[] lines = contactName.split("\n");
            // Bitmap width is the widest measured line. Height adds one line height per line;
            // ascent is negative, so descent minus ascent is positive.
            int maxWidth = 0;
            int totalHeight = 0;

            for (String line : lines) {
                float lineWidth = textPaint.measureText(line);
                maxWidth = Math.max(maxWidth, (int) lineWidth);
                totalHeight += (int) (textPaint.descent() - textPaint.ascent());
            }

            // Add padding to dimensions
            int finalWidth = maxWidth + (padding * 2);
            // Example: a 150 px line at density 2.75 gets padding (int)(8 * 2.75) = 22, so the
            // bitmap is 150 + 44 = 194 px wide.
            int finalHeight = totalHeight + (padding * 2);

            // Create new bitmap with calculated dimensions
            Bitmap bitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Draw text
            float x = padding;
            // drawText places text on its baseline. Putting the first baseline at padding minus
            // the negative ascent keeps glyph tops inside the top padding.
            float y = padding - textPaint.ascent();

            for (String line : lines) {
                canvas.drawText(line, x, y, textPaint);
                // Each later baseline moves down by the same line height that was used to size the
                // bitmap, so every line fits.
                y += textPaint.descent() - textPaint.ascent();
            }

            // Set higher density for sharper rendering
            bitmap.setDensity(densityDpi);

            // The bitmap travels inside the RemoteViews, so its byte size grows with the text size
            // and the name length.
            views.setImageViewBitmap(R.id.textOverlay, bitmap);

        } else {
            Log.d("ContactWidget", "Options is null for ID: " + appWidgetId);
        }

        //  Handle contact selection
        Intent configIntent = new Intent(context, ContactSelectionActivity2R.class);
        // Using the widget id as the request code keeps the PendingIntents of different widgets
        // apart; extras alone do not distinguish PendingIntents.
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, appWidgetId, configIntent, PendingIntent.FLAG_IMMUTABLE);

        views.setOnClickPendingIntent(R.id.contentLayout, pendingIntent);

        //  Only set click actions if contact is selected
        if (contactPhone != null) {

            //  Dialer Intent
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactPhone));
            // Dial and SMS reuse the id as request code. Their actions and data differ from the
            // selection intent, so the system keeps them as separate PendingIntents. Dialing is
            // bound to the dialer button, and SMS to the msg button.
            PendingIntent callPendingIntent = PendingIntent.getActivity(
                    context, appWidgetId, callIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.btn_contact_dialer, callPendingIntent);

            //  SMS Intent
            Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + contactPhone));
            PendingIntent smsPendingIntent = PendingIntent.getActivity(
                    context, appWidgetId, smsIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.btn_contact_msg, smsPendingIntent);
        }

        //  Always update widget with latest RemoteViews
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    /**
     * Makes sure the theme service is running, then re-renders each id with the current options
     * from the manager.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ServiceHelper.startServiceIfNotStarted(context, ContactWidgetProvider2R.class, ThemeCheckerService.class);
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, appWidgetManager.getAppWidgetOptions(appWidgetId));
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Runs on resize. newOptions carries the new dimensions, so the overlay height, text size
        // and name bitmap are recomputed.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        Log.d("ContactWidget", "onAppWidgetOptionsChanged triggered for ID: " + appWidgetId);
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        // Each key removal uses its own editor and apply(). Only name and phone are removed, which
        // are the only per-widget keys updateWidget reads.
        SharedPreferences prefs = context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE);
        for (int appWidgetId : appWidgetIds) {
            prefs.edit().remove("contact_name_" + appWidgetId).apply();
            prefs.edit().remove("contact_phone_" + appWidgetId).apply();
        }
    }
}
