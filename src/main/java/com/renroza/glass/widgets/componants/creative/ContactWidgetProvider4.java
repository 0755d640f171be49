/*
 * Builds a contact widget that follows the same flow as ContactWidgetProvider3R. It reads
 * per-widget contact fields from "widget_prefs", chooses between the expire and contact layouts,
 * wires dial, SMS and chat actions, then pushes the views. It differs in sizing every element from
 * the widget's bounds and in drawing the contact name into a bitmap itself with a Paint. onUpdate
 * and onAppWidgetOptionsChanged both lead into updateWidget, and a stored photo is loaded on a
 * separate thread by PhotoLoadTask. onDeleted clears the per-widget keys and the class-wide bitmap
 * cache.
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
import com.renroza.glass.widgets.activities.ContactSelectionActivity4;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import java.io.InputStream;

import bitmaps.PhotoLoadTask;
import bitmaps.BitmapLruCache;

public class ContactWidgetProvider4 extends AppWidgetProvider {

    public static final int defaultIconColor = Color.parseColor("#000000");
    public static final int defaultBgColor = Color.parseColor("#f5ca00");
    /**
     * Each provider class holds its own static cache, shared by all widgets of this class. The
     * first argument is a quarter of the maximum heap in kilobytes.
     */
    public static final BitmapLruCache bitmapCache = new BitmapLruCache((int) (Runtime.getRuntime().maxMemory() / 1024) / 4, 2);

    /**
     * Decodes in two passes because the bounds-only pass uses up the stream. The first reads only
     * the dimensions, and the second decodes with a power-of-two inSampleSize. The result is then
     * stretched to exactly reqWidth by reqHeight, ignoring the aspect ratio. A null stream or any
     * exception yields null, with exceptions logged.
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
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;
            // Example with a 48 by 48 request (a 96 by 96 target) and a 1000 by 500 image. The
            // halves are 500 by 250, and the loop goes 1, 2, 4, stopping when 250/4=62 falls below
            // 96. Stepping back leaves 2, so the decode is 500 by 250 and is then scaled to 48 by
            // 48.
            if (height > sampleHeight || width > sampleWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;
                while ((halfHeight / inSampleSize) >= sampleHeight && (halfWidth / inSampleSize) >= sampleWidth) {
                    inSampleSize *= 2;
                }
                if (inSampleSize > 1) inSampleSize /= 2;
            }
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inMutable = true;

            // Reopened because the bounds pass has already read the first stream.
            inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) return null;
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            // createScaledBitmap can return the same object when the size already matches, so the
            // source is recycled only when a new bitmap was made. A null decode is returned as is.
            if (bitmap != null && (bitmap.getWidth() != reqWidth || bitmap.getHeight() != reqHeight)) {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
                if (bitmap != scaledBitmap) {
                    bitmap.recycle();
                }
                return scaledBitmap;
            }

            return bitmap;
        } catch (Exception e) {
            Log.e("ContactWidgetProvider4", "Error decoding bitmap", e);
            return null;
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Makes sure ThemeCheckerService is running through ServiceHelper, then rebuilds each
        // listed widget with its current option bundle.
        ServiceHelper.startServiceIfNotStarted(context, ContactWidgetProvider4.class, ThemeCheckerService.class);
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, appWidgetManager.getAppWidgetOptions(appWidgetId));
        }
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                              int appWidgetId, Bundle options) {

        // Fields are keyed by appending the widget ID. When nothing is stored, the name shows the
        // prompt text and phone and photo stay null, which skips the photo load and all contact
        // actions.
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
        // A false or absent flag under this class name shows the expire_view layout with a link to
        // this app's store page instead of the contact layout.
        boolean isPrimaryWidget = prefs2.getBoolean("ContactWidgetProvider4", false);

        RemoteViews views;
        if(!isPrimaryWidget) {
            views = new RemoteViews(context.getPackageName(), R.layout.expire_view);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.get_primary, pendingIntent);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.contact_widget_4);
            boolean betterVisible = prefs2.getBoolean("improve_visibility", false);
            if (betterVisible) {
                views.setViewVisibility(R.id.top_gradient, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.top_gradient, View.GONE);
            }
        }

        // Set the fixed ring drawable
        views.setImageViewResource(R.id.contact_ring, R.drawable.widget_cicle);
        // The bundle sizes are in dp, which is why every size below is applied with
        // COMPLEX_UNIT_DIP. The side is the width capped at maxWidth when the widget is shorter
        // than the threshold, and otherwise the smaller of width and height. The wrapper becomes a
        // square of that side.
        if (options != null) {
            int minWidthPx = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minFinalHeightPx = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            if (minFinalHeightPx < thresholdHeight) {
                minFinalHeightPx = Math.min(minWidthPx, maxWidth);
            } else {
                minFinalHeightPx = Math.min(minWidthPx, minFinalHeightPx);
            }
            views.setViewLayoutHeight(R.id.contact_wraper, minFinalHeightPx, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.contact_wraper, minFinalHeightPx, TypedValue.COMPLEX_UNIT_DIP);

            // Dynamically resize icons based on widget size (maintain ratios)
            float baseSize = minFinalHeightPx;
            // Every size is a fixed fraction of the side. For a 200 dp side, the ring is 58 dp,
            // the picture 60 dp, and each of the six button views below 50 dp.
            float avatarSize = baseSize * 0.29f;
            float widgetIconSize = baseSize * 0.3f;

            views.setViewLayoutHeight(R.id.contact_ring, avatarSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.contact_ring, avatarSize, TypedValue.COMPLEX_UNIT_DIP);

            // Resize widget icon separately
            views.setViewLayoutHeight(R.id.contact_pic, widgetIconSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.contact_pic, widgetIconSize, TypedValue.COMPLEX_UNIT_DIP);

            float btnSize = baseSize * 0.25f;
            views.setViewLayoutHeight(R.id.call_contact, btnSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.call_contact, btnSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.msg_contact, btnSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.msg_contact, btnSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.contact_icon, btnSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.contact_icon, btnSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.msg_contact_bg, btnSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.msg_contact_bg, btnSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.call_contact_layout, btnSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.call_contact_layout, btnSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutHeight(R.id.msg_contact_layout, btnSize, TypedValue.COMPLEX_UNIT_DIP);
            views.setViewLayoutWidth(R.id.msg_contact_layout, btnSize, TypedValue.COMPLEX_UNIT_DIP);

            // Adjust margins proportionally
            float smallMargin = baseSize * 0.1f;
            // For a 200 dp side these margins are 20 and 40 dp. The type codes match the
            // RemoteViews MARGIN_ constants (1 top, 3 bottom, 4 start, 5 end), and the literal 1
            // used as the unit in the first call equals TypedValue.COMPLEX_UNIT_DIP.
            float largeMargin = baseSize * 0.2f;
            views.setViewLayoutMargin(R.id.contact_pic, 1, smallMargin, 1); // top
            views.setViewLayoutMargin(R.id.msg_contact_layout, 5, largeMargin, TypedValue.COMPLEX_UNIT_DIP); // end
            views.setViewLayoutMargin(R.id.msg_contact_layout, 3, smallMargin, TypedValue.COMPLEX_UNIT_DIP); // bottom
            views.setViewLayoutMargin(R.id.call_contact_layout, 4, largeMargin, TypedValue.COMPLEX_UNIT_DIP); // start
            views.setViewLayoutMargin(R.id.call_contact_layout, 3, smallMargin, TypedValue.COMPLEX_UNIT_DIP); // bottom
            // Names over 13 characters are cut to their first 13 plus "..", so a 20-character name
            // becomes 15. This runs only when options exist, because the name bitmap is drawn only
            // then, and it happens before the name is split on newlines.
            if (contactName.length() > 13) {
                contactName = contactName.substring(0, 13) + "..";
            }

            // Text size follows the widget size, the screen density and the screen width
            float widgetWidth = minFinalHeightPx;
            // This is 8.5 percent of the side, 17 for 200 dp, before the device adjustments.
            float baseTextStyle = widgetWidth * 0.085f;

            // Device DPI adjustment
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            float screenDensity = displayMetrics.density;
            int densityDpi = displayMetrics.densityDpi;
            float densityFactor;
            // Buckets by densityDpi, using the DisplayMetrics constants 120, 160, 240, 320 and 480
            // as upper bounds. A 480 dpi screen falls in the XXHIGH bucket and gets 1.1, and
            // anything denser gets 1.2.
            if (densityDpi <= DisplayMetrics.DENSITY_LOW) densityFactor = 0.75f;
            else if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) densityFactor = 0.8f;
            else if (densityDpi <= DisplayMetrics.DENSITY_HIGH) densityFactor = 0.9f;
            else if (densityDpi <= DisplayMetrics.DENSITY_XHIGH) densityFactor = 1.1f;
            else if (densityDpi <= DisplayMetrics.DENSITY_XXHIGH) densityFactor = 1.1f;
            else densityFactor = 1.2f;

            // Screen width adjustment
            int screenWidthDp = (int) (displayMetrics.widthPixels / displayMetrics.density);
            // The screen width in dp is pixels divided by density, so 1080 px at density 3.0 is
            // 360 dp, which picks 0.95.
            float widthAdjustment;
            if (screenWidthDp <= 320) widthAdjustment = 0.85f;
            else if (screenWidthDp <= 480) widthAdjustment = 0.95f;
            else if (screenWidthDp <= 720) widthAdjustment = 1.0f;
            else widthAdjustment = 1.1f;

            // Paint sizes are in pixels, hence the multiplication by density. Worked through: 17 ×
            // 3.0 × 1.1 × 0.95 ≈ 53.3 px.
            float finalTextSize = baseTextStyle * screenDensity * densityFactor * widthAdjustment;


            // Create Paint object for text measurement and drawing
            Paint textPaint = new Paint();
            textPaint.setTextSize(finalTextSize);
            textPaint.setAntiAlias(true);
            textPaint.setSubpixelText(true);
            textPaint.setLinearText(true);
            int uiMode = context.getResources().getConfiguration().uiMode;
            PreferenceManager.getDefaultSharedPreferences(context);
            // The text colour comes from the widget_text_color resource, not from the colour
            // preferences read above.
            textPaint.setColor(context.getColor(R.color.widget_text_color));

            // The font is loaded from the app's assets on each update. The same Paint both
            // measures and draws, so the bitmap size fits the drawn text.
            Typeface customFont = Typeface.createFromAsset(context.getAssets(), "fonts/product_med.ttf");
            textPaint.setTypeface(customFont);

            // Measure text
            String[] lines = contactName.split("\n");
            // The width is the widest line, and the height adds one ascent-to-descent span per
            // line, so a name containing newlines stacks. An empty name still measures one line of
            // height and zero width.
            int textWidth = 0;
            int textHeight = 0;
            for (String line : lines) {
                int lineWidth = (int) textPaint.measureText(line);
                textWidth = Math.max(textWidth, lineWidth);
                textHeight += (int) (textPaint.descent() - textPaint.ascent());
            }
            // Eight dp of padding on every side, which is 24 px at density 3.0.
            int padding = (int) (8 * screenDensity); // Padding in pixels

            // Create bitmap for text
            Bitmap textBitmap = Bitmap.createBitmap(textWidth + padding * 2, textHeight + padding * 2, Bitmap.Config.ARGB_8888);
            // ascent() is negative, so starting y at padding minus ascent puts the first line's
            // top edge at the padding. After drawing, the bitmap is tagged with densityDpi, so the
            // image view treats its pixels as device pixels instead of rescaling them.
            Canvas canvas = new Canvas(textBitmap);
            float x = padding;
            float y = x - textPaint.ascent();

            // Draw text
            for (String line : lines) {
                // Each baseline moves down by the same span used in measuring, which keeps every
                // line inside the bitmap's height.
                canvas.drawText(line, x, y, textPaint);
                y += textPaint.descent() - textPaint.ascent();
            }

            // Set bitmap density
            textBitmap.setDensity(densityDpi);

            // Set bitmap to RemoteViews
            views.setImageViewBitmap(R.id.name_contact, textBitmap);
        } else {
            // Without options, the layout keeps its own sizes and gets no name bitmap, while the
            // click actions below are still wired.
            Log.d("ContactWidgetProvider4", "Options is null for ID: " + appWidgetId);
        }

        // The task runs on a new thread and this method does not wait for it. The manager and
        // widget ID are handed to the task.
        if (photoUri != null) {
            new Thread(new PhotoLoadTask(appWidgetManager, appWidgetId, context, photoUri, 2)).start();
        }
        Intent optionIntent = new Intent(context, ContactSelectionActivity4.class);
        optionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        optionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The widget ID is the request code because PendingIntent matching ignores extras. With a
        // shared code, FLAG_UPDATE_CURRENT would give every widget the last widget's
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
            // same widget's call intent.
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
                    // NameNotFoundException means the package was not found. The button then opens
                    // its store listing instead of the send link.
                    packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
                } catch (PackageManager.NameNotFoundException e) {
                    isWhatsAppInstalled = false;
                    Log.d("ContactWidgetProvider4", "WhatsApp not installed");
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
                Log.e("ContactWidgetProvider4", "Error setting up WhatsApp intent", e);
            }
        }
        // Pushes the finished views in one call, so the layout, sizes, name bitmap and click
        // actions take effect together.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Fires on resize, so every size and the name bitmap are recomputed from the new bundle.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        Log.d("ContactWidgetProvider4", "onAppWidgetOptionsChanged triggered for ID: " + appWidgetId);
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {

        SharedPreferences prefs = context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Removes the four per-widget keys for each deleted ID, including contact_id_, which
        // updateWidget does not read.
        for (int appWidgetId : appWidgetIds) {
            editor.remove("contact_name_" + appWidgetId);
            editor.remove("contact_phone_" + appWidgetId);
            editor.remove("contact_photo_" + appWidgetId);
            editor.remove("contact_id_" + appWidgetId);
        }
        editor.apply();

        // Empties the shared cache for every widget of this provider, not only the deleted ones.
        bitmapCache.evictAll();
    }
}
