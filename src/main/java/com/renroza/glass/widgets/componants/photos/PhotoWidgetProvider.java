/*
 * Refreshes every given widget through updateWidget, after first passing this provider and
 * ThemeCheckerService to ServiceHelper. The "PhotoWidgetProvider" flag in the default preferences
 * picks one of two layouts: unset gives apply_widgets_pro with one button that fires an
 * ACTION_VIEW intent, and set gives the photo layout. In the photo layout the main image and the
 * four grid cells all go through setPhoto and share one black-and-white flag. Both updateWidget
 * and setPhoto are public static, so they work without a provider instance.
 */
package com.renroza.glass.widgets.componants.photos;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.renroza.glass.widgets.R;
import com.renroza.glass.widgets.activities.PhotoActivitySquare;
import com.renroza.glass.widgets.helper.ServiceHelper;
import com.renroza.glass.widgets.helper.ThemeCheckerService;

import utils.WidgetUtils;

/**
 * Photo widget of the square, rounded, battery and grid photo screens: shows the photo they saved
 * in "WidgetPrefss" ("imagesss_<id>", or the grid's "imagesgrid1_<id>".."imagesgrid4_<id>"), in
 * black and white when "bws_<id>" is set. A tap on the photo opens PhotoActivitySquare.
 */
public class PhotoWidgetProvider extends AppWidgetProvider {
    /**
     * Photo cells in slot order; index n reads the key "imagesgrid(n+1)_<id>".
     */
    public static final int[] GRID = {R.id.photo_grid1, R.id.photo_grid2, R.id.photo_grid3, R.id.photo_grid4};

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        ServiceHelper.startServiceIfNotStarted(context, PhotoWidgetProvider.class, ThemeCheckerService.class);
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views;
        // The flag defaults to false, so the apply_widgets_pro layout shows until something stores
        // true under this key.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PhotoWidgetProvider", false)) {
            views = new RemoteViews(context.getPackageName(), R.layout.apply_widgets_pro);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            WidgetUtils.setMarketData(context, new StringBuilder("market://details?id="), intent);
            // Request code 0 is the same for every widget, so all of their buttons share one
            // PendingIntent, which FLAG_UPDATE_CURRENT refreshes.
            views.setOnClickPendingIntent(R.id.btn_apply_for_app, PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_photo_provider);
            SharedPreferences prefs = context.getSharedPreferences("WidgetPrefss", Context.MODE_PRIVATE);
            boolean blackAndWhite = prefs.getBoolean("bws_" + appWidgetId, false);
            setPhoto(views, R.id.photo_image, prefs.getString("imagesss_" + appWidgetId, null), blackAndWhite);
            // For example, with n = 0 the key is "imagesgrid1_<id>" and the image goes into
            // photo_grid1; a missing key skips that cell.
            for (int n = 0; n < GRID.length; n++) {
                setPhoto(views, GRID[n], prefs.getString("imagesgrid" + (n + 1) + "_" + appWidgetId, null), blackAndWhite);
            }
            // The photo's tap opens its setup screen for this widget; the id as request code keeps
            // each widget's PendingIntent its own.
            views.setOnClickPendingIntent(R.id.photo_image, PendingIntent.getActivity(context, appWidgetId,
                    new Intent(context, PhotoActivitySquare.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Each call builds the widget's views from scratch, so anything left unset here stays
        // empty.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Shows the saved file, decoded at 512px or less a side; a missing path or file leaves the view
     * empty.
     */
    public static void setPhoto(RemoteViews views, int viewId, String path, boolean blackAndWhite) {
        if (path == null) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only reads the image size and allocates no pixels.
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeFile(path, options);
        // The sample size doubles until the longer side fits. For 3000x2000, 3000 goes to 1500,
        // then 750, then 375, so the size is 8. If the file can't be read, the size is -1, the
        // loop ends at once, and the second decode returns null.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 512) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap photo = BitmapFactory.decodeFile(path, options);
        if (photo == null) {
            return;
        }
        if (blackAndWhite) {
            // A new ARGB_8888 bitmap of the same size receives the photo drawn with saturation 0,
            // which turns it grey.
            Bitmap grey = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0f);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
            new Canvas(grey).drawBitmap(photo, 0, 0, paint);
            photo = grey;
        }
        views.setImageViewBitmap(viewId, photo);
    }
}
