/*
 * Builds the home-screen widget for one saved contact. Both onUpdate and onAppWidgetOptionsChanged
 * lead into updateWidget, which does the rest of the work. It reads the contact fields stored per
 * widget ID in the "widget_prefs" file and the colour and size settings from the default
 * preferences. It then picks a layout, tints and sizes it, wires the tap actions and pushes the
 * result with updateAppWidget. A stored photo is handed to PhotoLoadTask on its own thread, and
 * onDeleted drops the per-widget keys and empties the class-wide bitmap cache.
 */
package com.renroza.glass.widgets.componants.creative;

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
import android.view.View;
import android.widget.RemoteViews;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.activities.ContactSelectionActivity3R;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import java.io.InputStream;

import bitmaps.PhotoLoadTask;
import bitmaps.BitmapLruCache;

public class ContactWidgetProvider3R extends AppWidgetProvider {
    
    public static final int defaultIconColor = Color.parseColor("#000000");
    public static final int defaultBgColor = Color.parseColor("#f5ca00");
    /**
     * The cache is static, so one instance serves every widget of this provider in the process.
     * The first argument is a quarter of the VM's maximum heap in kilobytes, so a 256 MB heap
     * gives 65536.
     */
    public static final BitmapLruCache bitmapCache = new BitmapLruCache((int) (Runtime.getRuntime().maxMemory() / 1024) / 4, 1);
    
    /**
     * Decodes in two passes because a bounds-only decode uses up the stream. The first pass reads
     * only the dimensions. The second decodes with a power-of-two inSampleSize, and the result is
     * then stretched to exactly reqWidth by reqHeight without keeping the aspect ratio. A null
     * stream returns null, and any exception, such as an unreadable URI, is logged and also
     * returns null.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) return null;
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            // Sample against twice the requested size, then scale to the exact size
            int scaleFactor = 2;
            int sampleWidth = reqWidth * scaleFactor;
            int sampleHeight = reqHeight * scaleFactor;
            final int height = options.outHeight, width = options.outWidth;
            int inSampleSize = 1;
            // Example with a 100 by 100 request (a 200 by 200 target) and a 1600 by 1200 image.
            // The halves are 800 by 600, and the loop doubles 1, 2, 4, stopping when 600/4=150
            // falls below 200. Images already within the target keep inSampleSize 1.
            if (height > sampleHeight || width > sampleWidth) {
                final int halfHeight = height / 2, halfWidth = width / 2;
                while ((halfHeight / inSampleSize) >= sampleHeight && (halfWidth / inSampleSize) >= sampleWidth) {
                    inSampleSize *= 2;
                }
                // Undoes the doubling that broke the loop condition. In the example this leaves 2,
                // so the decode is 800 by 600 before the final scaling to 100 by 100.
                if (inSampleSize > 1) inSampleSize /= 2;
            }
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            // ARGB_8888 keeps full colour and alpha, and inMutable lets the decoded bitmap be
            // changed afterwards.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inMutable = true;

            // Reopened because the bounds pass has already read the first stream.
            inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) return null;
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            // A null result from undecodable data passes straight through. createScaledBitmap can
            // hand back the same object when no change is needed, hence the identity check before
            // recycling the source.
            if (bitmap != null && (bitmap.getWidth() != reqWidth || bitmap.getHeight() != reqHeight)) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
                if (bitmap != scaled) bitmap.recycle();
                return scaled;
            }
            return bitmap;
        } catch (Exception e) {
            Log.e("ContactWidgetProvider3R", "Error decoding bitmap", e);
            return null;
        }
    }

    /**
     * Makes sure ThemeCheckerService is running through ServiceHelper, then rebuilds each listed
     * widget with its current option bundle so its sizing matches its present bounds.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ServiceHelper.startServiceIfNotStarted(context, ContactWidgetProvider3R.class, ThemeCheckerService.class);
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, appWidgetManager.getAppWidgetOptions(appWidgetId));
        }
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                              int appWidgetId, Bundle options) {

        // Contact fields are per widget, keyed by appending the widget ID, as in
        // "contact_phone_42". When nothing is stored, the name falls back to the prompt text and
        // phone and photo stay null, which later skips the photo load and every contact action.
        SharedPreferences prefs = context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE);
        String contactName = prefs.getString("contact_name_" + appWidgetId, "Tap to select a contact");
        String contactPhone = prefs.getString("contact_phone_" + appWidgetId, null);
        String photoUri = prefs.getString("contact_photo_" + appWidgetId, null);
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        int iconColor = defaultPrefs.getInt("widget_icon_color", defaultIconColor);
        int bgColor = defaultPrefs.getInt("widget_bg_color", defaultBgColor);
        boolean bw = prefs.getBoolean("black_white_mode", false);
        int black_white_color = defaultPrefs.getInt("black_white_mode_color", Color.BLACK);
        int thresholdHeight = defaultPrefs.getInt("widget_min_height_threshold", 145); // default 145
        int maxWidth = defaultPrefs.getInt("widget_max_width_for_scaling", 200);
        SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(context);
        // If this flag under the class name is false or absent, the widget shows the expire_view
        // layout, whose button opens this app's store page. The contact layout loads only when the
        // flag is true.
        boolean isPrimaryWidget = prefs2.getBoolean("ContactWidgetProvider3R", false);
        RemoteViews views;
        if(!isPrimaryWidget) {
            views = new RemoteViews(context.getPackageName(), R.layout.expire_view);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.get_primary, pendingIntent);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.contact_widget_3r);
            boolean betterVisible = prefs2.getBoolean("improve_visibility", false);
            if (betterVisible) {
                views.setViewVisibility(R.id.top_gradient, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.top_gradient, View.GONE);
            }
        }

        // Each colour is rebuilt with alpha 255, so any alpha in the stored preference is dropped
        // and the tints are fully opaque.
        int black_white_color_with_alpha = Color.argb(255, Color.red(black_white_color), Color.green(black_white_color), Color.blue(black_white_color));
        int iconColorWithAlpha = Color.argb(255, Color.red(iconColor), Color.green(iconColor), Color.blue(iconColor));
        int bgColorWithAlpha = Color.argb(255, Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
        views.setInt(R.id.call_contact, "setColorFilter", iconColorWithAlpha);
        views.setInt(R.id.msg_contact_bg, "setColorFilter", black_white_color_with_alpha);
        views.setInt(R.id.contact_icon, "setColorFilter", bgColorWithAlpha);
        views.setInt(R.id.whatsapp_contact_bg, "setColorFilter", black_white_color_with_alpha);
        // The two button backgrounds are then faded to 77 of 255 opacity, about 30 percent.
        views.setInt(R.id.msg_contact_bg, "setImageAlpha", 77);
        views.setInt(R.id.whatsapp_contact_bg, "setImageAlpha", 77);
        int minFinalHeightPx = 0, minWidthPx = 0, maxHeightPx = 0;
        // The option bundle gives sizes in dp. A widget shorter than the threshold is sized from
        // its width capped at maxWidth, and a taller one from its smaller side. With threshold 145
        // and maxWidth 200, a widget 180 wide by 110 high gives 180, and one 250 by 300 gives 250.
        // The name text size is 8.5 percent of that, 15.3 for 180.
        if (options != null) {
            minWidthPx = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            minFinalHeightPx = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            maxHeightPx = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

            if (minFinalHeightPx < thresholdHeight) {
                minFinalHeightPx = Math.min(minWidthPx, maxWidth);
                maxHeightPx = minFinalHeightPx;
            } else {
                minFinalHeightPx = Math.min(minWidthPx, minFinalHeightPx);
                maxHeightPx = minFinalHeightPx;
            }
            views.setImageViewBitmap(R.id.name_contact, ThreeContactWidgetR.makeTextBitmap(context, contactName, minFinalHeightPx * 0.085f));
        } else {
            // Without options no name bitmap is set, but the tints and click actions are still
            // applied.
            Log.d("ContactWidgetProvider3R", "Options is null for ID: " + appWidgetId);
        }

        // The task runs on a new thread and this method does not wait for it. The manager and
        // widget ID are handed to the task.
        if (photoUri != null) {
            new Thread(new PhotoLoadTask(appWidgetManager, appWidgetId, context, photoUri, 1)).start();
        }
        Intent optionIntent = new Intent(context, ContactSelectionActivity3R.class);
        optionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        
        optionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The widget ID is the request code because PendingIntent matching ignores extras. With a
        // shared code, FLAG_UPDATE_CURRENT would make every widget's tap carry the last widget's
        // EXTRA_APPWIDGET_ID.
        PendingIntent optionPending = PendingIntent.getActivity(
            context, appWidgetId, optionIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.contact_wraper, optionPending);

        // Without a stored phone, none of the call, message or chat buttons gets a click action.
        if (contactPhone != null) {
            
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactPhone));
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent callPending = PendingIntent.getActivity(
                    context, appWidgetId, callIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.call_contact, callPending);

            Intent messageIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + contactPhone));
            messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The offsets of 100 and 1000 keep the message and chat request codes apart from the
            // call intent of the same widget.
            PendingIntent messagePending = PendingIntent.getActivity(
                    context, appWidgetId + 100, messageIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.msg_contact, messagePending);

            try {
                // Keeps only digits and plus signs, so "+1 (555) 010-2000" becomes "+15550102000".
                String whatsappNumber = contactPhone.replaceAll("[^0-9+]", "");
                Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);
                whatsappIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                boolean isWhatsAppInstalled = true;
                PackageManager packageManager = context.getPackageManager();
                try {
                    // getPackageInfo throws NameNotFoundException when the package is not found.
                    // That switches the button from the send link to the package's store listing.
                    packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
                } catch (PackageManager.NameNotFoundException e) {
                    isWhatsAppInstalled = false;
                    Log.d("ContactWidgetProvider3R", "WhatsApp not installed");
                }

                if (isWhatsAppInstalled) {
                    String whatsappUri = "https://api.whatsapp.com/send?phone=" + whatsappNumber;
                    whatsappIntent.setData(Uri.parse(whatsappUri));
                } else {
                    whatsappIntent.setData(Uri.parse("market://details?id=com.whatsapp"));
                }

                PendingIntent whatsappPending = PendingIntent.getActivity(
                        context, appWidgetId + 1000, whatsappIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.whatsapp_contact, whatsappPending);
            } catch (Exception e) {
                Log.e("ContactWidgetProvider3R", "Error setting up WhatsApp intent", e);
            }
        }
        // Pushes the finished views in one call, so the layout choice, tints and every click
        // action set above take effect together.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Fires on resize, so the widget is rebuilt from the new bundle.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        Log.d("ContactWidgetProvider3R", "onAppWidgetOptionsChanged triggered for ID: " + appWidgetId);
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {

        // Removes the four per-widget keys for each deleted ID, including contact_id_, which
        // updateWidget does not read.
        SharedPreferences prefs = context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (int appWidgetId : appWidgetIds) {
            editor.remove("contact_name_" + appWidgetId);
            editor.remove("contact_phone_" + appWidgetId);
            editor.remove("contact_photo_" + appWidgetId);
            editor.remove("contact_id_" + appWidgetId);
        }
        // Saved asynchronously with apply. The eviction that follows empties the shared cache for
        // every widget of this provider, not only the deleted ones.
        editor.apply();

        // Clear any cached bitmaps
        bitmapCache.evictAll();
    }
}
