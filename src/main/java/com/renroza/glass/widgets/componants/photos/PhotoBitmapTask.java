/*
 * Builds the photo bitmap for one widget instance and hands it to the main thread for display.
 * run() reads the per-widget black-and-white and animation settings and decodes the stored image
 * downsampled toward 300px. It fades the image to transparent toward the bottom and desaturates it
 * if black-and-white is on. With no image path it paints a 300x300 square in a palette colour
 * instead. The result goes through PhotoCustom.applyShape and is posted, with the caller's
 * RemoteViews, text and sizing values, as a PhotoWidgetUpdateTask on the main looper.
 */
package com.renroza.glass.widgets.componants.photos;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;


public final class PhotoBitmapTask implements Runnable {
    public final RemoteViews views;
    public final Context context;
    public final String imagePath;
    public final int appWidgetId;
    public final String nameText;
    public final int baseWidth;
    public final float textScale;
    public final int colorIndex;
    public final float marginScale;
    public final AppWidgetManager widgetManager;
    public final PhotoCustom photoWidget;

    public PhotoBitmapTask(
            PhotoCustom photoWidget,
            Context context,
            int appWidgetId,
            String imagePath,
            int colorIndex,
            int unused,
            RemoteViews views,
            String nameText,
            int baseWidth,
            float textScale,
            float marginScale,
            AppWidgetManager widgetManager) {
        this.photoWidget = photoWidget;
        this.context = context;
        this.appWidgetId = appWidgetId;
        this.imagePath = imagePath;
        this.colorIndex = colorIndex;
        this.views = views;
        this.nameText = nameText;
        this.baseWidth = baseWidth;
        this.textScale = textScale;
        this.marginScale = marginScale;
        this.widgetManager = widgetManager;
    }

    @Override
    public final void run() {

        var unused = PhotoCustom.unlockReceiver;
        // Both settings are keyed by widget id in the WidgetPrefsc file; bw defaults to off and
        // animation to 0, which PhotoWidgetUpdateTask treats as its push-transparent-first path.
        SharedPreferences prefs = context.getSharedPreferences("WidgetPrefsc", 0);
        boolean bw = prefs.getBoolean("bwc_" + appWidgetId, false);
        int animation = context.getSharedPreferences("WidgetPrefsc", 0).getInt("animationc_" + appWidgetId, 0);
        Bitmap img = null;

        if (imagePath != null) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, o);
            int h = o.outHeight, w = o.outWidth, s = 1;
            // Raise the sample size in powers of two while both halved sides stay at or above 300px
            if (h > 300 || w > 300) {
                // Example: a 1200x900 image halves to 450 and 600; s=1 passes, s=2 gives 225 and
                // stops, so it decodes at about 600x450. Images no larger than 300px on both sides
                // keep s=1.
                final int hh = h / 2, hw = w / 2;
                while (hh / s >= 300 && hw / s >= 300) s *= 2;
            }
            o.inSampleSize = s;
            o.inJustDecodeBounds = false;
            img = BitmapFactory.decodeFile(imagePath, o);

            if (img != null) {
                // Canvas needs a mutable bitmap and the fade needs an alpha channel, so the
                // decoded image is copied as mutable ARGB_8888 before drawing.
                img = img.copy(Bitmap.Config.ARGB_8888, true);
                Canvas c = new Canvas(img);
                Paint gp = new Paint();
                // Fade the photo out from top (opaque) to bottom (transparent)
                LinearGradient gradient = new LinearGradient(
                        0, 0, 0, img.getHeight(),
                        0xFF000000, 0x00000000,
                        Shader.TileMode.CLAMP
                );
                gp.setShader(gradient);
                // DST_IN keeps the photo's pixels and multiplies their alpha by the gradient's
                // alpha, so none of the gradient's own colour is drawn.
                gp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                c.drawRect(0, 0, img.getWidth(), img.getHeight(), gp);
            }

            if (bw && img != null) {
                // The copy is drawn into a fresh transparent bitmap through a zero-saturation
                // matrix, which removes colour but leaves the alpha fade in place.
                Bitmap gray = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas grayCanvas = new Canvas(gray);
                Paint grayPaint = new Paint();
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                grayPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
                grayCanvas.drawBitmap(img, 0, 0, grayPaint);
                img = gray;
            }
        } else {
            // With no stored image, a 300x300 square filled with PhotoCustom.palette[colorIndex %
            // 14] is drawn instead, so the shaping and update steps still get a bitmap.
            img = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(img);
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setColor(PhotoCustom.palette[colorIndex % 14]);
            canvas.drawRect(0, 0, 300, 300, p);
        }

        final Bitmap shaped = PhotoCustom.applyShape(img, colorIndex, context);

        // Decoding and drawing run on whatever thread runs this task; only the RemoteViews work is
        // posted to the main looper, and it carries the per-widget animation setting.
        new Handler(Looper.getMainLooper()).post(new PhotoWidgetUpdateTask(
                views,
                shaped,
                nameText,
                baseWidth,
                textScale,
                context,
                marginScale,
                animation,
                widgetManager,
                appWidgetId
        ));
    }
}
