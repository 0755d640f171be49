/*
 * Drives a home-screen widget that shows a rounded photo, a name, the date and the time, all sized
 * from the widget's reported bounds. updateWidget is the one rendering path. It chooses a
 * placeholder or the photo layout, loads the per-instance image path and name from WidgetPrefsPD,
 * and draws the name, date and time into bitmaps scaled from a single base size. onUpdate,
 * onAppWidgetOptionsChanged and time-tick intents reaching onReceive all call it. onUpdate also
 * starts ThemeCheckerService and registers one shared TimeTickReceiver, which onDisabled
 * unregisters.
 */
package com.renroza.glass.widgets.componants.photos;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;


import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.activities.PhotoActivityNameClock;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.TextBitmapCreator;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import utils.WidgetUtils;

public class PhotoWidgetName extends AppWidgetProvider {

    public static receivers.TimeTickReceiver timeTickReceiver;

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
            Bundle options) {
        String widgetTAG = "PhotoWidgetName";
        // The default-preferences flag named by widgetTAG selects the layout: when it is off, a
        // placeholder appears whose tap fires an ACTION_VIEW intent filled in by
        // WidgetUtils.setMarketData; when it is on, the photo, name, date and time layout is used.
        boolean status = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(widgetTAG, false);
        RemoteViews views;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // These sizing thresholds are tunable through default preferences; with the defaults,
        // widgets shorter than 145 dp take their size from the width capped at 200 dp.
        int minHeightThreshold = prefs.getInt("widget_min_height_threshold", 145);
        int maxWidthForScaling = prefs.getInt("widget_max_width_for_scaling", 200);


        if (!status) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_center_condition);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), intent);
            views.setOnClickPendingIntent(
                    R.id.widget_main,
                    PendingIntent.getActivity(context,
                            0,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
            );

        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_photo_date_name_layout);

            if (prefs.getBoolean("improve_visibility", false)) {
                views.setViewVisibility(R.id.photo_widget_layer, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.photo_widget_layer, View.GONE);
            }
        }

        Intent intent = new Intent(context, PhotoActivityNameClock.class);
        // Using appWidgetId as the request code keeps a distinct PendingIntent for each instance,
        // so FLAG_UPDATE_CURRENT does not overwrite another widget's id extra.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);


        views.setOnClickPendingIntent(R.id.main_photo_cl,
                PendingIntent.getActivity(context,
                        appWidgetId,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));


        SharedPreferences sharedPreferences = context.getSharedPreferences("WidgetPrefsPD", Context.MODE_PRIVATE);
        // A missing path skips the photo step and leaves photo_png as the layout defines it.
        String imagePath = sharedPreferences.getString("imagePD_" + appWidgetId, null);


        if (imagePath != null) {
            BitmapFactory.Options options1 = new BitmapFactory.Options();
            options1.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options1);
            int imageHeight = options1.outHeight;
            int imageWidth = options1.outWidth;


            int maxDimension = 300;
            int inSampleSize = 1;


            // Raise the sample size in powers of two while both halved sides stay at or above the limit
            if (imageHeight > maxDimension || imageWidth > maxDimension) {
                // Example: a 2000x1500 image halves to 750 and 1000; s=2 still gives 375 and 500,
                // s=4 gives 187 and stops, so it decodes at about 500x375.
                final int halfHeight = imageHeight / 2;
                final int halfWidth = imageWidth / 2;


                while ((halfHeight / inSampleSize) >= maxDimension
                        && (halfWidth / inSampleSize) >= maxDimension) {
                    inSampleSize *= 2;
                }
            }


            options1.inSampleSize = inSampleSize;
            options1.inJustDecodeBounds = false;


            Bitmap resizedBitmap = BitmapFactory.decodeFile(imagePath, options1);
            // A file that fails to decode yields null, and the photo is left unset.
            if (resizedBitmap != null) {


            int width = resizedBitmap.getWidth();
            int height = resizedBitmap.getHeight();


            // A fresh ARGB_8888 canvas starts transparent, so the corners outside the rounded
            // rectangle stay clear; the 30 px radius is in bitmap pixels, so it is a larger share
            // of smaller decodes.
            Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outputBitmap);


            Paint paint = text.TextFormatter.createPaint(true, true, true);
            float cornerRadius = 30;
            RectF rectF = new RectF(0, 0, width, height);
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);


            // Clip the photo to the rounded rectangle drawn above
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(resizedBitmap, 0, 0, paint);


            views.setImageViewBitmap(R.id.photo_png, outputBitmap);
            }
        }


        if (options != null) {
            // Minimum width and height are in dp; the layout calls below pass unit 1, which is
            // TypedValue.COMPLEX_UNIT_DIP, so every size is a dp fraction of scaleBase.
            int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);


            int scaleBase;
            // Example: a 250x120 dp widget is under the 145 threshold, giving min(250, 200) = 200;
            // a 250x180 dp widget gives min(250, 180) = 180.
            if (height < minHeightThreshold) {
                scaleBase = Math.min(width, maxWidthForScaling);
                Log.d("PhotoWidgetNameTikdi", "Height too small - using capped width for scaling: " + scaleBase);
            } else {
                scaleBase = Math.min(width, height);
                Log.d("PhotoWidgetNameTikdi", "Using standard smaller dimension: " + scaleBase);
            }


            float photoRatio = 0.33f;
            // The container is a square with sides of scaleBase and the photo is a third of that,
            // so 200 dp yields a 66 dp photo.
            views.setViewLayoutHeight(R.id.main_photo_cl, scaleBase, 1);
            views.setViewLayoutWidth(R.id.main_photo_cl, scaleBase, 1);
            views.setViewLayoutHeight(R.id.photo_png, scaleBase * photoRatio, 1);
            views.setViewLayoutWidth(R.id.photo_png, scaleBase * photoRatio, 1);




            float photoSizePD = 0.343f;
            views.setViewLayoutHeight(R.id.photo_name_cl, scaleBase * photoSizePD, 1);
            views.setViewLayoutWidth(R.id.photo_name_cl, scaleBase * photoSizePD, 1);
            // Margin type 4 is start and type 1 is top in RemoteViews' margin constants.
            views.setViewLayoutMargin(R.id.photo_name_cl, 4, scaleBase * 0.0299f, 1);
            views.setViewLayoutMargin(R.id.photo_name_cl, 1, scaleBase * 0.11f, 1);


            float photoMarginPD = 0.0598f;
            // Margin type 3 is bottom: name, date and time get bottom margins of 33.53%, 12.57%
            // and 1.19% of scaleBase (about 67, 25 and 2.4 dp at 200), each with the same 5.98%
            // start inset.
            views.setViewLayoutMargin(R.id.widget_text_name, 4, scaleBase * photoMarginPD, 1);
            views.setViewLayoutMargin(R.id.widget_text_name, 3, scaleBase * 0.3353f, 1);


            views.setViewLayoutMargin(R.id.widget_text_date, 4, scaleBase * photoMarginPD, 1);
            views.setViewLayoutMargin(R.id.widget_text_date, 3, scaleBase * 0.1257f, 1);


            views.setViewLayoutMargin(R.id.widget_text_time, 4, scaleBase * photoMarginPD, 1);
            views.setViewLayoutMargin(R.id.widget_text_time, 3, scaleBase * 0.0119f, 1);






            // The name defaults to "Name" when nothing is stored for this instance.
            String personName = context.getSharedPreferences("WidgetPrefsPD", Context.MODE_PRIVATE)
                    .getString("namePD_" + appWidgetId, "Name");
            Log.d("Taihaasd", personName);

            // Names over 13 characters go through WidgetUtils.truncate with range 0 to 13 and a
            // ".." suffix.
            if (personName.length() > 13) {
                StringBuilder truncatedName = new StringBuilder();
                truncatedName.append(WidgetUtils.truncate(personName, 0, 13, new StringBuilder(), ".."));
                personName = truncatedName.toString();
            }

            float baseFontSize = scaleBase * 0.086f;
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            float density = metrics.density;
            int densityDpi = metrics.densityDpi;
            int screenWidth = (int) (metrics.widthPixels / density);


            // XHIGH and XXHIGH share 1.1; only densities above XXHIGH get 1.2.
            float densityMultiplier = densityDpi <= DisplayMetrics.DENSITY_LOW ? 0.75f :
                    densityDpi <= DisplayMetrics.DENSITY_MEDIUM ? 0.8f :
                            densityDpi <= DisplayMetrics.DENSITY_HIGH ? 0.9f :
                                    densityDpi <= DisplayMetrics.DENSITY_XHIGH ? 1.1f :
                                            densityDpi <= DisplayMetrics.DENSITY_XXHIGH ? 1.1f : 1.2f;


            float screenWidthMultiplier = screenWidth <= 320 ? 0.85f :
                    screenWidth <= 480 ? 0.95f :
                            screenWidth <= 720 ? 1.0f : 1.1f;


            // Example: scaleBase 200 gives a base of 17.2; on a 440 dpi screen with density 2.75
            // and a width of 1080 px (392 dp) the multipliers are 1.1 and 0.95, so textSize is
            // about 49.4 px.
            float textSize = baseFontSize * density * densityMultiplier * screenWidthMultiplier;


            Paint paint = new Paint();
            paint.setTextSize(textSize);
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            paint.setLinearText(true);


            int currentNightMode = context.getResources().getConfiguration().uiMode;
            PreferenceManager.getDefaultSharedPreferences(context);


            paint.setColor(context.getColor(R.color.light_500));
            paint.setTypeface(Typeface.createFromAsset(
                    context.getAssets(),
                    "fonts/product_med.ttf"
            ));


            // Lines are split on newline; the bitmap is as wide as the widest line and gets one
            // full ascent-to-descent height per line.
            String[] words = personName.split("\n");
            int maxWidth = 0;
            int textHeight = 0;
            for (String word : words) {
                int lineWidth = (int) paint.measureText(word);
                maxWidth = Math.max(maxWidth, lineWidth);
                textHeight += (int) (paint.descent() - paint.ascent());
            }


            // 8 dp of padding, converted to pixels, surrounds the text on every side.
            int padding = (int) (8 * density);
            maxWidth += 2 * padding;
            textHeight += 2 * padding;


            Bitmap bitmap = Bitmap.createBitmap(maxWidth, textHeight, Bitmap.Config.ARGB_8888);


            Canvas canvas = new Canvas(bitmap);
            float x = padding;
            // ascent is negative, so subtracting it places the first baseline low enough for the
            // tops of the glyphs to start at the padding.
            float y = padding - paint.ascent();


            for (String line : words) {
                canvas.drawText(line, x, y, paint);
                y += paint.descent() - paint.ascent();
            }


            // Tagging the bitmap with the screen's dpi makes it display at native pixel size
            // instead of being scaled from the default density.
            bitmap.setDensity(densityDpi);


            views.setImageViewBitmap(R.id.widget_text_name, bitmap);


            // One Calendar instant feeds both the date and the time strings, so the two cannot
            // disagree across a minute boundary.
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM dd", Locale.getDefault());
            String dayOfWeek = dateFormat.format(calendar.getTime()).toUpperCase();


            float dateFontSize = scaleBase * 0.0958f;
            Bitmap dateTextBitmap = TextBitmapCreator.createTextBitmap(context, dayOfWeek, dateFontSize, 15, 18, true);
            views.setImageViewBitmap(R.id.widget_text_date, dateTextBitmap);


            // enable_24_hour_clock is off by default, which gives a 12-hour clock with an AM/PM
            // marker, upper-cased below.
            String timeFormat = prefs.getBoolean("enable_24_hour_clock", false)
                    ? "HH:mm" : "hh:mm a";
            SimpleDateFormat timeDateFormat = new SimpleDateFormat(timeFormat, Locale.getDefault());


            String formattedTime = timeDateFormat.format(calendar.getTime()).toUpperCase();


            float timeFontSize = scaleBase * 0.0838f;
            Bitmap timeBitmap = TextBitmapCreator.createTextBitmap(context, formattedTime, timeFontSize, 15, 17, false);
            views.setImageViewBitmap(R.id.widget_text_time, timeBitmap);


            // This is the only push in updateWidget, so a call with null options changes nothing
            // on screen.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId,
            Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // A resize delivers new bounds, so the whole widget is rebuilt from newOptions.
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // ACTION_TIME_TICK is delivered only to receivers registered at runtime. The static null
        // check keeps a single registration at a time, on the application context so it outlives
        // this broadcast.
        ServiceHelper.startServiceIfNotStarted(context, PhotoWidgetName.class, ThemeCheckerService.class);


        if (timeTickReceiver == null) {
            timeTickReceiver = new receivers.TimeTickReceiver(appWidgetManager, 1);
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
            context.getApplicationContext().registerReceiver(timeTickReceiver, filter);
        }


        // Each instance is rendered with its own stored options bundle.
        for (int appWidgetId : appWidgetIds) {
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId, options);
        }


    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // This runs when the last instance is removed; unregistering from the same application
        // context and clearing the static lets a later onUpdate register afresh.
        if (timeTickReceiver != null) {
            context.getApplicationContext().unregisterReceiver(timeTickReceiver);
            timeTickReceiver = null;
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // super runs first so AppWidgetProvider still dispatches the standard widget actions to
        // onUpdate and the other callbacks.
        super.onReceive(context, intent);


        if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Every placed instance of this provider is refreshed, since the shown time changes
            // for all of them.
            int[] appWidgetIds = WidgetUtils.getWidgetIds(appWidgetManager, context, PhotoWidgetName.class);
            for (int appWidgetId : appWidgetIds) {
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                updateWidget(context, appWidgetManager, appWidgetId, options);
            }
        }
    }
}
