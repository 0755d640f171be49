/*
 * Renders a contact widget variant with photo support. updateWidget reads the per-widget name,
 * phone and photo string from "widget_prefs" and styling from the default preferences, then sizes
 * the content area and buttons from the widget options. ThreeContactWidgetR.makeTextBitmap draws
 * the name. A stored photo is handed to a PhotoLoadTask on a new thread, and updateWidget goes on
 * to publish its RemoteViews without waiting for it. loadScaledBitmap decodes a content URI at a
 * reduced sample size and then scales it to an exact size. photoCache is a static LRU cache, and
 * onDeleted empties it after removing the per-widget keys.
 */
package com.renroza.glass.widgets.componants.creative;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.activities.ContactSelectionActivity3;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import java.io.InputStream;

import bitmaps.PhotoLoadTask;
import bitmaps.BitmapLruCache;

public class ContactWidgetProvider3 extends AppWidgetProvider {
    /**
     * The cache budget is a quarter of the maximum heap in KiB; a 256 MiB heap gives 262144 / 4 =
     * 65536. The single static instance is shared by every widget of this provider.
     */
    public static final BitmapLruCache photoCache = new BitmapLruCache(
            (int)(Runtime.getRuntime().maxMemory() / 1024) / 4, 0);

    /**
     * Returns a bitmap of exactly reqWidth by reqHeight. It returns null if a stream cannot be
     * opened, if decoding yields nothing, or if any exception is thrown. The URI is opened twice,
     * once for bounds and once for pixels, so it must be readable more than once.
     */
    public static Bitmap loadScaledBitmap(Context context, Uri photoUri, int reqWidth, int reqHeight) {
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;

            InputStream input = context.getContentResolver().openInputStream(photoUri);
            if (input == null) return null;
            BitmapFactory.decodeStream(input, null, options);
            input.close();

            // Calculate inSampleSize
            int targetWidth = reqWidth * 2;
            int targetHeight = reqHeight * 2;
            int height = options.outHeight;
            int width = options.outWidth;
            int inSampleSize = 1;
            if (height > targetHeight || width > targetWidth) {
                int halfHeight = height / 2;
                int halfWidth = width / 2;
                // Example: a 4000x3000 photo for 100x100 gives targets of 200x200 and halves of
                // 2000x1500. Sample sizes 1, 2 and 4 pass (1500 / 4 = 375), but 8 fails (1500 / 8
                // = 187), so the loop stops at 8.
                while (halfHeight / inSampleSize >= targetHeight && halfWidth / inSampleSize >= targetWidth) {
                    inSampleSize *= 2;
                }
                // Stepping back one doubling turns the example's 8 into 4, which decodes about
                // 1000x750, still at least the targets in both dimensions.
                if (inSampleSize > 1) {
                    inSampleSize /= 2;
                }
            }
            options.inSampleSize = inSampleSize;

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inMutable = true;  // Allow mutable bitmap

            // A fresh stream is needed because the bounds pass has already read and closed the
            // first one.
            input = context.getContentResolver().openInputStream(photoUri);
            if (input == null) return null;

            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            input.close();

            // The final scale forces the exact requested dimensions without keeping the aspect
            // ratio; the 1000x750 decode becomes 100x100.
            if (bitmap != null && (bitmap.getWidth() != reqWidth || bitmap.getHeight() != reqHeight)) {
                Bitmap warningScaledBitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
                // createScaledBitmap can return its source when no change is needed. The source is
                // therefore recycled only when a new bitmap was made, so the returned bitmap is
                // never recycled.
                if (bitmap != warningScaledBitmap) {
                    bitmap.recycle();  // Recycle the original
                }
                return warningScaledBitmap;
            }

            return bitmap;
        } catch (Exception e) {
            Log.e("ContactWidgetProvider3", "Error decoding bitmap", e);
            return null;
        }
    }


    public static final int defaultIconColor = Color.parseColor("#000000");
    public static final int defaultBgColor = Color.parseColor("#f5ca00");

    /**
     * Builds and publishes one widget's state with layout widget_contact_3. Null options skip all
     * sizing and the name bitmap, but colors, the photo task and the click handlers still apply.
     */
    @SuppressLint("SuspiciousIndentation")
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle options) {
        SharedPreferences prefs = context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE);
        // Keys end in the widget id, such as "contact_photo_7". A null photo skips the photo
        // thread, and a null phone skips every contact action handler.
        String contactName = prefs.getString("contact_name_" + appWidgetId, "Tap to select a contact");
        String contactPhone = prefs.getString("contact_phone_" + appWidgetId, null);
        String contactPhoto = prefs.getString("contact_photo_" + appWidgetId, null);

        RemoteViews views;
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


        // The render switch is keyed by a string equal to the class name and defaults to false, so
        // the fallback layout is shown unless true is stored there.
        boolean shouldRender = preferences.getBoolean("ContactWidgetProvider3", false);

        if (!shouldRender) {

            views = new RemoteViews(context.getPackageName(), R.layout.widget_render_fps_not_met_new);

            final Intent i = new Intent(Intent.ACTION_VIEW);
            String packageName = context.getPackageName();
            i.setData(Uri.parse("market://details?id=" + packageName));
            // Request code 0 with FLAG_UPDATE_CURRENT means all widgets share this one store
            // PendingIntent.
            @SuppressLint("UnspecifiedImmutableFlag") PendingIntent openAppStore =
                    PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            views.setOnClickPendingIntent(R.id.btn_install_gwm, openAppStore);

        } else {

            views = new RemoteViews(context.getPackageName(), R.layout.widget_contact_3);

            // Both branches are needed, so that turning the setting off hides an overlay shown
            // earlier.
            if (improveVisibility) {
                views.setViewVisibility(R.id.visibilityOverlay, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.visibilityOverlay, View.GONE);
            }

        }

        // Alpha is forced to 255 in all three colors, so translucent stored values render opaque.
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
        views.setInt(R.id.btn_contact_dialer, "setColorFilter", colorIconPlus);
        // The dialer takes the icon color, brightness and notification take the black-and-white
        // color, and music takes the background color.
        views.setInt(R.id.btn_contact_brightness, "setColorFilter", colorBg);
        views.setInt(R.id.btn_contact_music, "setColorFilter", colorBackground);
        views.setInt(R.id.btn_contact_noti, "setColorFilter", colorBg);

        // The shadow drawable is set on every update, even when options are null.
        views.setImageViewResource(R.id.icon_shadow_view, R.drawable.shadowed_circle);

        if (options != null) {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            // Determine which dimension to use based on minHeight
            int sizeToUse;
            // Example: a 300x160 dp widget is at least 145 tall, so sizeToUse = min(300, 160) =
            // 160. A 300x120 widget would use min(300, 200) = 200 instead.
            if (minHeight < MIN_HEIGHT_THRESHOLD) {
                // Use width if height is below threshold
                sizeToUse = Math.min(minWidth, MAX_WIDTH_FOR_SCALING); // Cap width for consistency
            } else {
                // Use height if it's above threshold
                sizeToUse = Math.min(minWidth, minHeight); // Ensure circle doesn't exceed widget dimensions
            }

            // With sizeToUse 160, each circle button becomes 56 dp square, the shadow 54.4 dp, and
            // the content area a 160 dp square.
            float circleSize = sizeToUse * 0.35f;
            views.setViewLayoutHeight(R.id.contentLayout, sizeToUse, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.contentLayout, sizeToUse, TypedValue.COMPLEX_UNIT_DIP);
            // imageContainer is hidden whenever options are present, whether or not a photo is
            // stored.
            views.setViewVisibility(R.id.imageContainer, View.GONE);

            float iconSize = sizeToUse * 0.34f;
            views.setViewLayoutHeight(R.id.icon_shadow_view, iconSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.icon_shadow_view, iconSize, TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutHeight(R.id.btn_contact_airplay, circleSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.btn_contact_airplay, circleSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.btn_contact_dialer, circleSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.btn_contact_dialer, circleSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.btn_contact_sms, circleSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.btn_contact_sms, circleSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.btn_contact_music, circleSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.btn_contact_music, circleSize, TypedValue.COMPLEX_UNIT_DIP);

            views.setViewLayoutHeight(R.id.btn_contact_brightness, circleSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.btn_contact_brightness, circleSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.btn_contact_whatsapp, circleSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.btn_contact_whatsapp, circleSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.btn_contact_setting, circleSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.btn_contact_setting, circleSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.btn_contact_option, circleSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.btn_contact_option, circleSize, TypedValue.COMPLEX_UNIT_DIP);
            // The text size passed is 8.5% of sizeToUse, so 160 gives 13.6. The name is passed
            // without truncation; how it is fitted is left to ThreeContactWidgetR.
            views.setImageViewBitmap(R.id.textOverlay, ThreeContactWidgetR.makeTextBitmap(context, contactName, sizeToUse * 0.085f));

        } else {
            Log.d("ContactWidgetProvider3", "Options is null for ID: " + appWidgetId);
        }

        //Load contact image asynchronously
        if (contactPhoto != null) {
            // Each update with a stored photo starts another plain thread. Nothing waits on it,
            // and it receives the manager, id, context and the stored photo string.
            Thread thread = new Thread(new PhotoLoadTask(appWidgetManager, appWidgetId, context, contactPhoto, 0));
            thread.start();
        }

        //  Handle contact selection
        Intent configIntent = new Intent(context, ContactSelectionActivity3.class);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Ensure Activity starts properly
        // The id as request code separates widgets, and FLAG_UPDATE_CURRENT refreshes the extras
        // of an existing PendingIntent for the same widget.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, appWidgetId, configIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        views.setOnClickPendingIntent(R.id.contentLayout, pendingIntent);

        if (contactPhone != null) {
            //  Dialer Intent
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactPhone));
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Ensure it opens properly

            // Request codes are spread by offset: dial uses the id, SMS id + 100 and WhatsApp id +
            // 1000. Widget 5, for example, gets 5, 105 and 1005.
            PendingIntent callPendingIntent = PendingIntent.getActivity(context, appWidgetId, callIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.btn_contact_dialer, callPendingIntent);

            //  SMS Intent
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + contactPhone));
            smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Ensure it opens properly
            PendingIntent smsPendingIntent = PendingIntent.getActivity(
                    context, appWidgetId + 100, smsIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); // Different request code
            // SMS opens a compose screen through ACTION_SENDTO with an smsto URI on the sms
            // button, not the msg button.
            views.setOnClickPendingIntent(R.id.btn_contact_sms, smsPendingIntent);

            //  WhatsApp Click Handler
            try {
                // Everything except digits and plus is removed, so "+1 (555) 010-2030" becomes
                // "+15550102030".
                String phoneNumber = contactPhone.replaceAll("[^0-9+]", ""); // Clean number

                // Create the base WhatsApp intent
                Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);
                whatsappIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Check if WhatsApp is installed
                PackageManager pm = context.getPackageManager();
                boolean isWhatsAppInstalled = true;
                try {
                    // A NameNotFoundException from the package lookup means the app is absent. In
                    // that case the button targets the app's store listing instead of the chat
                    // link.
                    pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
                    // WhatsApp is installed
                } catch (PackageManager.NameNotFoundException e) {
                    isWhatsAppInstalled = false;
                    Log.d("ContactWidgetProvider3", "WhatsApp not installed");
                }

                if (!isWhatsAppInstalled) {
                    // If WhatsApp is not installed, configure for Play Store
                    whatsappIntent.setData(Uri.parse("market://details?id=com.whatsapp"));
                } else {
                    // The chat link carries the cleaned number in its phone query parameter.
                    whatsappIntent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + phoneNumber));
                }

                // Create the pending intent with appropriate flags
                PendingIntent whatsappPendingIntent = PendingIntent.getActivity(
                        context,
                        appWidgetId + 1000, // Separate request code
                        whatsappIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

                views.setOnClickPendingIntent(R.id.btn_contact_whatsapp, whatsappPendingIntent);
            } catch (Exception e) {
                Log.e("ContactWidgetProvider3", "Error setting up WhatsApp intent", e);
            }
        }


        //  Always update widget with latest RemoteViews
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Makes sure the theme service is running, then re-renders each id with the options the
        // manager currently reports.
        ServiceHelper.startServiceIfNotStarted(context, ContactWidgetProvider3.class, ThemeCheckerService.class);
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, appWidgetManager.getAppWidgetOptions(appWidgetId));
        }
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Runs on resize. newOptions carries the new dimensions, so the square content area,
        // button sizes and name bitmap are recomputed.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        Log.d("ContactWidgetProvider3", "onAppWidgetOptionsChanged triggered for ID: " + appWidgetId);
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        // A single editor collects the name, phone, photo and contact id removals for every
        // deleted id.
        SharedPreferences.Editor editor = context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE).edit();
        for (int appWidgetId : appWidgetIds) {
            editor.remove("contact_name_" + appWidgetId);
            editor.remove("contact_phone_" + appWidgetId);
            editor.remove("contact_photo_" + appWidgetId);
            editor.remove("contact_id_" + appWidgetId);
        }
        // The removals are committed asynchronously in one apply(). The cache clear that follows
        // empties photoCache for all widgets, not only the deleted ones.
        editor.apply();

        // Clear cache when widgets are deleted
        photoCache.evictAll();
    }
}
